/*
 * Creates the local SQLite database file with five tables: users, timed broadcast settings, codes
 * found per user, per-user game records, and cities. `SqlHandler` opens it with
 * `getWritableDatabase`, which calls `onCreate` the first time the file is made and `onUpgrade`
 * when the stored version differs from `DATABASE_VERSION`.
 */
package com.rentaren.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * dataBase help class
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private String TAG = "DatabaseHelper";

	/** 数据库名 */
	public static final String DATABASE_NAME = "beacon.db";
	/** 数据库版本 */
	private static final int DATABASE_VERSION = 2;
	/** 用户表 */
	public static final String TABLE_USER_INFO = "user_info";
	/** 蓝牙广播信息表 */
	public static final String TABLE_BEACON_INFO = "beacon_info";
	/** 发现的蓝牙广播信息表 */
	public static final String TABLE_BEACON_GAME_INFO = "beacon_game_info";
	/** 游戏记录信息表 */
	public static final String TABLE_GAME_STATE_INFO = "game_state_info";
	/** 城市集合 */
	public static final String TABLE_CITY_INFO = "city_info";

	/**
	 * Package-private, so only classes in `com.rentaren.sqlite` can build it.
	 */
	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		Log.i(TAG, "onCreate table");

		// Each `_id integer primary key` aliases the SQLite rowid, so an insert that leaves out
		// `_id` gets the next free id. "if not exists" keeps a rerun of `onCreate` from failing on
		// tables that are already there.
		db.execSQL("create table if not exists " + TABLE_USER_INFO + "(_id integer primary key,"
				+ "name text,pwd text,imgpath text,flag integer)");

		db.execSQL("create table if not exists " + TABLE_BEACON_INFO + "(_id integer primary key,"
				+ "interval_dualration integer,end_time text,start_time text,end_time_2 text,start_time_2 text,times integer,message_type integer,beacon_code text,distance text)");

		db.execSQL("create table if not exists " + TABLE_BEACON_GAME_INFO + "(_id integer primary key,"
				+ "user_id integer,beacon_code text,state integer)");

		db.execSQL("create table if not exists " + TABLE_GAME_STATE_INFO + "(_id integer primary key,"
				+ "user_id integer,imgpath text,name text,info text,time text,state integer)");

		db.execSQL("create table if not exists " + TABLE_CITY_INFO + "(_id integer primary key," + "cityname text,"
				+ "citycode text,cityid text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "upgrade newVersion=" + newVersion);
		// Every table is dropped and rebuilt, so any version change loses all stored rows. A
		// schema edit only reaches existing installs if `DATABASE_VERSION` is raised, because
		// `onCreate` runs only on a new file.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_INFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BEACON_INFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BEACON_GAME_INFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAME_STATE_INFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CITY_INFO);
		onCreate(db);
	}

}
