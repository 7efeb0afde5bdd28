/*
 * Robolectric tests that drive the app through its real screens, receivers and services, with
 * beacons made visible by writing a "beacons" system property. inReach builds that property as
 * semicolon-separated "UUID,major,minor,distance" entries, and the app's scanning then picks those
 * beacons up. The tests wait on broadcasts, server replies and scans through runUntil conditions,
 * or through waitScans, which passes real time. The property, Utils.currentBeacon and the static
 * services are shared between steps, so several tests reset them before they assert. Started
 * activities are read one at a time from the shadow application's queue.
 */
package com.rentaren.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.rentaren.view.PackageListView;

/** Beacon offers, value pack, beacon trace and door access, run through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class BeaconJobsTest extends AppTestSupport {

	/**
	 * The UUID that inReach puts in front of every beacon entry; the door list and the beacon_code
	 * query below expect it in their strings too.
	 */
	static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";



	@Test
	public void theNearestBeaconsOfferOpensAndLeadsOn() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		// Two beacons in reach: major 3 at 2.5 and major 1 at 0.8, so the first offer comes from
		// the major-1 beacon.
		inReach("3,1,2.5", "1,1,0.8");

		PushActivity push = follow(PushActivity.class);
		assertEquals("海底捞双人套餐", text(push.mPopupWindow, R.id.textName));
		assertTrue(text(push.mPopupWindow, R.id.textPrice).startsWith("￥"));
		push.mPushView.performClick();
		assertEquals("1", follow(BuyDetailActivity.class).getIntent().getStringExtra("commodityid"));

		// walking on, the article's beacon becomes the nearest
		inReach("3,1,0.5", "1,1,2.0");
		push = follow(PushActivity.class);
		assertEquals(View.VISIBLE, push.mLinearMsg.getVisibility());
		assertEquals("春季新品发布会", text(push.mPopupWindow, R.id.textTitle));
		push.mBtnMsgDetail.performClick();
		assertEquals("3", follow(MessageDetailActivity.class).getIntent().getStringExtra("cId"));
	}

	@Test
	public void withTheScreenOffAnOfferComesAsANotificationThatOpensIt() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		// The screen-off broadcast goes out before any beacon is in reach, so the offer that
		// follows is expected as notification 1 and not as a started activity.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		inReach("5,1,1.0");

		runUntil("the notification", new Condition() {
			public boolean holds() {
				return notification(1) != null;
			}
		});
		// With the screen off, the offer must start no activity; the notification is the only way
		// in.
		assertNull(nextStarted());
		// The PendingIntent's saved intent is built into an activity by hand below, as a tap on
		// the notification would start it.
		Intent open = shadowOf(notification(1).contentIntent).getSavedIntent();
		PushActivity push = Robolectric.buildActivity(PushActivity.class, open).setup().get();
		assertEquals("扫码领取优惠券", text(push.mPopupWindow, R.id.textName));
		push.mBtnScan.performClick();
		QRCodeActivity code = follow(QRCodeActivity.class);
		assertEquals("扫码领取优惠券", ((TextView) code.findViewById(R.id.textName)).getText().toString());
	}

	@Test
	public void anOfferOpensOnlyWithinItsBeaconsRangeAndOnlyForAConfiguredBeacon() throws Exception {
		signIn("13800000001", DEMO_PASSWORD);
		inReach("1,1,4.5", "9,9,6.0"); // the offer's range is 3.0; 9,9 is no configured beacon
		waitScans(4);
		assertNull(nextStarted());

		// The unconfigured 9,9 beacon is now the nearest, and 1,1 stays outside its 3.0 range, so
		// again nothing may open.
		inReach("9,9,0.5", "1,1,4.5");
		waitScans(4);
		assertNull(nextStarted());

		// At 2.0 the configured beacon is inside its 3.0 range and is the only one in reach, so
		// the offer opens.
		inReach("1,1,2.0");
		assertEquals("海底捞双人套餐", text(follow(PushActivity.class).mPopupWindow, R.id.textName));
	}

	@Test
	public void theBeaconConfigurationIsStoredAndAPushReloadsIt() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		runUntil("the beacon configuration", beaconRows(5));
		// Exactly one message_type 4 row is expected for the beacon with major 2, minor 1.
		assertEquals(1, BeaconApplication.mSqlHandler.getArrayData(
				"select start_time_2 from beacon_info where message_type=4 and beacon_code='" + UUID + ",2,1'").size());

		// The table is emptied first, so the next wait can only pass once the push has made the
		// app fetch the configuration again.
		BeaconApplication.mSqlHandler.execSQL("delete from beacon_info");
		app().sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"noticeType\":\"beaconInfo\"}"));
		runUntil("the configuration again", beaconRows(5));
	}

	@Test
	public void theValuePackListsWhatWasReceivedAndOpensItsItems() throws Exception {
		String phone = newUser();
		BeaFragmentActivity main = signIn(phone, DEMO_PASSWORD);
		click(main, R.id.main_tab_pack);
		final PackageListView list = (PackageListView) main.getSupportFragmentManager()
				.findFragmentById(R.id.fragement_value_pack).getView().findViewById(R.id.listView);
		// The fresh user's value pack is expected to list three items once the server has
		// answered.
		runUntil("the packs", rows(list, 3));
		assertEquals("扫码领取优惠券", row(list, 1)); // newest first

		// an offer met near a beacon lands in the pack; pulling the list down fetches it
		inReach("1,1,1.0");
		follow(PushActivity.class).finish();
		// Takes every beacon out of reach before the list is reloaded.
		System.clearProperty("beacons");
		pullDown(list);
		runUntil("the new pack", rows(list, 4));
		assertEquals("海底捞双人套餐", row(list, 1));

		// Position 1 is the first item, because position 0 is the pull-down header; it is the
		// newest pack.
		list.performItemClick(null, 1, 0);
		assertEquals("1", follow(BuyDetailActivity.class).getIntent().getStringExtra("commodityid"));
		list.performItemClick(null, 2, 0);
		assertEquals("扫码领取优惠券", follow(QRCodeActivity.class).getIntent().getStringExtra("name"));
	}

	@Test
	public void collectingUploadsTheBeaconsSeenEachSecond() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		inReach("1,1,1.5", "3,1,2.5");
		ActivityController<CollectActivity> controller = Robolectric.buildActivity(CollectActivity.class).setup();
		final CollectActivity collect = controller.get();
		// Advances the looper clock one second at a time, up to 62 times, until the state text
		// shows the upload stage; if it never does, the runUntil below still waits on the success
		// count.
		for (int i = 0; i < 62 && !text(collect.getWindow().getDecorView(), R.id.textState).contains("上传"); i++) {
			idle(1000);
		}
		runUntil("the upload", new Condition() {
			public boolean holds() {
				return text(collect.getWindow().getDecorView(), R.id.textSuccess).contains("1");
			}
		});
		assertTrue(logged("已记录120条")); // 60 seconds of 2 beacons, as the server counted them
		// Takes the collect screen through its whole teardown, so it does not keep running into
		// later tests.
		controller.pause().stop().destroy();
	}

	@Test
	public void aClosedCollectScreenCollectsNoMore() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		inReach("1,1,1.5");
		ActivityController<CollectActivity> controller = Robolectric.buildActivity(CollectActivity.class).setup();
		// Three seconds of looper time let the screen count a few collections before it is closed.
		idle(3000);
		CollectActivity collect = controller.pause().stop().destroy().get();
		// The counter is read after destroy, and after three more seconds it must be unchanged.
		int times = collect.times;
		idle(3000);
		assertEquals(times, collect.times);
	}

	@Test
	public void aDestroyedBeaconServiceScansNoMore() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		inReach("9,9,6.0"); // no configured beacon: no offer
		runUntil("the beacon seen", new Condition() {
			public boolean holds() {
				return Utils.currentBeacon != null;
			}
		});
		// Called directly, so the service's teardown runs while the signed-in screen still exists.
		BeaFragmentActivity.mService.onDestroy(); // as the system does once its clients have gone
		// Cleared by hand, so any scan still running after onDestroy would set it again and fail
		// the assertion.
		Utils.currentBeacon = null;
		waitScans(3);
		assertNull(Utils.currentBeacon);
	}

	@Test
	public void doorAccessListsTheUsersDoors() throws Exception {
		BeaFragmentActivity main = signIn(DEMO_PHONE, DEMO_PASSWORD);
		click(main, R.id.main_tab_found);
		GridView grid = (GridView) main.getSupportFragmentManager().findFragmentById(R.id.fragement_found).getView()
				.findViewById(R.id.gridView1);
		// Grid position 1 on the found tab opens the door-access screen.
		grid.performItemClick(null, 1, 1);
		final AccessControlActivity doors = follow(AccessControlActivity.class);
		runUntil("the doors", new Condition() {
			public boolean holds() {
				return doors.findViewById(R.id.listView).getVisibility() == View.VISIBLE;
			}
		});
		ListView list = (ListView) doors.findViewById(R.id.listView);
		// The demo user is expected to have exactly two doors.
		assertEquals(2, list.getAdapter().getCount());

		// a user without doors is told so
		signIn("13800000002", DEMO_PASSWORD);
		final AccessControlActivity none = Robolectric.buildActivity(AccessControlActivity.class).setup().get();
		runUntil("the answer", new Condition() {
			public boolean holds() {
				return none.findViewById(R.id.textNoData).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void nearOneOfItsDoorsTheAppLinksToTheLockAndNotToOthers() throws Exception {
		signIn("13800000001", DEMO_PASSWORD); // may open door 1 (5,2) only
		// Door 5,3 is near but belongs to someone else, and this user's own door 5,2 is at 12.0;
		// neither should start a lock link.
		inReach("5,3,1.0", "5,2,12.0"); // another door close by, its own too far
		waitScans(4);
		assertFalse(BeaFragmentActivity.mBluetoothLeService.getState());

		inReach("5,2,2.0");
		runUntil("the lock link", new Condition() {
			public boolean holds() {
				return BeaFragmentActivity.mBluetoothLeService.getState();
			}
		});
	}

	@Test
	public void aDoorPushRefreshesTheDoorsAndANoticeOpensTheMessage() throws Exception {
		final BeaFragmentActivity main = signIn(DEMO_PHONE, DEMO_PASSWORD);
		// Clearing the door list first means isOpenDoor only turns true after the push has made
		// the app fetch it again.
		main.mApplication.mUserInfo.setOpenDoor("");
		app().sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"noticeType\":\"door\"}").putExtra(
				JPushInterface.EXTRA_NOTIFICATION_ID, 7));
		runUntil("the door list", new Condition() {
			public boolean holds() {
				return main.mApplication.mUserInfo.isOpenDoor();
			}
		});
		// The refreshed list joins each door as "UUID,major,minor", separated by semicolons.
		assertEquals(UUID + ",5,2;" + UUID + ",5,3", main.mApplication.mUserInfo.getOpenDoor());
		Intent tap = shadowOf(notification(7).contentIntent).getSavedIntent();
		assertEquals(BeaFragmentActivity.class.getName(), tap.getComponent().getClassName());
		main.onNewIntent(tap); // the tabs are open: the tap brings them back with the alert
		assertEquals("新消息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		app().sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_RECEIVED,
				"{\"noticeType\":\"notice\",\"messageId\":\"101\",\"messageType\":\"1\"}").putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 8));
		// Runs the main looper's pending work, so the broadcast is handled before notification 8
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent open = shadowOf(notification(8).contentIntent).getSavedIntent();
		assertEquals(MessageDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("101", open.getStringExtra("cId"));
	}

	@Test
	public void registrationMessagesOpenedAndConnectionPushesAreTakenQuietly() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		app().sendBroadcast(new Intent(JPushInterface.ACTION_REGISTRATION_ID).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "r1"));
		app().sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"noticeType\":\"notice\"}"));
		app().sendBroadcast(new Intent(JPushInterface.ACTION_CONNECTION_CHANGE).putExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, true));
		// a reply to someone else's comment is no news for this user
		app().sendBroadcast(push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"tag_user_id\":\"2\",\"comment_user_id\":\"1\","
				+ "\"comment_type\":2,\"nick_name\":\"演示用户\"}"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// None of the four broadcasts may start an activity or post a notification.
		assertNull(nextStarted());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void pushesWithoutExtraDataAreSkipped() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		// Both broadcasts carry an alert or a message but no EXTRA_EXTRA JSON, and each must end
		// without a notification.
		app().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).putExtra(JPushInterface.EXTRA_ALERT, "新消息"));
		app().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, "新消息"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(notifications().isEmpty());
	}

	// ---- helpers ----

	/** A push as the stand-in delivers it: the action, an alert and the extra JSON. */
	private static Intent push(String action, String extra) {
		// Callers that need a notification id add EXTRA_NOTIFICATION_ID to the returned intent.
		return new Intent(action).putExtra(JPushInterface.EXTRA_ALERT, "新消息").putExtra(JPushInterface.EXTRA_EXTRA, extra);
	}

	/** Puts beacons in reach: "major,minor,distance" each. */
	private static void inReach(String... beacons) {
		// For inReach("3,1,2.5", "1,1,0.8") this builds UUID + ",3,1,2.5;" + UUID + ",1,1,0.8"; a
		// later call replaces the whole set.
		StringBuilder s = new StringBuilder();
		for (String b : beacons) {
			s.append(s.length() > 0 ? ";" : "").append(UUID).append(',').append(b);
		}
		System.setProperty("beacons", s.toString());
	}

	/** Lets a few scans pass (and their requests come back). */
	private static void waitScans(int n) throws Exception {
		// Uses wall-clock time, not the looper clock: waitScans(4) ends 4000 ms after the call,
		// once the condition sees the clock past that point.
		final long end = System.currentTimeMillis() + n * 1000L;
		runUntil("scans", new Condition() {
			public boolean holds() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	private static Intent nextStarted() {
		// Each call takes one intent off the queue of started activities; it returns null once the
		// queue is empty.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void idle(long ms) {
		// Moves the paused main looper's clock forward by ms and runs the tasks that fall due in
		// that span; no real time passes.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	private static String text(View root, int id) {
		// Throws if the view under that id is missing or is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static List<Notification> notifications() {
		// Lists every notification currently posted, whatever its id.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static Notification notification(int id) {
		// Returns null while no notification with that id is posted, which lets the polling
		// conditions above wait for one.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static Condition beaconRows(final int n) {
		return new Condition() {
			public boolean holds() {
				// Matches only an exact count, so a table holding more than n rows keeps the wait
				// going.
				return BeaconApplication.mSqlHandler.getArrayData("select beacon_code from beacon_info").size() == n;
			}
		};
	}

	/** The name shown in a list row (row 0 is the pull-down header). */
	private static String row(ListView list, int position) {
		ListAdapter a = list.getAdapter();
		// Builds the row with no view to recycle, so the row reflects the adapter's current data.
		return text(a.getView(position, null, list), R.id.textName);
	}

	private static Condition rows(final ListView list, final int n) {
		return new Condition() {
			public boolean holds() {
				// The adapter count includes one header and one footer, so 3 packs means a count
				// of 5.
				return list.getAdapter().getCount() - 2 == n; // header and footer
			}
		};
	}

	private static void pullDown(PackageListView list) {
		// Press at y=10, drag to y=2000 and release, at event times 0, 10 and 20 ms, to pull the
		// list's header fully down.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 2000, 0));
	}

	private static boolean logged(String text) {
		// Only log lines under Utils.TAG are searched, and a substring match is enough.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Utils.TAG)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

}
