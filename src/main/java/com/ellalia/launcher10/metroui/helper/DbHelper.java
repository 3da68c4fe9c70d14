/*
 * Opens the launcher's SQLite database. Tiles pinned to the start screens go in pinned_tiles, and
 * one launch date per package goes in launch_dates, whose primary key is the package. The helper
 * holds the application context, so an instance never keeps an activity alive.
 */
package com.ellalia.launcher10.metroui.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Each caller opens and closes its own instance, so nothing is shared here.
public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "launcher.db";
    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. folder_id defaults to 0 when an
        // insert leaves it out.
        db.execSQL("CREATE TABLE pinned_tiles (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, label TEXT, color INTEGER, "
                + "pos_x INTEGER, pos_y INTEGER, width INTEGER, height INTEGER, intent TEXT, "
                + "folder_id INTEGER NOT NULL DEFAULT 0, screen_num INTEGER)");
        db.execSQL("CREATE TABLE launch_dates (package TEXT PRIMARY KEY, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
