/*
 * Sign-in screen that moves a scan line over a finger image until the user taps, long-presses or
 * shakes the device. Each of those calls onFinger, which looks up the current beacon in the local
 * beacon_info table. A beacon of type 4 sends a clock-in request through the web service, with
 * this activity as the callback; any other case shows an out-of-area toast. The finger image is
 * disabled during an attempt. It is enabled again one second after a refusal, or in onError.
 * onComplete turns a success reply into a vibration, a coin toast and a dialog that leads to
 * BeaFragmentActivity. A failure reply goes through onError, which restarts the scan line.
 */
package com.rentaren.beacon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.rentaren.listener.CommonListener;
import com.rentaren.utils.ShakeDetector;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public class PushSignInActivity extends BaseActivity implements CommonListener {
	private CostomProgressDialog mCostomProgressDialog;
	private ShakeDetector mShaker;
	private Vibrator vibe;

	ImageView mImgScan, mImgFinger, mImgDel;

	/**
	 * Number of pixels the scan line's top margin may travel. It is computed once in onCreate from
	 * the measured view heights.
	 */
	int scanHeight = 0;
	int margin = 0;
	/**
	 * Direction of the scan line: true moves it down and false moves it up.
	 */
	boolean isAdd = true;
	String msgId = "";
	String signInTime = "";

	/**
	 * Message codes handled by mHandler: SCAN moves the line one step, and ENABLEFINGER enables
	 * the finger image again.
	 */
	private final int SCAN = 0;
	private final int ENABLEFINGER = 1;

	private Object lock = new Object();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_sign_in_view);
		Utils.instance = this;
		mCostomProgressDialog = new CostomProgressDialog(this);

		mImgScan = (ImageView) findViewById(R.id.imgLine);
		mImgFinger = (ImageView) findViewById(R.id.imgFinger);
		mImgDel = (ImageView) findViewById(R.id.imgDel);

		// Measuring with UNSPECIFIED gives the images their natural size in onCreate, before any
		// layout pass has set their real heights.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mImgScan.measure(w, h);
		mImgFinger.measure(w, h);

		// For example, a 300 px finger image and a 20 px line give a scanHeight of 280, so the
		// line never passes the bottom of the finger image.
		scanHeight = mImgFinger.getMeasuredHeight() - mImgScan.getMeasuredHeight();

		mImgDel.setOnClickListener(mOnClickListener);
		mImgFinger.setOnClickListener(mOnClickListener);
		mImgFinger.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				onFinger();
				return true;
			}
		});

		// Removing any queued SCAN first means only one animation loop runs.
		mHandler.removeMessages(SCAN);
		mHandler.sendEmptyMessage(SCAN);

		msgId = getIntent().getStringExtra("msgid");

		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mShaker = new ShakeDetector(this);
		mShaker.registerOnShakeListener(new ShakeDetector.OnShakeListener() {

			@Override
			public void onShake() {
				// A shake only counts while the finger image is enabled, so shaking during a
				// pending attempt does not start another.
				if (mImgFinger.isEnabled())
					onFinger();
			}
		});
	}

	private synchronized void onFinger() {
		// Disabled before the lookup. noArea or onError enable it again; after a successful
		// sign-in it stays disabled until the screen closes.
		mImgFinger.setEnabled(false);
		synchronized (lock) {
			if (Utils.currentBeacon != null) {
				synchronized (Utils.currentBeacon) {
					// Built as "uuid,major,minor", the format that the beacon_code column is
					// matched against.
					String beaconId = Utils.currentBeacon.getProximityUUID() + "," + Utils.currentBeacon.getMajor()
							+ "," + Utils.currentBeacon.getMinor();
					String sql = "select message_type from beacon_info where beacon_code='" + beaconId + "'";
					List<String> listData = BeaconApplication.mSqlHandler.getStringData(sql);

					String uuid = Utils.currentBeacon.getProximityUUID();
					String major = Utils.currentBeacon.getMajor() + "";
					String minor = Utils.currentBeacon.getMinor() + "";

					// Both a missing row and a type other than 4 end in noArea.
					if (listData.size() > 0) {
						int type = Integer.valueOf(listData.get(0));
						BeaconLog.i(Utils.TAG, "distance=" + Utils.currentBeacon.getDistance());
						// Only beacons of message type 4 allow signing in
						if (type != 4) {
							noArea();
						} else {
							BeaconLog.i(Utils.TAG, "Sign In .....");
							// The scan animation stops while the request is pending, and onError
							// starts it again.
							mHandler.removeMessages(SCAN);
							mCostomProgressDialog.showProgressDialog();
							// Request parameters in order: user id, uuid, major, minor, distance
							// and the value from Utils.getHttpCode().
							String[] arrData = { mApplication.mUserInfo.getStrId(), uuid, major, minor,
									Utils.currentBeacon.getDistance() + "", Utils.getHttpCode() };
							BeaconApplication.mWebService.getJson(Utils.CmdClock, arrData, this);
						}
					} else {
						noArea();
					}
				}
			} else {
				noArea();
			}
		}
	}

	private void noArea() {
		// The finger stays disabled for one second after each refused attempt.
		mHandler.sendEmptyMessageDelayed(ENABLEFINGER, 1000);
		MyToast.showText(R.string.text_area_sign_in);
	}

	protected Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCAN:
				// Move the scan line up and down over the finger image
				if (margin >= scanHeight) {
					isAdd = false;
				}
				if (margin <= 5) {
					isAdd = true;
				}
				if (isAdd) {
					margin += 5;
				} else {
					margin -= 5;
				}
				// New layout params are created on each tick, and only the top margin changes.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, margin, 0, 0);
				lp.alignWithParent = true;
				mImgScan.setLayoutParams(lp);
				mHandler.sendEmptyMessageDelayed(SCAN, 20);
				break;
			case ENABLEFINGER:
				mImgFinger.setEnabled(true);
				break;
			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgDel:
				finish();
				break;
			case R.id.imgFinger:
				onFinger();
				break;
			}
		}
	};

	@Override
	public void onError(String cmd, String message) {
		// Restarts the scan line, hides the progress dialog and enables the finger image, so the
		// user can try again.
		mHandler.sendEmptyMessage(SCAN);
		mCostomProgressDialog.dismissProgressDialog();
		mImgFinger.setEnabled(true);
	}

	@Override
	public void onComplete(String cmd, String result) {
		try {
			// Expects a reply shaped like
			// {"result":{"success","message","data":{"date","increment"}}}. If "result" or "data"
			// is missing, the null object throws, and the catch reports a network error through
			// onError.
			JSONObject resultObj = new JSONObject(result).optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				JSONObject data = resultObj.optJSONObject("data");
				// Pattern: wait 100 ms, vibrate 10 ms, pause 100 ms, then vibrate 1000 ms. The -1
				// means the pattern does not repeat.
				vibe.vibrate(new long[] { 100, 10, 100, 1000 }, -1);
				signInTime = data.getString("date");
				int increment = data.getInt("increment");
				// The coin toast appears only when the sign-in added a positive number of coins.
				if (increment > 0) {
					MyToast.showCustomToast(this, getString(R.string.text_add_coin, increment));
				}
				mCostomProgressDialog.dismissProgressDialog();
				showSuccessDialog();
			} else {
				MyToast.showText(message);
				// The server's message is shown first; onError then resets the screen for another
				// attempt.
				onError(cmd, message);
			}
		} catch (Exception e) {
			onError(cmd, getString(R.string.text_network_no_connect));
		}
	}

	private void showSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so only the OK button leaves it. That button opens
		// BeaFragmentActivity with signin=true and closes this screen.
		builder.setCancelable(false);
		builder.setTitle(R.string.text_sign_in_success);
		builder.setMessage(getString(R.string.text_sign_in_time, signInTime));
		builder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent i = new Intent(PushSignInActivity.this, BeaFragmentActivity.class);
				i.putExtra("signin", true);
				startActivity(i);
				finish();
			}
		});
		builder.create().show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
		// Shake detection runs only while the screen is in the foreground, and onResume starts it
		// again.
		mShaker.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
		mShaker.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The scan line re-posts itself every 20 ms; a closed screen stops it.
		mHandler.removeMessages(SCAN);
	}
}
