/*
 * Opens auto_update.db at version 1 and creates the Download table the first time the database is
 * opened.
 */
package com.studio.autoupdate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The downloads database with its one table, "Download".
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "auto_update.db";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // DownloadServiceUtil finds records through the key column, where it stores each
        // download's URL.
        db.execSQL("CREATE TABLE Download (_id INTEGER PRIMARY KEY AUTOINCREMENT, filePath TEXT, fileName TEXT,"
                + " fileSize INTEGER, mimeType TEXT, haveRead INTEGER, state INTEGER, key TEXT, classid INTEGER,"
                + " ext1 TEXT, ext2 TEXT, ext3 TEXT, ext4 TEXT, ext5 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising DB_VERSION drops every stored download record; the table is rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS Download");
        onCreate(db);
    }
}
