/*
 * Opens one shared SQLite database and builds, upgrades or downgrades its schema from fixed SQL
 * statements that are decoded once when the class loads. Callers go through getInstance, which
 * lazily builds a single helper on the application context; SQLiteOpenHelper then calls onCreate,
 * onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * SQlite Helper.
 */
public class LocationDatabaseHelper extends SQLiteOpenHelper {
    // if you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 4;

    /**
     * Each statement and name is decoded once during class initialisation, so every use sees the
     * same string.
     */
    public static final String LOCATIONS_TABLE = StringCipher.destroy(StringTable.get(""));

    public static final String PUBLIC_CONSTANT_2 = StringCipher.destroy(StringTable.get(""));

    private static final String SQL_CREATE_TABLE_1 = StringCipher.destroy(StringTable.get(""));

    private static final String SQL_CREATE_TABLE_2 = StringCipher.destroy(StringTable.get(""));

    private static final String SQL_CREATE_TABLE_3 = StringCipher.destroy(StringTable.get(""));

    private static final String SQL_CREATE_INDEX_1 = StringCipher.destroy(StringTable.get(
            ""
    ));

    private static final String SQL_CREATE_INDEX_2 = StringCipher.destroy(StringTable.get(
            ""
    ));

    private static final String SQL_UPGRADE_1 = StringCipher.destroy(StringTable.get(""));
    private static final String SQL_UPGRADE_2 = StringCipher.destroy(StringTable.get(""));

    private static final String SQL_DOWNGRADE_1 = StringCipher.destroy(StringTable.get(
            ""
    ));

    private static final String DATABASE_NAME = StringCipher.destroy(StringTable.get(
            ""
    ));

    /**
     * Shared by every caller; null until the first getInstance call.
     */
    private static LocationDatabaseHelper sInstance = null;

    /**
     * Get singleton instance.
     * @param context Context
     */
    public static LocationDatabaseHelper getInstance(Context context) {
        // Unlocked check for the common case; the synchronized createInstance checks again so two
        // racing first calls still build only one helper.
        if (sInstance == null) {
            // The application context is used so the helper does not hold on to a short-lived
            // context such as an activity.
            sInstance = LocationDatabaseHelper.createInstance(context.getApplicationContext());
        }

        return sInstance;
    }

    private static synchronized LocationDatabaseHelper createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocationDatabaseHelper(context.getApplicationContext());
        }

        return sInstance;
    }

    private LocationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three tables are created before the two index statements, which run last.
        db.execSQL(SQL_CREATE_TABLE_1);
        db.execSQL(SQL_CREATE_TABLE_2);
        db.execSQL(SQL_CREATE_TABLE_3);

        TSLog.logger.debug(SQL_CREATE_INDEX_1);
        db.execSQL(SQL_CREATE_INDEX_1);
        TSLog.logger.debug(SQL_CREATE_INDEX_2);
        db.execSQL(SQL_CREATE_INDEX_2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringCipher.destroy(StringTable.get("")),
                StringCipher.destroy(StringTable.get("")) +
                        oldVersion +
                        StringCipher.destroy(StringTable.get("")) +
                        newVersion
        );

        // The cases have no break, so each upgrade runs its own step and every later one: from
        // version 1 all three steps run, from 3 only the last.
        switch(oldVersion) {
            case 1:
                db.execSQL(SQL_UPGRADE_1);
            case 2:
                // A SQLite error here is logged instead of thrown, so the upgrade goes on to the
                // next step.
                try {
                    db.execSQL(SQL_UPGRADE_2);
                } catch (SQLiteException e) {
                    Log.i(
                            StringCipher.destroy(
                                    StringTable.get("")
                            ),
                            StringCipher.destroy(
                                    StringTable.get("")
                            ) + e.getMessage()
                    );
                }
            case 3:
                db.execSQL(SQL_CREATE_INDEX_2);

                // Failure is logged and ignored, so an upgrade still finishes when this statement
                // cannot run.
                try {
                    db.execSQL(SQL_CREATE_TABLE_3);
                } catch (SQLiteException e) {
                    Log.i(
                            StringCipher.destroy(
                                    StringTable.get(
                                            ""
                                    )
                            ),
                            StringCipher.destroy(
                                    StringTable.get("")
                            ) + e.getMessage()
                    );

                }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases fall through, so a downgrade to version 1 runs both statements and a downgrade
        // to 2 runs only the second.
        switch (newVersion) {
            case 1:
                db.execSQL(SQL_DOWNGRADE_1);
            case 2:
                db.execSQL(SQL_CREATE_INDEX_2);

        }
        // After any downgrade, onCreate runs the full create sequence on the same database.
        onCreate(db);
    }
}
