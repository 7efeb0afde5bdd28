/*
 * Drives the app's start path under Robolectric: the launcher's first-run help, login with a good
 * and a wrong password, and the main tab screen's home list and tab switching. Screens are built
 * and set up directly. Replies that arrive later are awaited by polling conditions through
 * runUntil from the shared AppTestSupport base. signIn hands back the main tab activity that a
 * successful login leads to, so later tests start from there.
 */
package com.rentaren.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest extends AppTestSupport {

	@Test
	public void launcherWithNothingSavedReachesTheLoginScreen() throws Exception {
		// setup() runs the activity through create, start and resume, so its views exist for the
		// visibility check below.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// first run: the help pages show until the user leaves them
		assertEquals(View.VISIBLE, index.findViewById(R.id.relativeHelp).getVisibility());
		// hideHelp is called as a click handler with null for the view; follow then expects
		// LoginActivity as the next screen.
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
		// The user name is a registered phone number, so only the password can cause the refusal.
		type(login, R.id.editUserName, DEMO_PHONE);
		type(login, R.id.editUserPwd, "wrong-password");
		click(login, R.id.btnLogin);

		runUntil("the refusal", new Condition() {
			public boolean holds() {
				return lastToast() != null;
			}
		});
		assertTrue(lastToast().contains("密码"));
		// The refused login leaves the application's user unset.
		assertTrue(login.mApplication.mUserInfo == null);
	}

	@Test
	public void theMainTabsOpenedAgainLoadTheirHomePage() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		// the user left the tabs and comes back while the process lives: a new activity
		BeaFragmentActivity again = Robolectric.buildActivity(BeaFragmentActivity.class).setup().get();
		final ListView list = (ListView) again.getSupportFragmentManager().findFragmentById(R.id.fragement_home).getView()
				.findViewById(R.id.listview);
		runUntil("the home page", new Condition() {
			public boolean holds() {
				// A ListView's adapter also counts its headers and footers, so the count must
				// exceed them before at least one real row of the home page has loaded.
				return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
			}
		});
	}

	@Test
	public void theMainTabsSwitchTheirFragments() throws Exception {
		BeaFragmentActivity main = signIn(DEMO_PHONE, DEMO_PASSWORD);
		int[] tabs = { R.id.main_tab_home, R.id.main_tab_found, R.id.main_tab_pack, R.id.main_tab_clock_in, R.id.main_tab_map };
		int[] fragments = { R.id.fragement_home, R.id.fragement_found, R.id.fragement_value_pack, R.id.fragement_clock_in,
				R.id.fragement_map };
		// The loop walks from the last tab to the first, so tab 0 is clicked last, after the tabs
		// have moved away from it.
		for (int i = tabs.length - 1; i >= 0; i--) {
			click(main, tabs[i]);
			// The condition holds at once, so the step only lets runUntil do whatever it runs
			// before its first check.
			runUntil("tab " + i, () -> true);
			assertEquals(i, BeaFragmentActivity.current);
			for (int j = 0; j < tabs.length; j++) {
				// Exactly the fragment of the clicked tab is shown: fragment j is hidden whenever
				// j differs from i, and visible when j equals i.
				assertEquals("tab " + i + ", fragment " + j, i != j, main.getSupportFragmentManager().findFragmentById(fragments[j]).isHidden());
			}
		}
	}
}
