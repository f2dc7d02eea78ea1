/*
 * Reads and clears the logback logging tables in the SQLite database file that TSLog provides.
 * readLogs opens the file read-only and first groups each event's exception trace lines into a map
 * keyed by event id. It then walks the event rows and passes each row, with that map, to
 * formatRow, which renders one text entry and appends the event's trace when there is one.
 * clearLogs opens the file read-write and deletes the event rows, then the exception and property
 * rows. Each call opens its own connection through openDatabase and closes it when its work is
 * done.
 */
package com.dorbefen.locationmanager.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DefaultDBNameResolver;
import ch.qos.logback.classic.db.names.TableName;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SqliteLogStore {
    private static final String preloadedText = TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare(""));
    private static final String spareText = TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare(""));
    /**
     * Maps logback's TableName and ColumnName enums to the SQL names used in every query and
     * column lookup here.
     */
    private static DefaultDBNameResolver nameResolver = new DefaultDBNameResolver();
    /**
     * One formatter instance, with its pattern taken from a decoded string, is shared by every
     * call; it is only used inside formatRow, which is static synchronized, so only one thread
     * formats at a time.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare("")), Locale.ENGLISH);
    /**
     * Projection for the event query, limited to the six columns that formatRow reads by name.
     */
    private static final String[] eventColumns = new String[]{
            ColumnName.EVENT_ID.toString(),
            ColumnName.TIMESTMP.toString(),
            ColumnName.LEVEL_STRING.toString(),
            ColumnName.CALLER_CLASS.toString(),
            ColumnName.CALLER_METHOD.toString(),
            ColumnName.FORMATTED_MESSAGE.toString()
    };

    static {
        // The time zone is fixed when the class loads, so timestamps are shown in the device's
        // default zone as it was at that moment, not as it is later.
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Returns null when the database is not open; otherwise it returns the formatted rows joined
     * together, which is an empty string when there are no events.
     */
    public static String readLogs() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare(""))));
            return null;
        }

        // This buffer is reused. It first holds the trace text of the current exception group and
        // is then cleared to collect the output rows.
        StringBuffer log = new StringBuffer();

        Cursor cursor = null;

        synchronized (db) {
            try {
                // Collect the exception trace lines of each event.
                cursor = db.query(
                        false,
                        nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION),
                        null, null, null, null, null,
                        ColumnName.EVENT_ID + TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare("")),
                        null
                );

                // Event id 0 serves as the marker for "no row read yet", so the first row never
                // triggers a flush.
                Map<Long, String> exceptions = new HashMap<Long, String>();
                long previousEventId = 0;
                while (cursor.moveToNext()) {
                    // The query projects all columns (null), so column 0 is read as the event id;
                    // this relies on the event id being the table's first column.
                    long eventId = cursor.getInt(0);
                    // The order-by begins with EVENT_ID, so all trace lines of one event are
                    // adjacent. For example, rows (5,a), (5,b), (7,c) store "a" and "b" with their
                    // separators under 5 when id 7 first appears, then start 7's text afresh.
                    if ((previousEventId != 0) && (eventId != previousEventId)) {
                        exceptions.put(previousEventId, log.toString());
                        log.setLength(0);
                    }
                    log.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TRACE_LINE))) + TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare("")));
                    previousEventId = eventId;
                }
                // Stores the last group, which the loop never flushes; when no rows exist the map
                // stays empty.
                if (previousEventId != 0) {
                    exceptions.put(previousEventId, log.toString());
                }
                // Clear the StringBuffer.
                log.setLength(0);

                // Then read the logging events and format each row.
                cursor.close();

                // Events are ordered by TIMESTMP plus a decoded suffix, and each row is looked up
                // in the exceptions map by its id.
                cursor = db.query(
                        false,
                        nameResolver.getTableName(TableName.LOGGING_EVENT),
                        eventColumns, null, null, null, null,
                        ColumnName.TIMESTMP + TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare("")),
                        null
                );
                while (cursor.moveToNext()) {
                    log.append(formatRow(cursor, exceptions));
                }
                cursor.close();
            } finally {
                // Closes the cursor only if an exception skipped the explicit close calls above.
                // The database is closed on every path once it has been opened here.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                db.close();
            }
        }

        return log.toString();
    }

    /**
     * Returns true when deleting from the event table reported a non-negative row count. The
     * exception and property tables are cleared only in that case, and their own counts are not
     * checked.
     */
    public static boolean clearLogs() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READWRITE);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare(""))));
            return false;
        }
        int rowsAffected = 0;
        synchronized (db) {
            rowsAffected = db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT), null, null);
            if (rowsAffected >= 0) {
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null);
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                TSLog.logger.info(TSLog.ok(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare(""))));
            } else {
                TSLog.logger.error(TSLog.error(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare(""))));
            }
        }
        db.close();
        return (rowsAffected >= 0);
    }

    /**
     * Formats one logging-event row, appending the event's exception trace when there is one.
     *
     * @return String formatted log row
     */
    private static synchronized String formatRow(Cursor cursor, Map<Long, String> exceptions) {
        // The row starts with a capacity of 1024 chars so that most entries need no regrowth.
        StringBuffer row = new StringBuffer(1024);
        try {
            long eventId = cursor.getInt(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.EVENT_ID)));

            // The stored timestamp is a long in milliseconds. It is boxed so that
            // SimpleDateFormat.format(Object) treats it as epoch millis.
            row.append(dateFormat.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TIMESTMP)))))).append(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare("")));
            row.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.LEVEL_STRING)))).append(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare("")));

            // Caller class / method.
            row.append(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare("")));
            String callerClass = cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_CLASS)));
            // Only the last piece of the caller class after splitting on the decoded pattern is
            // kept. If split yields no pieces, nothing is appended for the class.
            String[] parts = callerClass.split(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare("")));
            if (parts.length > 0) {
                row.append(parts[parts.length - 1]);
            }
            row.append(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare("")));
            row.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_METHOD))));
            row.append(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare("")));
            row.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));

            // eventId is a long, so it boxes to Long and matches the Long keys built in readLogs.
            if (exceptions.containsKey(eventId)) {
                row.append(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare(""))).append(exceptions.get(eventId));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            row.append(TSLog.error(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare("")) + e.getMessage()));
        }
        // The terminator is appended on both the normal and the error path, so rows never run
        // together.
        row.append(TSLogStringCipher.decrypt(TSLogStringCipherSupport.prepare("")));
        return row.toString();
    }

    private static SQLiteDatabase openDatabase(int openMode) {
        // The null factory makes SQLiteDatabase use its default cursor factory; openMode selects
        // read-only or read-write access.
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null, openMode);
    }
}
