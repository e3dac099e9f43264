/*
 * Defines the names and schema of the download and book_store tables in one SQLite file and
 * creates them through the platform open helper. Both datasources build their own helper over this
 * file and take the table and column names from these constants.
 */
package com.norridex.ppm.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    // download table
    public static final String DOWNLOAD_TABLE_NAME = "download";
    public static final String DOWNLOAD_COLUMN_QUEUE = "id";
    public static final String DOWNLOAD_COLUMN_FILE = "file_name";

    public static final String BOOK_STORE_TABLE_NAME = "book_store";
    public static final String BOOK_STORE_COLUMN_BOOK = "id";

    /**
     * Raising this makes the platform call onUpgrade when it opens an existing file that has a
     * lower version.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "norridex.ppm";

    private static final String DOWNLOAD_CREATE = "create table " + DOWNLOAD_TABLE_NAME + "(" + DOWNLOAD_COLUMN_QUEUE + " integer primary key, " +
            DOWNLOAD_COLUMN_FILE + " text );";

    private static final String BOOK_STORE_CREATE = "create table " + BOOK_STORE_TABLE_NAME + "(" + BOOK_STORE_COLUMN_BOOK + " integer primary key);";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BOOK_STORE_CREATE);
        db.execSQL(DOWNLOAD_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops both tables and rebuilds them empty, so every stored bought id and
        // download row is discarded.
        db.execSQL("drop table if exists " + BOOK_STORE_TABLE_NAME + ";");
        db.execSQL("drop table if exists " + DOWNLOAD_TABLE_NAME + ";");
        onCreate(db);
    }
}
