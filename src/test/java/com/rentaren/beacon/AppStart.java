package com.rentaren.beacon;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The app's host, not a test: starts the replacement backend and launches IndexActivity as a device
 * would, then lets the app go on by itself. It prints each screen it reaches (the activity and the
 * texts on it) and saves a PNG of it under target/screens. Run it as the README says; options
 * (system properties in -Dstart.args): start.user=phone:password presets a returning user (saved
 * credentials and city), beacons=... and location.latitude/longitude set what the stand-ins report.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

	@Test
	public void start() throws Exception {
		String user = System.getProperty("start.user", "");
		// Only "phone:password" presets a user; without a colon the app starts as new. A password
		// is cut at any further colon.
		if (user.contains(":")) {
			chooseCity();
			// Marks the start as not the first, next to the saved city and credentials.
			app().getSharedPreferences("beacon", Context.MODE_PRIVATE).edit().putBoolean("firstload", false)
					.putString("mobile_phone", user.split(":")[0]).putString("password", user.split(":")[1]).commit();
		}
		File out = new File(System.getProperty("start.out", "target/screens"));
		out.mkdirs();
		// Focus is given as a device gives it to the shown window.
		Activity screen = Robolectric.buildActivity(IndexActivity.class).setup().windowFocusChanged(true).get();
		// n numbers the screens in file names; a help page shown first takes a number of its own.
		for (int n = 1; screen != null; n++) {
			run(5000);
			// The help overlay is saved as its own screen, then closed as a user would close it.
			if (screen instanceof IndexActivity && screen.findViewById(R.id.relativeHelp).isShown()) {
				show(n++, screen, out);
				System.out.println("  (the user taps through the help pages)");
				((IndexActivity) screen).hideHelp(null);
				run(3000);
			}
			show(n, screen, out);
			// The loop stops when no new activity starts within ten seconds.
			screen = next(10000);
		}
		System.out.println("The app waits for the user here.");
	}

	private static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			// Advances the looper clock and waits in real time, so the app's own threads can post
			// back.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** The next activity the app starts within the time, started as the system would; null if none. */
	private static Activity next(long ms) throws Exception {
		for (long t = 0; t < ms; t += 100) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// An intent without a component is taken off the queue and ignored.
			if (intent != null && intent.getComponent() != null) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
			}
			run(100);
		}
		return null;
	}

	private static void show(int n, Activity screen, File out) throws Exception {
		// the activity's window and, over it, a dialog or popup window it shows
		List<View> windows = new ArrayList<View>();
		windows.add(screen.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			windows.add(dialog.getWindow().getDecorView());
		}
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			windows.add(popup.getContentView().getRootView());
		}
		List<String> texts = new ArrayList<String>();
		View root = windows.get(0);
		// The bitmap has the activity window's size; a dialog or popup reaching past it is
		// clipped.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// a device draws all the time: the first frame starts the images' fade-in, the later one shows it
		for (int frame = 0; frame < 2; frame++) {
			// The first frame is drawn without running, the second after 500 ms, both onto the
			// same bitmap.
			run(frame * 500);
			for (View window : windows) {
				int[] at = new int[2];
				// Each window is drawn at its screen position, so overlays land where they show.
				window.getLocationOnScreen(at);
				canvas.save();
				canvas.translate(at[0], at[1]);
				window.draw(canvas);
				canvas.restore();
			}
		}
		for (View window : windows) {
			collect(window, texts);
		}
		System.out.println("Screen " + n + ": " + screen.getClass().getSimpleName() + " " + texts);
		// For example, screen 3 of LoginActivity is saved as 03-LoginActivity.png.
		File png = new File(out, String.format("%02d-%s.png", n, screen.getClass().getSimpleName()));
		FileOutputStream stream = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("  saved " + png.getPath());
	}

	private static void collect(View view, List<String> texts) {
		// A hidden view is left out together with all its children.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
