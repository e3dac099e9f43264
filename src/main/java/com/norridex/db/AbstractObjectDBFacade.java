package com.norridex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for table-backed facades. Subclasses supply the table name, column list and row/object
 * mapping, and the shared query and insert logic lives here.
 */
public abstract class AbstractObjectDBFacade<T> {

	protected final SQLiteDatabase db;

	protected AbstractObjectDBFacade(SQLiteDatabase db) {
		this.db = db;
	}

	protected AbstractObjectDBFacade(Context context) {
		this(DBInitializer.createInstance(context).getDb());
	}

	/**
	 * Insert passed object.
	 * 
	 * @param object
	 *            object to insert.
	 * @return row id of the inserted object.
	 */
	public long insertObject(T object) {
		// insertOrThrow throws SQLException on a constraint failure rather than returning -1.
		return db.insertOrThrow(getTableName(), null, createContentValues(object));
	}

	/**
	 * Update passed object.
	 * 
	 * @param object
	 *            object to update
	 * @return true if update was successfull
	 */
	public abstract boolean updateObject(T object);

	/**
	 * Delete passed object.
	 * 
	 * @param object
	 *            object to delete
	 * @return true if delete was successfull
	 */
	public abstract boolean deleteObject(T object);

	/**
	 * @return The list of all records stored in the table.
	 */
	public List<T> getAllRecords() throws SQLException {
		return getRecords(null, null);
	}

	/**
	 * 
	 * @return not null list of records
	 */
	public List<T> getRecords(String whereClause, String[] whereArgs) {
		// A null whereClause and whereArgs select every row. When no row matches, the result is an
		// empty list.
		Cursor mCursor = db.query(getTableName(), getColumns(), whereClause,
				whereArgs, null, null, null);

		List<T> records = null;

		if (mCursor.getCount() > 0) {
			Log.d(getClass().toString(),
					"cursor.getCount() : " + mCursor.getCount());
			if (mCursor.moveToFirst()) {
				T record = createInstance(mCursor);

				// Capacity is set to the row count, so the list never grows inside the loop.
				records = new ArrayList<T>(mCursor.getCount());
				records.add(record);

				while (mCursor.moveToNext()) {
					record = createInstance(mCursor);
					records.add(record);
				}
			}
		}

		// The cursor is closed once mapping ends, so objects built by createInstance must not keep
		// a reference to it.
		mCursor.close();

		// With zero rows the list is still null at this point, so an empty one is created.
		if (records == null) {
			records = new ArrayList<T>(0);
		}

		return records;
	}

	abstract String getTableName();

	abstract String[] getColumns();

	abstract T createInstance(Cursor cursor) throws SQLException;

	abstract ContentValues createContentValues(T object);

}
