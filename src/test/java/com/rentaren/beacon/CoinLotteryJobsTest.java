/*
 * Robolectric tests for the coin screen and coin tab, the beacon lottery, the winners drawer and
 * the prize list, each signing in a fresh user and checking both the screens and the backend's
 * replies. The inherited helpers post commands to the backend, poll with runUntil and follow
 * started activities. Draws are made predictable by using reflection to swap the backend's "rnd"
 * Random for one whose nextInt always returns a chosen roll. The original Random is kept in
 * realDice and put back after every test. seeBeacon places a beacon in the app's scans through the
 * "beacons" system property, so the lottery's range check sees it.
 */
package com.rentaren.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.aprilbrother.aprilbrothersdk.Beacon;
import com.rentaren.fragment.FragmentCoin;

/** Jobs of issue 17: coins and tasks, the lottery, my prizes. */
@RunWith(RobolectricTestRunner.class)
public class CoinLotteryJobsTest extends AppTestSupport {

	/**
	 * Used both by the beacon that seeBeacon announces and by the draws drawBy posts, so the app's
	 * scans and the direct draws name the same beacon.
	 */
	private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
	/** Rolls of the server's draw (weights in seed.json): 0 nothing, 50 five coins, 99 a speaker (a prize). */
	private static final int NOTHING = 0, FIVE_COINS = 50, SPEAKER = 99;
	/**
	 * The backend's own Random, saved by the first rigDraw of a test; it stays null when no draw
	 * was rigged, and then restore leaves the backend alone.
	 */
	private Random realDice;

	/**
	 * Puts the real dice back so a rig from one test cannot fix the rolls of later tests that use
	 * the same backend.
	 */
	@After
	public void restore() throws Exception {
		if (realDice != null) {
			dice().set(backend(), realDice);
		}
	}

	// ---- coins and tasks ----

	@Test
	public void myCoinsShowTheTotalAndTheMissionsWhichLeadToTheirScreens() throws Exception {
		BeaFragmentActivity main = signIn(newUser(), DEMO_PASSWORD);
		MyCoinActivity coins = Robolectric.buildActivity(MyCoinActivity.class).setup().get();
		waitShown(coins, R.id.layoutContent);

		// A fresh user's only coins come from the first day's login.
		assertEquals("5", text(coins, R.id.textCoin)); // the first day's login coins
		ListView daily = (ListView) coins.findViewById(R.id.listEveryTask);
		ListView general = (ListView) coins.findViewById(R.id.listGeneralTask);
		assertEquals(5, daily.getCount());
		assertEquals(2, general.getCount());
		assertTrue(coins.everyList.get(0).isFinish()); // login_every_day, done by signing in
		// A finished task's row is disabled, so it cannot be clicked again.
		assertFalse(daily.getAdapter().isEnabled(0));

		// clickTask returns the intent the row started, or null when the row started nothing.
		Intent clockIn = clickTask(daily, 1);
		assertEquals(BeaFragmentActivity.class.getName(), clockIn.getComponent().getClassName());
		// Robolectric only records the start, so the intent is handed to the signed-in main screen
		// by hand to check which tab it selects.
		main.onNewIntent(clockIn); // the main tabs are below: they come back on the clock-in tab
		assertTrue(((RadioButton) main.findViewById(R.id.main_tab_clock_in)).isChecked());
		assertEquals(SignInFirstActivity.class.getName(), clickTask(daily, 2).getComponent().getClassName());
		assertEquals(WaitActivity.class.getName(), clickTask(daily, 4).getComponent().getClassName());
		Intent upload = clickTask(general, 0);
		assertEquals(SettingInfoActivity.class.getName(), upload.getComponent().getClassName());
		assertTrue(upload.getBooleanExtra("upload", false));
		assertEquals(PersonalActivity.class.getName(), clickTask(general, 1).getComponent().getClassName());
		click(coins, R.id.layoutLottery);
		follow(LotteryActivity.class);
	}

	@Test
	public void theCoinTabShowsTheRunOfDaysAndItsCoinsWhenShown() throws Exception {
		BeaFragmentActivity main = signIn(newUser(), DEMO_PASSWORD);
		// A bare host stands in for the main screen, so the tab's loading can be watched on its
		// own.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FragmentCoin tab = new FragmentCoin();
		// as the main tabs do: added hidden, then shown
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).hide(tab).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		host.getSupportFragmentManager().beginTransaction().show(tab).commit();
		View view = tab.getView();
		waitShown(view, R.id.layoutContent);

		assertEquals("5 豆豆", text(view, R.id.textCoin));
		assertEquals("已连续打卡1天", text(view, R.id.textCurrentDay));
		assertEquals("￥5", text(view, R.id.textDay1));
		assertEquals("￥35", text(view, R.id.textDay7));
		assertEquals(View.VISIBLE, view.findViewById(R.id.textAllDay).getVisibility());
		assertEquals(5, ((ListView) view.findViewById(R.id.listEveryTask)).getCount());
		// From the tab, the upload task switches the main screen to its map tab instead of opening
		// the settings screen as MyCoinActivity does.
		clickTask((ListView) view.findViewById(R.id.listGeneralTask), 0); // upload a photo: the map tab
		assertTrue(((RadioButton) main.findViewById(R.id.main_tab_map)).isChecked());
		view.findViewById(R.id.layoutShopping).performClick();
		follow(WaitActivity.class);
	}

	// ---- lottery ----

	@Test
	public void aDrawNearTheLotteryBeaconStopsTheWheelOnThePrizeAndLinksToItsMessage() throws Exception {
		signIn(newUser(), DEMO_PASSWORD);
		// Major 4 at 1.5 m is the lottery beacon, well inside its 4 m range.
		seeBeacon(4, 1.5);
		LotteryActivity lottery = openLottery();
		// A new user starts with three draws a day.
		assertEquals("今日剩余抽奖次数：3", text(lottery, R.id.textNumber));
		assertEquals("5", text(lottery, R.id.textScore));

		rigDraw(SPEAKER);
		click(lottery, R.id.imgStart);
		AlertDialog result = waitResult();

		assertTrue(shadowOf(result).getMessage().toString().contains("蓝牙音箱"));
		// Modulo 360 drops the whole turns the wheel spins before it stops on the prize's angle.
		assertEquals(300f, wheelAngle(lottery) % 360, 0.01f); // the seed's angle of this prize
		JSONObject state = server(Utils.CmdPrepairLottery, lottery);
		assertEquals(2, state.getInt("remaining_quota"));
		assertEquals("今日剩余抽奖次数：2", text(lottery, R.id.textNumber));
		// 5 coins from the day's login plus 5 for the draw makes 10.
		assertEquals(10, state.getInt("total_score")); // 5 more for taking part
		assertEquals("10", text(lottery, R.id.textScore));
		assertTrue(lottery.pw.isShowing()); // the prize was sent as a message
		lottery.pw.getContentView().performClick();
		MessageDetailActivity message = follow(MessageDetailActivity.class);
		waitShown(message, R.id.scrollView1);
		assertEquals("恭喜您获得蓝牙音箱", text(message, R.id.textMsgTitle));
	}

	@Test
	public void aDrawIsRefusedOutOfRangeAndOnceTheDaysDrawsAreUsed() throws Exception {
		signIn(newUser(), DEMO_PASSWORD);
		// Only the distance is wrong here, so the refusal below is the range refusal.
		seeBeacon(4, 9.0); // the lottery beacon, but farther than its 4 m
		LotteryActivity lottery = openLottery();
		click(lottery, R.id.imgStart);
		assertEquals("您不在抽奖区域内，请靠近抽奖点", lastToast());
		// A refused draw uses none of the day's quota.
		assertEquals(3, server(Utils.CmdPrepairLottery, lottery).getInt("remaining_quota"));

		// Three server-side draws use up the day's three, while the screen still shows the old
		// count.
		for (int i = 0; i < 3; i++) {
			drawBy(lottery);
		}
		// Back in range, so the next refusal can only come from the used-up quota.
		seeBeacon(4, 1.0);
		click(lottery, R.id.imgStart);
		// Unlike the range refusal asserted just after the click, this toast comes later, so it is
		// polled for.
		runUntil("the refusal", new Condition() {
			public boolean holds() {
				return "今日抽奖次数已用完，明天再来吧".equals(lastToast());
			}
		});
		// After a refusal the start button is live again and the wheel is stopped, ready for
		// another try.
		assertTrue(lottery.imgStart.isEnabled());
		assertTrue(lottery.circlePoint.isStopRoter());
	}

	@Test
	public void theWinnersDrawerListsTheLatestWinnersOnTop() throws Exception {
		signIn(newUser(), DEMO_PASSWORD);
		final LotteryActivity lottery = openLottery();
		runUntil("the winners", new Condition() {
			public boolean holds() {
				return lottery.mAwardList.size() > 0;
			}
		});
		// The count before the draw, so the wait below detects the list growing.
		int before = lottery.mAwardList.size();

		rigDraw(SPEAKER);
		// The draw goes straight to the server, so the new winner exists there before the drawer
		// asks.
		drawBy(lottery);
		click(lottery, R.id.lotteryHandle); // open
		runUntil("the drawer open", new Condition() {
			public boolean holds() {
				return lottery.drawer.isOpened();
			}
		});
		click(lottery, R.id.lotteryHandle); // close: the list asks for newer winners
		runUntil("the new winner", new Condition() {
			public boolean holds() {
				return lottery.mAwardList.size() > before;
			}
		});
		// The newest winner is inserted at the head of the list.
		assertEquals("蓝牙音箱", lottery.mAwardList.get(0).getAwardName());
	}

	@Test
	public void theWinnersListPagesToItsLastWinner() throws Exception {
		signIn(newUser(), DEMO_PASSWORD);
		// The number of winners the server already holds.
		int total = new JSONObject(post(Utils.CmdOldAward)).getJSONObject("result").getJSONObject("data")
				.getInt("total");
		rigDraw(SPEAKER);
		// Draws until there is exactly one winner past a full page of 10; for example, starting
		// from 23, eight draws are needed (3 + 3 + 2 by three new users) to reach 31.
		while (total < 11 || total % 10 != 1) { // one winner beyond the last full page
			String phone = newPhone();
			String id = new JSONObject(post(Utils.CmdRegedit, "password", DEMO_PASSWORD, "phone", phone, "verification_code", registerCode(phone)))
					.getJSONObject("result").getJSONObject("data").getString("app_user_id");
			// Each new user can draw at most three times a day, so the loop stops at three or at
			// the target, whichever comes first.
			for (int i = 0; i < 3 && (total < 11 || total % 10 != 1); i++, total++) {
				drawBy(id);
			}
		}
		final LotteryActivity lottery = openLottery();
		click(lottery, R.id.lotteryHandle);
		final ListView list = lottery.mAwardListView;
		// With 31 winners, pages 1 to 3 wait for 10, 20 and 30 rows, and each scroll to the bottom
		// asks for the next page; the last one brings row 31.
		for (int page = 1; page <= total / 10; page++) {
			final int rows = page * 10;
			runUntil("page " + page, new Condition() {
				public boolean holds() {
					return lottery.mAwardList.size() >= rows;
				}
			});
			list.setSelection(list.getCount() - 1); // the user scrolls to the bottom
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Fires the idle scroll state on the list's own handler, which is what asks for the
			// next page.
			lottery.mAwardListView.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		final int all = total;
		// Requiring exactly the total also shows that no page was loaded twice.
		runUntil("the last winner", new Condition() {
			public boolean holds() {
				return lottery.mAwardList.size() == all;
			}
		});
	}

	// ---- my prizes ----

	@Test
	public void myPrizesListEveryWinAndTheTabOfThoseNotYetTaken() throws Exception {
		signIn(newUser(), DEMO_PASSWORD);
		MyTreasureActivity empty = Robolectric.buildActivity(MyTreasureActivity.class).setup().get();
		waitShown(empty, R.id.layoutContent);
		// With no prizes, the empty layout is shown with a button to go and draw.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.noDataLayout).getVisibility());
		click(empty, R.id.btnLottery); // none yet: go and draw
		follow(LotteryActivity.class);

		rigDraw(SPEAKER);
		drawBy(empty);
		rigDraw(FIVE_COINS);
		drawBy(empty);
		// A roll of 0 wins nothing, so this draw must not appear in the list.
		rigDraw(NOTHING);
		drawBy(empty);
		MyTreasureActivity prizes = Robolectric.buildActivity(MyTreasureActivity.class).setup().get();
		waitShown(prizes, R.id.layoutContent);

		ListView list = (ListView) prizes.findViewById(R.id.listView);
		// Only the two wins are listed; the empty draw is left out.
		assertEquals(2, list.getCount());
		// The newest win comes first.
		assertEquals("5金币", prizes.showListData.get(0).getTitleName());
		click(prizes, R.id.tabTreasure);
		// The tab keeps only the speaker, the prize not yet taken.
		assertEquals(1, list.getCount());
		assertEquals("蓝牙音箱", prizes.showListData.get(0).getTitleName());
	}

	// ---- helpers ----

	/** Asks the server directly, as the signed-in user of the screen. */
	private static JSONObject server(String cmd, BaseActivity screen) throws Exception {
		// Uses the user id the screen's application holds, so the answer is about the signed-in
		// user.
		return new JSONObject(post(cmd, "app_user_id", screen.mApplication.mUserInfo.getStrId()))
				.getJSONObject("result");
	}

	/** A draw next to the lottery beacon, straight at the server. */
	private static void drawBy(BaseActivity screen) throws Exception {
		drawBy(screen.mApplication.mUserInfo.getStrId());
	}

	private static void drawBy(String userId) throws Exception {
		// Major 4, minor 1 and range 1 describe the lottery beacon up close, so the server accepts
		// the draw without any scan.
		post(Utils.CmdLotteryResult, "app_user_id", userId, "lottery_id", "1", "uuid", UUID, "major", "4", "minor",
				"1", "sensing_range", "1");
	}

	/** Puts a beacon in reach and waits until the app's scans report it. */
	private static void seeBeacon(final int major, final double distance) throws Exception {
		// One beacon written as uuid,major,minor,distance, with the minor fixed at 1.
		System.setProperty("beacons", UUID + "," + major + ",1," + distance);
		Utils.isRunRanging = true;
		BeaFragmentActivity.mService.startScan();
		runUntil("the beacon to be seen", new Condition() {
			public boolean holds() {
				if (Utils.beacons == null) {
					return false;
				}
				for (Beacon b : Utils.beacons) {
					// Both the major and the exact distance must match, so an older report of the
					// same beacon at another distance does not end the wait.
					if (b.getMajor() == major && b.getDistance() == distance) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private static LotteryActivity openLottery() throws Exception {
		LotteryActivity lottery = Robolectric.buildActivity(LotteryActivity.class).setup().get();
		waitShown(lottery, R.id.layoutContent); // once the wheel picture has loaded
		return lottery;
	}

	private static AlertDialog waitResult() throws Exception {
		runUntil("the draw's result", new Condition() {
			public boolean holds() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Intent clickTask(ListView list, int position) {
		list.performItemClick(null, position, 0);
		// Taking the next started activity also removes it from the record, so each click is read
		// once.
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Reaches the server's private "backend" field to get the object that rolls the draws.
	 */
	private Object backend() throws Exception {
		Object server = backend.BackendServer.start();
		Field f = server.getClass().getDeclaredField("backend");
		f.setAccessible(true);
		return f.get(server);
	}

	private Field dice() throws Exception {
		Field f = backend().getClass().getDeclaredField("rnd");
		f.setAccessible(true);
		return f;
	}

	/** Makes the server's next draws roll the given number. */
	private void rigDraw(final int roll) throws Exception {
		// Saves only the first time, so a second rig in the same test does not save the rigged
		// dice as the real ones.
		if (realDice == null) {
			realDice = (Random) dice().get(backend());
		}
		// Every nextInt(bound) returns the roll whatever the bound; other Random methods keep
		// their normal behaviour.
		dice().set(backend(), new Random() {
			@Override
			public int nextInt(int bound) {
				return roll;
			}
		});
	}

	private static float wheelAngle(LotteryActivity lottery) throws Exception {
		// The wheel's private "Angel" field holds its current angle.
		Field f = lottery.circlePoint.getClass().getDeclaredField("Angel");
		f.setAccessible(true);
		return f.getFloat(lottery.circlePoint);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void waitShown(Activity a, int id) throws Exception {
		waitShown(a.getWindow().getDecorView(), id);
	}

	/**
	 * Polls until the view with the id is visible, which the screens use to mark that loading has
	 * finished.
	 */
	private static void waitShown(final View v, final int id) throws Exception {
		runUntil("the content", new Condition() {
			public boolean holds() {
				return v.findViewById(id).getVisibility() == View.VISIBLE;
			}
		});
	}
}
