/*
 * Drives the indoor map, indoor navigation, the found tab, the treasure hunt and the image viewer
 * from sign-in to what lands on screen and on the server. Beacon sightings are scripted by writing
 * the "beacons" system property as UUID, major, minor and distance triples, which standAt derives
 * from a pixel position on the map, and the tests then wait on Utils.beacons or
 * Utils.currentBeacon to see that the app has read them. Time moves only through idle, which
 * advances the main looper, or through runUntil. lastTrace reads the server's stored navigation
 * traces by reflection so an upload can be checked without an API call. hunt, release and
 * isChecked act out pressing and letting go of the game's scan button and read the game's radio
 * buttons.
 */
package com.rentaren.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.BackendServer;

/** Indoor map tab, indoor navigation, treasure hunt, the found tab and the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class MapGameJobsTest extends AppTestSupport {

	/**
	 * The same UUID is used for every scripted beacon. The lower-case test turns it to lower case
	 * to show that a case mismatch stops the app from matching it to the map.
	 */
	private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
	/** The seed's map beacons (major 1..5, minor 1) at these map pixels; 25 mm a pixel. */
	private static final int[][] MAP = { { 60, 60 }, { 340, 60 }, { 200, 150 }, { 60, 240 }, { 340, 240 } };



	/** The stand-in beacons as seen from map pixel (x, y), the phone `below` mm under the beacons. */
	private static void standAt(int x, int y, int below) {
		// Each beacon becomes "UUID,major,1,metres;" with major i + 1, so MAP[0] is major 1 and
		// MAP[4] is major 5, and every entry, the last one included, ends with ';'.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < MAP.length; i++) {
			// The pixel offsets are turned into millimetres. For standAt(200, 100, 0), beacon 3 at
			// (200, 150) gives dx 0 and dy 1250 mm, and beacon 1 at (60, 60) gives dx 3500 and dy
			// 1000 mm.
			double dx = (MAP[i][0] - x) * 25.0, dy = (MAP[i][1] - y) * 25.0;
			// The distance is the 3-D length in millimetres divided by 1000, so it is in metres.
			// From the example above, beacon 3 is 1.25 and beacon 1 is sqrt(13,250,000) / 1000,
			// about 3.64. A nonzero `below` makes all five distances longer.
			s.append(UUID).append(',').append(i + 1).append(",1,").append(Math.sqrt(dx * dx + dy * dy + below * below) / 1000).append(';');
		}
		System.setProperty("beacons", s.toString());
	}

	private static void idle(long millis) {
		// Runs every main-looper task that falls due within the next millis of scheduled time,
		// including delayed posts such as the 5-second wait before navigation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void theFoundTabListsItsEntriesAndOpensThem() throws Exception {
		BeaFragmentActivity main = signIn(DEMO_PHONE, DEMO_PASSWORD);
		click(main, R.id.main_tab_found);
		idle(100);
		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		assertEquals(3, grid.getChildCount());
		assertEquals("打卡", ((TextView) grid.getChildAt(0).findViewById(R.id.textFun)).getText().toString());
		assertEquals("门禁", ((TextView) grid.getChildAt(1).findViewById(R.id.textFun)).getText().toString());
		assertEquals("室内地图", ((TextView) grid.getChildAt(2).findViewById(R.id.textFun)).getText().toString());
		// Index 1 of getCompoundDrawables is the top drawable, so the map entry must show an icon
		// above its label.
		assertNotNull(((TextView) grid.getChildAt(2).findViewById(R.id.textFun)).getCompoundDrawables()[1]);

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// getNextStartedActivity removes the intent it returns, so each check here only sees the
		// start caused by the click just before it.
		assertEquals(ClockInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		assertEquals(AccessControlActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		grid.performItemClick(grid.getChildAt(2), 2, 0);
		follow(IndoorMapActivity.class);
	}

	@Test
	public void theMapTabPlacesTheUserFromTheThreeNearestBeacons() throws Exception {
		standAt(200, 100, 0);
		final BeaFragmentActivity main = signIn(DEMO_PHONE, DEMO_PASSWORD);
		click(main, R.id.main_tab_map);
		runUntil("the map to load", new Condition() {
			public boolean holds() {
				return main.findViewById(R.id.mapLayout).getVisibility() == View.VISIBLE;
			}
		});
		// Navigating reads Utils.beacons, so the test waits until all five of standAt's beacons
		// have been taken in before pressing the button.
		runUntil("beacons in reach", new Condition() {
			public boolean holds() {
				return Utils.beacons != null && Utils.beacons.size() == 5;
			}
		});
		click(main, R.id.imgNav);
		// 10 ms lets the toast be posted but stays well short of the 5-second delay, so only the
		// toast is checked at this point.
		idle(10);
		assertEquals("请勿移动，5秒后定位", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText());
		idle(5000);

		// After the 5 s, the image view holds a plain BitmapDrawable, the copy with the marker
		// drawn on it, not the fade-in drawable the map first showed.
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.photoView)).getDrawable()).getBitmap();
		// a copy of the map with the 24-pixel marker centred on (200, 100)
		assertTrue(shadowOf(shown).getDescription().endsWith("Bitmap (400 x 300)\n" + "Bitmap for 934 bytes compressed as PNG with quality 100\n"
				+ "Bitmap at (188,88)"));
	}

	@Test
	public void withFewerThanThreeBeaconsTheMapTabSaysSoAndPlacesNobody() throws Exception {
		// Only majors 1 and 2 are reported, one fewer than positioning needs.
		System.setProperty("beacons", UUID + ",1,1,1.5;" + UUID + ",2,1,6.0");
		final BeaFragmentActivity main = signIn(DEMO_PHONE, DEMO_PASSWORD);
		runUntil("two beacons in reach", new Condition() {
			public boolean holds() {
				return Utils.beacons != null && Utils.beacons.size() == 2;
			}
		});
		click(main, R.id.main_tab_map);
		idle(10);
		assertEquals("附近的信标不足，暂时无法定位", lastToast());
		runUntil("the map to load", new Condition() {
			public boolean holds() {
				return main.findViewById(R.id.mapLayout).getVisibility() == View.VISIBLE;
			}
		});
		click(main, R.id.imgNav);
		idle(5000);
		// still the map as it faded in, no marker drawn on a copy
		assertTrue(((ImageView) main.findViewById(R.id.photoView)).getDrawable() instanceof TransitionDrawable);
	}

	@Test
	public void navigatingBeforeTheMapHasLoadedWaitsForIt() throws Exception {
		standAt(200, 100, 0);
		final BeaFragmentActivity main = signIn(DEMO_PHONE, DEMO_PASSWORD);
		runUntil("beacons in reach", new Condition() {
			public boolean holds() {
				return Utils.beacons != null && Utils.beacons.size() == 5;
			}
		});
		click(main, R.id.main_tab_map);
		// Both clicks come before any idling, so the map's server reply cannot have been handled
		// yet when navigation is asked for.
		click(main, R.id.imgNav); // at once, before the map's reply is in
		idle(10);
		assertEquals("请勿移动，5秒后定位", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText());
	}

	@Test
	public void sharingAGameWithoutAnSmsAppLeavesTheListOpen() throws Exception {
		signIn(newUser(), DEMO_PASSWORD);
		click(Robolectric.buildActivity(GameActivity.class).setup().get(), R.id.imgStart); // the game is written down
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
		click(play, R.id.tabNotFinish);
		ListView list = (ListView) play.findViewById(R.id.listView);
		// With checkActivities on, Robolectric throws when startActivity gets an intent that no
		// activity resolves, so sharing has to survive a failed start.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing on this phone takes smsto:
		list.getAdapter().getView(0, null, list).findViewById(R.id.textShare).performClick();
		assertFalse(play.isFinishing());
	}

	@Test
	public void indoorNavigationDrawsThePositionAndUploadsTheTrace() throws Exception {
		// The phone is 1000 mm below the beacons, so every reported distance is longer than the
		// flat distance. The position is still expected within 5 px of (200, 100).
		standAt(200, 100, 1000);
		// Taken before sign-in. lastTrace returns the object held in the server's list, so an
		// identity comparison with this reference detects any newer "nav" trace, including the
		// case where there was none before (null).
		final JsonObject before = lastTrace();
		BeaFragmentActivity main = signIn(DEMO_PHONE, DEMO_PASSWORD);
		click(main, R.id.main_tab_found);
		idle(100);
		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		grid.performItemClick(grid.getChildAt(2), 2, 0);
		final IndoorMapActivity map = follow(IndoorMapActivity.class);
		runUntil("the map and the beacons", new Condition() {
			public boolean holds() {
				return map.findViewById(R.id.mapLayout).getVisibility() == View.VISIBLE && map.indoorMap != null
						&& Utils.beacons != null && Utils.beacons.size() == 5;
			}
		});
		click(map, R.id.imgNav);
		idle(1000);
		// The drawn position appears on its own foreground image view, not on a copy of the map.
		assertNotNull(((ImageView) map.findViewById(R.id.foregroundImageView)).getDrawable());

		// A minute of looper time lets any periodic upload fall due. runUntil then waits for the
		// request itself to reach the server.
		idle(60000);
		runUntil("the trace upload", new Condition() {
			public boolean holds() throws Exception {
				return lastTrace() != before;
			}
		});
		JsonObject trace = lastTrace();
		assertEquals(main.mApplication.mUserInfo.getId(), trace.get("user").getAsInt());
		// The trace names map picture "1" as a string even though the user id above is read as an
		// int.
		assertEquals("1", trace.get("nav_pic_id").getAsString());
		JsonObject row = trace.getAsJsonArray("rows").get(0).getAsJsonObject();
		assertEquals(200, row.get("position_x").getAsDouble(), 5);
		assertEquals(100, row.get("position_y").getAsDouble(), 5);
	}

	@Test
	public void navigationWithTheMapsBeaconsReportedInLowerCaseDrawsNoPosition() throws Exception {
		// Majors 1, 2 and 3 are all on the map, and three beacons are enough to position, so only
		// the UUID's letter case stops a position being drawn.
		String uuid = UUID.toLowerCase(); // as java.util.UUID writes it; the map names them in upper case
		System.setProperty("beacons", uuid + ",1,1,3.0;" + uuid + ",2,1,6.0;" + uuid + ",3,1,4.0");
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		final IndoorMapActivity map = Robolectric.buildActivity(IndoorMapActivity.class).setup().get();
		runUntil("the map and the beacons", new Condition() {
			public boolean holds() {
				return map.indoorMap != null && Utils.beacons != null && Utils.beacons.size() == 3;
			}
		});
		click(map, R.id.imgNav);
		idle(3000);
		// No drawable at all, unlike the earlier test where the map's own image stays in place.
		assertNull(((ImageView) map.findViewById(R.id.foregroundImageView)).getDrawable());
	}

	@Test
	public void aMapWhoseBeaconsAreNotPlacedYetStillShows() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		// The server's seed is edited in place, so the finally below has to put the same points
		// element back for later tests to see the placed beacons.
		JsonObject plan = seed().getAsJsonObject("map");
		JsonElement points = plan.get("points");
		plan.add("points", new JsonArray());
		try {
			final IndoorMapActivity map = Robolectric.buildActivity(IndoorMapActivity.class).setup().get();
			runUntil("the map", new Condition() {
				public boolean holds() {
					return map.indoorMap != null;
				}
			});
			assertEquals(View.VISIBLE, map.findViewById(R.id.mapLayout).getVisibility());
		} finally {
			plan.add("points", points);
		}
	}

	/** The server's latest navigation trace, null when none. */
	@SuppressWarnings("unchecked")
	private static JsonObject lastTrace() throws Exception {
		// The "backend" field of the running server is read, then its "traces" list. Both are
		// private, so both lookups fail with NoSuchFieldException if those fields are renamed.
		Object server = BackendServer.start();
		Field f = server.getClass().getDeclaredField("backend");
		f.setAccessible(true);
		Object backend = f.get(server);
		Field t = backend.getClass().getDeclaredField("traces");
		t.setAccessible(true);
		JsonObject last = null;
		// The list is walked while holding the backend object's monitor.
		synchronized (backend) {
			for (JsonObject o : (java.util.List<JsonObject>) t.get(backend)) {
				// Every trace is visited and each "nav" one overwrites the last, so the latest
				// navigation trace in list order wins and other kinds are ignored.
				if ("nav".equals(o.get("kind").getAsString())) {
					last = o;
				}
			}
		}
		return last;
	}

	@Test
	public void theTreasureHuntMarksTheGamesBeaconsAndKeepsTheProgress() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
		// The sign-in account has no game on its list yet, so the play screen starts on its empty
		// layout.
		assertEquals(View.VISIBLE, play.findViewById(R.id.noDataLayout).getVisibility());

		// nothing is listed for a new player, so the game is opened as its list item would; the
		// first visit writes it down as not finished
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_description_view).getVisibility());
		click(game, R.id.imgStart);
		assertEquals(View.VISIBLE, game.findViewById(R.id.gaming_view).getVisibility());
		// Major 3 is outside 16..24, the majors this test finds, so no radio button is checked and
		// the radar view is shown while the button is held.
		hunt(game, 3); // not one of the game's beacons: the radar turns on
		assertEquals(View.VISIBLE, game.findViewById(R.id.radar_view).getVisibility());
		assertFalse(isChecked(game, 1));
		release(game);
		assertEquals(View.GONE, game.findViewById(R.id.radar_view).getVisibility());
		hunt(game, 16);
		release(game);
		hunt(game, 17);
		release(game);
		// Majors 16 and 17 tick game_1 and game_2, in the order the game numbers its beacons.
		assertTrue(isChecked(game, 1) && isChecked(game, 2) && !isChecked(game, 3));
		// The pattern of the last vibration is checked, the one from finding major 17.
		assertArrayEquals(new long[] { 100, 10, 100, 500 },
				shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertEquals(View.GONE, game.findViewById(R.id.radar_view).getVisibility());

		play = Robolectric.buildActivity(PlayActivity.class).setup().get();
		click(play, R.id.tabNotFinish);
		ListView list = (ListView) play.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// The game opened from the list item keeps the two finds, so progress is stored per game
		// and user, not in this activity.
		game = follow(GameActivity.class);
		assertTrue(isChecked(game, 1) && isChecked(game, 2) && !isChecked(game, 3));

		// the other seven on this second visit finish the hunt, and it is listed as finished
		for (int major = 18; major <= 24; major++) {
			hunt(game, major);
			release(game);
		}
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_success_view).getVisibility());
		play = Robolectric.buildActivity(PlayActivity.class).setup().get();
		// The PlayActivity is opened without switching tabs, so its default list is the one
		// counted here.
		assertEquals(1, ((ListView) play.findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void findingAllNineFinishesTheGameOfThatUserOnly() throws Exception {
		signIn("13800000001", DEMO_PASSWORD);
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		click(game, R.id.imgStart);
		for (int major = 16; major <= 24; major++) {
			hunt(game, major);
			release(game);
		}
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_success_view).getVisibility());
		// After success, textAcceptNo holds a 6-character value; only its length is checked.
		assertEquals(6, ((TextView) game.findViewById(R.id.textAcceptNo)).getText().length());
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
		assertEquals(1, ((ListView) play.findViewById(R.id.listView)).getAdapter().getCount());

		// A second account signs in on the same device, and none of the first user's finds or list
		// entries may carry over.
		signIn("13800000002", DEMO_PASSWORD);
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_description_view).getVisibility());
		assertFalse(isChecked(game, 1));
		play = Robolectric.buildActivity(PlayActivity.class).setup().get();
		assertEquals(View.VISIBLE, play.findViewById(R.id.noDataLayout).getVisibility());
	}

	@Test
	public void holdingTheScanBeforeAnyBeaconIsSeenFindsOneThatComesIntoReach() throws Exception {
		signIn(newUser(), DEMO_PASSWORD);
		final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		click(game, R.id.imgStart);
		// No beacon has been seen yet because the property has not been set in this test.
		assertNull(Utils.currentBeacon);
		// The button is pressed while there is still nothing to find. The beacon is only made
		// visible after the press.
		game.findViewById(R.id.imgStart).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		System.setProperty("beacons", UUID + ",16,1,0.5");
		runUntil("the first beacon found", new Condition() {
			public boolean holds() {
				return isChecked(game, 1);
			}
		});
		release(game);
	}

	/** Walks to the beacon of that major (nearest) and holds the start button until the game has looked. */
	private static void hunt(GameActivity game, final int major) throws Exception {
		// The target is at 0.5 m and major 3 at 6.0 m, so the target is always the nearest. The
		// wait on Utils.currentBeacon makes sure the app has picked it before the press.
		System.setProperty("beacons", UUID + "," + major + ",1,0.5;" + UUID + ",3,1,6.0");
		runUntil("beacon " + major + " nearest", new Condition() {
			public boolean holds() {
				return Utils.currentBeacon != null && Utils.currentBeacon.getMajor() == major;
			}
		});
		View start = game.findViewById(R.id.imgStart);
		start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// 400 ms of looper time while the button is held lets the game act on the press before
		// release is called.
		idle(400);
	}

	private static void release(GameActivity game) {
		game.findViewById(R.id.imgStart).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static boolean isChecked(GameActivity game, int n) {
		// Radio buttons are looked up by resource name "game_" + n through Utils.getId, so n runs
		// from 1 upward.
		return ((RadioButton) game.findViewById(Utils.getId(game, "game_" + n))).isChecked();
	}

	@Test
	public void theImageViewerShowsThePicture() throws Exception {
		Intent intent = new Intent(app(), ShowImgActivity.class).putExtra("url", Utils.WebServiceUrl + "/images/map.png");
		final ShowImgActivity show = Robolectric.buildActivity(ShowImgActivity.class, intent).setup().get();
		runUntil("the picture", new Condition() {
			public boolean holds() {
				return ((ImageView) show.findViewById(R.id.photoView)).getDrawable() instanceof TransitionDrawable;
			}
		});
		// faded in from the network
		TransitionDrawable fade = (TransitionDrawable) ((ImageView) show.findViewById(R.id.photoView)).getDrawable();
		// Layer 1 of the TransitionDrawable is the one being faded to, that is, the downloaded
		// picture.
		Bitmap shown = ((BitmapDrawable) fade.getDrawable(1)).getBitmap();
		// the 400 x 300 map, no wider than the screen
		assertTrue(shown.getWidth() <= Utils.getScreen(show)[0]);
		// Integer arithmetic keeps the 4:3 ratio of the 400 x 300 map: a width of 320 must give a
		// height of 240.
		assertEquals(shown.getWidth() * 3 / 4, shown.getHeight());
	}
}
