/*
 * Checks pure helpers of Utils: trilateration from three beacon distances, the star sign for a
 * month and day, email matching and the MD5 hex digest.
 */
package com.rentaren.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Before
	public void setUp() {
		// Points the static application context at Robolectric's application before each test, as
		// no app start-up runs here.
		BeaconApplication.mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void trilaterationFindsThePointAtTheThreeDistances() {
		// Beacons at (0,0), (10,0) and (0,10) with distances 5, √65 and √45 fit only (3,4):
		// 3²+4²=25, 7²+4²=65, 3²+6²=45.
		double[] p = Utils.trilateration(0, 0, 5, 10, 0, Math.sqrt(65), 0, 10, Math.sqrt(45));
		assertEquals(3, p[0], 1e-9);
		assertEquals(4, p[1], 1e-9);
		// beacons in one line give no position
		assertTrue(Double.isNaN(Utils.trilateration(0, 0, 1, 1, 1, 1, 2, 2, 1)[0]));
	}

	@Test
	public void astroChangesOnTheFirstDayOfEachSign() {
		// Each pair is the last day of one sign and the first day of the next, including the turn
		// of the year from December to January.
		assertEquals("双鱼座", Utils.getAstro(3, 20));
		assertEquals("白羊座", Utils.getAstro(3, 21));
		assertEquals("射手座", Utils.getAstro(12, 21));
		assertEquals("摩羯座", Utils.getAstro(12, 22));
		assertEquals("摩羯座", Utils.getAstro(1, 19));
		assertEquals("水瓶座", Utils.getAstro(1, 20));
	}

	@Test
	public void isEmail() {
		assertTrue(Utils.isEmail("li.ming@example.com.cn"));
		// A domain with no dot, a missing at sign and a space in the name are each refused.
		assertFalse(Utils.isEmail("li.ming@example"));
		assertFalse(Utils.isEmail("example.com"));
		assertFalse(Utils.isEmail("li ming@example.com"));
	}

	@Test
	public void md5IsTheLowerCaseHexDigest() {
		// The expected value is the well-known MD5 digest of "abc", written in lower-case hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.MD5("abc"));
	}
}
