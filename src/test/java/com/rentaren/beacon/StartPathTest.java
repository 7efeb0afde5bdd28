package com.rentaren.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.View;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest extends AppTestSupport {

	@Test
	public void launcherWithNothingSavedReachesTheLoginScreen() throws Exception {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// first run: the help pages show until the user leaves them
		assertEquals(View.VISIBLE, index.findViewById(R.id.relativeHelp).getVisibility());
		index.hideHelp(null);

		follow(LoginActivity.class);
	}

	@Test
	public void loginWithARegisteredUserReachesTheMainTabs() throws Exception {
		BeaFragmentActivity main = signIn(DEMO_PHONE, DEMO_PASSWORD);

		assertNotNull(main.mApplication.mUserInfo);
		assertEquals(DEMO_PHONE, main.mApplication.mUserInfo.getMobilePhone());
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		chooseCity();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editUserName, DEMO_PHONE);
		type(login, R.id.editUserPwd, "wrong-password");
		click(login, R.id.btnLogin);

		runUntil("the refusal", new Condition() {
			public boolean holds() {
				return lastToast() != null;
			}
		});
		assertTrue(lastToast().contains("密码"));
		assertTrue(login.mApplication.mUserInfo == null);
	}
}
