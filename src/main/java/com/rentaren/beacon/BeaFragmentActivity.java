/*
 * Runs the app's main screen: five tab fragments declared in one layout, of which a radio group
 * keeps exactly one visible and triggers each tab's data load. It binds two local services: a
 * beacon service that is unbound whenever the app goes to the background or the screen turns off
 * and rebound on unlock, and a Bluetooth LE service bound from onCreate to onDestroy. A location
 * client reports a fix about every second; each fix is reverse-geocoded into a city name, which
 * can prompt the user to switch the stored city. On resume the web service is asked for the latest
 * version, and its answer returns through onComplete and may show an upgrade dialog. Public static
 * fields expose the activity and both services to other classes.
 */
package com.rentaren.beacon;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.rentaren.fragment.FragmentBuyHome;
import com.rentaren.fragment.FragmentMap;
import com.rentaren.fragment.FragmentValuePack;
import com.rentaren.listener.CommonListener;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements CommonListener so it can pass itself to the web service and receive each answer in
 * onComplete or onError, keyed by the command string.
 */
public class BeaFragmentActivity extends FragmentActivity implements
		CommonListener {

	private FragmentManager mFragmentManager;
	private FragmentTransaction mFragmentTransaction;
	/**
	 * Indexes match the page constants below, in the order onCreate fills them from the layout.
	 */
	private Fragment[] mFragments;
	/**
	 * The page constants are also the indexes into mFragments and isFirstLoad and the values
	 * stored in current.
	 */
	public final static int HomePage = 0;
	public final static int FoundPage = 1;
	public final static int PackagePage = 2;
	public final static int ClockPage = 3;
	public final static int MapPage = 4;
	/**
	 * Indexed by the page constants 0 to 4. It is static, so onCreate clears it for the new
	 * activity's fragments.
	 */
	public static Boolean[] isFirstLoad = { false, false, false, false, false };
	/**
	 * Set in onCreate to the newest instance, so static callers reach whichever activity was
	 * created last.
	 */
	public static BeaFragmentActivity mBeaconActivity = null;
	/**
	 * Null until onServiceConnected runs, and set back to null whenever the beacon service is
	 * unbound.
	 */
	public static BeaconService mService;
	BeaconApplication mApplication;
	/**
	 * Counts back presses inside a 500 ms window; quit resets it from a background thread.
	 */
	int clickCount = 0;
	/**
	 * Holds the page constant of the last selected tab; it starts at HomePage, so onBackPressed
	 * treats home as current before any tab change.
	 */
	public static int current = 0;

	private RadioGroup mRbGroup;
	private RadioButton mRbHome, mRbFound, mRbValuePack, mRbClockIn, mRbMap;
	/**
	 * Set once the upgrade dialog has been shown, so onResume stops asking for the version; every
	 * path that sends the app to the background clears it, so the next resume asks again.
	 */
	private static boolean isShowUpdate = false;
	private LinearLayout mConsoleLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (BeaconApplication) getApplication();
		// requestWindowFeature must come before setContentView, which the platform enforces by
		// throwing.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_main);
		mBeaconActivity = this;
		Arrays.fill(isFirstLoad, false);

		mFragments = new Fragment[5];
		mFragmentManager = getSupportFragmentManager();
		// These lookups only find fragments that fragment_main declares with these ids; the hide
		// calls below need all five.
		mFragments[0] = mFragmentManager.findFragmentById(R.id.fragement_home);
		mFragments[1] = mFragmentManager
				.findFragmentById(R.id.fragement_found);
		mFragments[2] = mFragmentManager
				.findFragmentById(R.id.fragement_value_pack);
		mFragments[3] = mFragmentManager
				.findFragmentById(R.id.fragement_clock_in);
		mFragments[4] = mFragmentManager.findFragmentById(R.id.fragement_map);

		// Hiding all five and then showing one is the same pattern the tab listener uses, so
		// exactly one page is visible at start.
		mFragmentTransaction = mFragmentManager.beginTransaction()
				.hide(mFragments[0]).hide(mFragments[1]).hide(mFragments[2])
				.hide(mFragments[3]).hide(mFragments[4]);
		mFragmentTransaction.show(mFragments[0]).commit();

		// With no logged-in user it opens the login screen, finishes this activity and kills the
		// app's own process.
		if (mApplication.mUserInfo == null) {
			Utils.startActivity(BeaFragmentActivity.this, LoginActivity.class,
					true, true);
			if (mBeaconActivity != null) {
				mBeaconActivity.finish();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		BeaconLog.i(Utils.TAG, "beacon create mApplication.mUserInfo="
				+ mApplication.mUserInfo + ",Utils.isBackgrounder="
				+ Utils.isBackgrounder);

		setFragmentIndicator();
		mConsoleLayout = (LinearLayout) findViewById(R.id.console_line_bottom);

		int version = Utils.getAndroidSDKVersion();
		BeaconLog.i(Utils.TAG, "version=" + version);

		// Passing true binds both the beacon service and the Bluetooth LE service; only this call
		// does so.
		startMyService(true);

		// The close-system-dialogs broadcast carries a reason extra that the receiver checks for
		// the home key; both receivers are unregistered in onDestroy.
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mScreenReceiver, filter);
		
		initLocation();
	}
	
	public LocationClient mLocClient;
	MyLocationListenner myListener = new MyLocationListenner();

	private void initLocation() {
		// Options: GPS on, bd09ll coordinates and a 1000 ms scan span, so fixes keep arriving
		// until onDestroy stops the client.
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * Each fix overwrites the shared latitude and longitude strings in Utils and then starts a
	 * reverse lookup for the city.
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			
			Utils.latitude = String.valueOf(location.getLatitude());
			Utils.longitude = String.valueOf(location.getLongitude());
			
			// A new GeoCoder is created for every fix, and with a 1000 ms scan span that means
			// about one reverse lookup per second; each is released once it has answered.
			final GeoCoder coder = GeoCoder.newInstance();
			ReverseGeoCodeOption reverseCode = new ReverseGeoCodeOption();
			ReverseGeoCodeOption result = reverseCode.location(new LatLng(
					location.getLatitude(), location.getLongitude()));
			
			coder.reverseGeoCode(result);
			coder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
				
				@Override
				public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
					// The coder is destroyed before anything else, so it is released even when the
					// answer is empty or fails below.
					coder.destroy();
					if(result == null)
						return;
					
					try {
						String city = result.getAddressDetail().city;
						
						if(city == null || city.equals(""))
							return;
						
						// Drops the final character of the city name: a four-character name keeps
						// its first three. The empty check above keeps the length at least one.
						Utils.locationCity = city.substring(0,city.length() - 1);
						
						// isFirstSetCity is cleared before the dialog opens, so later fixes do not
						// prompt again while it stays false.
						if(Utils.isFirstSetCity && !Utils.currentCity.equals(Utils.locationCity)){
							Utils.isFirstSetCity = false;
							showUpdateCityDialog();
						}
					} catch (Exception e) {
					}
				}
				
				@Override
				public void onGetGeoCodeResult(GeoCodeResult result) {
					
				}
			});
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	private void loadVersion() {
		// The request sends the version name, a fixed app tag, the channel from manifest meta-data
		// and the HTTP code in that order; the reply reaches onComplete as CmdUpgradeChannel.
		String version = Utils.getVersionName(this);
		String channel = Utils.getAppMetaData(this, "UMENG_CHANNEL");
		String[] arrData = { version, "rentaren", channel,
				Utils.getHttpCode() };
		BeaconApplication.mWebService.getJson(Utils.CmdUpgradeChannel, arrData,
				this);
	}

	private void showData(final String version, final String downloadUrl,
			final boolean isUpgrade, final String desc) {
		SharedPreferences sp = getSharedPreferences("beacon", Context.MODE_PRIVATE);
		// updateapp is true until the user cancels an optional upgrade, and OK sets it back to
		// true.
		boolean isFirst = sp.getBoolean("updateapp", true);
		String saveVersion = sp.getString("version",
				Utils.getVersionName(this));
		// Never answered or last answered OK: show when the server version differs from the
		// installed one. After a cancel: also require it to differ from the cancelled version.
		// Example: installed 1.0 and 1.1 cancelled, so 1.1 stays silent and 1.2 shows.
		if ((!isFirst && !version.equals(saveVersion) && !version
				.equals(Utils.getVersionName(this)))
				|| (isFirst && !version.equals(Utils.getVersionName(this)))) {
			showDownloadDialog(version, downloadUrl, isUpgrade, desc);
		}
	}

	private void showDownloadDialog(final String version,
			final String downloadUrl, final boolean isUpgrade, final String desc) {
		isShowUpdate = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, and the cancel button is only added for optional upgrades, so a
		// must_upgrade dialog can only be left through OK.
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.text_update, version));
		builder.setMessage(desc);
		if (!isUpgrade) {
			builder.setNegativeButton(getString(R.string.text_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (!isUpgrade) {
								SharedPreferences.Editor editor = getSharedPreferences(
										"beacon", Context.MODE_PRIVATE).edit();
								// Recording the cancelled version makes showData skip that same
								// version next time.
								editor.putBoolean("updateapp", false);
								editor.putString("version", version);
								editor.commit();
							} else {
								Utils.exit();
							}
						}
					});
		}
		builder.setPositiveButton(getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = getSharedPreferences(
								"beacon", Context.MODE_PRIVATE).edit();
						editor.putBoolean("updateapp", true);
						editor.putString("version", version);
						editor.commit();
						dialog.dismiss();
						// A VIEW intent for the download URL hands it to whatever app handles the
						// link, after which the app exits.
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(downloadUrl);
						intent.setData(content_url);
						BeaFragmentActivity.this.startActivity(intent);
						Utils.exit();
					}
				});
		builder.create().show();
	}

	@Override
	public void onError(String cmd, String message) {
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "bea result = " + result);
		// Expects {"result":{"success":...,"data":{...}}}; a missing field or a parse error ends
		// in the catch with no effect, and a false success is ignored.
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			if (isSuccess) {
				if (cmd.equals(Utils.CmdOnline)) {
					int increment = resultObj.getInt("increment");
					// Shows the coin toast only when the server granted a positive increment.
					if (increment > 0) {
						MyToast.showCustomToast(this,
								getString(R.string.text_add_coin, increment));
					}
				} else if (cmd.equals(Utils.CmdAppVersion)) {
					JSONObject data = resultObj.optJSONObject("data");
					data.getString("latest_version");
					data.getString("down_path");
				} else if (cmd.equals(Utils.CmdUpgradeChannel)) {
					JSONObject data = resultObj.optJSONObject("data");
					String version = data.getString("latest_version");
					String downloadUrl = data.getString("down_path");
					// must_upgrade decides whether showDownloadDialog offers a cancel button.
					boolean isUpgrade = data.getBoolean("must_upgrade");
					String desc = data.getString("desc");
					showData(version, downloadUrl, isUpgrade, desc);
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	public void onUserInfo(View v) {
		// Logs the analytics event and then opens MyInfoActivity.
		MobclickAgent.onEvent(mBeaconActivity, "home_infocenter");
		Utils.startActivity(BeaFragmentActivity.this, MyInfoActivity.class,
				false, false);
	}

	private void setFragmentIndicator() {
		// The buttons are kept in fields so setOnSingIn, setOnMap and onNewIntent can check them
		// in code, which runs this same listener just as a tap does.
		mRbGroup = (RadioGroup) findViewById(R.id.main_tab_group);
		mRbHome = (RadioButton) findViewById(R.id.main_tab_home);
		mRbFound = (RadioButton) findViewById(R.id.main_tab_found);
		mRbValuePack = (RadioButton) findViewById(R.id.main_tab_pack);
		mRbClockIn = (RadioButton) findViewById(R.id.main_tab_clock_in);
		mRbMap = (RadioButton) findViewById(R.id.main_tab_map);
		mRbGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mFragmentTransaction = mFragmentManager.beginTransaction()
						.hide(mFragments[0]).hide(mFragments[1])
						.hide(mFragments[2]).hide(mFragments[3])
						.hide(mFragments[4]);

				switch (checkedId) {
				case R.id.main_tab_home:
					mFragmentTransaction.show(mFragments[0]).commit();
					current = HomePage;
					MobclickAgent.onEvent(mBeaconActivity, "home_page");
					// isFirstLoad makes home and value-pack data load once per activity, not on
					// every tab switch. onResume shares the same flag for the home page.
					if (!isFirstLoad[0]) {
						((FragmentBuyHome) mFragments[0]).loadData();
						isFirstLoad[0] = true;
					}
					break;
				case R.id.main_tab_found:
					mFragmentTransaction.show(mFragments[1]).commit();
					current = FoundPage;
					MobclickAgent.onEvent(mBeaconActivity, "home_find");
					break;
				case R.id.main_tab_pack:
					mFragmentTransaction.show(mFragments[2]).commit();
					current = PackagePage;
					MobclickAgent.onEvent(mBeaconActivity, "home_package");
					if (!BeaFragmentActivity.isFirstLoad[2]) {
						((FragmentValuePack) mFragments[2]).loadData();
						BeaFragmentActivity.isFirstLoad[2] = true;
					}
					break;
				case R.id.main_tab_clock_in:
					mFragmentTransaction.show(mFragments[3]).commit();
					current = ClockPage;
					((com.rentaren.fragment.FragmentClockIn) mFragments[3]).loadData();
					break;
				case R.id.main_tab_map:
					mFragmentTransaction.show(mFragments[4]).commit();
					current = MapPage;
					if (!isFirstLoad[4]) {
						((FragmentMap) mFragments[4]).loadData();
						isFirstLoad[4] = true;
					}
					break;
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BeaconLog.i(Utils.TAG, "beacon destroy");
		// Stops the location fixes; Utils.isFirstLoad is a different flag from the isFirstLoad
		// array in this class.
		mLocClient.stop();
		Utils.isFirstLoad = false;
		// True also unbinds the Bluetooth LE service bound in onCreate.
		stopMyService(true);
		if (mHomeKeyEventReceiver != null)
			unregisterReceiver(mHomeKeyEventReceiver);
		if(mScreenReceiver != null){
			unregisterReceiver(mScreenReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
		// Asks for the latest version on each resume until the upgrade dialog has been shown.
		if (!isShowUpdate) {
			loadVersion();
		}
		if (mService != null) {
			// Clears the notification the beacon service may have posted while the app was in the
			// background.
			mService.cancelNotification();
		}
		Utils.isNotify = false;
		Utils.isBackgrounder = false;
		// A component left pending in Utils.pkgName and Utils.cName is launched once with
		// Utils.mDataList as its "result" extra, then both names are cleared.
		if (!Utils.pkgName.equals("") && !Utils.cName.equals("")) {
			Intent cmdIntent = new Intent();
			ComponentName comName = new ComponentName(Utils.pkgName,
					Utils.cName);
			cmdIntent.putExtra("result", (Serializable) Utils.mDataList);
			cmdIntent.setComponent(comName);
			startActivity(cmdIntent);
			Utils.pkgName = "";
			Utils.cName = "";
		}

		// Loads home data on the first resume; the tab listener shares this flag, so the data is
		// not loaded twice.
		if (!isFirstLoad[0]) {
			((FragmentBuyHome) mFragments[0]).loadData();
			isFirstLoad[0] = true;
		}
		BeaconLog.i(Utils.TAG, "beacon onResume");
	}

	public void showDoorDialog(String text) {
		// The neutral button has an empty handler; pressing it dismisses the dialog.
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setNeutralButton(R.string.text_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		BeaconLog.i(Utils.TAG, "onNewIntent");
		// A "signin" extra checks the clock-in tab, which switches the page and loads it through
		// the tab listener.
		boolean isSignIn = intent.getBooleanExtra("signin", false);
		if (isSignIn) {
			mRbClockIn.setChecked(true);
		}
		Bundle b = intent.getExtras();
		if (b != null) {
			String extraValue = intent.getExtras().getString(
					JPushInterface.EXTRA_EXTRA);
			String content = intent.getExtras().getString(
					JPushInterface.EXTRA_ALERT);

			try {
				// Push extras carry a JSON string with noticeType; a "door" notice shows its alert
				// text, and a missing or malformed extra lands in the catch.
				String noticeType = new JSONObject(extraValue).getString("noticeType");
				if (noticeType.equals("door")) {
					showDoorDialog(content);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public void setOnSingIn() {
		// Checking the button fires the tab listener, so the clock-in page is shown and loaded.
		mRbClockIn.setChecked(true);
	}

	public void setOnMap() {
		// Checking the button fires the tab listener, so the map page is shown and loaded on first
		// selection.
		mRbMap.setChecked(true);
	}

	public void setHideConsole(boolean isHide, boolean isAnimation) {

	}

	@Override
	public void onBackPressed() {
		if (current == HomePage) {
			// let the home page close its own overlays first
			if (((FragmentBuyHome) mFragments[HomePage]).isSoftBgShow()
					|| ((FragmentBuyHome) mFragments[HomePage]).isFilterViewShow()) {
				return;
			}
		}
		quit();
	}

	private void quit() {
		// Example: the first press makes the count 1 and shows the toast; the thread resets it to
		// 0 after 500 ms, so only a second press within that window reaches 2 and sends the task
		// to the back.
		clickCount++;
		new Thread() {
			public void run() {
				try {
					sleep(500);
					clickCount = 0;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}.start();

		// The toast is skipped while the app is already marked as in the background.
		if (clickCount == 1 && !Utils.isBackgrounder) {
			Toast.makeText(this, getString(R.string.text_click_again_quit),
					Toast.LENGTH_SHORT).show();
		}
		if (clickCount >= 2) {
			clickCount = 0;
			// The task is moved to the back, not finished; the flags mark the app as backgrounded
			// and beacon scanning is unbound.
			moveTaskToBack(true);
			Utils.isNotify = true;
			Utils.isBackgrounder = true;
			isShowUpdate = false;
			stopMyService(false);
		}
	}

	private void showDialog() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.text_quit)
				.setMessage(R.string.text_really_quit)
				.setNeutralButton(R.string.text_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								moveTaskToBack(true);
								Utils.isNotify = true;
								Utils.isBackgrounder = true;
								isShowUpdate = false;
								stopMyService(false);
							}
						})
				.setNegativeButton(R.string.text_cancel, null).show();
	}
	
	public void showUpdateCityDialog(){
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.text_tip)
		.setMessage(getString(R.string.text_tip_content,Utils.currentCity,Utils.locationCity))
		.setNeutralButton(R.string.text_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						
						// escape quotes so the city name stays a literal
						String cityName = Utils.locationCity == null ? null : Utils.locationCity.replace("'", "''");
						// Looks up the located city in the local city_info table; the first row
						// supplies the code and the id.
						String sql = "select citycode,cityid from city_info where cityname='" + cityName + "'";
						List<String[]> list = BeaconApplication.mSqlHandler.getArrayData(sql);
						if (list.size() > 0) {
							// On a match the located city becomes current, is saved under the
							// prefs keys city_name, beijin and 0, and the home page is told to
							// refresh its city.
							Utils.currentCity = Utils.locationCity;
							Utils.currentCityCode = list.get(0)[0];
							Utils.currentCityID = list.get(0)[1];
							SharedPreferences sp = getSharedPreferences("beacon",Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("city_name", Utils.currentCity);
							editor.putString("beijin", Utils.currentCityCode);
							editor.putString("0", Utils.currentCityID);
							editor.commit();
							((FragmentBuyHome) mFragments[HomePage]).updateCity();
						} else {
							// With no row for the located city, a toast is shown and the current
							// city stays as it was.
							Toast.makeText(BeaFragmentActivity.this,"没有当前城市数据", Toast.LENGTH_LONG).show();
						}
					}
				})
		.setNegativeButton(R.string.text_cancel, null).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the analytics and push resume calls in onResume.
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	// isStart/isStop: true when the activity itself starts or ends, which also binds or unbinds
	// the door-lock service; false when only the beacon scan pauses (home key, screen off/unlock).
	private void startMyService(boolean isStart) {
		// isRunning stores the result of bindService, so repeated unlocks do not bind twice and a
		// failed bind is tried again on the next call.
		if (!isRunning) {
			isRunning = bindService(new Intent(this, BeaconService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (isStart) {
			// The Bluetooth LE service is bound only when isStart is true, which only onCreate
			// passes.
			bindService(new Intent(this, BluetoothLeService.class), mGattServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void stopMyService(boolean isStop) {
		if (isRunning) {
			isRunning = false;
			unbindService(mServiceConnection);
			// mService is cleared here because a normal unbind does not call
			// onServiceDisconnected.
			mService = null;
		}
		if (isStop) {
			// Only onDestroy passes true, matching the single bind in onCreate.
			unbindService(mGattServiceConnection);
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			BeaconLog.i(Utils.TAG, "connect service");
			// init runs on every connection, so each rebind after an unlock starts the service
			// afresh.
			mService = ((BeaconService.LocalBinder) rawBinder).getService();
			mService.init();
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			BeaconLog.i(Utils.TAG, "disconnect service");
			mService = null;
		}
	};
	
	/**
	 * Null until the Bluetooth LE service connects, and reset when it disconnects.
	 */
	public static BluetoothLeService mBluetoothLeService;
	private final ServiceConnection mGattServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// A failed initialize is only logged, and the reference to the service is kept.
			if (!mBluetoothLeService.initialize()) {
				BeaconLog.e(Utils.TAG, "Unable to initialize Bluetooth");
			}
			BeaconLog.e(Utils.TAG, "mBluetoothLeService is okay");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	
	private boolean isRunning = false;
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				// Only the "homekey" reason counts; the app is marked as backgrounded and beacon
				// scanning is unbound without moving the task.
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					Utils.isNotify = true;
					Utils.isBackgrounder = true;
					isShowUpdate = false;
					BeaconLog.i(Utils.TAG, "home");
					stopMyService(false);
				}
			}
		}
	};
	
	private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {

		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// Screen off unbinds the beacon service; screen on alone does nothing.
				stopMyService(false);
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) { 
				// On unlock, scanning is rebound only if the app was not sent to the background
				// first.
				if(!Utils.isBackgrounder){
					startMyService(false);
				}
			}
		}
	};

}
