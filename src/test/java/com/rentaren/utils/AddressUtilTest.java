/*
 * Copies the shipped zone database from a raw resource into the cache folder and reads it with
 * AddressUtil. The checks cover the province list, a province's cities looked up by its id, and a
 * municipality's areas.
 */
package com.rentaren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentaren.beacon.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressUtilTest {

	@Test
	public void readsProvincesCitiesAndAreasOfTheShippedDatabase() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "zone.db");
		InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.china_province_city_zone);
		OutputStream out = new FileOutputStream(file);
		byte[] buf = new byte[4096];
		// Copies 4 KB blocks until read returns -1 at the end of the resource.
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		in.close();
		out.close();

		// Key 1 holds the province names; key 0 holds, at the same index, a map from that name to
		// its id.
		Map<Integer, List> provinces = AddressUtil.getProvince(file);
		List names = provinces.get(1);
		assertTrue(names.containsAll(Arrays.asList("北京", "上海", "浙江", "广东")));
		Map guangdong = (Map) provinces.get(0).get(names.indexOf("广东"));
		int pid = (Integer) guangdong.get("广东");

		// The city names come back under key 1: exactly these two, in this order.
		assertEquals(Arrays.asList("广州", "深圳"), AddressUtil.getCityByPid(pid, file).get(1));
		// a municipality's areas are listed under the province's own id
		assertTrue(AddressUtil.getAreaByPid(1, file).contains("朝阳区"));
	}
}
