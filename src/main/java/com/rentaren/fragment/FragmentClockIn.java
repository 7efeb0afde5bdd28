/*
 * Runs a beacon-driven clock-in screen. It matches scanned beacons against stored beacon rows and
 * asks the web service whether the user may clock in. If so, it shows an animated scan area whose
 * fingerprint image (tap, long press or shake) sends the clock request. Otherwise it shows twelve
 * month pages of past clock records in a ViewPager. One Handler drives the scan animation, a
 * 3-second in-range recheck and short re-enable timers. Service replies return through
 * onComplete/onError by command, while a separate listener fills the birthday-based constellation
 * card; isUpdate and isLoadData must both be true before the record pages are rebuilt.
 */
package com.rentaren.fragment;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aprilbrother.aprilbrothersdk.Beacon;
import com.rentaren.adapter.SignInAdapter;
import com.rentaren.adapter.ViewPagerAdapter;
import com.rentaren.beacon.BeaFragmentActivity;
import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.ConstellationActivity;
import com.rentaren.beacon.ConstellationDetailActivity;
import com.rentaren.beacon.CostomProgressDialog;
import com.rentaren.beacon.MyToast;
import com.rentaren.beacon.R;
import com.rentaren.beacon.SignInExplainActivity;
import com.rentaren.beacon.SignInFirstActivity;
import com.rentaren.beacon.UpdateInfoActivity;
import com.rentaren.beacon.Utils;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.po.SignInInfo;
import com.rentaren.utils.ShakeDetector;
import com.rentaren.view.LoadView;
import com.rentaren.view.PluginScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentClockIn extends BaseFragment implements
		BtnResetLoadOnClickListener, CommonListener,
		ITabButtonOnClickListener {
	View view;
	LinearLayout mSignInLayout;
	LinearLayout mListLayout;
	ImageView mImgScan;
	ImageView mImgFinger;
	ImageView mImgDel;
	ImageView mImgFace;
	/**
	 * Measured in onActivityCreated as the finger image height minus the scan line height; it is
	 * the upper bound for the scan line's top margin.
	 */
	int scanHeight = 0;
	/**
	 * Current top margin of the scan line and its direction of travel, both changed by each SCAN
	 * tick.
	 */
	int margin = 0;
	boolean isAdd = true;
	/**
	 * True while the sign-in screen is up; the REFRESH tick uses it to switch back to the record
	 * list when the user leaves the beacon area.
	 */
	boolean isShowSignIn = false;
	PluginScrollView mPluginScrollView;
	View mPopupWindow;
	ViewPager viewPager;
	ViewPagerAdapter viewPagerAdapter;
	List<View> testList;
	/**
	 * Number of month pages; allListSignIn always holds this many lists, where index month-1 holds
	 * that month's records.
	 */
	private int countMonth = 12;
	TextView mTextMore;
	TextView mTextFirst;
	TextView mTextFortune;
	PopupWindow pw;
	String signInTime = "";
	String msgId = "";
	List<List<SignInInfo>> allListSignIn = new ArrayList<List<SignInInfo>>();
	TextView mTextConstellation;
	TextView mTextDate;
	TextView mTextInfo;
	ImageView mImgConstellation;
	LinearLayout mConstellationLayout;
	LinearLayout mStarLayout;
	TextView mTextInfoMore;
	private boolean isShowPop = false;
	TextView mTextFinishBirthday;
	LinearLayout mBirthdayLayout;
	/**
	 * Zero-based from Calendar.MONTH, so it is directly the page index of the current month: March
	 * gives 2, the page filled from records whose month is 3.
	 */
	private int currentMonth = 1;
	/**
	 * Message codes for mHandler; each is a separate self-timed task.
	 */
	private final int SCAN = 0, ENABLEFINGER = 1, CLEARCLICK = 2,REFRESH=3;
	private Vibrator vibe;
	private Object lock = new Object();
	/**
	 * Taps on the face image inside the current 300 ms window; two taps open the map.
	 */
	private int clickCount = 0;
	/**
	 * Whether the shaker and the REFRESH loop are running, so onResume and onHiddenChanged do not
	 * start them twice.
	 */
	private boolean isStart = false;
	int canClock = 0;
	/**
	 * The three arrays come from resources and share one index per constellation; id picks the
	 * entry.
	 */
	String[] arrName = new String[12];
	String[] arrTime = new String[12];
	String[] arrIcon = new String[12];
	/**
	 * Index of the matched constellation, -1 until one is found; sent as the request parameter and
	 * passed to the detail screen.
	 */
	int id = -1;
	/**
	 * Birthday that the constellation card was last built for; updateConstellation does nothing
	 * more while the stored birthday equals it.
	 */
	String birthday = "";
	TextView mTextAcceptNo;
	CostomProgressDialog mCostomProgressDialog;
	/**
	 * Last in-range result seen by REFRESH; reset by loadData so the next tick treats a beacon in
	 * range as a fresh entry.
	 */
	private boolean isInArea = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Binds the views, and routes every click to mOnClickListener, which dispatches by view
		// id.
		view = inflater.inflate(R.layout.clock_in_view, container, false);
		mSignInLayout = (LinearLayout) view.findViewById(R.id.signInLayout);
		mListLayout = (LinearLayout) view.findViewById(R.id.listLayout);
		mBirthdayLayout =(LinearLayout)view.findViewById(R.id.birthdayLayout);
		mConstellationLayout =(LinearLayout)view.findViewById(R.id.constellationLayout);
		mConstellationLayout.setOnClickListener(mOnClickListener);
		mStarLayout = (LinearLayout) view.findViewById(R.id.starLayout);
		mSingInSuccessLayout=(LinearLayout)view.findViewById(R.id.sign_in_success_view);
		viewPager = (ViewPager) view.findViewById(R.id.viewpagerLayout);
		mPluginScrollView = (PluginScrollView) view
				.findViewById(R.id.horizontalScrollView);
		mTextAcceptNo=(TextView)view.findViewById(R.id.textAcceptNo);
		mImgScan = (ImageView) view.findViewById(R.id.imgLine);
		mImgFinger = (ImageView) view.findViewById(R.id.imgFinger);
		mImgDel = (ImageView) view.findViewById(R.id.imgDel);
		mImgFace=(ImageView)view.findViewById(R.id.imgFace);
		mImgScan.setOnClickListener(mOnClickListener);
		mImgDel.setOnClickListener(mOnClickListener);
		mImgFinger.setOnClickListener(mOnClickListener);
		mImgFace.setOnClickListener(mOnClickListener);
		// A long press also tries to clock in; returning true consumes the press so the normal
		// click does not fire a second attempt.
		mImgFinger.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {

				onFinger();
				
				return true;
			}
		});
		mTextMore = (TextView) view.findViewById(R.id.textMore);
		mTextFinishBirthday=(TextView)view.findViewById(R.id.textFinishBirthday);
		mTextInfo = (TextView) view.findViewById(R.id.textInfo);
		mTextInfoMore = (TextView) view.findViewById(R.id.textInfoMore);
		String textMore=getString(R.string.text_load_more);
		mTextInfoMore.setText(Html.fromHtml("<u>"+textMore+"</u>"));
		mTextConstellation = (TextView) view.findViewById(R.id.textConstellation);
		mTextDate=(TextView)view.findViewById(R.id.textDate);
		mImgConstellation=(ImageView)view.findViewById(R.id.imgConstellation);
		mTextMore.setOnClickListener(mOnClickListener);
		mTextFinishBirthday.setOnClickListener(mOnClickListener);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 得到Vibrator对象
		vibe = (Vibrator) mActivity
				.getSystemService(mActivity.VIBRATOR_SERVICE);
		mCostomProgressDialog=new CostomProgressDialog(mActivity);
		
		// A shake acts only while the sign-in screen is visible and the finger image is enabled.
		// onFinger disables it until the request settles, so repeated shakes send one request.
		mShaker=new ShakeDetector(mActivity);
		mShaker.registerOnShakeListener(new ShakeDetector.OnShakeListener() {
			
			
			@Override
			public void onShake() {
				if(mSignInLayout.getVisibility()==View.VISIBLE)
				{
					if(mImgFinger.isEnabled())
					{
						BeaconLog.i(Utils.TAG, "OnShake");
						onFinger();
					}
					
				}
				
			}
		});
		
		mTabView.mTvTitle.setText(R.string.text_clock_in);
		mTabView.mImgRight.setVisibility(View.GONE);
		mTabView.mImgLeft.setImageResource(R.drawable.icon_explain);
		mTabView.setmITabButtonOnClickListener(this);
		mLoadView = (LoadView) view.findViewById(R.id.loadView);
		mLoadView.setBtnResetLoadOnClickListener(this);
		// The views are not laid out yet, so they are measured with UNSPECIFIED specs to get real
		// heights. Otherwise scanHeight would come out as zero.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		mImgScan.measure(w, h);
		mImgFinger.measure(w, h);
		// Example: a 300 px finger image and a 20 px scan line give 280, so the line sweeps
		// between 5 and 280 px.
		scanHeight = mImgFinger.getMeasuredHeight()
				- mImgScan.getMeasuredHeight();

		// Fills twelve empty month lists so preInit can index any month before the first reply
		// arrives.
		for (int i = 0; i < countMonth; i++) {
			List<SignInInfo> list = new ArrayList<SignInInfo>();
			allListSignIn.add(list);
		}
		currentMonth = Calendar.getInstance().get(Calendar.MONTH);
	}
	private void updateConstellation()
	{
		// Runs only with user info present and a birthday different from the last one handled; the
		// initial empty value lets the first real birthday through.
		if(mApplication.mUserInfo!=null&&!birthday.equals(mApplication.mUserInfo.getBirthday()))
		{
			birthday=mApplication.mUserInfo.getBirthday();
			arrName =getResources().getStringArray(R.array.constellation_name);
			arrTime =getResources().getStringArray(R.array.constellation_time);
			arrIcon =getResources().getStringArray(R.array.constellation_icon);

			// The birthday is read by fixed positions, with month at characters 5-6 and day at
			// 8-9, so "1990-03-21" gives month 3, day 21.
			int month=Integer.parseInt(birthday.substring(5, 7));
			int day=Integer.parseInt(birthday.substring(8, 10));
			String astro=Utils.getAstro(month, day);
			int n=-1;
			// n tracks the position, so id becomes the index of the first name equal to the
			// computed sign.
			for(String name:arrName)
			{
				n++;
				if(name.equals(astro))
				{
					id=n;
					break;
				}
			}
			mTextConstellation.setText(arrName[id]);
			mTextDate.setText(arrTime[id]);
			mImgConstellation.setImageDrawable(Utils.getDrawable(mActivity, arrIcon[id]));
			
			
			
			BeaconLog.i(Utils.TAG, "month="+month+",day="+day+",astro="+astro);
			
			
			mConstellationLayout.setVisibility(View.VISIBLE);
			mBirthdayLayout.setVisibility(View.GONE);
			
			if(id!=-1)
			{
				// isUpdate stays false until the constellation reply arrives or fails. This holds
				// back updateList, and showConstellationData then sets it to true and rebuilds the
				// list.
				isUpdate=false;
				BeaconApplication.mWebService.getConstellationInfo(Utils.CmdTodayInfo,id+"",mCommonListener);
			}
		}
		else if(birthday.equals(""))
		{
			// Reached when user info is missing or the birthday is unchanged; if no birthday has
			// been handled yet, the card is hidden and the prompt to fill it in is shown.
			mConstellationLayout.setVisibility(View.GONE);
			mBirthdayLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Resets the screen state, shows the progress view and restarts the scan animation. It then
	 * sends PrepareClock with the matched beacon's identity when one is in range, or ClockList
	 * otherwise; the reply arrives in onComplete or onError.
	 */
	public void loadData() {
		isInArea=false;
		isShowSignIn=false;
		msgId="";
		showProgress();
		// Removing pending SCAN messages first keeps a single animation chain; two chains would
		// move the line twice as fast.
		mHandler.removeMessages(SCAN);
		mHandler.sendEmptyMessage(SCAN);
		if (isInClockArea()) {
			
			String[] arrData = { mApplication.mUserInfo.getStrId(),Utils.getHttpCode(),
					beacon.getProximityUUID(),beacon.getMajor()+"",beacon.getMinor()+"" };
			BeaconApplication.mWebService.getJson(Utils.CmdPrepareClock, arrData,
					this);
			
		} else {
			String[] arrData = { mApplication.mUserInfo.getStrId(),Utils.getHttpCode() };
			BeaconApplication.mWebService.getJson(Utils.CmdClockList, arrData,
					this);
			
		}

		// Held false until showList runs, so a constellation reply arriving in between does not
		// rebuild the pages from the old record lists.
		isLoadData = false;

	}

	@SuppressLint("HandlerLeak")
	protected Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCAN:
				// The margin moves 5 px per 20 ms tick and turns around at scanHeight and at 5.
				// With scanHeight 280 it climbs 5, 10, … 280, then falls back.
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
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, margin, 0, 0);
				lp.alignWithParent = true;
				mImgScan.setLayoutParams(lp);
				// Reschedules itself, so the animation runs until SCAN messages are removed.
				mHandler.sendEmptyMessageDelayed(SCAN, 20);
				break;
			case ENABLEFINGER:
				mImgFinger.setEnabled(true);
				break;
			// Ends the double-tap window for the face image.
			case CLEARCLICK:
				clickCount=0;
				break;
			// Polled every 3 s, and acts only when the in-range state flips. Entering range sends
			// PrepareClock again; leaving it while the sign-in screen is shown reloads the record
			// list.
			case REFRESH:
				BeaconLog.i(Utils.TAG, "Refresh");
				boolean isTempInArea=isInClockArea();
				if(isInArea!=isTempInArea)
				{
					isInArea=isTempInArea;
					BeaconLog.i(Utils.TAG, "isTempInArea="+isTempInArea);
					if(isTempInArea)
					{
						String[] arrData = { mApplication.mUserInfo.getStrId(),Utils.getHttpCode(),
								beacon.getProximityUUID(),beacon.getMajor()+"",beacon.getMinor()+"" };
						BeaconApplication.mWebService.getJson(Utils.CmdPrepareClock, arrData,
								FragmentClockIn.this);
					}
					if(!isTempInArea&&isShowSignIn)
					{
						String[] arrData = { mApplication.mUserInfo.getStrId(),Utils.getHttpCode() };
						BeaconApplication.mWebService.getJson(Utils.CmdClockList, arrData,
								FragmentClockIn.this);
					}
				}
				mHandler.sendEmptyMessageDelayed(REFRESH, 3000);
				break;
			}
		}
	};

	/**
	 * A beacon counts as in range when the beacon_info row for message_type 4 matches the
	 * scanned beacon's "uuid,major,minor" and its distance is within the stored limit. The first
	 * match is stored in beacon, which the request builders read afterwards.
	 */
	private boolean isInClockArea() {
		boolean isHas = false;
		String sql = "select beacon_code,distance from beacon_info where message_type=4";
		// Each row is [beacon_code, distance]; beacon_code must equal "uuid,major,minor" exactly.
		List<String[]> listData = BeaconApplication.mSqlHandler.getArrayData(sql);
		// With no scanned beacons the result is false and beacon keeps its previous value.
		if (Utils.beacons != null) {

			for (Beacon b : Utils.beacons) {
				for (String[] data : listData) {
					String id = data[0];
					double distance = Double.parseDouble(data[1]);
					String beaconId = b.getProximityUUID()
							+ "," + b.getMajor() + ","
							+ b.getMinor();
					if (beaconId.equals(id) && b.getDistance() <= distance) {
						isHas = true;
						beacon = b;
						break;
					}
				}
				if (isHas) {
					break;
				}
			}
		}
	
		return isHas;
	}

	/**
	 * Last beacon matched by isInClockArea; request builders read it only right after that call
	 * returned true.
	 */
	Beacon beacon;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
		
			case R.id.textMore:
				// Toggles the popup; its dismiss listener also clears isShowPop, so a popup closed
				// by an outside touch is reopened by the next tap.
				if (!isShowPop) {
					PopupMenuView();
				} else {
					if (pw != null) {
						pw.dismiss();
					}
				}
				isShowPop = !isShowPop;
				break;
			case R.id.textFinishBirthday:
				Intent t = new Intent(mActivity, UpdateInfoActivity.class);
				// Extra type 2 together with the birthday title selects what the update screen
				// edits.
				t.putExtra("type", 2);
				t.putExtra("title", mActivity.getString(R.string.text_birthday));
				Utils.startActivity(mActivity, t, false, false);
				break;
			case R.id.constellationLayout:
				// Opens the detail screen only after a constellation was matched.
				if(id!=-1)
				{
					MobclickAgent.onEvent(mActivity, "home_card_star");
					Intent intent=new Intent(mActivity,ConstellationDetailActivity.class);
					intent.putExtra("id", id);
					Utils.startActivity(mActivity, intent, false, false);
				}
				
				break;
			case R.id.imgDel:
				// Shows the progress view and reloads the record list.
				showProgress();
				String[] arrData = { mApplication.mUserInfo.getStrId(),Utils.getHttpCode() };
				BeaconApplication.mWebService.getJson(Utils.CmdClockList, arrData, FragmentClockIn.this);
				break;
			case R.id.imgFace:
				// Each tap schedules a reset 300 ms later, so a second tap before the first reset
				// fires counts as a double tap and opens the map.
				clickCount+=1;
				mHandler.sendEmptyMessageDelayed(CLEARCLICK, 300);
				if(clickCount>=2)
				{
					clickCount=0;
					BeaFragmentActivity.mBeaconActivity.setOnMap();
				}
				
				break;
			case R.id.imgFinger:
				onFinger();
				break;
			}
		}
	};

	/**
	 * Builds one page per month. A month with records gets a page with signed and unsigned counts
	 * and a list of its records; an empty month gets the no-data layout.
	 */
	private void preInit() {
		testList = new ArrayList<View>();
		for (int i = 0; i < countMonth; i++) {
			LinearLayout lView;
			if (allListSignIn.get(i).size() > 0) {
				int signCount = 0;
				int noSignCount = 0;
				for (SignInInfo sii : allListSignIn.get(i)) {
					// Only clock types 0 and 1 are counted, with status 0 as signed and any other
					// status as not signed; records of other types still appear in the list but in
					// neither count.
					if (sii.getLockStatus() != 0&&(sii.getLockType()==1||sii.getLockType()==0)) {
						noSignCount++;
					}else if(sii.getLockStatus()==0&&(sii.getLockType()==1||sii.getLockType()==0))
					{
						signCount+=1;
					}
				}
				BeaconLog.i(Utils.TAG,"noSignCount="+noSignCount+",signCount="+signCount);
				lView = (LinearLayout) LayoutInflater.from(mActivity).inflate(
						R.layout.sign_in_has_data_view, null);
				TextView textSignIn = (TextView) lView
						.findViewById(R.id.textSignIn);
				TextView textNoSignIn = (TextView) lView
						.findViewById(R.id.textNoSignIn);
				textSignIn.setText(signCount + "");
				textNoSignIn.setText(noSignCount + "");
				ListView lisView = (ListView) lView
						.findViewById(R.id.listSignInData);
				SignInAdapter adapter = new SignInAdapter(mActivity,allListSignIn.get(i));
				lisView.setAdapter(adapter);
			} else {
				lView = (LinearLayout) LayoutInflater.from(mActivity).inflate(
						R.layout.sign_in_no_data_view, null);
			}
			testList.add(lView);
		}

	}

	private void postInit() {

		// Keeps the tab strip's selected button in step with the page the user swipes to.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				Log.d("k", "onPageScrollStateChanged - " + state);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				Log.d("k", "onPageScrolled - " + position);
			}

			@Override
			public void onPageSelected(int position) {
				BeaconLog.i(Utils.TAG, "onPageSelected - " + position);
				mPluginScrollView.buttonSelected(position, false);
				viewPager.setCurrentItem(position);
			}
		});
	}
	private void showProgress()
	{
		mLoadView.showProgress();
		mSignInLayout.setVisibility(View.GONE);
		mListLayout.setVisibility(View.GONE);
	}
	/**
	 * Shows the clock-in screen, restarts the scan animation and re-enables the finger image for a
	 * new attempt.
	 */
	private void showSignIn() {
		isShowSignIn=true;
		mHandler.removeMessages(SCAN);
		mHandler.sendEmptyMessage(SCAN);
		mTabView.mTvTitle.setText(R.string.text_clock_in);
		mLoadView.setVisibility(View.GONE);
		mSignInLayout.setVisibility(View.VISIBLE);
		mImgFinger.setEnabled(true);
		mListLayout.setVisibility(View.GONE);
	}
	private void showSignInSuccess()
	{
		mTabView.mTvTitle.setText(R.string.text_clock_in);
		mLoadView.setVisibility(View.GONE);
		mSignInLayout.setVisibility(View.GONE);
		mListLayout.setVisibility(View.GONE);
	
		mSingInSuccessLayout.setVisibility(View.VISIBLE);
		
		showAcceptNo();
	}
	private void showAcceptNo()
	{
		String acceptNo=Build.SERIAL;
		BeaconLog.i(Utils.TAG, "acceptNo = "+acceptNo);
		if(acceptNo.length()>7)
		{
			acceptNo=acceptNo.substring(acceptNo.length()-7);
			BeaconLog.i(Utils.TAG, "acceptNo1 = "+acceptNo);
		}else{
			acceptNo=acceptNo.substring(1);
		}
		
		String md5No=Utils.MD5(acceptNo);
		BeaconLog.i(Utils.TAG, "md5No = "+md5No);
		md5No=md5No.substring(md5No.length()-6).toUpperCase();
		BeaconLog.i(Utils.TAG, "md5No1 = "+md5No);
		mTextAcceptNo.setText(md5No);
	}
	/**
	 * Marks the record list as ready to show; updateList still waits for isUpdate if a
	 * constellation request is pending.
	 */
	private void showList() {
		isShowSignIn=false;
		isLoadData = true;
		updateList();
	}

	private boolean isUpdate=true;
	private boolean isLoadData=true;
	private ShakeDetector mShaker;

	/**
	 * Shows the retry view; its button calls onResetLoadClick, which reruns loadData.
	 */
	private void showNotNetwork() {
		mLoadView.showResetLoad();
		mSignInLayout.setVisibility(View.GONE);
		mListLayout.setVisibility(View.GONE);
	}

	@Override
	public void onResetLoadClick() {
		loadData();
	}

	/**
	 * The finger image is disabled first so clicks, long presses and shakes cannot start a second
	 * attempt. The scan stops while the request runs, and the beacon's measured distance is sent
	 * with its identity.
	 */
	private synchronized void onFinger() {
		mImgFinger.setEnabled(false);
		synchronized (lock) {
			if (isInClockArea()) {
				mHandler.removeMessages(SCAN);
				mCostomProgressDialog.showProgressDialog();
				String[] arrData = { mApplication.mUserInfo.getStrId(),
						beacon.getProximityUUID(), beacon.getMajor() + "",
						beacon.getMinor() + "", beacon.getDistance() + "" ,Utils.getHttpCode()};
				BeaconApplication.mWebService.getJson(Utils.CmdClock, arrData,
						FragmentClockIn.this);
			} else {
				noArea();
			}
		}
	}

	/**
	 * Out of range, the finger image comes back after 1 s with a hint toast.
	 */
	private void noArea() {
		mHandler.sendEmptyMessageDelayed(ENABLEFINGER, 1000);
		MyToast.showText(R.string.text_area_sign_in);
	}

	/**
	 * The dialog cannot be cancelled, so the user must press OK, which reloads the record list and
	 * moves the screen there.
	 */
	private void showSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		
		
		builder.setCancelable(false);
		builder.setTitle(R.string.text_sign_in_success);
		builder.setMessage(getString(R.string.text_sign_in_time, signInTime));
		builder.setPositiveButton(getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						showProgress();
						String[] arrData = { mApplication.mUserInfo.getStrId(),Utils.getHttpCode() };
						BeaconApplication.mWebService.getJson(Utils.CmdClockList,
								arrData, FragmentClockIn.this);
					}
				});
		builder.create().show();
		
		
		
	}

	@Override
	public void onError(String cmd, String message) {
		// A failed clock request restores the scan animation, the dialog and the finger image;
		// every error then ends on the retry view.
		isShowSignIn=false;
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
			// The result must be an object with a "result" object. A non-JSON result goes to
			// onError with an empty message, and a missing "result" gives a null resultObj.
			JSONObject resultObj = new JSONObject(result).optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			// A missing "success" reads as false, so the reply goes to onError with the server's
			// message.
			if (isSuccess) {
				// canClock 1 opens the clock-in screen; any other value shows the record list sent
				// in the same reply.
				if (cmd.equals(Utils.CmdPrepareClock)) {
					JSONObject data=resultObj.optJSONObject("data");
					canClock=data.optInt("canClock");
					if(canClock==1)
					{
						showSignIn();
					}
					else
					{
						JSONArray dataList=data.optJSONArray("dataList");
						getClockList(dataList);
						showList();
					}
				}
				if (cmd.equals(Utils.CmdClockList)) {
					JSONObject data=resultObj.optJSONObject("data");
					JSONArray dataList=data.optJSONArray("dataList");
					getClockList(dataList);
					showList();
				} else if (cmd.equals(Utils.CmdClock)) {
					JSONObject data=resultObj.optJSONObject("data");
					// Pattern timings in ms alternate wait and vibrate: wait 100, vibrate 10, wait
					// 100, vibrate 1000; -1 plays it once.
					vibe.vibrate(new long[] { 100, 10, 100, 1000 }, -1); // 第二个参数：重复次数-1为不重复
					// getString and getInt throw on a missing key, which lands in the catch below
					// and reports an error after the vibration.
					signInTime=data.getString("date");
					int increment=data.getInt("increment");
					if(increment>0)
					{
						MyToast.showCustomToast(mActivity,getString(R.string.text_add_coin,increment));
					}
					mCostomProgressDialog.dismissProgressDialog();
					showSuccessDialog();
				}
			}else{
				onError(cmd,message);
			}
		} catch (JSONException e) {
			onError(cmd,"");
		}
	}

	/**
	 * Rebuilds the pages only when the records are loaded (isLoadData) and no constellation reply
	 * is pending (isUpdate); it builds a new adapter and jumps to the current month.
	 */
	private void updateList() {
		if(isUpdate&&isLoadData)
		{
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
	 * Starts from twelve fresh lists, so records from an earlier reply are dropped.
	 */
	private void getClockList(JSONArray dataList) {
		allListSignIn = new ArrayList<List<SignInInfo>>();
		for (int i = 0; i < countMonth; i++) {
			List<SignInInfo> list = new ArrayList<SignInInfo>();
			allListSignIn.add(list);
		}
		try {
			if (dataList != null) {
				for (int i = 0; i < dataList.length(); i++) {
					JSONObject data = dataList.getJSONObject(i);
					BeaconLog.i("signList", data.toString());
					int lockType = data.getInt("clock_type");
					String lockTime = data.getString("clock_time");
					int lockStatus = data.getInt("clock_status");
					String text=data.getString("text");
					// The month is read from characters 5-6 of "text": "03" puts the record in
					// list index 2.
					int curMonth=Integer.valueOf(text.substring(5, 7));
					SignInInfo clockInfo = new SignInInfo(lockType, lockTime,
							lockStatus,text);
					// Inserting at the front lists later array entries first within each month.
					allListSignIn.get(curMonth - 1).add(0, clockInfo);
				}
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void onLeftTabButtonClick() {
		MobclickAgent.onEvent(mActivity, "home_card_help");
		// Opens the explanation screen from the left tab button.
		Utils.startActivity(mActivity, SignInExplainActivity.class, false, false);
	}

	@Override
	public void onTitleClick() {

	}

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

	/**
	 * Builds a new popup on every open and shows it 18 dp below the "more" text. The background
	 * together with outside-touchable lets a touch outside close it.
	 */
	public void PopupMenuView() {
		mPopupWindow = mActivity.getLayoutInflater().inflate(
				R.layout.sign_in_menu_view, null);

		mTextFirst = (TextView) mPopupWindow.findViewById(R.id.textFirst);
		mTextFortune = (TextView) mPopupWindow.findViewById(R.id.textFortune);
		mTextFirst.setOnClickListener(mPopOnClickListener);
		mTextFortune.setOnClickListener(mPopOnClickListener);
		pw = new PopupWindow(mPopupWindow, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setFocusable(true);
		pw.setTouchable(true);
		pw.setOutsideTouchable(true);
		mTabView.mImgRight.setImageResource(R.drawable.icon_down);
		pw.showAsDropDown(mTextMore, 0, Utils.dip2px(18, mActivity));
		// Clearing isShowPop on any dismissal keeps the toggle in mOnClickListener in step with
		// what is on screen.
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				isShowPop = false;
				mTabView.mImgRight.setImageResource(R.drawable.icon_up);
			}
		});
	}

	/**
	 * Each menu item closes the popup, records an analytics event and opens its screen.
	 */
	private View.OnClickListener mPopOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textFirst:
				pw.dismiss();
				MobclickAgent.onEvent(mActivity,
						"home_card_more_cardorder");
				Utils.startActivity(mActivity, SignInFirstActivity.class, false, false);
				break;
			case R.id.textFortune:
				pw.dismiss();
				MobclickAgent.onEvent(mActivity,
						"home_card_more_star");
				Utils.startActivity(mActivity, ConstellationActivity.class, false, false);
				break;
			}
		}
	};
	private String oldDate="";
	/**
	 * Separate listener for the constellation request, so its replies do not pass through the
	 * clock reply handling above.
	 */
	CommonListener mCommonListener=new CommonListener() {
		
		@Override
		public void onError(String cmd, String message) {
			// Releases isUpdate so a failed constellation request cannot keep the record list from
			// rebuilding.
			isUpdate=true;
			MyToast.showText(message);
			showNotNetwork();
		}
		
		@Override
		public void onComplete(String cmd, String result) {
			try {
				// The reply is a JSON array: element 0 carries "rank" and element 9 carries the
				// text; a shorter array or a missing key goes to onError.
				JSONArray dataArray=new JSONArray(result);
				BeaconLog.i(Utils.TAG, "constellation data result="+result);
				int rank=dataArray.getJSONObject(0).getInt("rank");
				String value=dataArray.getJSONObject(9).getString("value");
				showConstellationData(rank,value);
			} catch (Exception e) {
				Log.i(Utils.TAG, "constellation catch = "+e.getMessage());
				onError(cmd, e.getMessage());
			}
			
			
		}
	};

	/**
	 * Releases the list gate and rebuilds the pages if records are already loaded, then draws one
	 * star per rank point: rank 3 gives three star images.
	 */
	private void showConstellationData(int rank, String value) {
		isUpdate=true;
		updateList();
		mStarLayout.removeAllViews();
		for(int i=0;i<rank;i++)
		{
			ImageView img=new ImageView(mActivity);
			img.setImageResource(R.drawable.star);
			mStarLayout.addView(img);
		}
		mTextInfo.setText(value);
	}

	LinearLayout mSingInSuccessLayout;

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		BeaconLog.i(Utils.TAG, "hidden="+hidden);
		// Starts the shaker and the REFRESH loop when the fragment is shown and they are not
		// running, and stops both when it is hidden.
		if(!hidden&&!isStart)
		{
			mShaker.start();
			isStart=true;
			mHandler.removeMessages(REFRESH);
			mHandler.sendEmptyMessage(REFRESH);
		}else if(hidden)
		{
			mShaker.stop();
			isStart=false;
			mHandler.removeMessages(REFRESH);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rechecks the birthday on every resume, so a birthday entered on the update screen shows
		// up on return.
		updateConstellation();
		// The loop starts only when the clock page is the current tab. Utils.isLoadClockData
		// triggers one data load and is cleared first so it runs once.
		if(BeaFragmentActivity.current==BeaFragmentActivity.ClockPage&&!isStart)
		{
			MobclickAgent.onPageStart("Sign In Page"); //统计页面
			if(Utils.isLoadClockData)
			{
				Utils.isLoadClockData=false;
				loadData();
			}
			mShaker.start();
			isStart=true;
			mHandler.removeMessages(REFRESH);
			mHandler.sendEmptyMessage(REFRESH);
		}
		
		BeaconLog.i(Utils.TAG,"clock onResume");
	}
	@Override
	public void onPause() {
		
		super.onPause();
		MobclickAgent.onPageEnd("Sign In Page"); 
		// Stops the shaker and REFRESH polling while paused; isStart false lets the next resume or
		// show start them again.
		mShaker.stop();
		isStart=false;
		mHandler.removeMessages(REFRESH);
		BeaconLog.i(Utils.TAG,"clock onPause");
	}
}
