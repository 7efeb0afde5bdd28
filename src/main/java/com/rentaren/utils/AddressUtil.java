package com.rentaren.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the zone database (raw/china_province_city_zone, copied to zone.db): provinces, their
 * cities and the areas of a city. The lists come as a map: 0 = one {name: id} map per row,
 * 1 = the names, in the same order.
 */
public class AddressUtil {

	public static Map<Integer, List> getProvince(File file) {
		return query(file, "select name, id from province order by id", null);
	}

	public static Map<Integer, List> getCityByPid(int pid, File file) {
		return query(file, "select cityname, cityid from city_info where provinceid=? order by cityid",
				new String[] { String.valueOf(pid) });
	}

	/** The names of the areas of city cityId. */
	public static List getAreaByPid(int cityId, File file) {
		// Only map 1, the names, is returned, so the ids are dropped and callers must match areas
		// by their position in the list.
		return query(file, "select name, id from zone where cityid=? order by id",
				new String[] { String.valueOf(cityId) }).get(1);
	}

	/**
	 * Every call opens the file read-only and always closes it. An empty result gives two empty
	 * lists, never null.
	 */
	private static Map<Integer, List> query(File file, String sql, String[] args) {
		List<Map<String, Integer>> rows = new ArrayList<Map<String, Integer>>();
		List<String> names = new ArrayList<String>();
		// A missing file or one that is not a database throws from here; nothing in this method
		// catches it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor c = db.rawQuery(sql, args);
			while (c.moveToNext()) {
				Map<String, Integer> row = new HashMap<String, Integer>();
				// Each row map holds a single entry, so rows with the same name stay separate.
				row.put(c.getString(0), c.getInt(1));
				rows.add(row);
				names.add(c.getString(0));
			}
			c.close();
		} finally {
			db.close();
		}
		Map<Integer, List> result = new HashMap<Integer, List>();
		result.put(0, rows);
		result.put(1, names);
		return result;
	}
}
