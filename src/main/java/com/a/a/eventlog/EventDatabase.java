/*
 * Keeps one process-wide SQLite handle on a single table whose rows hold a type, an optional byte
 * payload and the insert time in milliseconds, keyed by a rising id. Every method is static and
 * synchronized on the class, so inserts, reads and deletes never interleave. open() must succeed
 * before the rest do anything; while db is null they do nothing, return 0 or return an empty list.
 * A reader takes the lowest ids with readRecords and then removes them with deleteRecords, passing
 * the last id it read.
 */
package com.a.a.eventlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.analytics.sdk.AppSdk;
import com.analytics.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite store of the records waiting for upload, oldest first. Opened with the SDK's
 * context; a re-initialised SDK (new context) needs open() again.
 */
final class EventDatabase {

    private static final String TABLE = "records";

    /**
     * Shared by every caller; null until open() succeeds, and set back to null when opening
     * throws.
     */
    private static SQLiteDatabase db;
    /**
     * The context db was opened with; isOpen compares it by identity with the SDK's current
     * context.
     */
    private static Context openedFor;

    /** One stored record. */
    static final class Record {
        final long id;
        final String type;
        final byte[] data;
        final long time;

        Record(long id, String type, byte[] data, long time) {
            this.id = id;
            this.type = type;
            this.data = data;
            this.time = time;
        }
    }

    private EventDatabase() {
    }

    static synchronized boolean isOpen() {
        // Only this method checks the context: insert, count, read and delete use db whenever it
        // is non-null, even after the SDK's context has changed.
        return db != null && db.isOpen() && openedFor == AppSdk.getInstance().getContext();
    }

    /** Leaves the store closed when the SDK has no context yet or the file cannot be opened. */
    static synchronized void open() {
        Context context = AppSdk.getInstance().getContext();
        // Returns without touching db or openedFor, so a store opened earlier stays as it was.
        if (context == null) {
            return;
        }
        try {
            db = new SQLiteOpenHelper(context, "eventlog.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // AUTOINCREMENT keeps ids rising even after rows are deleted, which the id <=
                    // lastId cut in deleteRecords depends on.
                    db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " type TEXT NOT NULL, data BLOB, time INTEGER NOT NULL)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // One version only.
                }
            }.getWritableDatabase();
            openedFor = context;
        } catch (RuntimeException e) {
            Logger.logException(e);
            db = null;
        }
    }

    static synchronized void insertRecord(String type, byte[] data) {
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("data", data);
        values.put("time", System.currentTimeMillis());
        db.insert(TABLE, null, values);
    }

    static synchronized long recordCount() {
        return db == null ? 0 : DatabaseUtils.queryNumEntries(db, TABLE);
    }

    /** The oldest records, at most max of them. */
    static synchronized List<Record> readRecords(int max) {
        List<Record> records = new ArrayList<>();
        if (db == null) {
            return records;
        }
        // Ordered by id ascending and limited to max rows, e.g. ids 3..120 stored with max 50 give
        // ids 3..52.
        Cursor cursor = db.query(TABLE, new String[]{"id", "type", "data", "time"}, null, null,
                null, null, "id", String.valueOf(max));
        try {
            while (cursor.moveToNext()) {
                records.add(new Record(cursor.getLong(0), cursor.getString(1), cursor.getBlob(2),
                        cursor.getLong(3)));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /** Drops the records up to lastId (an uploaded batch: the oldest ones). */
    static synchronized void deleteRecords(long lastId) {
        if (db != null) {
            // Rows inserted after the batch was read got larger ids and survive, e.g. lastId 52
            // removes ids 3..52 only.
            db.delete(TABLE, "id <= ?", new String[]{String.valueOf(lastId)});
        }
    }
}
