/*
 * Drives the WeChat sign-in and share, city choice, invitation, settings and update screens under
 * Robolectric against the backend that AppTestSupport starts, clicking views and waiting with
 * runUntil. WeChat traffic is checked in two halves: lastWeChatRequest reads what the app handed
 * to the WeChat API, and weChatAnswer builds the intent that WXEntryActivity receives as the
 * reply. Each test starts from the fresh state the base class sets up, and the location properties
 * set here are cleared after each test. Dialog flows rely on dialogSaying to wait for the latest
 * alert and pressOk to click it and drain the looper.
 */
package com.rentaren.beacon;

import static com.rentaren.beacon.AccountJobsTest.newPhone;
import static com.rentaren.beacon.AccountJobsTest.prefs;
import static com.rentaren.beacon.AccountJobsTest.text;
import static com.rentaren.beacon.AccountJobsTest.toast;
import static com.rentaren.beacon.AccountJobsTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.rentaren.beacon.wxapi.WXEntryActivity;
import com.rentaren.view.sortlistview.SortModel;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/** WeChat sign-in and share, city choice, invitation, settings, version check and log-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsScreensTest extends AppTestSupport {



	@Test
	public void signInWithWeChatOpensMyInfo() throws Exception {
		// The handler ignores its view argument; the request it sends must ask for the user-info
		// scope.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.onWeixin(null);
		assertEquals("snsapi_userinfo", ((SendAuth.Req) lastWeChatRequest()).scope);

		// WeChat answers the sign-in with error code 0; the nanoTime suffix makes the token differ
		// on every run.
		Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(SendAuth.TYPE, 0)
				.putExtra("_wxapi_sendauth_resp_token", "wx-" + System.nanoTime())).setup();
		MyInfoActivity my = follow(MyInfoActivity.class);
		assertTrue(my.mApplication.mUserInfo.getName().startsWith("微信用户"));
	}

	@Test
	public void aDeniedWeChatSignInClosesQuietlyAndAnItemIsSharedToWeChat() throws Exception {
		// An answer with error code -4 must finish the activity without setting any user.
		WXEntryActivity denied = Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(SendAuth.TYPE, -4))
				.setup().get();
		assertTrue(denied.isFinishing());
		assertNull(denied.mApplication.mUserInfo);

		// Signing in first gives the detail screen a user; the extras open item 1 of shop 1.
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		final BuyDetailActivity detail = Robolectric.buildActivity(BuyDetailActivity.class,
				new Intent(app(), BuyDetailActivity.class).putExtra("shopid", "1").putExtra("commodityid", "1"))
				.setup().get();
		// The item arrives from the backend on another thread, so the test waits until its name
		// view is filled.
		runUntil("the item", new Condition() {
			public boolean holds() {
				return text(detail, R.id.textName).length() > 0;
			}
		});
		detail.onClickShare(null);
		SendMessageToWX.Req share = (SendMessageToWX.Req) lastWeChatRequest();
		// mediaObject is read by reflection; the shared page must be the goods path for item 1.
		Field media = WXMediaMessage.class.getDeclaredField("mediaObject");
		media.setAccessible(true);
		assertTrue(((WXWebpageObject) media.get(share.message)).webpageUrl.endsWith("/goods/1-meituan.html"));

		// WeChat reports the share sent, so the activity shows its success toast and finishes.
		WXEntryActivity shared = Robolectric.buildActivity(WXEntryActivity.class,
				weChatAnswer(SendMessageToWX.TYPE, 0)).setup().get();
		assertEquals("分享成功", lastToast());
		assertTrue(shared.isFinishing());
	}

	@Test
	public void chooseTheCityAtLoginThenSwitchToTheLocatedOneAndFromTheHomeTab() throws Exception {
		// Sets the position the app's location lookup reports; leaveDefaults in the base class
		// clears it after the test.
		System.setProperty("location.latitude", "31.2304");
		System.setProperty("location.longitude", "121.4737");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editUserName, DEMO_PHONE);
		type(login, R.id.editUserPwd, DEMO_PASSWORD);
		// With no city saved, this login goes to CityActivity first, and picking a city leads on
		// to the main tabs.
		click(login, R.id.btnLogin);
		pick(follow(CityActivity.class), "北京");
		BeaFragmentActivity main = follow(BeaFragmentActivity.class);
		// beijin holds the code of the chosen city, whichever city it is.
		assertEquals("110000", prefs().getString("beijin", ""));

		// The located city differs from the chosen one, so the main tabs offer a switch; OK saves
		// its name and sets the current city code.
		runUntil("the switch offer", dialogSaying("上海"));
		pressOk();
		assertEquals("上海", prefs().getString("city_name", ""));
		assertEquals("310000", Utils.currentCityCode);

		// Opened from the home tab, the picker finishes itself after a choice and saves the new
		// code.
		click(main, R.id.textCity);
		CityActivity city = follow(CityActivity.class);
		pick(city, "深圳");
		assertTrue(city.isFinishing());
		assertEquals("440300", prefs().getString("beijin", ""));
	}

	@Test
	public void aLocatedCityTheAppDoesNotKnowIsNotSwitchedTo() throws Exception {
		// The offer still appears for a located city missing from the city table, but OK only
		// shows a toast and the saved city stays as it was.
		System.setProperty("location.latitude", "30.5728");
		System.setProperty("location.longitude", "104.0668");
		Robolectric.buildActivity(CityActivity.class).setup(); // fills the app's city table
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		runUntil("the switch offer", dialogSaying("成都"));
		pressOk();
		assertEquals("没有当前城市数据", lastToast());
		assertEquals("北京", prefs().getString("city_name", ""));
	}

	@Test
	public void inviteAFriendShowsTheInvitationCode() throws Exception {
		// signIn returns the main tabs; the user icon there opens MyInfoActivity.
		click(signIn(DEMO_PHONE, DEMO_PASSWORD), R.id.imageUserInfo);
		click(follow(MyInfoActivity.class), R.id.layoutCheckCode);
		CreateCheckCodeActivity invite = follow(CreateCheckCodeActivity.class);

		// An empty phone is refused without waiting, so the toast is read at once.
		invite.onCreateCheckCode(null);
		assertEquals("请输入手机号码", lastToast());
		// A number the backend knows as registered is refused; that answer arrives later, so it is
		// awaited.
		type(invite, R.id.editPhone, "13800000001");
		invite.onCreateCheckCode(null);
		runUntil("the refusal", toast("对方已是注册用户"));

		// A fresh number gets a code: the layout shows once the reply arrives, and the code is six
		// characters long.
		type(invite, R.id.editPhone, newPhone());
		invite.onCreateCheckCode(null);
		runUntil("the code", visible(invite, R.id.layoutCheckCode));
		assertEquals(6, text(invite, R.id.textCheckCode).length());
	}

	@Test
	public void settingsCheckTheVersionTakeFeedbackAndLogOut() throws Exception {
		click(signIn(DEMO_PHONE, DEMO_PASSWORD), R.id.imageUserInfo);
		click(follow(MyInfoActivity.class), R.id.layoutSetting);
		SettingInfoActivity settings = follow(SettingInfoActivity.class);

		// About us asks for the version; with the current app it only shows a toast.
		click(settings, R.id.layoutAboutUs);
		runUntil("the version answer", toast("已是最新版本"));

		click(settings, R.id.layoutFeedback);
		UpdateInfoActivity feedback = follow(UpdateInfoActivity.class);
		// Empty feedback is refused, then a text is accepted; both answers are awaited rather than
		// read at once.
		feedback.onRightTabButtonClick();
		runUntil("the refusal", toast("内容不能为空"));
		type(feedback, R.id.editText2, "签到页面很好用");
		feedback.onRightTabButtonClick();
		runUntil("the thanks", toast("感谢您的反馈"));

		// Log-out asks for confirmation; OK clears the user and the saved password, keeps the
		// phone for the next login and returns to the login screen.
		settings.onLogout(null);
		pressOk();
		follow(LoginActivity.class);
		assertNull(settings.mApplication.mUserInfo);
		// The default "x" proves the key was written as an empty string and not removed.
		assertEquals("", prefs().getString("password", "x"));
		assertEquals(DEMO_PHONE, prefs().getString("mobile_phone", ""));
	}

	@Test
	public void anOlderAppIsOfferedTheUpdateOnTheMainTabsAndInTheSettings() throws Exception {
		// Lowers the installed version name so the version the backend reports counts as newer.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9";
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		runUntil("the update offer", dialogSaying("修复"));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(offer).getTitle().toString());
		// No visible negative button: the offer on the main tabs gives no way to decline it.
		assertFalse(offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
		offer.dismiss();

		// The settings screen shows the same offer from About us.
		SettingInfoActivity settings = Robolectric.buildActivity(SettingInfoActivity.class).setup().get();
		click(settings, R.id.layoutAboutUs);
		runUntil("the update offer in the settings", new Condition() {
			public boolean holds() {
				return ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
	}

	// ---- helpers ----

	/** Presses the latest dialog's OK button (the dialog hands the click over through the main looper). */
	private static void pressOk() {
		// These dialogs use the neutral button as OK; idle runs the handler the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the reply in the extras WXEntryActivity reads: the command type tells sign-in from
	 * share, and the error code tells success (0) from failure.
	 */
	private static Intent weChatAnswer(int type, int errCode) {
		return new Intent(app(), WXEntryActivity.class).putExtra("_wxapi_command_type", type)
				.putExtra("_wxapi_baseresp_errcode", errCode);
	}

	private static BaseReq lastWeChatRequest() throws Exception {
		// Reads the static lastRequest field of the WeChat API class, loaded by name, to get the
		// request the app last sent.
		Field f = Class.forName("com.tencent.mm.sdk.openapi.StandInWXAPI").getDeclaredField("lastRequest");
		f.setAccessible(true);
		return (BaseReq) f.get(null);
	}

	/**
	 * Finds the row whose SortModel name matches and clicks it by position, as a tap would; a name
	 * not in the list fails the test.
	 */
	private static void pick(CityActivity city, String name) {
		ListView list = (ListView) city.findViewById(R.id.listCity);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((SortModel) list.getAdapter().getItem(i)).getName())) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " is not in the list");
	}

	private static Condition dialogSaying(final String text) {
		return new Condition() {
			public boolean holds() {
				// False while no dialog has been shown yet; otherwise the latest alert must be
				// showing and its message must contain the text.
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && shadowOf(d).getMessage().toString().contains(text);
			}
		};
	}
}
