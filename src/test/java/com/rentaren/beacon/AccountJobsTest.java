/*
 * Tests sign-up, password reset and password change by driving RegeditActivity, FoundPwdActivity
 * and ModifyPwdActivity as a user would, then checking what the backend accepts through direct
 * login posts. SMS codes are read from the backend with smsCode after the screen has asked for
 * one, so each test waits for the code step to appear before typing. newPhone supplies numbers no
 * earlier test has registered. The static helpers at the end are also imported by
 * AccountJobsScreensTest; visible and toast return Conditions for runUntil.
 */
package com.rentaren.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.view.View;

/** Register, reset and change the password, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {



	@Test
	public void registerWithAnSmsCodeLeadsThroughMyInfoToTheCityChoice() throws Exception {
		// A fresh phone, so the registration is not refused as a duplicate.
		String phone = newPhone();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btnRegedit);
		final RegeditActivity reg = follow(RegeditActivity.class);

		// The terms screen opens from the register screen, which stays usable afterwards.
		click(reg, R.id.textService);
		ServiceTermsActivity terms = follow(ServiceTermsActivity.class);
		assertTrue(text(terms, R.id.text).contains("用户服务条款"));

		type(reg, R.id.editInputMobile, phone);
		click(reg, R.id.btnGetCode);
		// The code step shows only after the backend accepts the request.
		runUntil("the code step", visible(reg, R.id.linearTwo));
		// An empty code is refused locally; the right type "0" code shows the password step at
		// once.
		click(reg, R.id.btnValidate);
		assertEquals("请输入验证码", lastToast());
		type(reg, R.id.editInputCode, smsCode(phone, "0"));
		click(reg, R.id.btnValidate);
		assertEquals(View.VISIBLE, reg.findViewById(R.id.linearThree).getVisibility());

		// Mismatched passwords are refused before anything is sent.
		type(reg, R.id.editPwd, "abc123");
		type(reg, R.id.editPwdAgain, "abc124");
		click(reg, R.id.btnRegeditSure);
		assertEquals("两次输入的密码不一致", lastToast());
		type(reg, R.id.editPwdAgain, "abc123");
		click(reg, R.id.btnRegeditSure);

		// A new user lands on MyInfoActivity, signed in and with the password saved; its left tab
		// button goes on to the city choice.
		MyInfoActivity my = follow(MyInfoActivity.class);
		assertEquals(phone, my.mApplication.mUserInfo.getMobilePhone());
		assertEquals("abc123", prefs().getString("password", ""));
		my.mTabView.mImgLeft.performClick();
		follow(CityActivity.class);
	}

	@Test
	public void theCodeNeedsAPhoneTheTermsAndAPhoneInTheRightState() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btnRegedit);
		RegeditActivity reg = follow(RegeditActivity.class);
		// The checks run in order: no phone, then terms not agreed (textConsent toggles, so the
		// second click agrees again), then the backend refusing a registered phone, after which
		// the button stays enabled for another try.
		click(reg, R.id.btnGetCode);
		assertEquals("请输入手机号码", lastToast());
		type(reg, R.id.editInputMobile, DEMO_PHONE);
		click(reg, R.id.textConsent);
		click(reg, R.id.btnGetCode);
		assertEquals("请先同意服务条款", lastToast());
		click(reg, R.id.textConsent);
		click(reg, R.id.btnGetCode);
		runUntil("the refusal", toast("该手机号已注册"));
		assertTrue(reg.findViewById(R.id.btnGetCode).isEnabled());

		// The reset screen refuses the opposite case, an unregistered phone, and stays on its
		// first step.
		click(login, R.id.btnGetPwd);
		FoundPwdActivity found = follow(FoundPwdActivity.class);
		type(found, R.id.editInputMobile, newPhone());
		click(found, R.id.btnGetCode);
		runUntil("the refusal", toast("该手机号尚未注册"));
		assertEquals(View.VISIBLE, found.findViewById(R.id.linearOne).getVisibility());
	}

	@Test
	public void resetAForgottenPasswordSignsInWithTheNewOne() throws Exception {
		String phone = newPhone();
		// The user is created on the backend directly and a city is saved, so the reset ends on
		// the main tabs rather than at the city choice.
		registerOnServer(phone, "old123");
		chooseCity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btnGetPwd);
		FoundPwdActivity found = follow(FoundPwdActivity.class);
		type(found, R.id.editInputMobile, phone);
		click(found, R.id.btnGetCode);
		runUntil("the code step", visible(found, R.id.linearTwo));
		// Reset codes are type "1".
		type(found, R.id.editInputCode, smsCode(phone, "1"));
		click(found, R.id.btnValidate);
		type(found, R.id.editPwd, "new456");
		// The five-character second entry draws the length toast rather than the mismatch one.
		type(found, R.id.editPwdAgain, "new45");
		click(found, R.id.btnRegeditSure);
		assertEquals("密码长度不能少于6位", lastToast());
		type(found, R.id.editPwdAgain, "new456");
		click(found, R.id.btnRegeditSure);

		BeaFragmentActivity main = follow(BeaFragmentActivity.class);
		assertEquals(phone, main.mApplication.mUserInfo.getMobilePhone());
		assertEquals("new456", prefs().getString("password", ""));
		// After the reset the old password must no longer log in.
		assertTrue(post(Utils.CmdLogin, "phone", phone, "password", "old123").contains("\"success\":false"));
	}

	@Test
	public void theServerRefusesARegistrationWithAWrongCode() throws Exception {
		String phone = newPhone();
		aWrongCodeIsRefused(RegeditActivity.class, phone, "0", "abc123");
		// The refused registration leaves no account for the phone.
		assertTrue(post(Utils.CmdLogin, "phone", phone, "password", "abc123").contains("该手机号尚未注册"));
	}

	@Test
	public void theServerRefusesAResetWithAWrongCode() throws Exception {
		String phone = newUser();
		aWrongCodeIsRefused(FoundPwdActivity.class, phone, "1", "new456");
		// A refused reset leaves the old password valid.
		assertTrue(post(Utils.CmdLogin, "phone", phone, "password", DEMO_PASSWORD).contains("\"success\":true"));
	}

	@Test
	public void leavingTheRegisterScreenEndsItsCountdown() throws Exception {
		countdownEndsWithTheScreen(RegeditActivity.class);
	}

	@Test
	public void leavingTheResetScreenEndsItsCountdown() throws Exception {
		countdownEndsWithTheScreen(FoundPwdActivity.class);
	}

	@Test
	public void changePasswordFromTheSettingsNeedsTheOldOne() throws Exception {
		String phone = newPhone();
		registerOnServer(phone, "old123");
		signIn(phone, "old123");
		// Built directly after sign-in, the settings screen finds the signed-in user.
		SettingInfoActivity settings = Robolectric.buildActivity(SettingInfoActivity.class).setup().get();
		click(settings, R.id.layoutPwd);
		ModifyPwdActivity modify = follow(ModifyPwdActivity.class);

		// A wrong old password is refused by the backend and keeps the screen open; the right one
		// changes the password and finishes the screen.
		type(modify, R.id.editOldPwd, "wrong1");
		type(modify, R.id.editPwd, "new456");
		type(modify, R.id.editPwdAgain, "new456");
		modify.onModifyPwd(null);
		runUntil("the refusal", toast("原密码错误"));
		assertFalse(modify.isFinishing());

		type(modify, R.id.editOldPwd, "old123");
		modify.onModifyPwd(null);
		runUntil("the confirmation", toast("密码修改成功"));
		assertTrue(modify.isFinishing());
		assertTrue(post(Utils.CmdLogin, "phone", phone, "password", "new456").contains("\"success\":true"));
	}

	// ---- helpers ----

	/**
	 * On the register (type "0") or reset (type "1") screen the user gets a code, types another one and a new
	 * password; the server refuses it.
	 */
	static void aWrongCodeIsRefused(Class<? extends android.app.Activity> screen, String phone, String type, String password)
			throws Exception {
		android.app.Activity a = Robolectric.buildActivity(screen).setup().get();
		type(a, R.id.editInputMobile, phone);
		click(a, R.id.btnGetCode);
		runUntil("the code step", visible(a, R.id.linearTwo));
		// Appending a digit makes the typed code differ from the one sent.
		type(a, R.id.editInputCode, smsCode(phone, type) + "9");
		click(a, R.id.btnValidate);
		type(a, R.id.editPwd, password);
		type(a, R.id.editPwdAgain, password);
		click(a, R.id.btnRegeditSure);
		runUntil("the refusal", toast("验证码错误"));
	}

	/** Opens and leaves the screen; the countdown thread it started ends. */
	static void countdownEndsWithTheScreen(final Class<? extends android.app.Activity> screen) throws Exception {
		// Threads alive before the screen opens, so only threads the screen starts are counted.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		org.robolectric.android.controller.ActivityController<? extends android.app.Activity> c = Robolectric.buildActivity(screen).setup();
		final java.util.List<Thread> countdown = new java.util.ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads whose class is nested in the screen's class count, and exactly one must
			// have started.
			if (!before.contains(t) && t.getClass().getName().startsWith(screen.getName() + "$")) {
				countdown.add(t);
			}
		}
		assertEquals(1, countdown.size());
		// Taking the screen through its whole teardown must end that thread within the runUntil
		// timeout.
		c.pause().stop().destroy();
		runUntil("the countdown to end", new Condition() {
			public boolean holds() {
				return !countdown.get(0).isAlive();
			}
		});
	}

	/** Registers a user on the server as the register screen would. */
	static void registerOnServer(String phone, String password) throws Exception {
		// Two backend posts: registerCode asks for a code, then the registration uses it.
		assertTrue(post(Utils.CmdRegedit, "phone", phone, "password", password, "verification_code", registerCode(phone))
				.contains("\"success\":true"));
	}

	static android.content.SharedPreferences prefs() {
		// The preferences file the screens write the password, phone and city to.
		return app().getSharedPreferences("beacon", Context.MODE_PRIVATE);
	}

	static String text(android.app.Activity a, int id) {
		// The id must name a TextView, or the cast fails.
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	static Condition visible(final android.app.Activity a, final int id) {
		return new Condition() {
			public boolean holds() {
				return a.findViewById(id).getVisibility() == View.VISIBLE;
			}
		};
	}

	static Condition toast(final String text) {
		return new Condition() {
			public boolean holds() {
				// Compares with the latest toast only, so an earlier toast with the same text also
				// satisfies it.
				return text.equals(lastToast());
			}
		};
	}
}
