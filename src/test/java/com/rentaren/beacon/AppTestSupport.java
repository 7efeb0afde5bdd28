package com.rentaren.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.rentaren.utils.ImageManager2;

import backend.BackendServer;

/**
 * Runs the app's screens under Robolectric against the replacement backend (started once per JVM).
 * The app's replies arrive on its own threads and are handed to the main looper, so the tests let
 * the main looper and real time run together until what they wait for is there.
 */
public abstract class AppTestSupport {

	/** The seeded demo user (stubs/backend/seed.json). */
	protected static final String DEMO_PHONE = "13800000000";
	protected static final String DEMO_PASSWORD = "123456";

	public interface Condition {
		boolean holds() throws Exception;
	}

	@Before
	public void startBackend() throws Exception {
		// Static state is reset first, then the backend is started (later calls return the running
		// one) and the services are provided.
		freshProcess();
		BackendServer.start();
		// Registers the binders the app receives when it binds these services.
		provideService(BeaconService.class);
		provideService(BluetoothLeService.class);
	}

	/**
	 * Each test is a new start of the app, but the app's static state outlives a test in this JVM:
	 * back to what a new process holds (tabs not loaded, no beacons seen, no screen open, no push
	 * pending, no image loader).
	 */
	private static void freshProcess() throws Exception {
		Arrays.fill(BeaFragmentActivity.isFirstLoad, false);
		BeaFragmentActivity.mBeaconActivity = null;
		BeaFragmentActivity.current = BeaFragmentActivity.HomePage;
		Utils.beacons = null;
		Utils.currentBeacon = null;
		Utils.isBackgrounder = false;
		Utils.isNotify = false;
		Utils.isCollect = false;
		Utils.isFirstSetCity = true;
		Utils.pkgName = "";
		Utils.cName = "";
		BuyCommentActivity.isShow = false;
		SignInFirstActivity.isShow = false;
		CommentAlertDialog.isOpenDialog = false;
		// Both static fields are cleared so the next use creates them anew.
		for (String name : new String[] { "imageManager", "myapp" }) {
			Field field = ImageManager2.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** The stand-ins back to their default settings (no beacons in reach, the default position). */
	@After
	public void leaveDefaults() {
		System.clearProperty("beacons");
		System.clearProperty("location.latitude");
		System.clearProperty("location.longitude");
	}

	/** Does the device's part of bindService: creates the service and hands its binder to whoever binds it. */
	protected static void provideService(Class<? extends Service> service) {
		Intent intent = new Intent(app(), service);
		IBinder binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), binder);
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, its clock moving with real time, until the condition holds. */
	protected static void runUntil(String what, Condition condition) throws Exception {
		// 20 s limit; each turn moves the looper on by 50 ms and sleeps 50 ms of real time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// A last idle runs what is due now, so callbacks posted with the awaited result also run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next activity the app starts, checks its class, and starts it as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Class<T> expected) throws Exception {
		final Intent[] next = new Intent[1];
		runUntil(expected.getSimpleName() + " to be started", new Condition() {
			public boolean holds() {
				// Takes the intent off the queue, so each started activity is followed only once.
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		// An implicit intent fails here; only explicit starts can be followed.
		assertNotNull(next[0].getComponent());
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		// Built with the app's own intent, so its extras reach the activity.
		return Robolectric.buildActivity(expected, next[0]).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		// The listener runs at once; a result coming back from the backend still needs runUntil.
		v.performClick();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static int serial;

	/** A phone number that no earlier test has registered. */
	protected static String newPhone() {
		// For example, nanoTime/1000 = 1234567890123 with serial 1 gives 139 + 67890124. The
		// serial keeps two calls in the same microsecond apart.
		return "139" + String.format("%08d", (System.nanoTime() / 1000 + ++serial) % 100000000L);
	}

	/** One /webtrade command straight to the backend, for what a test sets up or checks; the reply's text. */
	protected static String post(String cmd, String... kv) throws Exception {
		StringBuilder body = new StringBuilder("cmd=" + URLEncoder.encode(cmd, "UTF-8"));
		for (int i = 0; i < kv.length; i += 2) {
			// kv holds key, value pairs; keys go in as they are and only values are encoded. An
			// odd count throws.
			body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Utils.WebServiceUrl + "/webtrade").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// With "\\A" as the delimiter the whole reply is one token; an empty reply gives "".
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		String reply = in.hasNext() ? in.next() : "";
		in.close();
		return reply;
	}

	/** Registers a new user on the backend, as the register screen does, and returns the phone. */
	protected static String newUser() throws Exception {
		String phone = newPhone();
		assertTrue(post(Utils.CmdRegedit, "phone", phone, "password", DEMO_PASSWORD, "verification_code", registerCode(phone))
				.contains("\"success\":true"));
		return phone;
	}

	/** The code the backend last sent by SMS to the phone (type "0" register, "1" reset), as the user reads it. */
	protected static String smsCode(String phone, String type) {
		// start() returns the running server, so it is safe to call after the first start.
		return BackendServer.start().sentCode(phone, type);
	}

	/** Asks the backend for a register code for the phone, as the register screen does, and returns the SMS's code. */
	protected static String registerCode(String phone) throws Exception {
		// The request for the code must succeed before the sent code can be read.
		assertTrue(post(Utils.CmdVeryficationcode, "telephone", phone, "type", "0").contains("\"success\":true"));
		return smsCode(phone, "0");
	}

	/** The backend's live data, seeded from seed.json, for a test that sets up a state the seed lacks. */
	protected static JsonObject seed() throws Exception {
		Field backend = BackendServer.class.getDeclaredField("backend");
		backend.setAccessible(true);
		// The field's own object is returned, not a copy, so changes to it reach the backend.
		Object b = backend.get(BackendServer.start());
		Field seed = b.getClass().getDeclaredField("seed");
		seed.setAccessible(true);
		return (JsonObject) seed.get(b);
	}

	/** Saves a chosen city, as CityActivity does, so that a login goes on to the main tabs. */
	protected static void chooseCity() {
		// commit writes at once, so a screen built right after reads the city.
		app().getSharedPreferences("beacon", Context.MODE_PRIVATE).edit().putString("city_name", "北京")
				.putString("beijin", "110000").putString("0", "1").commit();
	}

	/** Signs in through the login screen, as a user does, and returns the main tabs it opens. */
	protected static BeaFragmentActivity signIn(String phone, String password) throws Exception {
		// Without a saved city, login goes to the city choice instead of the main tabs.
		chooseCity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editUserName, phone);
		type(login, R.id.editUserPwd, password);
		click(login, R.id.btnLogin);
		return follow(BeaFragmentActivity.class);
	}
}
