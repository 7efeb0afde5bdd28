/*
 * Runs a beacon hunt: each user must find nine beacons whose major values run from 16 to 24, with
 * progress stored per user in beacon_game_info. onResume loads or seeds those rows, works out
 * currentState, and updateView shows the layouts for that state. Pressing and holding the start
 * image enters ScanState and starts mHandler polling Utils.currentBeacon every 200 ms, while
 * releasing it stops the polling. Finding a beacon not yet found checks its icon, saves state=1,
 * vibrates and returns to GamingState. Once all nine are found, the game switches to SuccessState,
 * updates game_state_info and shows a code derived from the device serial.
 */
package com.rentaren.beacon;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentaren.listener.ITabButtonOnClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class GameActivity extends BaseActivity implements
		ITabButtonOnClickListener {
	/**
	 * Transitions: First to Gaming on a start click, Gaming and ToDes toggle with help, Gaming to
	 * Scan on touch down, Scan back to Gaming on release or a find, and to Success once every
	 * beacon is found.
	 */
	final int FirstState = 0x00;
	final int GamingState = 0x01;
	final int ToDesState = 0x02;
	final int ScanState = 0x03;
	final int SuccessState = 0x04;
	int currentState = FirstState;
	LinearLayout mDesLayout, mGameingLayout, mGameLayout, mSuccessLayout,
			mGameBgLayout, mContentBgLayout;
	RelativeLayout mRadarLayout;
	ImageView mImgStart, mImgHelp, mImgScan;
	List<String[]> listData = new ArrayList<String[]>();
	// 蓝牙Major值从16开始，因此，我们从16开始记录
	int startId = 16, count = 9, foundCount = 0;
	TextView mTextAcceptNo;
	/**
	 * Index i - startId maps major 16 to button 0 and major 24 to button 8.
	 */
	RadioButton[] mRBtnIcon = new RadioButton[count];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.game_view);
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		mTabView.mTvTitle.setText(R.string.text_activity);
		mTabView.setmITabButtonOnClickListener(this);
		mGameBgLayout = (LinearLayout) findViewById(R.id.game_bg);
		mContentBgLayout = (LinearLayout) findViewById(R.id.game_content_bg);
		mDesLayout = (LinearLayout) findViewById(R.id.game_description_view);
		mGameingLayout = (LinearLayout) findViewById(R.id.gaming_view);
		mGameLayout = (LinearLayout) findViewById(R.id.game_view);
		mSuccessLayout = (LinearLayout) findViewById(R.id.game_success_view);
		mRadarLayout = (RelativeLayout) findViewById(R.id.radar_view);
		mTextAcceptNo = (TextView) findViewById(R.id.textAcceptNo);

		// Buttons are found by resource name game_1 to game_9, so the layout must define those
		// ids.
		for (int i = 0; i < count; i++) {
			mRBtnIcon[i] = (RadioButton) findViewById(Utils.getId(this,
					"game_" + (i + 1)));
			BeaconLog.i(Utils.TAG, "mRBtnIcon[i]111=" + mRBtnIcon[i]);
		}

		mImgStart = (ImageView) findViewById(R.id.imgStart);
		mImgHelp = (ImageView) findViewById(R.id.imgHelp);
		mImgScan = (ImageView) findViewById(R.id.imgScan);

		mImgStart.setOnClickListener(mOnClickListener);
		mImgHelp.setOnClickListener(mOnClickListener);
		mImgStart.setOnLongClickListener(mOnLongClickListener);
		// All three listeners are attached to the start image. The touch listener returns false,
		// so the click listener still fires after a press.
		mImgStart.setOnTouchListener(mOnTouchListener);
		vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);

	}

	/**
	 * Expects at least count rows in beacon order, because the loop at the end reads
	 * listData.get(i) for i from 0 to 8.
	 */
	private void initData() {
		String sql2 = "select user_id,beacon_code,state from beacon_game_info where user_id="
				+ mApplication.mUserInfo.getId();
		listData = BeaconApplication.mSqlHandler.getArrayData(sql2);
		// For a new user, nine rows with state "0" (codes 16 to 24) are inserted and read back. A
		// game_state_info row dated today is also inserted with state 0.
		if (listData.size() == 0) {
			for (int i = startId; i < startId + count; i++) {
				listData.add(new String[] {
						mApplication.mUserInfo.getStrId(), "" + i, "0"
				});
			}
			String sql = "insert into beacon_game_info (user_id,beacon_code,state) values(?,?,?);";
			BeaconApplication.mSqlHandler.execInsert(sql, listData, 0);
			listData = BeaconApplication.mSqlHandler.getArrayData(sql2);
			currentState = FirstState;
			// game_state_info
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String time = sDateFormat.format(new Date());
			String name = getString(R.string.text_play_activity);
			String info = getString(R.string.text_play_info);
			String sql3 = "insert into game_state_info (user_id,imgpath,name,info,time,state) values("
					+ mApplication.mUserInfo.getId()
					+ ",'','"
					+ name
					+ "','"
					+ info + "','" + time + "',0" + ");";
			BeaconApplication.mSqlHandler.execSQL(sql3);
		} else {
			// 有记录
			boolean isSuccess = true;
			for (String[] ss : listData) {
				// Any row still at "0" means the game is unfinished. Only an all-"1" list leads to
				// SuccessState.
				if (ss[2].equals("0")) {
					isSuccess = false;
					break;
				}
			}
			if (isSuccess) {
				currentState = SuccessState;
			} else {
				currentState = GamingState;
			}
		}
		// Recounting from the stored rows keeps foundCount in step with the database after each
		// resume.
		foundCount = 0;
		for (int i = 0; i < count; i++) {
			BeaconLog.i(Utils.TAG, "mRBtnIcon[i]=" + mRBtnIcon[i]);
			if (listData.get(i)[2].equals("1")) {
				foundCount++;
				mRBtnIcon[i].setChecked(true);
			} else {
				mRBtnIcon[i].setChecked(false);
			}
		}
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.imgStart:
				if (currentState == FirstState) {
					currentState = GamingState;
				}
				// 游戏大厅中
				break;
			case R.id.imgHelp:
				if (currentState == GamingState) {
					currentState = ToDesState;
				} else if (currentState == ToDesState) {
					currentState = GamingState;
				}
				break;
			}
			updateView();
		}

	};
	View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			return false;
		}

	};
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			// Message code 0 is the same one the handler reposts and removes, so these calls
			// control the polling loop.
			int scanMsg = 0;
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (currentState == GamingState) {
					currentState = ScanState;
					updateView();
					isFound = false;
					// Removing first ensures a repeated press never starts a second polling chain.
					mHandler.removeMessages(scanMsg);
					mHandler.sendEmptyMessage(scanMsg);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (currentState == ScanState) {
					currentState = GamingState;
					// Setting isFound stops the handler from rescheduling if a poll is already
					// running when the finger lifts.
					isFound = true;
					mHandler.removeMessages(scanMsg);
					updateView();
				}
				break;
			}
			return false;
		}

	};
	boolean isFound = false;
	private Vibrator vibe;

	/**
	 * ScanState changes only three layouts, so the rest stay as GamingState left them. The last
	 * step starts the radar animation only in ScanState and stops it otherwise.
	 */
	private void updateView() {
		switch (currentState) {
		case FirstState:
			mImgHelp.setVisibility(View.INVISIBLE);
			mImgStart.setVisibility(View.VISIBLE);
			mGameingLayout.setVisibility(View.GONE);
			mDesLayout.setVisibility(View.VISIBLE);
			mGameLayout.setVisibility(View.VISIBLE);
			mSuccessLayout.setVisibility(View.GONE);
			mRadarLayout.setVisibility(View.GONE);

			mImgStart.setImageResource(R.drawable.game_btn_start);
			break;
		case GamingState:
			mImgHelp.setVisibility(View.VISIBLE);
			mImgStart.setVisibility(View.VISIBLE);
			mGameingLayout.setVisibility(View.VISIBLE);
			mDesLayout.setVisibility(View.GONE);
			mGameLayout.setVisibility(View.VISIBLE);
			mSuccessLayout.setVisibility(View.GONE);
			mRadarLayout.setVisibility(View.GONE);

			mImgHelp.setImageResource(R.drawable.game_icon_help);
			mImgStart.setImageResource(R.drawable.game_icon_start);
			break;
		case ToDesState:
			mImgHelp.setVisibility(View.VISIBLE);
			mImgStart.setVisibility(View.GONE);
			mGameingLayout.setVisibility(View.GONE);
			mDesLayout.setVisibility(View.VISIBLE);
			mGameLayout.setVisibility(View.VISIBLE);
			mSuccessLayout.setVisibility(View.GONE);
			mRadarLayout.setVisibility(View.GONE);

			mImgHelp.setImageResource(R.drawable.game_icon_back);
			break;
		case ScanState:
			mGameLayout.setVisibility(View.VISIBLE);
			mSuccessLayout.setVisibility(View.GONE);
			mRadarLayout.setVisibility(View.VISIBLE);
			break;
		case SuccessState:
			mGameLayout.setVisibility(View.GONE);
			mSuccessLayout.setVisibility(View.VISIBLE);
			mRadarLayout.setVisibility(View.GONE);
			showAcceptNo();
			break;
		}
		if (currentState == ScanState) {
			startScan();
		} else {
			stopScan();
		}
	}

	/**
	 * Takes the last six characters of Build.SERIAL when it is longer than six, for example
	 * "ABC1234567" gives "234567". Otherwise it drops the first character. It then shows the last
	 * six characters of the MD5 result in upper case.
	 */
	private void showAcceptNo() {
		String acceptNo = Build.SERIAL;
		BeaconLog.i(Utils.TAG, "acceptNo = " + acceptNo);
		// 截取后6位
		if (acceptNo.length() > 6) {
			acceptNo = acceptNo.substring(acceptNo.length() - 6);
			BeaconLog.i(Utils.TAG, "acceptNo1 = " + acceptNo);
		} else {
			acceptNo = acceptNo.substring(1);
		}
		String md5No = Utils.MD5(acceptNo);
		BeaconLog.i(Utils.TAG, "md5No = " + md5No);
		// 转换大写
		md5No = md5No.substring(md5No.length() - 6).toUpperCase();
		BeaconLog.i(Utils.TAG, "md5No1 = " + md5No);
		mTextAcceptNo.setText(md5No);
	}

	private void startScan() {

		// Spins the scan image about its own centre, one turn per 1.5 s, until stopScan clears it.
		RotateAnimation animation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1500);
		animation.setRepeatCount(Animation.INFINITE);
		mImgScan.startAnimation(animation);
	}

	private void stopScan() {
		mImgScan.clearAnimation();
	}

	@Override
	public void onLeftTabButtonClick() {
		finish();
	}

	@Override
	public void onRightTabButtonClick() {

	}

	@Override
	public void onTitleClick() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
		updateView();

	}

	/**
	 * Each message compares the current beacon's major with 16 to 24. A match already found is
	 * skipped and polling continues. A new match is saved, vibrates and returns to GamingState,
	 * which also stops the radar.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			BeaconLog.i(Utils.TAG, "scan=");
			if (Utils.currentBeacon != null) {
				for (int i = startId; i < startId + count; i++) {
					if (Utils.currentBeacon.getMajor() == i) {
						if (!mRBtnIcon[i - startId].isChecked()) {
							foundCount++;
							mRBtnIcon[i - startId].setChecked(true);
							// 记录已被找到
							currentState = GamingState;
							updateView();
							isFound = true;
							String sql = "update beacon_game_info set state=1 where user_id="
									+ mApplication.mUserInfo.getId()
									+ " and beacon_code='" + i + "'";
							BeaconApplication.mSqlHandler.execSQL(sql);
							// 第一个｛｝里面是节奏数组，第二个是重复次数，-1为不重复
							vibe.vibrate(new long[] {
									100, 10, 100, 500
							}, -1);
						}
						break;
					}
				}
				// Checked on every poll with a beacon present, so the final find moves straight to
				// SuccessState.
				if (foundCount == count) {
					// 成功
					currentState = SuccessState;
					updateGameState();
					updateView();
				}
				// isFound ends the chain. Otherwise the same message is posted again 200 ms later.
				if (isFound) {
					mHandler.removeMessages(0);
				} else {
					mHandler.sendEmptyMessageDelayed(0, 200);
				}
			} else {
				// No beacon seen yet: look again, as the radar still turns.
				mHandler.sendEmptyMessageDelayed(0, 200);
			}

		}
	};

	private void updateGameState() {
		
		// Marks this user's pending game_state_info rows as done, binding the user id as a
		// parameter.
		String sql = "update game_state_info set state=1 where user_id=? and state=0";
		BeaconApplication.mSqlHandler.execInsertList(Arrays.asList(sql),
				Arrays.asList(new String[][] { { mApplication.mUserInfo.getStrId() } }));

	}
}
