/*
 * Checks that SqlHandler's three batch writers, execInsert, execList and execInsertList, roll back
 * the whole batch when a statement fails and leave no transaction open either way. Three failing
 * batches are run first, then one good batch. The good batch must be committed so that the
 * application's own handler reads it.
 */
package com.rentaren.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.rentaren.beacon.BeaconApplication;

@RunWith(RobolectricTestRunner.class)
public class SqlHandlerTest {

	private static final String INSERT_CITY = "insert into city_info(_id,cityname,citycode,cityid) values(?,?,?,?)";

	/** A batch whose second statement fails (a repeated _id) is rolled back and leaves no transaction open. */
	@Test
	public void aFailedBatchIsRolledBackAndLaterWritesAreCommitted() {
		SqlHandler handler = new SqlHandler(RuntimeEnvironment.getApplication());
		// The same array is added twice, so the second insert repeats _id 1.
		String[] first = { "1", "北京", "131", "1" };

		List<String[]> rows = new ArrayList<String[]>();
		rows.add(first);
		rows.add(first);
		handler.execInsert(INSERT_CITY, rows, 0);
		assertFalse(handler.db.inTransaction());

		handler.execList(Arrays.asList("insert into city_info(_id,cityname) values(2,'上海')",
				"insert into city_info(_id,cityname) values(2,'上海')"));
		assertFalse(handler.db.inTransaction());

		// Two statements are paired with a single row set.
		handler.execInsertList(Arrays.asList(INSERT_CITY, INSERT_CITY), Arrays.asList(new String[][] { { "3", "广州", "257", "3" } }));
		assertFalse(handler.db.inTransaction());
		// No city from the three batches was kept, not even the first row of each.
		assertEquals(0, handler.getStringData("select cityname from city_info").size());

		// the next batch is committed: the app's own connection sees it
		handler.execInsert(INSERT_CITY, Arrays.asList(new String[][] { first }), 0);
		assertEquals(Arrays.asList("北京"), BeaconApplication.mSqlHandler.getStringData("select cityname from city_info"));
		// Closes the helper this test's handler opened.
		handler.dbHelper.close();
	}
}
