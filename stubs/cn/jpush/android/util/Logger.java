// Stand-in for the JPush SDK's internal Logger, as CellInfoCollector calls it (static, no
// arguments): each call logs which level was reached.
package cn.jpush.android.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "JPushLogger";

	public static void debug() {
		Log.d(TAG, "debug");
	}

	public static void info() {
		Log.i(TAG, "info");
	}

	public static void warn() {
		Log.w(TAG, "warn");
	}

	public static void error() {
		Log.e(TAG, "error");
	}
}
