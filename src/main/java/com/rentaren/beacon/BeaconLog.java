package com.rentaren.beacon;

import android.util.Log;

/**
 * The app's logging: to android.util.Log in debug builds, silent otherwise.
 */
public class BeaconLog {

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			// String.valueOf turns a null message into the text "null", which Log accepts.
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
