/*
 * Acts as the launch screen: it shows a cached start image, asks the web service for the current
 * start page, and after a countdown logs in with the phone and password stored in the "beacon"
 * preferences. On first launch it shows the help layout and copies a bundled database into place,
 * and the countdown waits for hideHelp; isFirst1 stops onComplete from starting it. isPass allows
 * only one login request, whether the skip tap or the timer thread comes first. A failed login
 * request opens LoginActivity; sleepTime and waitTime drive the timer thread and the countdown
 * label in mHandler1.
 */
package com.rentaren.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentaren.listener.CommonListener;
import com.rentaren.utils.ImageManager2;
import com.rentaren.view.PageControlView;
import com.rentaren.view.ScrollLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class IndexActivity extends BaseActivity implements CommonListener {

	private String TAG = "IndexActivity";
	// 是否登录
	boolean isLogin = false;

	private FrameLayout mLinearContainer;

	private ScrollLayout mScrollLayout;

	private PageControlView pageControl;

	private TextView mTextPass;

	private RelativeLayout mRelativeHelp;

	private boolean isPass = false;

	private ImageView mImgStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_view);
		mRelativeHelp = (RelativeLayout) findViewById(R.id.relativeHelp);
		mLinearContainer = (FrameLayout) findViewById(R.id.linearContainer);

		mScrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayoutTest);
		pageControl = (PageControlView) findViewById(R.id.pageControl);
		mTextPass = (TextView) findViewById(R.id.textPass);

		mScrollLayout.setToScreen(0);
		pageControl.bindScrollViewGroup(mScrollLayout);
		mImgStart = (ImageView) findViewById(R.id.imgStart);

		/******************** 获取启动图 *******************/
		readStarImg();
		Bitmap bm = Utils.getStart();
		if (bm != null) {
			mImgStart.setImageBitmap(bm);
		}
		/******************** 获取启动图 *******************/

		boolean isFirst = getSharedPreferences("beacon", Context.MODE_PRIVATE)
				.getBoolean("firstload", true);
		if (isFirst) {
			SharedPreferences.Editor editor = getSharedPreferences("beacon",
					Context.MODE_PRIVATE).edit();
			editor.putBoolean("firstload", false);
			editor.commit();
			// Set here so the start-page reply does not start the countdown while the help layout
			// is still shown.
			isFirst1 = true;
			mRelativeHelp.setVisibility(View.VISIBLE);
			mLinearContainer.setVisibility(View.GONE);
			/******************** 导入数据库 *******************/
			imporDatabase();
			/******************** 导入数据库 *******************/
		} else {
			mRelativeHelp.setVisibility(View.GONE);
			mLinearContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Overwrites databases/zone.db with the raw resource on each first launch, creating the file
	 * and its parent folder if missing; IO errors are only printed.
	 */
	private void imporDatabase() {
		String dirPath = getDatabasePath("zone.db").getParent();
		File dir = new File(dirPath);
		File file = new File(dir, "zone.db");
		if (!dir.exists()) {
			dir.mkdir();
		}
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			InputStream is = this.getApplicationContext().getResources()
					.openRawResource(R.raw.china_province_city_zone);
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffere = new byte[is.available()];
			is.read(buffere);
			fos.write(buffere);
			is.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/********************** 读取启动图 *************************/
	private void readStarImg() {
		// The channel comes from manifest meta-data, and the reply arrives in onComplete or
		// onError under CmdStartPage.
		String channel = Utils.getAppMetaData(this,"UMENG_CHANNEL");
		BeaconApplication.mWebService.getJson(Utils.CmdStartPage,
				new String[] { channel }, this);
	}

	/**
	 * The skip action logs in at once; because isPass is then set, the timer thread's later login
	 * call does nothing.
	 */
	public void onPass(View v) {
		login();
	}

	private int sleepTime = 3000;
	int waitTime = 10;

	/**
	 * With sleepTime 3000, waitTime becomes 3, so the label shows 3, 2, 1, 0 a second apart while
	 * the thread logs in after 3000 ms; a type-1 image sets sleepTime to 10000 first, giving 10
	 * down to 0.
	 */
	private void load() {
		waitTime = sleepTime / 1000;
		// Drops any countdown tick still pending so a repeated load restarts the count instead of
		// running two chains.
		mHandler1.removeMessages(0);
		mHandler1.sendEmptyMessage(0);
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(sleepTime);
					login();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void login() {
		// Runs at most once per activity, since onPass and the timer thread can both call it.
		if (!isPass) {
			isPass = true;
			/************************************************************/
			// 查看实体中是否存有用户的密码和帐户信息
			SharedPreferences mSharedPref = getSharedPreferences("beacon",
					Context.MODE_PRIVATE);
			// 从SharedPreferences中取出 名为phone的数据
			String phone = mSharedPref.getString("mobile_phone", "");
			// 从SharedPreferences中取出 名为password的数据
			String pwd = mSharedPref.getString("password", "");
			// 开始登录验证
			BeaconApplication.mWebService.getJson(Utils.CmdLogin,
					new String[] { phone, pwd }, this);
		}
	}

	/**
	 * Message 0 opens LoginActivity and closes this screen.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Intent i = new Intent(IndexActivity.this, LoginActivity.class);
				startActivity(i);
				finish();
				break;
			}
		}

	};

	/**
	 * Only reached on first launch, where onComplete skipped load, so the countdown starts here
	 * once the help is dismissed.
	 */
	public void hideHelp(View v) {
		mRelativeHelp.setVisibility(View.GONE);
		mLinearContainer.setVisibility(View.VISIBLE);
		load();
	}

	private boolean isFirst1 = false;

	/********************** 加载失败 *************************/
	@Override
	public void onError(String cmd, String message) {
		// A failed start-page request falls back to the bundled image and still starts the
		// countdown, so login goes ahead without the server image.
		if (cmd.equals(Utils.CmdStartPage)) {
			mImgStart.setImageResource(R.drawable.img_start);
			load();
		} else if (cmd.equals(Utils.CmdLogin)) {
			Utils.startActivity(this, LoginActivity.class, true, false);
		} else {
			if (message != null && !message.equals("")) {
				MyToast.showText(message);
			}
		}
	}

	/**
	 * Handles both start-page and login replies; a reply whose success flag is false goes to
	 * onError with an empty message, so no toast shows for it, and a parse failure, such as a
	 * missing "result" object, passes the exception text instead.
	 */
	@Override
	public void onComplete(String cmd, String result) {
		super.onComplete(cmd, result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				if (cmd.equals(Utils.CmdStartPage)) {
					JSONObject data = resultObj.optJSONObject("data");
					/**************** 提前下载启动图 ****************************/
					String downloadUrl = data.getString("imge_path");
					String startPath = getSharedPreferences("beacon",
							Context.MODE_PRIVATE).getString("start_down_path",
							"");

					// The image is saved and shown again only when its URL differs from the stored
					// one, so an unchanged start page keeps the earlier sleepTime and skip-label
					// visibility.
					if (!startPath.equals(downloadUrl)) {
						SharedPreferences.Editor editor = getSharedPreferences(
								"beacon", Context.MODE_PRIVATE).edit();
						editor.putString("start_down_path", downloadUrl);
						editor.commit();
						// 下载图片
						ImageManager2.from(mContext).displayImage(mImgStart,
								downloadUrl, -1);
						Utils.saveImg(mContext, downloadUrl, Utils.startPath);
						/*********************** 判断是否是活动图 **********************/
						int type = data.getInt("imge_type");
						if (type == 1) {
							sleepTime = 10000;
							mTextPass.setVisibility(View.VISIBLE);
						} else {
							mTextPass.setVisibility(View.GONE);
						}
						/*********************** 判断是否是活动图 **********************/
					}
				}
				// A successful login reply also passes here; the new load only restarts the
				// countdown, because isPass already blocks a second login.
				if (!isFirst1) {
					load();
				}
			} else {
				onError(cmd, "");
			}
		} catch (Exception e) {
			onError(cmd, e.toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown chain, since each tick re-posts itself until waitTime drops below
		// zero.
		mHandler1.removeMessages(0);
	}

	private Handler mHandler1 = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (waitTime >= 0) {
					mTextPass.setText(mContext.getString(
							R.string.text_pass_time, waitTime));
					waitTime--;
					sendEmptyMessageDelayed(0, 1000);
				} else {
					removeMessages(0);
				}
				break;
			}
		};
	};
}
