/*
 * Maps Magazine objects to the MAGAZINE table so the base facade can run its shared insert and
 * query logic. Rows are read column by column into new Magazine objects and written back through
 * ContentValues. Update and delete select a row by its ID, while contains searches by the
 * MAGAZINE_ID column.
 */
package com.norridex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.norridex.model.Magazine;


public class MagazinesDBFacade extends AbstractObjectDBFacade<Magazine>{

	public MagazinesDBFacade(Context context) {
		super(DBInitializer.createInstance(context).getDb());
	}

	String getTableName() {
		return DBInitializer.Table.MAGAZINE.name();
	}

	@Override
	String[] getColumns() {
		return new String[] { "ID", "MAGAZINE_ID" };
	}

	@Override
	Magazine createInstance(Cursor cursor) throws SQLException {
		Magazine magazine = new Magazine();
		
		// getColumnIndexOrThrow raises IllegalArgumentException for a missing column, and it is
		// rethrown as the declared SQLException.
		try {
			magazine.setId(cursor.getLong(cursor
					.getColumnIndexOrThrow("ID")));
			magazine.setBid(cursor.getString(cursor
					.getColumnIndexOrThrow("MAGAZINE_ID")));

		} catch (IllegalArgumentException iae) {
			throw new SQLException(iae.getMessage());
		}

		return magazine;
	}

	@Override
	ContentValues createContentValues(Magazine magazine) {

		ContentValues cv = new ContentValues();

		cv.put("ID", magazine.getId());
		cv.put("MAGAZINE_ID", magazine.getBid());

		return cv;
	}

	@Override
	public boolean updateObject(Magazine object) {

		return db.update(getTableName(), createContentValues(object),
				"ID = ?",
				new String[] { String.valueOf(object.getId()) }) > 0;
	}

	@Override
	public boolean deleteObject(Magazine object) {
		return db.delete(getTableName(), "ID = ?",
				new String[] { String.valueOf(object.getId()) }) > 0;
	}
	
	public boolean contains(Magazine magazine){
		// A null magazine counts as absent, and no query is run.
		if (magazine == null) return false;
		return !getRecords("MAGAZINE_ID = ?", new String[] { magazine.getBid() }).isEmpty();
	}

}
