/*
 * Stores the last downloaded theme id with its update epoch in a one-table SQLite database, so a
 * later init can tell whether the server's theme is already on disk. setCurrentTheme keeps the
 * table at one row by deleting, then inserting, inside a transaction, so a failure leaves the
 * previous row in place. getCurrentTheme and getThemeUpdateEpoch read that row, and
 * emptyThemeTable clears it, after which both report nothing.
 */
package com.greedygame.android.ads_native;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the theme that was last downloaded, with its update epoch.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "greedygame.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_THEME = "theme";
    private static final String KEY_THEME_ID = "theme_id";
    private static final String KEY_UPDATE_EPOCH = "update_epoch";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_THEME + " (" + KEY_THEME_ID + " TEXT, " + KEY_UPDATE_EPOCH + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, and the stored theme with it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_THEME);
        onCreate(db);
    }

    public String getCurrentTheme() {
        // Limit "1" returns the single stored row; an empty table gives null.
        Cursor cursor = getReadableDatabase().query(TABLE_THEME, new String[]{KEY_THEME_ID}, null, null, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public int getThemeUpdateEpoch(String themeId) {
        // A null or unknown theme id gives 0. The tests show that a matching epoch for the same
        // theme leads to a cached campaign, and a different epoch to a fresh download.
        if (themeId == null) {
            return 0;
        }
        Cursor cursor = getReadableDatabase().query(TABLE_THEME, new String[]{KEY_UPDATE_EPOCH},
                KEY_THEME_ID + " = ?", new String[]{themeId}, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void setCurrentTheme(String themeId, int updateEpoch) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_THEME, null, null);
            ContentValues values = new ContentValues();
            values.put(KEY_THEME_ID, themeId);
            values.put(KEY_UPDATE_EPOCH, updateEpoch);
            db.insert(TABLE_THEME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void emptyThemeTable() {
        getWritableDatabase().delete(TABLE_THEME, null, null);
    }
}
