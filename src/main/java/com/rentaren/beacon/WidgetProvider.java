/*
 * A home-screen widget whose tap sends a clock request when a beacon currently seen matches a
 * stored one. updateAppWidget builds the shared RemoteViews with a click broadcast, and onReceive
 * handles that broadcast by checking the logged-in user and beacon proximity. mCommonListener
 * receives the result and broadcasts SHOW_CLOCK_ACTION back to onReceive, which opens the sign-in
 * screen and shows the coin increment. The static isClick flag blocks repeated taps until the
 * request ends or a check fails.
 */
package com.rentaren.beacon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.aprilbrother.aprilbrothersdk.Beacon;
import com.rentaren.listener.CommonListener;

import java.util.List;

import org.json.JSONObject;

public class WidgetProvider extends AppWidgetProvider {
	private final static String CLICK_NAME_ACTION = "com.zcx.beacon.widget.click";
	private final static String SHOW_CLOCK_ACTION = "com.zcx.beacon.show.clock";
	/**
	 * Static because the system creates a receiver object for each broadcast; onReceive pushes it
	 * to every widget at the end.
	 */
	private static RemoteViews rv =null;
	/**
	 * Set when a tap is accepted, and cleared on each exit: failed area check, no user, listener
	 * callback, or SHOW_CLOCK_ACTION.
	 */
	private static boolean isClick = false;
	
	/**
	 * Filled by isInClockArea with the matching beacon, whose fields go into the clock request; it
	 * is read only after that method returns true.
	 */
	private Beacon beacon;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Rebuilds the views for each widget id; an empty array does nothing.
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		BeaconApplication mApplication = (BeaconApplication) context.getApplicationContext();
		if(rv==null){
			rv = new RemoteViews(context.getPackageName(),R.layout.widget_view);
			// A new process has lost the views of updateAppWidget: the tap is set again.
			rv.setOnClickPendingIntent(R.id.imageView1, PendingIntent.getBroadcast(context, 0, new Intent(CLICK_NAME_ACTION), 0));
		}
		// Taps made while a request is in flight are ignored; without a logged-in user, the index
		// screen opens instead.
		if(intent.getAction().equals(CLICK_NAME_ACTION)&&!isClick){
			isClick = true;
			if(mApplication.mUserInfo!=null){
				if(isInClockArea()){
					// Order: user id, proximity UUID, major, minor, distance, HTTP code.
					String[] arrData = new String[] {
							mApplication.mUserInfo.getStrId(),
							beacon.getProximityUUID(),
							beacon.getMajor()+"",
							beacon.getMinor()+"",
							beacon.getDistance()+"",
							Utils.getHttpCode() };
					BeaconApplication.mWebService.getJson(Utils.CmdClock, arrData, mCommonListener);
				}else{
					isClick = false;
					MyToast.showToast(context, context.getString(R.string.text_area_sign_in));
				}
			}else{
				isClick = false;
				Intent i = new Intent(context,IndexActivity.class);
				i.setAction(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}
		if(intent.getAction().equals(SHOW_CLOCK_ACTION)){
			isClick = false;
			Intent i = new Intent(context,BeaFragmentActivity.class);
			i.putExtra("signin", true);
			i.setAction(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			// The increment defaults to 0, and only a positive value shows the coin toast.
			int increment = intent.getIntExtra("increment", 0);
			if(increment>0){
				MyToast.showCustomToast(context, context.getString(R.string.text_add_coin,increment));
			}
		}
		// Every broadcast ends by pushing rv to all widget ids of this provider.
		AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(context, WidgetProvider.class);
		int[] appIds = appWidgetManger.getAppWidgetIds(componentName);
		appWidgetManger.updateAppWidget(appIds, rv);
	}
	
	public static void updateAppWidget(Context context,
			AppWidgetManager appWidgeManger, int appWidgetId) {
		rv = new RemoteViews(context.getPackageName(),R.layout.widget_view);
		// The tap sends CLICK_NAME_ACTION as a broadcast, which comes back to onReceive.
		Intent intentClick = new Intent(CLICK_NAME_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentClick, 0);
		rv.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
		appWidgeManger.updateAppWidget(appWidgetId, rv);
	}
	
	CommonListener mCommonListener = new CommonListener() {
		@Override
		public void onError(String cmd, String message) {
			MyToast.showToast(BeaconApplication.mContext, message);
			isClick =false;
		}
		
		@Override
		public void onComplete(String cmd, String result) {
			isClick =false;
			try {
				JSONObject root = new JSONObject(result);
				JSONObject resultObj = root.optJSONObject("result");
				Boolean isSuccess = resultObj.optBoolean("success");
				String message = resultObj.optString("message");
				if (isSuccess) {
					if (cmd.equals(Utils.CmdPrepareClock)) {
						JSONObject objData = resultObj.optJSONObject("data");
						int canClock = objData.optInt("canClock");
					}else if(cmd.equals(Utils.CmdClock)){
						// A successful clock passes the increment through a SHOW_CLOCK_ACTION
						// broadcast, so onReceive opens the sign-in screen.
						Utils.isLoadClockData = true;
						JSONObject objData = resultObj.optJSONObject("data");
						int increment = objData.getInt("increment");
						
						
						Intent intentClick = new Intent(SHOW_CLOCK_ACTION);
						intentClick.putExtra("increment", increment);
						BeaconApplication.mContext.sendBroadcast(intentClick);

					}
				}else{
					onError(cmd,message);
				}
			} catch (Exception e) {
				// Parse failures, including a missing result or increment, report through onError
				// with a fixed message.
				onError(cmd, "\ufffd\udabe\ude33\ufffd\ufffd\ufffd");
			}
		}
	};
	
	/**
	 * Returns true at the first seen beacon that matches a stored message_type 4 code within its
	 * distance limit. It returns false when Utils.beacons is null or nothing matches, and a stored
	 * distance that is not a number throws.
	 */
	private boolean isInClockArea() {
		boolean isHas = false;
		String sql = "select beacon_code,distance from beacon_info where message_type=4";
		List<String[]> listData = BeaconApplication.mSqlHandler.getArrayData(sql);
		if(Utils.beacons!=null){
			for(Beacon b:Utils.beacons){
				for (String[] arr : listData) {
					String id = arr[0];
					double distance = Double.parseDouble(arr[1]);
					// The compared id is b's own "uuid,major,minor", and b's distance is checked
					// against the stored limit.
					String beaconId = b.getProximityUUID() + ","
							+ b.getMajor()+","
							+ b.getMinor();
					// Example: a stored limit of 3.0 matches the same beacon seen at 2.5 but not
					// at 3.5.
					if (beaconId.equals(id) && b.getDistance() <= distance) {
						beacon = b;
						isHas = true;
						break;
					}
				}
				if(isHas){
					return isHas;
				}
			}
		}
		return isHas;
	}
}
