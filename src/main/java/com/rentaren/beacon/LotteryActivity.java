/*
 * Runs a spinning-wheel prize draw that is allowed only near a configured beacon, and shows a
 * scrolling list of past winners. On start it requests the user's remaining draws, score and wheel
 * image, and loads the first page of winners. Pressing start checks nearby beacons against the
 * local database, then sends the draw request. The server's stop angle is handed to the wheel, and
 * rotateFinish shows the prize once it stops. Every server reply comes back through onComplete or
 * onError, which branch on the command string and update the shared fields and views.
 */
package com.rentaren.beacon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aprilbrother.aprilbrothersdk.Beacon;
import com.rentaren.adapter.WinnerAdapter;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.OnRefreshListener;
import com.rentaren.po.AwardInfo;
import com.rentaren.utils.ImageManager2;
import com.rentaren.view.Circleview;
import com.rentaren.view.MultiDirectionSlidingDrawer;
import com.rentaren.view.PackageListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the wheel's rotation listener, the reset-load button handler and the image manager's
 * update listener, so all three kinds of callback land in this one instance.
 */
public class LotteryActivity extends BaseActivity implements Circleview.RotateListener,
		BtnResetLoadOnClickListener,
		com.rentaren.utils.ImageManager2.UpdateListener {

	ImageView imgTurntable, imgStart;
	Circleview circlePoint;
	TextView textNumber, textScore;
	/**
	 * Shown until the prepare reply replaces it with the server's remaining_quota.
	 */
	private int lotteryNumber = 5;
	private int score = 0;
	MultiDirectionSlidingDrawer drawer;
	LinearLayout layoutMask;
	RelativeLayout layoutContent;
	CostomProgressDialog mCostomProgressDialog;
	/**
	 * Filled from the prepare reply and sent back with each draw request, so a draw made before
	 * the prepare reply arrives sends 0.
	 */
	private int lotteryId = 0;
	private String trophyName = "";
	private String imgPath = "";
	RelativeLayout mAwardLayout;
	PackageListView mAwardListView;
	LinearLayout mNoDataLayout;
	private WinnerAdapter adapter;
	List<AwardInfo> mAwardList = new ArrayList<AwardInfo>();
	/**
	 * Time cursor for the winner list paging; it stays empty on the first load, so that request
	 * carries no cursor.
	 */
	String boderTime = "";
	/**
	 * Selects which winner command loadWinnerData sends: the new-awards command fetches entries
	 * newer than the cursor and the old-awards command fetches older ones.
	 */
	String currentAward = Utils.CmdOldAward;
	/**
	 * Server-reported total of winners, passed to the list view when a refresh finishes.
	 */
	int total = 0;
	boolean isHome = true;
	int type = 0;
	String sendMsgId = "";
	int sendType = 0;
	View mPopupWindow;
	PopupWindow pw;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.lottery_view);

		super.onCreate(savedInstanceState);

		// Bluetooth is enabled and ranging is flagged only when the shared service already exists;
		// otherwise no beacons will be listed for the area check.
		if (BeaFragmentActivity.mService != null) {
			BeaFragmentActivity.mService.enableBT();
			Utils.isRunRanging = true;
		}

		mCostomProgressDialog = new CostomProgressDialog(this);
		mLoadView.setBtnResetLoadOnClickListener(this);
		FrameLayout layout = (FrameLayout) findViewById(R.id.lotteryLayout);

		layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
		layoutMask = (LinearLayout) findViewById(R.id.layoutMask);
		imgTurntable = (ImageView) findViewById(R.id.imgTurntable);
		textNumber = (TextView) findViewById(R.id.textNumber);
		textNumber.setText(this.getString(R.string.text_lottery_number,
				this.lotteryNumber));
		textScore = (TextView) findViewById(R.id.textScore);

		WindowManager manager = this.getWindowManager();
		int screnWidth = manager.getDefaultDisplay().getWidth();
		// The wheel is sized from the screen width, then inserted at child index 1 of the frame
		// layout with a fixed 270dp height.
		circlePoint = new Circleview(this, screnWidth, this);

		mAwardLayout = (RelativeLayout) findViewById(R.id.content);
		mNoDataLayout = (LinearLayout) mAwardLayout
				.findViewById(R.id.noDataLayout);
		mAwardListView = (PackageListView) mAwardLayout
				.findViewById(R.id.listView1);
		adapter = new WinnerAdapter(this,mAwardList);

		mAwardListView.setAdapter(adapter);
		mAwardListView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Index 0 holds the newest entry, so a pull-to-refresh asks for items newer than
				// its time; with an empty list the cursor and command are left unchanged.
				if (mAwardList.size() > 0) {
					currentAward = Utils.CmdNewAward;
					boderTime = mAwardList.get(0).getTime();
					BeaconLog.i(Utils.TAG, "nboderTime=" + boderTime);
				}
				loadWinnerData();

			}

			@Override
			public void onLoadMoring() {
				// Loading more uses the last, oldest entry's time as the cursor for the old-awards
				// command.
				if (mAwardList.size() > 0) {
					currentAward = Utils.CmdOldAward;
					boderTime = mAwardList.get(mAwardList.size() - 1).getTime();
				}
				loadWinnerData();
			}
		});

		layout.addView(circlePoint, 1, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, Utils.dip2px(270, this)));
		
		imgStart = (ImageView) findViewById(R.id.imgStart);
		imgStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LotteryActivity.this, "infocenter_mycoin_lotterying");	
				onLotteryStart();

			}
		});
		findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		drawer = (MultiDirectionSlidingDrawer) findViewById(R.id.drawer);
		drawer.setOnDrawerScrollListener(new MultiDirectionSlidingDrawer.OnDrawerScrollListener() {

			@Override
			public void onScrollStarted() {
			}

			@Override
			public void onScrollEnded() {
				// Closing the drawer hides the mask, then waits 200 ms on a background thread and
				// fetches any winners newer than the current first entry; opening it shows the
				// mask.
				if (!drawer.isOpened()) {
					layoutMask.setVisibility(View.INVISIBLE);
					new Thread() {

						public void run() {
							try {
								sleep(200);
								MobclickAgent.onEvent(LotteryActivity.this, "infocenter_mycoin_lotteryed");	
								currentAward = Utils.CmdNewAward;
								if (mAwardList.size() > 0) {
									boderTime = mAwardList.get(0).getTime();
									BeaconLog.i(Utils.TAG, "nboderTime="
											+ boderTime);
								}
								loadWinnerData();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						};

					}.start();

				} else {
					layoutMask.setVisibility(View.VISIBLE);
				}
			}
		});
		// The two requests are sent one after the other, and their replies are told apart only by
		// the command string in onComplete.
		loadData();
		loadWinnerData();
	}

	private void onLotteryStart() {
		new Random();
		// Taps while the wheel is still spinning are ignored.
		if (circlePoint.isStopRoter()) {
			// isLotteryArea also stores the matched beacon, so it has to run before the beacon
			// fields are read below.
			if (isLotteryArea()) {
				// The start button stays disabled until onComplete or onError turns it back on,
				// which stops a second request while one is in flight.
				imgStart.setEnabled(false);
				mCostomProgressDialog.showProgressDialog();
				// The draw request sends the user id, lottery id, the matched beacon's UUID,
				// major, minor and measured distance, and the request code, in that order.
				String[] arrData = { mApplication.mUserInfo.getStrId(),
						lotteryId + "", beacon.getProximityUUID(),
						beacon.getMajor() + "", beacon.getMinor() + "",
						beacon.getDistance() + "", Utils.getHttpCode() };
				BeaconApplication.mWebService
						.getJson(Utils.CmdLotteryResult, arrData, LotteryActivity.this);

			} else {
				MyToast.showText(R.string.text_not_area);
			}
		}

	}

	private void onBack() {
		// Leaving is blocked with a toast while the wheel spins; otherwise the wheel's run flag is
		// cleared first.
		if (circlePoint.isStopRoter()) {
			circlePoint.isRun = false;
			if (isHome) {
				finish();
			} else {
				Intent intent = new Intent(this, MyCoinActivity.class);
				intent.putExtra("score", score);
				Utils.startActivity(this, intent, true, true);
			}
		} else {
			MyToast.showText(R.string.text_lotterying);
		}
	}

	private void loadData() {
		mLoadView.showProgress();
		layoutContent.setVisibility(View.GONE);
		String[] arrData = { mApplication.mUserInfo.getStrId(),
				Utils.getHttpCode() };
		BeaconApplication.mWebService
				.getJson(Utils.CmdPrepairLottery, arrData, LotteryActivity.this);
	}

	/**
	 * Set by isLotteryArea to the first nearby beacon that qualifies, and read by onLotteryStart.
	 */
	Beacon beacon;

	/**
	 * Compares each ranged beacon, as "uuid,major,minor", with the beacon_code of each type-9
	 * database row, and accepts it when its distance is at most that row's distance. Example: a
	 * row with distance 3 accepts a matching beacon at 2.5 but not at 3.2. The first match ends
	 * both loops, and a null beacon list returns false.
	 */
	private boolean isLotteryArea() {
		String sql = "select beacon_code,distance from beacon_info where message_type=9";
		List<String[]> listData = BeaconApplication.mSqlHandler.getArrayData(sql);
		boolean isHas = false;
		if (Utils.beacons != null) {
			for (Beacon b : Utils.beacons) {
				for (String[] item : listData) {
					String id = item[0];
					BeaconLog.i(Utils.TAG, "id=" + id);
					double distance = Double.parseDouble(item[1]);
					String beaconId = b.getProximityUUID() + "," + b.getMajor()
							+ "," + b.getMinor();
					if (beaconId.equals(id)&&b.getDistance()<=distance) {
						beacon = b;
						isHas = true;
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

	// load awards
	private void loadWinnerData() {
		// The request always carries the current cursor and the command chosen by the caller.
		String[] arrData = { boderTime, Utils.getHttpCode() };
		BeaconApplication.mWebService.getJson(currentAward, arrData, LotteryActivity.this);

		BeaconLog.i(Utils.TAG, "currentAward=" + currentAward + ",boderTime="
				+ boderTime);

	}

	private void showData(String url) {
		// The image cache is cleared and this activity registered for the URL before display, so
		// updateImg runs when the wheel image arrives.
		ImageManager2.from(mContext).clear();
		ImageManager2.from(mContext).setImgListener(url, this);
		ImageManager2.from(mContext).displayImage(imgTurntable, url, -1);
	}

	private void showAwardData() {
		synchronized (mAwardList) {

			mLoadView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			// set show no data
			if (mAwardList.size() > 0) {
				mNoDataLayout.setVisibility(View.GONE);
			} else {
				mNoDataLayout.setVisibility(View.VISIBLE);
			}

			// Tells the list whether it has any items and the server total, which ends its
			// refreshing or loading state.
			mAwardListView.onRefreshFinish(mAwardList.size() > 0, total);
		}

	}

	@Override
	public void onError(String cmd, String message) {

		// A failed prepare leaves the content hidden and offers the reset button; a failed winner
		// request only ends the list's refresh.
		if (cmd.equals(Utils.CmdPrepairLottery)) {
			mLoadView.showResetLoad();
			layoutContent.setVisibility(View.GONE);

		} else if (cmd.equals(Utils.CmdNewAward)
				|| cmd.equals(Utils.CmdOldAward)) {
			mAwardListView.onRefreshFinish(mAwardList.size() > 0, total);
		}

		// An empty message means no server text was available, so the generic no-network text is
		// shown instead.
		if (!message.equals("")) {
			MyToast.showText(message);
		} else {
			MyToast.showText(R.string.text_network_no_connect);
		}
		// Runs for every command, so a failed draw also re-enables start and closes the progress
		// dialog.
		imgStart.setEnabled(true);
		mCostomProgressDialog.dismissProgressDialog();
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, result);
		try {
			JSONObject json = new JSONObject(result);
			JSONObject objResult = json.optJSONObject("result");
			Boolean isSuccess = objResult.optBoolean("success");
			String message = objResult.optString("message");
			JSONObject objData;
			if (isSuccess) {
				if (cmd.equals(Utils.CmdPrepairLottery)) {
					// The prepare reply updates quota and score on screen at once, while the
					// content view waits for the wheel image in updateImg.
					lotteryNumber = objResult.optInt("remaining_quota");
					score = objResult.optInt("total_score");
					textNumber.setText(this.getString(R.string.text_lottery_number,
							this.lotteryNumber));
					String url = objResult.optString("lottery_pic");
					lotteryId = objResult.optInt("lottery_id");
					textScore.setText("" + score);
					showData(url);
				} else if (cmd.equals(Utils.CmdLotteryResult)) {

					// A draw reply only stores the prize details here; the counter, score and
					// dialog are updated in rotateFinish, after the wheel stops.
					imgStart.setEnabled(true);

					lotteryNumber = objResult.optInt("remaining_quota");
					int increment = objResult.optInt("increment");
					score = objResult.optInt("total_score");
					trophyName = objResult.optString("trophy_name");
					imgPath = objResult.optString("trophy_pic");
					int angle = objResult.optInt("angle");
					type = objResult.optInt("trophy_type");
					sendMsgId=objResult.optInt("message_send_id")+"";
					sendType=objResult.optInt("send_type");
					// The wheel gets the server's stop angle, then is set spinning by clearing its
					// stopped flag.
					circlePoint.setStopPlace(angle);
					circlePoint.setStopRoter(false);
				} else if (cmd.equals(Utils.CmdNewAward)
						|| cmd.equals(Utils.CmdOldAward)) {
					objData = objResult.optJSONObject("data");
					if (objData != null) {
						total = objData.getInt("total");

						JSONArray arry = objData.optJSONArray("list");
						if (arry != null) {
							for (int i = 0; i < arry.length(); i++) {
								JSONObject dataObj = arry.getJSONObject(i);
								// For new awards the array is read from the end, and each item is
								// inserted at index 0. Example: [A,B,C] inserts C, then B, then A,
								// leaving A,B,C at the top in server order. Old awards are
								// appended in array order.
								if (cmd.equals(Utils.CmdNewAward)) {
									dataObj = arry.getJSONObject(arry.length() - i
											- 1);
								}
								String nickName = dataObj.getString("nick_name");
								String headPath = dataObj.getString("heads_path");
								String date = dataObj.getString("date");
								String trophyName = dataObj
										.getString("trophy_name");
								synchronized (mAwardList) {

									if (cmd.equals(Utils.CmdOldAward)) {
										mAwardList.add(new AwardInfo(headPath,
												nickName, date, trophyName));
									} else if (cmd.equals(Utils.CmdNewAward)) {
										mAwardList
												.add(
														0,
														new AwardInfo(
																headPath,
																nickName, date,
																trophyName));

									}

								}

							}
							// The list is refreshed only when the reply contains a list array; a
							// reply without data or list leaves the view's refresh state as it
							// was.
							showAwardData();
						}

					}

				}
			} else {
				// A reply with success false is handled like a failed request, using the server's
				// message.
				onError(cmd, message);
			}
		} catch (Exception e) {
			BeaconLog.i(Utils.TAG, "msg=" + e.getMessage());
			onError(cmd, "");
		}
		mCostomProgressDialog.dismissProgressDialog();
	}

	@Override
	public void rotateFinish() {
		// The view updates are posted to the UI thread, so the wheel may call this from any
		// thread.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				textNumber.setText(LotteryActivity.this.getString(
						R.string.text_lottery_number, lotteryNumber));
				textScore.setText("" + score);
				// The score from the draw reply is also saved to the shared user info.
				mApplication.mUserInfo.setScore(score);
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				String date = sDateFormat.format(new Date());
				String strVal = getString(R.string.text_validity, date, date);
				showSuccessDialog(mContext.getString(
						R.string.text_lottery_message, trophyName));
				// A non-zero trophy type also shows the notification popup, which leads to the
				// message detail screen.
				if(type!=0){
					PopupMenuView();	
				}
			}
		});

	}

	private void showSuccessDialog(String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// Not cancelable, so the player must press OK to close the prize dialog.
		dialog.setCancelable(false);
		dialog.setTitle(R.string.text_lottery_title);
		dialog.setMessage(msg);
		dialog.setPositiveButton(getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dialog.create().show();
	}

	@Override
	public void onResetLoadClick() {
		loadData();
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	@Override
	public void updateImg(String url, Bitmap bitmap) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The wheel image has arrived, so the loading view is swapped for the content.
				mLoadView.setVisibility(View.GONE);
				layoutContent.setVisibility(View.VISIBLE);
			}
		});

	}
	//notify win-coin show award
		public void  PopupMenuView(){
			
			mPopupWindow = getLayoutInflater().inflate(R.layout.lottery_notify_view,null);
	        pw = new PopupWindow(mPopupWindow,FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	        // A background drawable is set along with outside touches, so a tap outside the popup
	        // dismisses it.
	        pw.setBackgroundDrawable(new BitmapDrawable());  
	        pw.setFocusable(true);  
	        pw.setTouchable(true);  
	        pw.setOutsideTouchable(true);
	        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					
				}
			});
	        pw.setAnimationStyle(R.style.lottery_anim_style);         
	        // The popup is anchored at the top-left of the window, 50 pixels down.
	        pw.showAtLocation(mPopupWindow, Gravity.TOP | Gravity.LEFT, 0, 50);
		}
	        
	    /**
	     * Dismisses the popup before opening the message detail for the drawn prize, using the id
	     * and send type from the draw reply.
	     */
	    public void onToMsgList(View view){
	    	pw.dismiss();
	    	Intent i=new Intent(this, MessageDetailActivity.class);
	    	i.putExtra("cId", sendMsgId);
	    	// A type of 0 makes the detail screen's back button simply finish and return here.
	    	i.putExtra("type",0);
	    	i.putExtra("msgType",sendType);
	    	Utils.startActivity(this, i, false, false);
	    	
	    }

}
