/*
 * Holds one writable connection, opened in the constructor, and runs raw SQL through it. Reads
 * return rows as string arrays or first-column strings; batch writes run inside one transaction.
 * Exceptions are caught here rather than passed to callers, so a failed query just returns the
 * rows gathered so far.
 */
package com.rentaren.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.Utils;

import java.util.ArrayList;
import java.util.List;

public class SqlHandler {

	private String TAG = "SqlHandler";
	SQLiteDatabase db;

	public DatabaseHelper dbHelper;

	public SqlHandler(Context context) {

		dbHelper = new DatabaseHelper(context);
		// Opening here may create or upgrade the schema through `DatabaseHelper` before any other
		// method runs.
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Failures are swallowed, so callers cannot tell whether the statement ran.
	 */
	public void execSQL(String sqlStr) {
		try {
			db.execSQL(sqlStr);
		} catch (Exception e) {
		}
	}

	public List<String[]> getArrayData(String strSqlQuery) {

		List<String[]> list = new ArrayList<String[]>();
		try {
			Cursor cursor = db.rawQuery(strSqlQuery, null);
			cursor.moveToFirst();
			// After the last row, `moveToNext` leaves the position equal to the count, which ends
			// the loop.
			while (cursor.getPosition() != cursor.getCount()) {
				// One array per row in column order; SQL NULL values come back as null entries.
				String[] str = new String[cursor.getColumnCount()];
				for (int i = 0; i < str.length; i++) {
					str[i] = cursor.getString(i);
				}
				list.add(str);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
		}

		return list;
	}

	public List<String> getStringData(String strSqlQuery) {

		List<String> list = new ArrayList<String>();
		try {
			Cursor cursor = db.rawQuery(strSqlQuery, null);
			cursor.moveToFirst();
			while (cursor.getPosition() != cursor.getCount()) {
				String str = cursor.getString(0);
				list.add(str);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * `s` is the first array index bound. For example, row {"7","a","b"} with `s`=1 binds "a" to
	 * ?1 and "b" to ?2. Null entries bind as "", and the same compiled statement is rebound for
	 * every row.
	 */
	public void execInsert(String strSql, List<String[]> data, int s) {
		try {
			SQLiteStatement statement = db.compileStatement(strSql);

			db.beginTransaction();

			for (String[] row : data) {
				Log.i(TAG, "strLength = " + row.length);
				Log.i(TAG, "sql = " + strSql);
				int t = 0;
				for (int p = s; p < row.length; p++) {
					statement.bindString(t + 1, row[p] == null ? "" : row[p]);
					t++;
				}
				statement.executeInsert();
			}
			// Reached only if every row inserted; otherwise `endTransaction` in the finally block
			// discards the batch.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			BeaconLog.i(Utils.TAG, "insert catch");
		} finally {
			// a failed insert rolls the whole batch back and frees the shared connection
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Runs the statements in order; if any one throws, none are kept.
	 */
	public void execList(List<String> sql) {
		try {
			db.beginTransaction();

			for (String str : sql) {
				db.execSQL(str);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.i(TAG, "catch insert");
		} finally {
			db.endTransaction();
		}
	}

	public void execInsertList(List<String> sql, List<String[]> list) {
		try {
			db.beginTransaction();
			for (int a = 0; a < sql.size(); a++) {
				// Statement a is bound with `list` entry a. If `list` is shorter than `sql`, the
				// lookup throws and the whole batch rolls back.
				db.execSQL(sql.get(a), list.get(a));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.i(TAG, "catch insert");
		} finally {
			db.endTransaction();
		}
	}

	public void insertItem(String strName, String strDetail) {

		String insertSql = "insert into user_info (name, address,lockstate) values (?,?,?);";
		Object[] objInsert = { strName, strDetail };

		try {
			db.execSQL(insertSql, objInsert);
			Log.i(TAG, "insert success");

		} catch (SQLException e) {
			Log.i(TAG, "insert faile");
		}
	}
}
