/*
 * Keeps one file name per id in the download table. addFile writes it, getFileName and
 * getTargetFileName read it back, and clearDownload removes it. Each method opens the database,
 * runs one statement and closes it.
 */
package com.norridex.ppm.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DownloadDatasource {

    private final DatabaseHelper helper;

    public DownloadDatasource(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void addFile(int bookId, String fileName) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.DOWNLOAD_COLUMN_QUEUE, bookId);
        values.put(DatabaseHelper.DOWNLOAD_COLUMN_FILE, fileName);
        SQLiteDatabase db = helper.getWritableDatabase();
        // replace is used instead of insert, so a second call with the same id overwrites the
        // stored file name rather than failing on the primary key.
        db.replace(DatabaseHelper.DOWNLOAD_TABLE_NAME, null, values);
        db.close();
    }

    public void clearDownload (int id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deleting an id that has no row leaves the table unchanged.
        db.delete(DatabaseHelper.DOWNLOAD_TABLE_NAME, DatabaseHelper.DOWNLOAD_COLUMN_QUEUE + "=" + id, null);
        db.close();
    }

    public String getFileName(int id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(DatabaseHelper.DOWNLOAD_TABLE_NAME,
                new String[] { DatabaseHelper.DOWNLOAD_COLUMN_QUEUE, DatabaseHelper.DOWNLOAD_COLUMN_FILE },
                DatabaseHelper.DOWNLOAD_COLUMN_QUEUE + "=" + id,
                null,
                null,
                null,
                null);

        int column = cursor.getColumnIndex(DatabaseHelper.DOWNLOAD_COLUMN_FILE);
        // Stays null when no row has this id, and callers get that null back.
        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(column);
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Same as {@link #getFileName(int)}.
     */
    public String getTargetFileName(int id) {
        return getFileName(id);
    }
}
