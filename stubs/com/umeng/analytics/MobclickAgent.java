// Stand-in for the Umeng analytics SDK's MobclickAgent: the members the app calls, which only log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onPageStart(String page) {
		Log.i(TAG, "onPageStart " + page);
	}

	public static void onPageEnd(String page) {
		Log.i(TAG, "onPageEnd " + page);
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "onEvent " + eventId);
	}
}
