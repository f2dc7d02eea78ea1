/*
 * Reads and changes the queued location rows through the shared LocationDatabaseHelper. A query
 * only ever sees rows whose locked column is 0, so rows taken by allWithLocking stay hidden from
 * first and from later selections until unlock sets the column back to 0 or a destroy deletes
 * them. Each LocationModel it builds keeps a reference to this DAO.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored locations waiting to be synced, in the table {@link LocationDatabaseHelper#LOCATIONS_TABLE}.
 * A sync locks the rows it sends, then destroys them when the server accepted them, or unlocks them.
 */
public class LocationDAO {
    private static final String TABLE = LocationDatabaseHelper.LOCATIONS_TABLE;

    private final LocationDatabaseHelper dbHelper;

    public LocationDAO(Context context) {
        dbHelper = LocationDatabaseHelper.getInstance(context);
    }

    /**
     * The oldest unlocked location, or null.
     */
    public LocationModel first() {
        // The limit 1 keeps the query to one row, so the result is empty or holds only the lowest
        // id.
        List<LocationModel> locations = select(dbHelper.getReadableDatabase(), 1);
        return locations.isEmpty() ? null : locations.get(0);
    }

    /**
     * Up to limit unlocked locations (all when limit is negative), oldest first, each locked.
     */
    public List<LocationModel> allWithLocking(int limit) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Selecting and locking run in one transaction, so two syncs running at once cannot both
        // take the same unlocked rows.
        db.beginTransaction();
        try {
            List<LocationModel> locations = select(db, limit);
            for (LocationModel location : locations) {
                setLocked(db, location, true);
            }
            db.setTransactionSuccessful();
            return locations;
        } finally {
            db.endTransaction();
        }
    }

    public Boolean destroy(LocationModel location) {
        // True only when a row with that id was deleted; a row already gone gives false.
        return dbHelper.getWritableDatabase().delete(TABLE, "id = ?", idArgs(location)) > 0;
    }

    public Boolean destroyAll(List<LocationModel> locations) {
        boolean destroyed = true;
        for (LocationModel location : locations) {
            // The non-short-circuit &= still calls destroy on every location after a failure; the
            // result is true only if all of them succeeded, and true for an empty list.
            destroyed &= location.destroy();
        }
        return destroyed;
    }

    public Boolean unlock(LocationModel location) {
        return setLocked(dbHelper.getWritableDatabase(), location, false);
    }

    public Boolean unlock(List<LocationModel> locations) {
        boolean unlocked = true;
        for (LocationModel location : locations) {
            // As in destroyAll, every location is unlocked even after one fails.
            unlocked &= unlock(location);
        }
        return unlocked;
    }

    private List<LocationModel> select(SQLiteDatabase db, int limit) {
        List<LocationModel> locations = new ArrayList<>();
        // The limit is bound as a string parameter; ascending id gives oldest first, e.g. ids 4,
        // 7, 9 with limit 2 give 4 and 7.
        Cursor cursor = db.rawQuery("SELECT id, uuid, timestamp, json FROM " + TABLE + " WHERE locked = 0 ORDER BY id ASC LIMIT ?",
                new String[]{Integer.toString(limit)});
        try {
            while (cursor.moveToNext()) {
                // Columns are read by position in the SELECT list: id, uuid, timestamp, json.
                locations.add(new LocationModel(this, cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            // Closing in finally frees the cursor even when building a model throws.
            cursor.close();
        }
        return locations;
    }

    private Boolean setLocked(SQLiteDatabase db, LocationModel location, boolean locked) {
        ContentValues values = new ContentValues();
        values.put("locked", locked ? 1 : 0);
        // update returns the number of rows changed, so an id that no longer exists gives false.
        return db.update(TABLE, values, "id = ?", idArgs(location)) > 0;
    }

    private static String[] idArgs(LocationModel location) {
        return new String[]{String.valueOf(location.getId())};
    }
}
