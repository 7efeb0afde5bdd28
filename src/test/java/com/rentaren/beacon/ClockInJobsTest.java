/*
 * Robolectric tests for clocking in at a beacon from the clock tab, the clock-in screen, a push
 * screen and the home-screen widget, and for the group ranking chat and the horoscope screens.
 * Most tests register a new user on the server with newUser, so their data starts empty.
 * signInNear sets the "beacons" property before signing in and then waits until the app has seen a
 * beacon. Results are checked on screen, and also by posting directly to the server through post
 * and comparing its JSON replies. The chat helpers read the adapter that HeaderViewListAdapter
 * wraps, so their indices skip the list's header and footer.
 */
package com.rentaren.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.rentaren.beacon.chat.ChatMsgEntity;

/** Jobs of issue 16: clock in at a beacon (tab, screen, push, explanation), the widget, the ranking chat, the horoscope. */
@RunWith(RobolectricTestRunner.class)
public class ClockInJobsTest extends AppTestSupport {

	/**
	 * The trailing comma lets a test append a distance, giving an entry such as "UUID,2,1,1.5";
	 * entries are joined with ";".
	 */
	static final String CLOCK_BEACON = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0,2,1,";
	static final String OFFER_BEACON = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0,1,1,";



	@Test
	public void clockTabAwayListsTheMonthAndAtTheClockBeaconClocksInWithCoins() throws Exception {
		BeaFragmentActivity main = signInNear(newUser(null), CLOCK_BEACON + "9.0"); // seen, but beyond its 5 m range
		click(main, R.id.main_tab_clock_in);
		View tab = main.getSupportFragmentManager().findFragmentById(R.id.fragement_clock_in).getView();
		waitShown(tab, R.id.listLayout);
		// A new user has no clock-ins yet, so the month list shows no rows.
		assertEquals(0, rows(tab, R.id.listSignInData));

		// The property is changed in the middle of the test; the tab has to switch to the finger
		// layout once the next scans see the beacon within range.
		System.setProperty("beacons", CLOCK_BEACON + "1.5"); // the user walks up to it
		waitShown(tab, R.id.signInLayout);
		tab.findViewById(R.id.imgFinger).performClick();
		AlertDialog done = waitDialog();
		// The confirmation message starts with the label followed by today's date, taken from
		// today().
		assertTrue(shadowOf(done).getMessage().toString().startsWith("打卡时间：" + today()));
		assertEquals("金币 +10", customToast()); // the day's first clock-in; others of the group were earlier
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitShown(tab, R.id.listLayout);
		assertEquals(1, rows(tab, R.id.listSignInData)); // today's row (weekdays count it as on duty)

		// the explanation opens from the tab's left button
		forgetStarted();
		tab.findViewById(R.id.tabImgLeft).performClick();
		SignInExplainActivity explain = follow(SignInExplainActivity.class);
		assertEquals("打卡说明", ((TextView) explain.findViewById(R.id.tabTvTitle)).getText().toString());
	}

	@Test
	public void clockInScreenAwayFromTheBeaconListsTheMonthUnderTodaysHoroscope() throws Exception {
		// The birthday is stored through CmdUpdateUserInfo, so the screen below can show the sign
		// that date falls in.
		signInNear(newUser("1990-07-15"), CLOCK_BEACON + "9.0"); // seen, but beyond its 5 m range
		ClockInActivity clock = Robolectric.buildActivity(ClockInActivity.class).setup().get();
		waitShown(clock.getWindow().getDecorView(), R.id.listLayout);

		assertEquals(View.GONE, clock.findViewById(R.id.signInLayout).getVisibility());
		assertEquals(0, rows(clock.getWindow().getDecorView(), R.id.listSignInData));
		assertEquals("巨蟹座", text(clock, R.id.textConstellation));
		assertTrue(text(clock, R.id.textInfo).startsWith("巨蟹座今天"));
		assertTrue(((ViewGroup) clock.findViewById(R.id.starLayout)).getChildCount() > 0);

		forgetStarted();
		click(clock, R.id.constellationLayout);
		ConstellationDetailActivity detail = follow(ConstellationDetailActivity.class);
		assertEquals("巨蟹座", ((TextView) detail.findViewById(R.id.tabTvTitle)).getText().toString());
	}

	@Test
	public void aClockPushNearTheBeaconClocksInAndOpensTheClockTab() throws Exception {
		String phone = newUser(null);
		// At 2.0 the clock beacon is within range, so the beacon service opens the push clock-in
		// screen.
		signInNear(phone, CLOCK_BEACON + "2.0");
		PushSignInActivity push = follow(PushSignInActivity.class);

		click(push, R.id.imgFinger);
		waitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper runs after the dialog's button, so the tab activity it starts is in the queue
		// when it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BeaFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("signin", false));
		// Checked on the server as well: the month list now has an entry whose text starts with
		// today's date.
		assertTrue(clockList(phone).contains("\"text\":\"" + today()));
	}

	@Test
	public void aPushClockInAtABeaconThatIsNotForClockingSaysSo() throws Exception {
		signInNear(newUser(null), CLOCK_BEACON + "2.0");
		PushSignInActivity push = follow(PushSignInActivity.class);
		// The offer beacon is at 0.5 and the clock beacon at 2.0, so the nearest beacon becomes
		// major 1.
		System.setProperty("beacons", OFFER_BEACON + "0.5;" + CLOCK_BEACON + "2.0"); // an offer beacon is nearer
		runUntil("the nearer beacon", new Condition() {
			public boolean holds() {
				return Utils.currentBeacon.getMajor() == 1;
			}
		});

		click(push, R.id.imgFinger);
		assertEquals("不在打卡区域内，无法打卡", lastToast());
		// The refusal is only a toast: no confirmation dialog may have been shown.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
	}

	@Test
	public void theWidgetClocksInNearTheBeaconAndOpensTheClockTab() throws Exception {
		String phone = newUser(null);
		signInNear(phone, CLOCK_BEACON + "1.0");
		View widget = widget();

		widget.findViewById(R.id.imageView1).performClick();
		// waitStarted skips any pushes the beacon service opened and waits for the tab activity.
		Intent opened = waitStarted(BeaFragmentActivity.class);
		assertTrue(opened.getBooleanExtra("signin", false));
		assertEquals("金币 +10", customToast());
		assertTrue(clockList(phone).contains("\"text\":\"" + today()));
	}

	@Test
	public void theWidgetAwayFromTheBeaconSaysSoAndSignedOutOpensTheApp() throws Exception {
		View signedOut = widget();
		// No user is signed in yet, so a tap on the widget opens IndexActivity instead of clocking
		// in.
		signedOut.findViewById(R.id.imageView1).performClick();
		waitStarted(IndexActivity.class);

		String phone = newUser(null);
		signInNear(phone, CLOCK_BEACON + "8.0"); // seen, but beyond its 5 m range
		widget().findViewById(R.id.imageView1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("不在打卡区域内，无法打卡", customToast());
		// The server's list must not contain today's date after the refused tap.
		assertTrue(!clockList(phone).contains(today()));
	}

	@Test
	public void rankingShowsTheEarliestAndTheCommentsAndSentCommentsAndRepliesShow() throws Exception {
		String phone = newUser(null);
		signIn(phone, DEMO_PASSWORD);
		final SignInFirstActivity first = Robolectric.buildActivity(SignInFirstActivity.class).setup().get();
		View screen = first.getWindow().getDecorView();
		waitShown(screen, R.id.listLayout);
		assertEquals("研发部", text(first, R.id.tabTvTitle));
		// Asks the server directly for group 1's three earliest, so the name on screen can be
		// compared with its reply.
		String earliest = post(Utils.CmdOldCommentInfo, "group_id", "1", "earliest_list_num", "3");
		assertTrue(earliest.contains("\"nick_name\":\"" + text(first, R.id.textName1) + "\""));
		final ListView chat = (ListView) first.findViewById(R.id.listview);
		int seeded = messages(chat).size();
		assertTrue(messages(chat).contains("今天我第一个到！"));

		// a blank comment is not sent
		type(first, R.id.editSendMessage, "   ");
		button(screen, "发送").performClick();
		assertEquals(seeded, messages(chat).size());

		type(first, R.id.editSendMessage, "早上好，大家");
		button(screen, "发送").performClick();
		waitSent(chat);
		assertEquals("金币 +5", customToast()); // the day's first comment

		// a reply to 李四's message
		int li = messages(chat).indexOf("今天我第一个到！");
		// The listener receives positions counted in the wrapped list, so the header count is
		// added to the adapter index.
		chat.getOnItemLongClickListener().onItemLongClick(chat, chat, li + chat.getHeaderViewsCount(), 0); // a long press on it
		// Tapping the popup's send entry turns the next comment into a reply to the long-pressed
		// message.
		first.pw.getContentView().findViewById(R.id.textSend).performClick();
		type(first, R.id.editSendMessage, "厉害");
		button(screen, "发送").performClick();
		waitSent(chat);

		String shown = post(Utils.CmdOldCommentInfo, "group_id", "1", "earliest_list_num", "3");
		// A new user's nickname is the prefix followed by the phone from index 7; for an 11-digit
		// phone such as 13800000001 that is "0001". The first comment is expected to have an empty
		// tag_nick_name.
		assertTrue(shown.contains("\"nick_name\":\"用户" + phone.substring(7) + "\",\"tag_nick_name\":\"\""));
		assertTrue(shown.contains("\"tag_nick_name\":\"李四\",\"comment_date\""));
		assertTrue(shown.indexOf("厉害") < shown.indexOf("早上好，大家")); // newest first
	}

	@Test
	public void aCommentsMarkupShowsAsItsText() throws Exception {
		String other = newUser(null);
		// Another user posts a comment with HTML tags to group 2 directly through the server.
		post(Utils.CmdSubmitComment, "app_user_id", idOf(other), "group_id", "2", "comment_content", "记得带<b>工牌</b>");
		ListView chat = openChat(newUser(null));
		// The index comes from messages, which counts wrapped entries, so it can be passed
		// straight to the wrapped adapter.
		View row = entries(chat).getView(messages(chat).indexOf("记得带<b>工牌</b>"), null, chat);
		assertEquals("记得带<b>工牌</b>", ((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
	}

	@Test
	public void olderCommentsLoadBelowTheShownOnes() throws Exception {
		final ListView chat = openChat(twoPagesOfComments());
		final int shown = messages(chat).size();
		String newest = messages(chat).get(0);
		// Scrolling to the end is what makes the screen ask for older comments; they must be added
		// after the shown ones.
		scrollToTheEnd(chat);
		runUntil("the older comments", new Condition() {
			public boolean holds() {
				return messages(chat).size() > shown;
			}
		});
		// The first entry must not change, since older comments go below the shown ones rather
		// than above them.
		assertEquals(newest, messages(chat).get(0));
	}

	@Test
	public void pullingDownAfterOlderCommentsShowsTheNewest() throws Exception {
		String phone = twoPagesOfComments();
		final ListView chat = openChat(phone);
		final int shown = messages(chat).size();
		scrollToTheEnd(chat);
		runUntil("the older comments", new Condition() {
			public boolean holds() {
				return messages(chat).size() > shown;
			}
		});
		// A newer comment is added on the server after the older page has loaded, so only a
		// refresh can bring it to the top.
		post(Utils.CmdSubmitComment, "app_user_id", idOf(phone), "group_id", "2", "comment_content", "刚到");
		// The same press, long drag and release that pulls down the pack list, here aimed at the
		// chat list.
		chat.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		chat.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		chat.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 2000, 0));
		runUntil("the newest comment", new Condition() {
			public boolean holds() {
				return messages(chat).get(0).equals("刚到");
			}
		});
	}

	@Test
	public void aSentCommentIsMarkedSentThoughAReplyCameMeanwhile() throws Exception {
		final ListView chat = openChat(newUser(null));
		SignInFirstActivity first = (SignInFirstActivity) chat.getContext();
		type(first, R.id.editSendMessage, "我也到了");
		// a reply push is on its way (queued, not yet delivered) as the comment is sent
		app().sendBroadcast(new Intent(SignInFirstActivity.ReplyComment).setPackage(app().getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, "欢迎").putExtra(JPushInterface.EXTRA_EXTRA, "{\"group_id\":2,"
						+ "\"nick_name\":\"李四\",\"tag_nick_name\":\"\",\"comment_date\":\"" + today() + " 09:00:00\","
						+ "\"comment_user_id\":2,\"comment_id\":\"1\",\"heads_image_path\":\"\"}"));
		button(first.getWindow().getDecorView(), "发送").performClick();
		runUntil("the comment marked sent", new Condition() {
			public boolean holds() {
				// The comment is found by its text rather than at index 0, because the reply may
				// be listed above it.
				return ((ChatMsgEntity) entries(chat).getItem(messages(chat).indexOf("我也到了"))).getState() == 0;
			}
		});
	}

	@Test
	public void horoscopeGridOpensASignWithItsDayWeekAndMonthPages() throws Exception {
		signIn(newUser(null), DEMO_PASSWORD);
		ConstellationActivity signs = Robolectric.buildActivity(ConstellationActivity.class).setup().get();
		GridView grid = (GridView) signs.findViewById(R.id.gridView);
		// One grid cell for each of the twelve signs.
		assertEquals(12, grid.getAdapter().getCount());

		// Grid position 8 opens the sign whose name is expected as the detail screen's title.
		grid.performItemClick(grid, 8, 0);
		final ConstellationDetailActivity detail = follow(ConstellationDetailActivity.class);
		assertEquals("射手座", text(detail, R.id.tabTvTitle));
		runUntil("the three pages", new Condition() {
			public boolean holds() {
				return detail.findViewById(R.id.viewpager) != null;
			}
		});
		click(detail, R.id.text3); // the month page
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping text3 moves the pager to index 2, its third page.
		assertEquals(2, ((ViewPager) detail.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(10 + 8 + 5, rows(detail.getWindow().getDecorView(), R.id.listDetail));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void horoscopeTextsAreSevenDipOnADenseScreen() throws Exception {
		signIn(newUser(null), DEMO_PASSWORD);
		ConstellationActivity signs = Robolectric.buildActivity(ConstellationActivity.class).setup().get();
		GridView grid = (GridView) signs.findViewById(R.id.gridView);
		grid.performItemClick(grid, 8, 0);
		final ConstellationDetailActivity detail = follow(ConstellationDetailActivity.class);
		runUntil("the three pages", new Condition() {
			public boolean holds() {
				return detail.findViewById(R.id.viewpager) != null;
			}
		});
		ListView page = (ListView) detail.findViewById(R.id.listDetail);
		// Builds the last row of the list and takes its layout, whose last child holds the text.
		ViewGroup texts = (ViewGroup) page.getAdapter().getView(page.getCount() - 1, null, page).findViewById(R.id.layout);
		TextView text = (TextView) texts.getChildAt(texts.getChildCount() - 1); // the reading's text
		// Under the xhdpi qualifier, the text size must equal what Utils.dip2px gives for 7,
		// within 0.01.
		assertEquals(Utils.dip2px(7, detail), text.getTextSize(), 0.01);
	}

	@Test
	@Config(qualifiers = "land")
	public void theRankingPullsItsHeaderDownOnlyFromTheTop() throws Exception {
		signIn(newUser(null), DEMO_PASSWORD);
		SignInFirstActivity first = Robolectric.buildActivity(SignInFirstActivity.class).setup().get();
		waitShown(first.getWindow().getDecorView(), R.id.listLayout);
		View header = first.findViewById(R.id.headerView);
		// The header's top padding before any drag is the value that hides it.
		int hidden = header.getPaddingTop();
		ListView chat = (ListView) first.findViewById(R.id.listview);
		// Selects the last row, so the chat is no longer at its top when the drag starts.
		chat.setSelection(chat.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chat.getFirstVisiblePosition() > 0);

		long t = SystemClock.uptimeMillis(); // the user drags down on the chat, away from its top
		chat.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		chat.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		// The padding must still be the hidden value, so a drag away from the top moves no header.
		assertEquals(hidden, header.getPaddingTop());
	}

	@Test
	public void backFromAWidgetClockInTheClockInScreenAtItsBeaconOffersTheFingerAgain() throws Exception {
		signInNear(newUser(null), CLOCK_BEACON + "1.5");
		ActivityController<ClockInActivity> clock = Robolectric.buildActivity(ClockInActivity.class).setup();
		View screen = clock.get().getWindow().getDecorView();
		waitShown(screen, R.id.signInLayout);
		// Pausing stands for leaving to the home screen before the widget is tapped.
		clock.pause();
		widget().findViewById(R.id.imageView1).performClick(); // from the home screen
		waitStarted(BeaFragmentActivity.class);
		clock.resume(); // the screen reloads
		// Right after resume the finger layout is hidden again, and the wait below expects it back
		// once the reload has seen the beacon.
		assertEquals(View.GONE, screen.findViewById(R.id.signInLayout).getVisibility());
		waitShown(screen, R.id.signInLayout);
	}

	@Test
	public void aClosedClockInScreenStopsItsScanLine() throws Exception {
		signIn(newUser(null), DEMO_PASSWORD);
		ClockInActivity clock = Robolectric.buildActivity(ClockInActivity.class).setup().pause().stop().destroy().get();
		// After destroy, no message with what 0 may be left queued on the screen's handler.
		assertFalse(clock.mHandler.hasMessages(0));
	}

	@Test
	public void aClosedPushClockInStopsItsScanLine() throws Exception {
		signIn(newUser(null), DEMO_PASSWORD);
		PushSignInActivity push = Robolectric.buildActivity(PushSignInActivity.class).setup().pause().stop().destroy().get();
		assertFalse(push.mHandler.hasMessages(0));
	}

	@Test
	public void theWidgetClocksInAtTheClockBeaconWhenAnotherBeaconIsNearer() throws Exception {
		String phone = newUser(null);
		// The offer beacon at 0.5 is the nearest, but the widget must still clock in because the
		// clock beacon at 2.0 is within range.
		signInNear(phone, OFFER_BEACON + "0.5;" + CLOCK_BEACON + "2.0");
		widget().findViewById(R.id.imageView1).performClick();
		waitStarted(BeaFragmentActivity.class);
		assertTrue(clockList(phone).contains("\"text\":\"" + today()));
	}

	@Test
	public void theWidgetStillTakesTapsWhenTheAppsProcessWasStartedAgain() throws Exception {
		AppWidgetManager m = AppWidgetManager.getInstance(app());
		int id = shadowOf(m).createWidget(WidgetProvider.class, R.layout.widget_view);
		// The provider's private static rv field is set to null by reflection, as it would be
		// after a new process.
		Field views = WidgetProvider.class.getDeclaredField("rv");
		views.setAccessible(true);
		views.set(null, null); // a new process; the home screen keeps the widget
		shadowOf(m).getViewFor(id).findViewById(R.id.imageView1).performClick();
		waitStarted(IndexActivity.class);
		// Rebuilds the widget from the views the provider last sent, and a tap on it must still
		// open the app.
		shadowOf(m).reconstructWidgetViewAsIfPhoneWasRotated(id); // the views the provider sent last
		shadowOf(m).getViewFor(id).findViewById(R.id.imageView1).performClick();
		waitStarted(IndexActivity.class);
	}

	@Test
	public void whenOneOfTheHoroscopesThreeReadingsFailsTheScreenOffersARetry() throws Exception {
		signIn(newUser(null), DEMO_PASSWORD);
		JsonObject astro = seed().getAsJsonObject("astro");
		JsonElement day = astro.get("day");
		// The seed's day reading is replaced with JSON null; the finally block puts the original
		// back so later tests see it.
		astro.add("day", JsonNull.INSTANCE); // the service fails the day's reading
		try {
			Intent i = new Intent(app(), ConstellationDetailActivity.class).putExtra("id", 8);
			ConstellationDetailActivity detail = Robolectric.buildActivity(ConstellationDetailActivity.class, i).setup().get();
			// Three seconds of wall-clock time give all three requests time to come back.
			final long end = System.currentTimeMillis() + 3000;
			runUntil("the three replies", new Condition() {
				public boolean holds() {
					return System.currentTimeMillis() > end;
				}
			});
			assertTrue(detail.findViewById(R.id.btnResetLoad).isShown());
			assertEquals(View.GONE, detail.findViewById(R.id.constellationView).getVisibility());
		} finally {
			astro.add("day", day);
		}
	}

	// ---- helpers ----

	/** A widget on the home screen, as the launcher adds it. */
	static View widget() {
		AppWidgetManager m = AppWidgetManager.getInstance(app());
		// Each call creates a new widget id and returns the view built for it.
		return shadowOf(m).getViewFor(shadowOf(m).createWidget(WidgetProvider.class, R.layout.widget_view));
	}

	/** Waits for an activity of that class to be started, passing over others (pushes). */
	static Intent waitStarted(final Class<?> c) throws Exception {
		// A one-element array lets the anonymous condition keep the match between polls.
		final Intent[] found = new Intent[1];
		runUntil(c.getSimpleName() + " to be started", new Condition() {
			public boolean holds() {
				Intent i;
				// Drains the started queue, dropping each intent for another class, until a match
				// is found or the queue is empty.
				while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
					found[0] = c.getName().equals(i.getComponent().getClassName()) ? i : null;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** The messages the chat list shows, newest first. */
	static List<String> messages(ListView chat) {
		// Reads the wrapped adapter, so the header and footer are not included and each index
		// matches entries.
		List<String> m = new ArrayList<String>();
		for (int i = 0; i < entries(chat).getCount(); i++) {
			m.add(((ChatMsgEntity) entries(chat).getItem(i)).getMessage());
		}
		return m;
	}

	static ListAdapter entries(ListView chat) {
		// Unwraps the adapter the ListView puts around its own when it has header or footer views.
		return ((HeaderViewListAdapter) chat.getAdapter()).getWrappedAdapter();
	}

	/** Waits until the newest message (at the top) is marked sent. */
	static void waitSent(final ListView chat) throws Exception {
		runUntil("the message sent", new Condition() {
			public boolean holds() {
				// State 0 on item 0, the newest entry, means it has been sent.
				return ((ChatMsgEntity) entries(chat).getItem(0)).getState() == 0;
			}
		});
	}

	static View button(View root, String label) {
		// Searches the tree depth-first and returns the first Button whose text equals the label.
		for (View v : all(root, new ArrayList<View>())) {
			if (v instanceof Button && label.equals(((TextView) v).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** Registers a fresh user (with a birthday if given) on the server and returns the phone. */
	static String newUser(String birthday) throws Exception {
		String phone = newPhone();
		String reply = post(Utils.CmdRegedit, "phone", phone, "password", DEMO_PASSWORD, "verification_code", registerCode(phone));
		if (birthday != null) {
			// (?s) lets the pattern run across line breaks, and the greedy .* takes the last
			// app_user_id: a reply holding "app_user_id":42 gives "42". With no match the reply is
			// kept whole.
			String id = reply.replaceAll("(?s).*\"app_user_id\":(\\d+).*", "$1");
			post(Utils.CmdUpdateUserInfo, "app_user_id", id, "alterdata", "birthday|" + birthday);
		}
		return phone;
	}

	/** The user's id on the backend. */
	static String idOf(String phone) throws Exception {
		// Signs in on the server and pulls the id out of the reply in the same way as newUser.
		return post(Utils.CmdLogin, "phone", phone, "password", DEMO_PASSWORD).replaceAll("(?s).*\"app_user_id\":(\\d+).*", "$1");
	}

	/** Signs in and opens the ranking chat, there the second group's; its list once shown. */
	static ListView openChat(String phone) throws Exception {
		signIn(phone, DEMO_PASSWORD);
		final SignInFirstActivity first = Robolectric.buildActivity(SignInFirstActivity.class).setup().get();
		waitShown(first.getWindow().getDecorView(), R.id.listLayout);
		// Switches to the second group, then waits until the title shows that group's name.
		click(first, R.id.imggroup2);
		runUntil("the second group", new Condition() {
			public boolean holds() {
				return "市场部".equals(text(first, R.id.tabTvTitle));
			}
		});
		return (ListView) first.findViewById(R.id.listview);
	}

	/** A new user writes two pages of comments in the second group, the second a second later; the phone. */
	static String twoPagesOfComments() throws Exception {
		// Writes 2 × 11 = 22 comments to group 2, each as "第" + page + "页" + i.
		String phone = newUser(null), id = idOf(phone);
		for (int page = 1; page <= 2; page++) {
			for (int i = 1; i <= 11; i++) {
				post(Utils.CmdSubmitComment, "app_user_id", id, "group_id", "2", "comment_content", "第" + page + "页" + i);
			}
			// Sleeps 1100 ms only after the first page, so the two pages' comments have times at
			// least a second apart.
			Thread.sleep(page == 1 ? 1100 : 0);
		}
		return phone;
	}

	/** The user scrolls the chat to its end, through the scroll listener the screen set on it. */
	static void scrollToTheEnd(ListView chat) throws Exception {
		// Reads AbsListView's private mOnScrollListener by reflection, so the call reaches the
		// listener the screen registered.
		java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		android.widget.AbsListView.OnScrollListener l = (android.widget.AbsListView.OnScrollListener) f.get(chat);
		// First visible 0 with visible and total both equal to the count reports the last row as
		// visible; the idle state then follows.
		l.onScroll(chat, 0, chat.getCount(), chat.getCount());
		l.onScrollStateChanged(chat, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Signs in with the beacons in reach, and waits until the phone has seen them. */
	static BeaFragmentActivity signInNear(String phone, String beacons) throws Exception {
		// Set before the sign-in, so the scans after the sign-in already see these beacons.
		System.setProperty("beacons", beacons);
		BeaFragmentActivity main = signIn(phone, DEMO_PASSWORD);
		runUntil("a beacon seen", new Condition() {
			public boolean holds() {
				return Utils.currentBeacon != null;
			}
		});
		return main;
	}

	static String clockList(String phone) throws Exception {
		// The signed-in user's clock-in list, returned as the server's raw JSON text.
		return post(Utils.CmdClockList, "app_user_id", idOf(phone));
	}

	/** Drops what the app started meanwhile (e.g. a push opened by the beacon service). */
	static void forgetStarted() {
		// The loop has no body: each call removes one intent, until the queue is empty.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	static String today() {
		// Formatted in the default time zone, the same form the tests expect in the dialog and in
		// the server's list.
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
	}

	static String customToast() {
		// Reads textView1 of the latest toast's custom view, so a toast with no custom view cannot
		// be read this way.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog waitDialog() throws Exception {
		runUntil("a dialog", new Condition() {
			public boolean holds() {
				// The dialog must exist and also be showing; a dialog left from earlier steps that
				// has been dismissed does not count.
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void waitShown(final View root, final int id) throws Exception {
		runUntil("view shown", new Condition() {
			public boolean holds() {
				// Tests only the view's own visibility, not that of its parents.
				return root.findViewById(id).getVisibility() == View.VISIBLE;
			}
		});
	}

	/** The rows of the lists of that id under root. */
	static int rows(View root, int id) {
		int n = 0;
		for (View v : all(root, new ArrayList<View>())) {
			if (v.getId() == id) {
				// Adds up the adapter counts of every ListView with that id, including any header
				// or footer rows.
				n += ((ListView) v).getAdapter().getCount();
			}
		}
		return n;
	}

	static List<View> all(View v, List<View> out) {
		// The root is added before its children, so the list is in pre-order.
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				all(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}
}
