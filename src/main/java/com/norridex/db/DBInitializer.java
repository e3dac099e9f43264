/*
 * Opens one shared SQLite database through a process-wide singleton and creates or upgrades its
 * two tables. createInstance builds the helper and opens a writable database only on the first
 * call, and later calls return that same instance until close clears both static fields. Facades
 * take the handle through getDb, so they all share the connection open when they were built. On a
 * fresh file, onCreate runs every create statement; on an older file, onUpgrade adds only the
 * tables that version lacks.
 */
package com.norridex.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Timer;
import java.util.TimerTask;

public class DBInitializer {
	
	public enum Table {
		MAGAZINE,
		PAY_PAL_TRANSACTION
	}
	
	private static final String MAGAZINES_SQL = "CREATE TABLE " + Table.MAGAZINE.name() +
			" (" +
			"ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
			" MAGAZINE_ID TEXT NOT NULL " +
			");";

	private static final String PAY_PAL_TRANSACTION_SQL = "CREATE TABLE " + Table.PAY_PAL_TRANSACTION
			.name() + " (" +
			"ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
			" TRX_DATE INTEGER NOT NULL, " +
			" TRX_AMOUNT TEXT NOT NULL, " +
			" TRX_STATUS INTEGER NOT NULL, " +
			" TRX_TYPE TEXT NOT NULL, " +
			" TRX_PAY_KEY TEXT NOT NULL, " +
			" TRX_CUSTOM_DATA BLOB NOT NULL, " +
			" TRX_DESCRIPTION TEXT NOT NULL " +
			");";
			
	/**
	 * onCreate runs these in this order. A table listed only here reaches fresh installs only;
	 * existing databases get it through onUpgrade.
	 */
	private static final String[] DATABASE_CREATE_STATEMENTS = new String[] {MAGAZINES_SQL, PAY_PAL_TRANSACTION_SQL};

	private static final int DATABASE_VERSION = 2;

	private DatabaseHelper DBHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Create a helper object to create, open, and/or manage a database.
		 * 
		 * @param context
		 */
		DatabaseHelper(Context context) {
			super(context, "ppm", null, DATABASE_VERSION);
		}

		/**
		 * Create tables
		 * 
		 * @throws SQLException
		 *             if the database could not be created
		 */
		public void onCreate(SQLiteDatabase db) throws SQLException {
			for (String sql : DATABASE_CREATE_STATEMENTS) {
				db.execSQL(sql);
			}
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
				throws SQLException {
						
			// Files at version 1 or lower have no transaction table, so moving from 1 to 2 creates
			// it.
			if (oldVersion <= 1) {
				db.execSQL(PAY_PAL_TRANSACTION_SQL);
			}
		}
	}

	private static DBInitializer instance;
	private static SQLiteDatabase db;

	private DBInitializer(Context ctx) {
		DBHelper = new DatabaseHelper(ctx);
	}

	public static synchronized DBInitializer createInstance(Context ctx) {

		if (instance == null) {
			instance = new DBInitializer(ctx);
			db = instance.DBHelper.getWritableDatabase();

			// When no database came back, a timer tries once more after 3000 ms while this thread
			// sleeps 3500 ms, so that attempt has run before the instance is returned. The
			// exception below is thrown on the timer's thread, not to this caller.
			if (db == null) {
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {

						db = instance.DBHelper.getWritableDatabase();

						if (db == null) {
							throw new SQLException(
									"Can't open the database; Application will not start");
						}
					}
				}, 3000);

				try {
					Thread.sleep(3500);
				} catch (InterruptedException e) {
					throw new SQLException("failed to wait for the db opening");
				}
			}

		}

		return instance;
	}

	/**
	 * The next createInstance call opens the database again.
	 */
	public void close() {
		DBHelper.close();
		// Facades built earlier keep the handle they got from getDb.
		instance = null;
		db = null;
	}

	public SQLiteDatabase getDb() {
		return db;
	}
}
