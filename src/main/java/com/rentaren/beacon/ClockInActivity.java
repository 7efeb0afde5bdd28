/*
 * Runs the clock-in screen. It checks whether a ranged beacon matches a clock-in beacon stored in
 * the local database and is within that row's distance. Depending on the result, it asks the
 * server either to prepare a clock-in or to send the clock records. Replies come back through
 * onComplete and onError, keyed by command name, and switch the screen among a progress view, the
 * fingerprint sign-in view and a ViewPager of twelve monthly record pages. mHandler animates a
 * scan line every 20 ms and, while resumed, re-checks the beacon area every 3 seconds. A separate
 * listener fills a constellation card from the user's birthday.
 */
package com.rentaren.beacon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aprilbrother.aprilbrothersdk.Beacon;
import com.rentaren.adapter.SignInAdapter;
import com.rentaren.adapter.ViewPagerAdapter;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.po.SignInInfo;
import com.rentaren.utils.ShakeDetector;
import com.rentaren.view.PluginScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passed as the result listener to getJson, so web replies for the prepare, list and clock
 * commands arrive in onComplete and onError below.
 */
public class ClockInActivity extends BaseActivity implements
		ITabButtonOnClickListener, BtnResetLoadOnClickListener {

	CostomProgressDialog mCostomProgressDialog;
	ImageView mImgFinger;
	ImageView mImgScan;
	ImageView mImgDel;
	ImageView mImgFace;
	TextView mTextMore;
	PopupWindow pw;
	TextView mTextFirst;
	TextView mTextFortune;
	TextView mTextExplain;
	TextView mTextAcceptNo;
	LinearLayout mBirthdayLayout;
	LinearLayout mConstellationLayout;
	ImageView mImgConstellation;
	TextView mTextFinishBirthday;
	TextView mTextInfo;
	TextView mTextInfoMore;
	TextView mTextConstellation;
	TextView mTextDate;
	LinearLayout mStarLayout;
	LinearLayout mSingInSuccessLayout;
	PluginScrollView mPluginScrollView;
	ViewPagerAdapter viewPagerAdapter;
	ViewPager viewPager;
	LinearLayout mSignInLayout;
	LinearLayout mListLayout;
	/**
	 * Travel range of the scan line in pixels: finger image height minus scan line height, set in
	 * init.
	 */
	int scanHeight = 0;
	/**
	 * Current top margin of the scan line; SCAN moves it in steps of 5 between 5 and scanHeight.
	 */
	int margin = 0;
	boolean isAdd = true;
	/**
	 * True while the sign-in view is up; REFRESH uses it to leave that view when the user walks
	 * out of the area.
	 */
	boolean isShowSignIn = false;
	/**
	 * Number of monthly pages; getClockList creates exactly this many lists and preInit builds one
	 * page per list.
	 */
	private int countMonth = 12;
	String signInTime = "";
	String msgId = "";
	/**
	 * Index 0 holds January's records. It stays empty until getClockList runs, and REFRESH treats
	 * an empty list as "no list loaded yet".
	 */
	List<List<SignInInfo>> allListSignIn = new ArrayList<List<SignInInfo>>();
	private boolean isShowPop = false;
	/**
	 * Zero-based month from Calendar, used directly as the page index to select.
	 */
	private int currentMonth = 1;
	private ShakeDetector mShaker;
	private final int SCAN = 0;
	private final int ENABLEFINGER = 1;
	private final int CLEARCLICK = 2;
	private final int REFRESH = 3;

	private Object lock = new Object();
	private int clickCount = 0;
	private boolean isStart = false;
	View mPopupWindow;
	/**
	 * Value of canClock from the last prepare reply; 1 means the user may clock in now.
	 */
	int canClock = 0;
	String[] arrName = new String[12];
	String[] arrTime = new String[12];
	String[] arrIcon = new String[12];
	/**
	 * Index into the three constellation arrays; stays -1 until a sign name matches.
	 */
	int id = -1;
	/**
	 * Birthday last applied to the constellation card; compared on each resume so the card and
	 * request are only redone on change.
	 */
	String birthday = "";
	/**
	 * Beacon matched by the last successful isInClockArea call; read only after that call returns
	 * true.
	 */
	Beacon beacon;
	/**
	 * In-area state last seen by REFRESH; loadData resets it so the next tick re-evaluates from
	 * scratch.
	 */
	private boolean isInArea = false;
	private Vibrator vibe;
	/**
	 * False while a constellation request is pending; updateList renders nothing until
	 * showConstellationData sets it back.
	 */
	private boolean isUpdate = true;
	/**
	 * Set by showList once a reply has been handled and cleared by loadData; updateList needs it
	 * together with isUpdate.
	 */
	private boolean isLoadData = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.clock_in_view);
		super.onCreate(savedInstanceState);
		// Bluetooth is enabled through the shared service only when that service exists; the
		// ranging flag is set alongside it.
		if (BeaFragmentActivity.mService != null) {
			BeaFragmentActivity.mService.enableBT();
			Utils.isRunRanging = true;
		}
		// init must run first: loadData touches the views and posts SCAN, which moves mImgScan.
		init();
		loadData();
	}

	private void init() {
		mSignInLayout = (LinearLayout) findViewById(R.id.signInLayout);
		mListLayout = (LinearLayout) findViewById(R.id.listLayout);
		mBirthdayLayout = (LinearLayout) findViewById(R.id.birthdayLayout);
		mConstellationLayout = (LinearLayout) findViewById(R.id.constellationLayout);
		mConstellationLayout.setOnClickListener(mOnClickListener);
		mStarLayout = (LinearLayout) findViewById(R.id.starLayout);
		mSingInSuccessLayout = (LinearLayout) findViewById(R.id.sign_in_success_view);
		viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		mPluginScrollView = (PluginScrollView) findViewById(R.id.horizontalScrollView);
		mTextAcceptNo = (TextView) findViewById(R.id.textAcceptNo);
		mImgScan = (ImageView) findViewById(R.id.imgLine);
		mImgFinger = (ImageView) findViewById(R.id.imgFinger);
		mImgDel = (ImageView) findViewById(R.id.imgDel);
		mImgFace = (ImageView) findViewById(R.id.imgFace);
		mImgScan.setOnClickListener(mOnClickListener);
		mImgDel.setOnClickListener(mOnClickListener);
		mImgFinger.setOnClickListener(mOnClickListener);
		mImgFace.setOnClickListener(mOnClickListener);
		// Returning true consumes the long press, so the click listener does not also call
		// onFinger for the same touch.
		mImgFinger.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onFinger();
				return true;
			}
		});
		mTextMore = (TextView) findViewById(R.id.textMore);
		mTextFinishBirthday = (TextView) findViewById(R.id.textFinishBirthday);
		mTextInfo = (TextView) findViewById(R.id.textInfo);
		mTextInfoMore = (TextView) findViewById(R.id.textInfoMore);
		String textMore = getString(R.string.text_load_more);
		mTextInfoMore.setText(Html.fromHtml("<u>" + textMore + "</u>"));
		mTextConstellation = (TextView) findViewById(R.id.textConstellation);
		mTextDate = (TextView) findViewById(R.id.textDate);
		mImgConstellation = (ImageView) findViewById(R.id.imgConstellation);
		mTextMore.setOnClickListener(mOnClickListener);
		mTextFinishBirthday.setOnClickListener(mOnClickListener);
		vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mCostomProgressDialog = new CostomProgressDialog(this);
		mShaker = new ShakeDetector(this);
		// A shake clocks in only while the sign-in view is visible and the finger is enabled;
		// onFinger disables the finger, so further shakes are ignored until it is re-enabled.
		mShaker.registerOnShakeListener(new ShakeDetector.OnShakeListener() {
			@Override
			public void onShake() {
				if (mSignInLayout.getVisibility() == View.VISIBLE
						&& mImgFinger.isEnabled()) {
					BeaconLog.i(Utils.TAG, "OnShake");
					onFinger();
				}
			}
		});
		mTabView.mTvTitle.setText(R.string.text_clock_in);
		mTabView.mImgRight.setVisibility(View.GONE);
		mTabView.setmITabButtonOnClickListener(this);
		mLoadView.setBtnResetLoadOnClickListener(this);
		// UNSPECIFIED specs make the views report their natural size before layout. For example, a
		// 300 px finger image and a 20 px line give scanHeight 280.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mImgScan.measure(w, h);
		mImgFinger.measure(w, h);
		scanHeight = mImgFinger.getMeasuredHeight()
				- mImgScan.getMeasuredHeight();
		// Calendar.MONTH is zero-based, so March yields 2, the third page.
		currentMonth = Calendar.getInstance().get(Calendar.MONTH);
	}

	/**
	 * Reads the birthday by position: characters 5-6 are the month and 8-9 the day, so
	 * "1990-03-21" gives month 3 and day 21. Utils.getAstro's name is then looked up in
	 * constellation_name to find id.
	 */
	private void updateConstellation() {
		if (mApplication.mUserInfo != null
				&& !birthday.equals(mApplication.mUserInfo.getBirthday())) {
			birthday = mApplication.mUserInfo.getBirthday();
			arrName = this.getResources().getStringArray(
					R.array.constellation_name);
			arrTime = this.getResources().getStringArray(
					R.array.constellation_time);
			arrIcon = this.getResources().getStringArray(
					R.array.constellation_icon);
			int month = Integer.parseInt(birthday.substring(5, 7));
			int day = Integer.parseInt(birthday.substring(8, 10));
			String astro = Utils.getAstro(month, day);
			int n = -1;
			// n starts at -1 and is incremented before each comparison, so id receives the
			// zero-based index of the matching name.
			for (String name : arrName) {
				n++;
				if (name.equals(astro)) {
					id = n;
					break;
				}
			}
			mTextConstellation.setText(arrName[id]);
			mTextDate.setText(arrTime[id]);
			mImgConstellation.setImageDrawable(Utils.getDrawable(this,
					arrIcon[id]));
			BeaconLog.i(Utils.TAG, "month=" + month + ",day=" + day
					+ ",astro=" + astro);
			mConstellationLayout.setVisibility(View.VISIBLE);
			mBirthdayLayout.setVisibility(View.GONE);

			// isUpdate is cleared here so that a list reply arriving first waits until the
			// constellation text is shown.
			if (id != -1) {
				isUpdate = false;
				BeaconApplication.mWebService.getConstellationInfo(
						Utils.CmdTodayInfo, id + "", mCommonListener);
			}
		} else if (birthday.equals("")) {
			mConstellationLayout.setVisibility(View.GONE);
			mBirthdayLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the area and sign-in state, shows the progress view and restarts the scan line. It
	 * then sends a prepare request with the matched beacon's UUID, major and minor when in the
	 * area, or else a plain list request.
	 */
	private void loadData() {
		isInArea = false;
		isShowSignIn = false;
		msgId = "";
		showProgress();
		// Removing first keeps a single SCAN chain; each extra chain would add another 20 ms loop
		// and speed up the line.
		mHandler.removeMessages(SCAN);
		mHandler.sendEmptyMessage(SCAN);
		if (isInClockArea()) {
			String[] arrData = {
					mApplication.mUserInfo.getStrId(),
					Utils.getHttpCode(),
					beacon.getProximityUUID(),
					beacon.getMajor() + "",
					beacon.getMinor() + ""};
			BeaconApplication.mWebService.getJson(Utils.CmdPrepareClock,
					arrData, this);
		} else {
			String[] arrData = {mApplication.mUserInfo.getStrId(),
					Utils.getHttpCode()};
			BeaconApplication.mWebService.getJson(Utils.CmdClockList, arrData,
					this);
		}
		isLoadData = false;
	}

	/**
	 * Builds the key "uuid,major,minor" for every ranged beacon and compares it with each stored
	 * row of message_type 4. A match counts only when the measured distance is at most the row's
	 * distance: with a row distance of 2.0, a beacon at 1.5 matches but one at 2.5 does not. The
	 * first match is kept in beacon. Returns false when Utils.beacons is null.
	 */
	private boolean isInClockArea() {
		String sql = "select beacon_code,distance from beacon_info where message_type=4";
		List<String[]> listData = BeaconApplication.mSqlHandler
				.getArrayData(sql);
		boolean isHas = false;
		if (Utils.beacons != null) {
			for (Beacon b : Utils.beacons) {
				for (String[] str : listData) {
					String id = str[0];
					double distance = Double.parseDouble(str[1]);
					StringBuilder sb = new StringBuilder();
					sb.append(b.getProximityUUID()).append(",")
							.append(b.getMajor()).append(",")
							.append(b.getMinor());
					if (sb.toString().equals(id)) {
						if (b.getDistance() <= distance) {
							beacon = b;
							isHas = true;
							// break only leaves the row loop; the isHas check below ends the
							// beacon loop.
							break;
						}
					}
				}
				if (isHas) {
					return isHas;
				}
			}
		}
		return isHas;
	}

	/**
	 * Builds one page per month into testList. A month with records gets counts and a list; an
	 * empty month gets the no-data layout. A record is counted as not signed when its status is
	 * nonzero and as signed when its status is 0, but only for types 0 and 1. Other types are in
	 * neither count, yet the adapter still lists them.
	 */
	private void preInit() {
		testList = new ArrayList<View>();
		for (int i = 0; i < countMonth; i++) {
			LinearLayout lView;
			if (allListSignIn.get(i).size() > 0) {
				int signCount = 0;
				int noSignCount = 0;
				for (SignInInfo sii : allListSignIn.get(i)) {
					if (sii.getLockStatus() != 0
							&& (sii.getLockType() == 1 || sii.getLockType() == 0)) {
						noSignCount++;
					} else {
						if (sii.getLockStatus() == 0
								&& (sii.getLockType() == 1 || sii.getLockType() == 0)) {
							signCount++;
						}
					}
				}
				BeaconLog.i(Utils.TAG, "noSignCount=" + noSignCount
						+ ",signCount=" + signCount);
				lView = (LinearLayout) LayoutInflater.from(this).inflate(
						R.layout.sign_in_has_data_view, null);
				TextView textSignIn = (TextView) lView
						.findViewById(R.id.textSignIn);
				TextView textNoSignIn = (TextView) lView
						.findViewById(R.id.textNoSignIn);
				textSignIn.setText(signCount + "");
				textNoSignIn.setText(noSignCount + "");
				ListView lisView = (ListView) lView
						.findViewById(R.id.listSignInData);
				SignInAdapter adapter = new SignInAdapter(this,
						allListSignIn.get(i));
				lisView.setAdapter(adapter);
			} else {
				lView = (LinearLayout) LayoutInflater.from(this).inflate(
						R.layout.sign_in_no_data_view, null);
			}
			testList.add(lView);
		}
	}

	/**
	 * Keeps the tab strip in step with swipes: each selected page highlights the button at the
	 * same position.
	 */
	private void postInit() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				BeaconLog.i(Utils.TAG, "onPageSelected - " + position);
				mPluginScrollView.buttonSelected(position, false); // 点击你的按钮响应
				viewPager.setCurrentItem(position);
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				Log.d("k", "onPageScrolled - " + position);
			}

			public void onPageScrollStateChanged(int state) {
				Log.d("k", "onPageScrollStateChanged - " + state);
			}
		});
	}

	private void showProgress() {
		mLoadView.showProgress();
		mSignInLayout.setVisibility(View.GONE);
		mListLayout.setVisibility(View.GONE);
	}

	/**
	 * Restarts the scan animation and re-enables the finger, which an earlier onFinger may have
	 * disabled.
	 */
	private void showSignIn() {
		isShowSignIn = true;

		mHandler.removeMessages(SCAN);
		mHandler.sendEmptyMessage(SCAN);
		mTabView.mTvTitle.setText(R.string.text_clock_in);
		mLoadView.setVisibility(View.GONE);
		mSignInLayout.setVisibility(View.VISIBLE);
		mImgFinger.setEnabled(true);
		mListLayout.setVisibility(View.GONE);
	}

	private void showSignInSuccess() {
		mTabView.mTvTitle.setText(R.string.text_clock_in);
		mLoadView.setVisibility(View.GONE);
		mSignInLayout.setVisibility(View.GONE);
		mListLayout.setVisibility(View.GONE);
		mSingInSuccessLayout.setVisibility(View.VISIBLE);
		showAcceptNo();
	}

	// 由设备序列号生成并显示受理码
	private void showAcceptNo() {
		String acceptNo = Build.SERIAL;
		BeaconLog.i(Utils.TAG, "acceptNo = " + acceptNo);
		if (acceptNo.length() > 7) {
			acceptNo = acceptNo.substring(acceptNo.length() - 7);
			BeaconLog.i(Utils.TAG, "acceptNo1 = " + acceptNo);
		} else {
			acceptNo = acceptNo.substring(1);
		}
		String md5No = Utils.MD5(acceptNo);
		BeaconLog.i(Utils.TAG, "md5No = " + md5No);
		md5No = md5No.substring(md5No.length() - 6).toUpperCase();
		BeaconLog.i(Utils.TAG, "md5No1 = " + md5No);
		mTextAcceptNo.setText(md5No);
	}

	/**
	 * Marks the data as loaded; updateList still renders only if no constellation request is
	 * pending.
	 */
	private void showList() {
		isShowSignIn = false;
		isLoadData = true;
		updateList();

	}

	private void showNotNetwork() {
		mLoadView.showResetLoad();
		mSignInLayout.setVisibility(View.GONE);
		mListLayout.setVisibility(View.GONE);
	}

	/**
	 * Created on the main thread, so every case runs there and may touch views directly.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCAN:
				// The line bounces: the margin grows by 5 every 20 ms up to scanHeight, then
				// shrinks back to 5. With scanHeight 280, each sweep takes 55 steps, about 1.1 s.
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
				// New layout params are applied every tick because only the top margin changes the
				// line's position.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, margin, 0, 0);
				lp.alignWithParent = true;
				mImgScan.setLayoutParams(lp);
				mHandler.sendEmptyMessageDelayed(SCAN, 20);
				break;
			// Posted by noArea one second after a clock-in attempt outside the area.
			case ENABLEFINGER:
				mImgFinger.setEnabled(true);
				break;
			// Posted 300 ms after each face tap, so two taps must fall within that window to count
			// as a double tap.
			case CLEARCLICK:
				clickCount = 0;
				break;
			// Acts only when the in-area state flips. Entering the area sends a prepare request or
			// shows the cached list; leaving it while the sign-in view is up sends a list request
			// or shows the cached list. The tick re-posts itself every 3 s until onPause removes
			// it.
			case REFRESH:
				BeaconLog.i(Utils.TAG, "Refresh");
				boolean isTempInArea = isInClockArea();
				if (isInArea != isTempInArea) {
					isInArea = isTempInArea;
					BeaconLog.i(Utils.TAG, "isTempInArea=" + isTempInArea
							+ ",canClock=" + canClock);
					if (isTempInArea) {
						// A prepare request is sent when no list is loaded (none yet, or clocking
						// was allowed, which brings no list); otherwise the cached list is shown.
						if (allListSignIn.size() == 0) {
							String[] arrData = {
									mApplication.mUserInfo.getStrId(),
									Utils.getHttpCode(),
									beacon.getProximityUUID(),
									beacon.getMajor() + "",
									beacon.getMinor() + ""};
							BeaconApplication.mWebService.getJson(
									Utils.CmdPrepareClock, arrData,
									ClockInActivity.this);
						} else {
							showList();
						}
					}
					// Leaving the area matters only while the sign-in view is up; otherwise the
					// list is already on screen.
					if (!isTempInArea && isShowSignIn) {
						if (allListSignIn.size() == 0) {
							String[] arrData = {
									mApplication.mUserInfo.getStrId(),
									Utils.getHttpCode()};
							BeaconApplication.mWebService.getJson(
									Utils.CmdClockList, arrData,
									ClockInActivity.this);
						} else {
							showList();
						}
					}
				}

				mHandler.sendEmptyMessageDelayed(REFRESH, 3000);
				break;
			}
		}
	};

	List<View> testList;

	@Override
	public void onResetLoadClick() {
		loadData();
	}

	/**
	 * The finger is disabled first, so taps, long presses and shakes cannot send duplicate clock
	 * requests. onError, noArea (after 1 s) and showSignIn re-enable it.
	 */
	private synchronized void onFinger() {
		mImgFinger.setEnabled(false);
		synchronized (lock) {
			if (isInClockArea()) {
				// The scan line stops while the request is pending; onError restarts it.
				mHandler.removeMessages(SCAN);
				mCostomProgressDialog.showProgressDialog();
				String[] arrData = {
						mApplication.mUserInfo.getStrId(),
						beacon.getProximityUUID(), beacon.getMajor() + "",
						beacon.getMinor() + "", beacon.getDistance() + "",
						Utils.getHttpCode()};
				// Unlike the prepare request, the clock request also sends the measured distance,
				// and the HTTP code comes last.
				BeaconApplication.mWebService.getJson(Utils.CmdClock, arrData,
						ClockInActivity.this);
			} else {
				noArea();
			}
		}
	}

	private void noArea() {
		mHandler.sendEmptyMessageDelayed(ENABLEFINGER, 1000);
		MyToast.showText(R.string.text_area_sign_in);
	}

	/**
	 * The dialog is not cancelable, so the user must press OK, which shows progress and loads the
	 * fresh list.
	 */
	private void showSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.text_sign_in_success);
		builder.setMessage(getString(R.string.text_sign_in_time, signInTime));
		builder.setPositiveButton(getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showProgress();
						String[] arrData = {
								mApplication.mUserInfo.getStrId(),
								Utils.getHttpCode()};
						BeaconApplication.mWebService.getJson(
								Utils.CmdClockList, arrData,
								ClockInActivity.this);
					}
				});
		builder.create().show();
	}

	/**
	 * Renders only when the list reply has been handled and no constellation request is pending.
	 * It rebuilds all twelve pages, a new adapter and the tab strip each time, then selects the
	 * current month.
	 */
	private void updateList() {
		BeaconLog.i(Utils.TAG, "isUpdate=" + isUpdate + ",isLoadData="
				+ isLoadData);
		if (isUpdate && isLoadData) {
			mTabView.mTvTitle.setText(R.string.text_clock_in_data);
			mLoadView.setVisibility(View.GONE);
			mSignInLayout.setVisibility(View.GONE);
			mListLayout.setVisibility(View.VISIBLE);
			preInit();
			viewPagerAdapter = new ViewPagerAdapter();
			viewPagerAdapter.setList(testList);
			viewPager.setAdapter(viewPagerAdapter);
			viewPager.setCurrentItem(currentMonth);
			mPluginScrollView.setTestList(testList);
			mPluginScrollView.setViewPager(viewPager);
			postInit();
			mPluginScrollView.buttonSelected(currentMonth, true);
		}
	}

	/**
	 * Sets isUpdate and retries updateList, so a list held back by the constellation request now
	 * appears. A rank of 3 adds three star images.
	 */
	private void showConstellationData(int rank, String value) {
		isUpdate = true;
		updateList();
		mStarLayout.removeAllViews();
		for (int i = 0; i < rank; i++) {
			ImageView img = new ImageView(this);
			img.setImageResource(R.drawable.star);
			mStarLayout.addView(img);
		}
		mTextInfo.setText(value);
	}

	/**
	 * Serves every command. A failed clock request also restores the scan line, dialog and finger.
	 * A non-empty message is shown as a toast, and the retry view replaces the content.
	 */
	@Override
	public void onError(String cmd, String message) {
		isShowSignIn = false;
		if (cmd.equals(Utils.CmdClock)) {
			mHandler.sendEmptyMessage(SCAN);
			mCostomProgressDialog.dismissProgressDialog();
			mImgFinger.setEnabled(true);
		}
		if (message != null && !message.equals("")) {
			MyToast.showText(message);
		}
		showNotNetwork();
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "sign in result =" + result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				// When canClock is not 1, the prepare reply carries the records itself and the
				// list is shown without a second request.
				if (cmd.equals(Utils.CmdPrepareClock)) {
					JSONObject data = resultObj.optJSONObject("data");
					canClock = data.optInt("canClock");
					if (canClock == 1) {
						showSignIn();
					} else {
						JSONArray dataList = data.optJSONArray("dataList");
						getClockList(dataList);
						showList();
					}
				}
				if (cmd.equals(Utils.CmdClockList)) {
					JSONArray dataList = resultObj.optJSONObject("data")
							.optJSONArray("dataList");
					getClockList(dataList);
					showList();
				} else if (cmd.equals(Utils.CmdClock)) {
					JSONObject data = resultObj.optJSONObject("data");
					// Android pattern: wait 100 ms, vibrate 10 ms, wait 100 ms, vibrate 1000 ms;
					// -1 means no repeat.
					vibe.vibrate(new long[] { 100, 10, 100, 1000 }, -1);
					signInTime = data.getString("date");
					int increment = data.getInt("increment");
					if (increment > 0) {
						MyToast.showCustomToast(this,
								getString(R.string.text_add_coin, increment));
					}
					mCostomProgressDialog.dismissProgressDialog();
					showSuccessDialog();
				}
			} else {
				onError(cmd, message);
			}
		} catch (Exception e) {
			onError(cmd, "");
		}
	}

	/**
	 * Replaces the whole list with twelve empty months, then files each record by characters 5-6
	 * of its text. A text with "04" there goes to index 3. Records are inserted at the front, so
	 * each month holds them in reverse of server order. A parse error ends the loop, keeping the
	 * records added so far.
	 */
	private void getClockList(final JSONArray dataList) {
		allListSignIn = new ArrayList<List<SignInInfo>>();
		for (int i = 0; i < countMonth; i++) {
			allListSignIn.add(new ArrayList<SignInInfo>());
		}
		if (dataList != null) {
			try {
				for (int i = 0; i < dataList.length(); i++) {
					JSONObject dataObj = dataList.getJSONObject(i);
					BeaconLog.i("signList", dataObj.toString());
					int lockType = dataObj.getInt("clock_type");
					String lockTime = dataObj.getString("clock_time");
					int lockStatus = dataObj.getInt("clock_status");
					String text = dataObj.getString("text");
					int curMonth = Integer.valueOf(text.substring(5, 7));
					allListSignIn.get(curMonth - 1).add(
							0,
							new SignInInfo(lockType, lockTime, lockStatus, text));
				}
			} catch (Exception e) {
			}
		}
	}

	private String oldDate = "";
	/**
	 * Handles the constellation reply, a JSON array: the star rank comes from element 0 and the
	 * text from element 9. Any failure is routed to onError, which reacts only to the today-info
	 * command.
	 */
	CommonListener mCommonListener = new CommonListener() {

		@Override
		public void onError(String cmd, String message) {
			if (cmd.equals(Utils.CmdTodayInfo)) {
				MyToast.showText(message);
				showNotNetwork();
			}
		}

		@Override
		public void onComplete(String cmd, String result) {
			try {
				JSONArray dataArray = new JSONArray(result);
				BeaconLog.i(Utils.TAG, "constellation data result=" + result);
				int rank = dataArray.getJSONObject(0).getInt("rank");
				String value = dataArray.getJSONObject(9).getString("value");
				showConstellationData(rank, value);
			} catch (Exception e) {
				Log.i(Utils.TAG, "constellation catch = " + e.getMessage());
				onError(cmd, e.getMessage());
			}
		}
	};

	@Override
	public void onLeftTabButtonClick() {
		finish();
	}

	/**
	 * Toggles the same popup menu as the "more" text.
	 */
	@Override
	public void onRightTabButtonClick() {
		if (!isShowPop) {
			PopupMenuView();
		} else {
			if (pw != null) {
				pw.dismiss();
			}
		}
		isShowPop = !isShowPop;
	}

	@Override
	public void onTitleClick() {

	}

	private android.view.View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textMore:
				if (!isShowPop) {
					PopupMenuView();
				} else {
					if (pw != null) {
						pw.dismiss();
					}
				}
				isShowPop = !isShowPop ? true : false;
				break;
			case R.id.textFinishBirthday:// 填写生日
				Intent intent1 = new Intent(ClockInActivity.this,
						UpdateInfoActivity.class);
				intent1.putExtra("type", 2);
				intent1.putExtra("title", getString(R.string.text_birthday));
				Utils.startActivity(ClockInActivity.this, intent1, false, false);
				break;
			case R.id.constellationLayout:// 星座详情
				if (id != -1) {
					MobclickAgent.onEvent(ClockInActivity.this,
							"home_card_star");
					Intent intent2 = new Intent(ClockInActivity.this,
							ConstellationDetailActivity.class);
					intent2.putExtra("id", id);
					Utils.startActivity(ClockInActivity.this, intent2, false,
							false);
				}
				break;
			// Shows progress and requests the record list again.
			case R.id.imgDel:
				showProgress();
				String[] signList = {
						mApplication.mUserInfo.getStrId(),
						Utils.getHttpCode() };
				BeaconApplication.mWebService.getJson(Utils.CmdClockList, signList, ClockInActivity.this);
				break;
			case R.id.imgFace:// 双击切换到地图
				clickCount++;
				mHandler.sendEmptyMessageDelayed(CLEARCLICK, 300);
				if (clickCount >= 2) {
					clickCount = 0;
					BeaFragmentActivity.mBeaconActivity.setOnMap();
				}
				break;
			case R.id.imgFinger:// 签到
				onFinger();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * The first two entries close the popup before opening their screen; the explain entry leaves
	 * it open.
	 */
	private View.OnClickListener mPopOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textFirst:
				pw.dismiss();
				MobclickAgent
						.onEvent(ClockInActivity.this, "home_card_more_cardorder");
				Utils.startActivity(ClockInActivity.this,
						SignInFirstActivity.class, false, false);

				break;
			case R.id.textFortune:// 星座
				pw.dismiss();
				MobclickAgent
						.onEvent(ClockInActivity.this, "home_card_more_star");
				Utils.startActivity(ClockInActivity.this,
						ConstellationActivity.class, false, false);
				break;
			case R.id.textExplain:// 说明
				MobclickAgent.onEvent(ClockInActivity.this, "home_card_help");
				Utils.startActivity(ClockInActivity.this,
						SignInExplainActivity.class, false, false);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Inflates a new menu view on each call. The background drawable is set together with
	 * outside-touchable so that a touch outside closes the popup. The dismiss listener resets
	 * isShowPop and the arrow icon.
	 */
	public void PopupMenuView() {

		mPopupWindow = getLayoutInflater().inflate(R.layout.sign_in_menu_view,
				null);
		mTextFirst = (TextView) mPopupWindow.findViewById(R.id.textFirst);
		mTextFortune = (TextView) mPopupWindow.findViewById(R.id.textFortune);
		mTextExplain = (TextView) mPopupWindow.findViewById(R.id.textExplain);
		mTextFirst.setOnClickListener(mPopOnClickListener);
		mTextFortune.setOnClickListener(mPopOnClickListener);
		mTextExplain.setOnClickListener(mPopOnClickListener);
		pw = new PopupWindow(mPopupWindow,
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setFocusable(true);
		pw.setTouchable(true);
		pw.setOutsideTouchable(true);
		mTabView.mImgRight.setImageResource(R.drawable.icon_down);
		pw.showAsDropDown(mTextMore, 0, Utils.dip2px(18, this));
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				isShowPop = false;
				mTabView.mImgRight.setImageResource(R.drawable.icon_up);
			}
		});
	}

	/**
	 * The constellation card is checked on every resume. The remaining work runs once per resume
	 * cycle, guarded by isStart: data is reloaded only when Utils.isLoadClockData is set, and that
	 * flag is cleared here. The REFRESH loop is then started once.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateConstellation();
		if (!isStart) {
			MobclickAgent.onPageStart("Sign In Page");
			if (Utils.isLoadClockData) {
				Utils.isLoadClockData = false;
				loadData();
			}
			mShaker.start();
			isStart = true;
			mHandler.removeMessages(REFRESH);
			mHandler.sendEmptyMessage(REFRESH);
		}
		BeaconLog.i(Utils.TAG, "clock onResume");
	}

	/**
	 * Stops shake detection and the REFRESH loop and clears isStart, so the next onResume starts
	 * them again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Sign In Page");
		mShaker.stop();
		isStart = false;
		mHandler.removeMessages(REFRESH);
		BeaconLog.i(Utils.TAG, "clock onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The scan line re-posts itself every 20 ms; a closed screen stops it.
		mHandler.removeMessages(SCAN);
	}
}
