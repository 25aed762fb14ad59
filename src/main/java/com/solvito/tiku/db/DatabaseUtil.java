/*
 * Keeps each recorded lesson's download status and local file path in one SQLite table keyed by
 * vodId, at schema version 1. queryByVodId reads one row into a LiveVod, and UpdateVodId writes
 * one back, overwriting any row with the same key. onUpgrade has no steps.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's database: one row per recorded lesson with its download status and local path.
 */
public class DatabaseUtil extends SQLiteOpenHelper {
    private static final String TABLE = "live_vod";

    public DatabaseUtil(Context context) {
        super(context, "zikao.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // vodId is the primary key. That key is what makes the conflict-replace insert in
        // UpdateVodId behave as insert-or-overwrite.
        db.execSQL("CREATE TABLE " + TABLE + " (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A vod with no row reads back with an empty status.
     */
    public LiveVod queryByVodId(String vodId) {
        LiveVod vod = new LiveVod();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT status, localPath FROM " + TABLE + " WHERE vodId = ?", new String[]{vodId});
        // With no matching row the LiveVod keeps its field defaults, so the caller gets empty
        // strings for both status and localPath, not null.
        if (cursor.moveToFirst()) {
            vod.status = cursor.getString(0);
            vod.localPath = cursor.getString(1);
        }
        // The cursor is closed before returning, so a lookup holds no cursor open afterwards.
        cursor.close();
        return vod;
    }

    /**
     * Writes the vod's status and local path, making its row when it is missing.
     */
    public void UpdateVodId(LiveVod vod, String vodId) {
        ContentValues values = new ContentValues();
        values.put("vodId", vodId);
        values.put("status", vod.status);
        values.put("localPath", vod.localPath);
        // CONFLICT_REPLACE removes the existing row with this vodId and inserts the new values.
        // Every column is therefore overwritten, with null if a field of vod is null.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
