/*
 * Records which book ids are bought in the book_store table and answers whether one is. storeBook
 * calls isBookBought first. Each call opens the database through this instance's own helper and
 * closes it before returning.
 */
package com.norridex.ppm.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BookStoreDatasource {

    private final DatabaseHelper helper;

    public BookStoreDatasource(Context context) {
        helper = new DatabaseHelper(context);
    }

    public boolean isBookBought(String id) {
        SQLiteDatabase db = helper.getReadableDatabase();

        String query = DatabaseHelper.BOOK_STORE_COLUMN_BOOK + "=?";
        // The id is bound as a selection argument, and one matching row is enough, so the row
        // count alone gives the answer.
        Cursor cursor = db.query(DatabaseHelper.BOOK_STORE_TABLE_NAME, new String[] { DatabaseHelper.BOOK_STORE_COLUMN_BOOK }, query, new String[] { String.valueOf(id) }, null, null, null);
        boolean result = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return result;
    }

    public void storeBook(String bookId) {
        // Checked first so that an id already present is not inserted a second time into the
        // primary-key column.
        if (!isBookBought(bookId)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.BOOK_STORE_COLUMN_BOOK, bookId);
            db.insert(DatabaseHelper.BOOK_STORE_TABLE_NAME, null, values);
            db.close();
        }
    }
}
