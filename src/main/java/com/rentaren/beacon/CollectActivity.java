/*
 * Records which beacons are seen, once a second, and uploads each batch of 60 readings as a trace.
 * On create the screen binds to BeaconService and calls init on it once connected. onResume starts
 * the timer: each Handler message runs runCollect, which copies the latest Utils.beacons snapshot
 * into the list and the upload buffer and schedules the next tick. After 60 ticks the buffer goes
 * to the web service as JSON, the timer pauses while isUpload is true, and onComplete or onError
 * updates the counters, empties the buffers and starts the next batch at once. Utils.isCollect is
 * set while the screen is resumed and cleared on destroy.
 */
package com.rentaren.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aprilbrother.aprilbrothersdk.Beacon;
import com.google.gson.Gson;
import com.rentaren.po.BeaconTraceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CollectActivity extends BaseActivity {
	ListView listView;
	CollectAdapter adapter;
	List<BeaconTraceInfo> listTrace = new ArrayList<BeaconTraceInfo>();
	List<List<Beacon>> listBeacon = new ArrayList<List<Beacon>>();
	/**
	 * Ticks in the current batch, 0 to 60; collects is the one-based batch number, and success and
	 * fail count upload results.
	 */
	int times = 0;
	int collects = 1;
	int success = 0;
	int fail = 0;
	TextView textCollect, textState, textSuccess, textFail;
	/**
	 * While true the handler stops scheduling ticks, so no new readings are added until the upload
	 * answers.
	 */
	boolean isUpload = false;
	public BeaconService mService;

	/**
	 * Each message runs one tick and posts the next one 1000 ms later; callers remove message 0
	 * before sending, so only one chain of ticks runs.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isUpload) {
				runCollect();
				handler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect_view);
		listView = (ListView) findViewById(R.id.listView1);
		adapter = new CollectAdapter(this, listBeacon);
		listView.setAdapter(adapter);
		textCollect = (TextView) findViewById(R.id.textCollect);
		textState = (TextView) findViewById(R.id.textState);
		textSuccess = (TextView) findViewById(R.id.textSuccess);
		textFail = (TextView) findViewById(R.id.textFail);

		Intent bindIntent = new Intent(CollectActivity.this,
				BeaconService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the flag that onResume sets while this screen collects, and stops the timer.
		Utils.isCollect = false;
		handler.removeMessages(0);
		BeaconLog.i(Utils.TAG, "beacon destroy");
		unbindService(mServiceConnection);
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// Casting to LocalBinder works because the service is bound within this process.
			mService = ((BeaconService.LocalBinder) rawBinder).getService();
			mService.init();
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	/**
	 * One row per tick, built on a plain TextView, listing each beacon's major value and distance.
	 */
	class CollectAdapter extends BaseAdapter {
		Context context;
		List<List<Beacon>> list;

		public CollectAdapter(Context context, List<List<Beacon>> list) {
			this.list = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		};

		@Override
		public Object getItem(int position) {
			return null;
		};

		@Override
		public long getItemId(int position) {
			return 0;
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new TextView(context);
			}
			List<Beacon> listBti = list.get(position);
			String text = "";
			for (Beacon bti : listBti) {
				text += ("BeaconID:" + bti.getMajor() + ",距离:"
						+ bti.getDistance() + "\n");
			}
			((TextView) convertView).setText(text);
			return convertView;
		}
	}

	/**
	 * A failed upload throws the batch away, counts it as failed and starts a new batch
	 * immediately.
	 */
	@Override
	public void onError(String cmd, String message) {
		listTrace.clear();
		listBeacon.clear();
		adapter.notifyDataSetChanged();
		fail++;
		collects++;
		isUpload = false;
		updateShow("上传失败");
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			// Returns after onError so collects and the buffers are not updated a second time
			// below.
			if (!isSuccess) {
				onError(cmd, message);
				return;
			}
			success++;
			isUpload = false;
			updateShow("上传成功");
		} catch (Exception e) {
			onError(cmd, "");
			return;
		}
		collects++;
		listTrace.clear();
		listBeacon.clear();
		adapter.notifyDataSetChanged();
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
	}

	private void updateShow(String state) {
		String strCollects = "<font color=\"#ff0000\">" + collects + "</font>";
		String strTimes = "<font color=\"#ff0000\">" + times + "</font>";
		String collect = getResources().getString(R.string.text_collect,
				strCollects, strTimes);
		textCollect.setText(Html.fromHtml(collect));
		textState.setText(Html.fromHtml(getResources().getString(
				R.string.text_state,
				"<font color=\"#ff0000\">" + state + "</font>")));
		textSuccess.setText(Html.fromHtml(getResources().getString(
				R.string.text_success_state,
				"<font color=\"#ff0000\">" + success + "</font>")));
		textFail.setText(Html.fromHtml(getResources().getString(
				R.string.text_fail_state,
				"<font color=\"#ff0000\">" + fail + "</font>")));
	}

	private void runCollect() {
		// A tick with no snapshot is skipped entirely and does not count toward the 60.
		if (Utils.beacons != null) {
			// listBeacon keeps every tick's snapshot for the list; only this tick's goes into listTrace.
			listBeacon.add(Utils.beacons);
			// Starts at the last index, so only the snapshot added just above is copied: with
			// three snapshots, only index 2 is read.
			for (int i = listBeacon.size() - 1; i < listBeacon.size(); i++) {
				List<Beacon> bs = listBeacon.get(i);
				for (Beacon b : bs) {
					listTrace.add(new BeaconTraceInfo(b.getMajor() + "", b
							.getDistance() + ""));
				}
			}
			adapter.notifyDataSetChanged();
			// Keeps the newest snapshot in view.
			listView.setSelection(listView.getCount() - 1);
			times++;
			updateShow("正在采集数据");
			// times passes 59 on the 60th counted tick, which starts the upload.
			if (times > 59) {
				handler.removeMessages(0);
				updateShow("正在上传...");
				isUpload = true;
				Gson gson = new Gson();
				String jsonData = gson.toJson(listTrace);
				String mobileMode = android.os.Build.MODEL;
				String mobileVersion = android.os.Build.VERSION.RELEASE;
				// Wraps the array as {"data":[...]} for the request.
				jsonData = "{\"data\":" + jsonData + "}";
				BeaconLog.i(Utils.TAG, "jsonData = " + jsonData);
				// Arguments by position: user id, a fixed "1", device model, Android release, HTTP
				// code, then the JSON trace.
				String[] arrData = { mApplication.mUserInfo.getStrId(), "1",
						mobileMode, mobileVersion, Utils.getHttpCode(), jsonData };
				mApplication.mWebService.getJson(Utils.CmdBeaconTrace,
						arrData, this);
				// The tick count restarts now, while collects advances only when the upload result
				// arrives.
				times = 0;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.isCollect = true;
		// Clearing pending ticks first keeps a resume from starting a second chain.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 1000);
	}
}
