/*
 * Stores device aliases in a one-table SQLite database behind a process-wide singleton.
 * getMatchBTEntity reads at most one row because mac is the primary key. insert adds a new alias,
 * update rewrites the name of an existing one, and delete removes it.
 */
package com.fenrorex.bluetooth.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenrorex.bluetooth.entity.MatchBTEntity;

/**
 * Aliases of paired devices, one row per MAC address.
 */
public class MacthDBHelper extends SQLiteOpenHelper {
    private static final String TABLE = "match_bt";
    /**
     * Built once from the application context, so no Activity passed to getInstance is retained.
     */
    private static MacthDBHelper sInstance;

    private MacthDBHelper(Context context) {
        super(context, "match_bt.db", null, 1);
    }

    public static synchronized MacthDBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MacthDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (mac TEXT PRIMARY KEY, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the row stored for mac, or null when there is none.
     */
    public MatchBTEntity getMatchBTEntity(String mac) {
        // try-with-resources closes the cursor on every path, including the early null return.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"mac", "name"},
                "mac = ?", new String[]{mac}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            MatchBTEntity entity = new MatchBTEntity();
            entity.setMac(cursor.getString(0));
            entity.setName(cursor.getString(1));
            return entity;
        }
    }

    public void insert(MatchBTEntity entity) {
        ContentValues values = new ContentValues();
        values.put("mac", entity.getMac());
        values.put("name", entity.getName());
        // SQLiteDatabase.insert reports a conflict by returning -1 instead of throwing, so
        // inserting a mac that already has a row keeps the old name; renaming an existing alias
        // needs update.
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void update(MatchBTEntity entity) {
        ContentValues values = new ContentValues();
        values.put("name", entity.getName());
        // Touches only the row with this mac; if no such row exists, nothing is written.
        getWritableDatabase().update(TABLE, values, "mac = ?", new String[]{entity.getMac()});
    }

    public void delete(MatchBTEntity entity) {
        getWritableDatabase().delete(TABLE, "mac = ?", new String[]{entity.getMac()});
    }
}
