/*
 * Base screen for the app's activities. It finds the shared tab and load views, keeps the
 * application object, and handles web-service replies for login, invitation checks, registration,
 * password change and reset, and the online reward. Result text reaches the user through
 * sendMessage and mResultHandler, which toasts it. A successful login fills the shared user info
 * and posts the phone number to mHandler, which registers it as the JPush alias. Both onCreate and
 * onResume send the user to login and kill the process when user info is null while
 * Utils.isBackgrounder is set.
 */
package com.rentaren.beacon;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.rentaren.listener.CommonListener;
import com.rentaren.po.UserInfo;
import com.rentaren.view.LoadView;
import com.rentaren.view.TabView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.Set;

import org.json.JSONObject;

public class BaseActivity extends Activity implements CommonListener {

	protected Context mContext;
	public TabView mTabView;
	public LoadView mLoadView;
	public BeaconApplication mApplication;
	// 保存数据成功标志
	public boolean isResult = false;
	// 是否受邀请接收方
	public boolean isInvited = false;

	/**
	 * Both message codes only toast the text in obj. In this class sendMessage uses 0 for success
	 * messages and 1 for errors.
	 */
	protected Handler mResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				MyToast.showText(msg.obj.toString());
				break;
			case 1:
				MyToast.showText(msg.obj.toString());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (BeaconApplication) getApplication();
		mContext = BaseActivity.this;
		// Subclasses must call setContentView before super.onCreate, or these lookups return null.
		mTabView = (TabView) findViewById(R.id.tabView);
		mLoadView = (LoadView) findViewById(R.id.loadView);
		// When user info is missing and the app was in the background, the login screen is started
		// and the main activity is finished if one is set. The process is then killed.
		if (mApplication.mUserInfo == null && Utils.isBackgrounder) {
			Log.i(Utils.TAG, "on restart");
			Utils.startActivity(this, LoginActivity.class, true, true);
			if (BeaFragmentActivity.mBeaconActivity != null) {
				BeaFragmentActivity.mBeaconActivity.finish();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void onError(String cmd, String message) {
		// Only a null message is dropped; an empty one is still toasted.
		if (message != null) {
			sendMessage(1, message);
		}
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			// A missing result object makes resultObj null, and the exception caught at the end
			// leaves isResult false.
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				isResult = true;
				if (cmd.equals(Utils.CmdLogin)) {
					JSONObject objData = resultObj.getJSONObject("data");
					int id = objData.optInt("app_user_id");
					String nickName = objData.optString("nick_name");
					String mobilePhone = objData.optString("mobile_phone");
					int gender = objData.optInt("gender");
					String birthday = objData.optString("birthday");
					String area = objData.optString("area");
					// A non-empty birthday is cut to its first ten characters. A shorter one
					// throws, and the catch sets isResult back to false after it was set true
					// above.
					if (birthday.length() > 0) {
						birthday = birthday.substring(0, 10);
					}
					String fMovie = objData.optString("favorite_movie");
					String fPhone = objData.optString("favorite_phone");
					String fBook = objData.optString("favorite_book");
					String mail = objData.optString("mail");

					String headsPath = objData.optString("heads_path");
					String openDoor = objData.optString("can_open_the_door");
					int score = objData.optInt("total_score");
					Utils.saveImg(mContext, headsPath, Utils.headPath);

					// Creates the user info only when none exists; otherwise the fields of the
					// existing object are overwritten.
					if (mApplication.mUserInfo == null) {
						mApplication.mUserInfo = new UserInfo();
					}
					mApplication.mUserInfo.setId(id);
					mApplication.mUserInfo.setGender(gender);
					mApplication.mUserInfo.setBirthday(birthday);
					mApplication.mUserInfo.setMobilePhone(mobilePhone);
					mApplication.mUserInfo.setName(nickName);
					mApplication.mUserInfo.setMovie(fMovie);
					mApplication.mUserInfo.setPhone(fPhone);
					mApplication.mUserInfo.setBook(fBook);
					mApplication.mUserInfo.setMail(mail);
					mApplication.mUserInfo.setDistrict(area);
					mApplication.mUserInfo.setHeadPath(headsPath);
					mApplication.mUserInfo.setOpenDoor(openDoor);
					mApplication.mUserInfo.setScore(score);
					mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, mobilePhone));

					// The saved city decides the next screen: an empty city name opens city
					// selection, and any other value opens the main screen.
					SharedPreferences pref = getSharedPreferences("beacon", Activity.MODE_PRIVATE);
					Utils.currentCity = pref.getString("city_name", "");
					Utils.currentCityCode = pref.getString("beijin", "");
					Utils.currentCityID = pref.getString("0", "");
					if (Utils.currentCity.equals("")) {
						Utils.startActivity(BaseActivity.this, CityActivity.class, true, false);
					} else {
						Utils.startActivity(BaseActivity.this, BeaFragmentActivity.class, true, false);
					}
				} else if (cmd.equals(Utils.CmdCheckIfInvited)) {
					// Any nonzero value counts as invited, and a missing field reads as 0.
					isInvited = resultObj.optInt("isInvited") != 0;
				} else if (cmd.equals(Utils.CmdVerifyReceiver)) {
					JSONObject objData = resultObj.getJSONObject("data");
					isInvited = objData.optInt("is_verified") != 0;
				} else if (cmd.equals(Utils.CmdRegedit)) {
					JSONObject objData = resultObj.getJSONObject("data");
					String mobilePhone = objData.optString("mobile_phone");
					// Saves the registered phone with an empty password, then opens login.
					SharedPreferences.Editor mEditor = getSharedPreferences("beacon", Activity.MODE_PRIVATE).edit();
					mEditor.putString("mobile_phone", mobilePhone);
					mEditor.putString("password", "");
					mEditor.commit();
					MyToast.showText(R.string.text_regedit_success);
					Utils.startActivity(BaseActivity.this, LoginActivity.class, true, false);
				}else if (cmd.equals(Utils.CmdModifyPwd)) {
					// A password change toasts and closes this screen, while a reset below only
					// toasts.
					sendMessage(0, message);
					finish();
				}else if (cmd.equals(Utils.CmdResetPwd)) {
					sendMessage(0, message);
				}else if (cmd.equals(Utils.CmdOnline)) {
					// getInt throws if increment is missing, which lands in the catch. Only a
					// positive increment shows the coin toast.
					int increment = resultObj.getInt("increment");
					if (increment > 0) {
						MyToast.showCustomToast(this,getString(R.string.text_add_coin, increment));
					}
				}
			} else {
				isResult = false;
				isInvited = false;
				// A failed login with no saved password returns without a toast. With a saved
				// password, the server message is shown.
				if (cmd.equals(Utils.CmdLogin)) {
					SharedPreferences mSharedPref = getSharedPreferences("beacon", Activity.MODE_PRIVATE);
					String pwd = mSharedPref.getString("password", "");
					if (pwd.equals("")) {
						return;
					}
				}
				// Failures of the start-page command are never toasted.
				if (!cmd.equals(Utils.CmdStartPage)) {
					sendMessage(1, message);
				}
			}
		} catch (Exception e) {
			// Any exception clears isResult but shows nothing and leaves isInvited as it was.
			isResult = false;
		}
	}

	private void sendMessage(int what, String message) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = message;
		mResultHandler.sendMessage(msg);
	}
	
	//-----------jpush----------
		private static final int MSG_SET_ALIAS = 1001;
		private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
				String logs ;
				switch (code) {
				case 0:
					logs = "alias = " + alias;
					break;
				// Only timeout code 6002 retries, re-posting the same alias. Code 0 and every
				// other code are just logged.
				case 6002:
					logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
					// 延迟 60 秒来调用 Handler 设置别名
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
					break;
				default:
					logs = "Failed with errorCode = " + code;
				}
				Log.i("alias", "logs=" + logs);
			}
		};

		/**
		 * Runs the alias registration posted at login and by the timeout retry, passing null tags
		 * and mAliasCallback for the result.
		 */
		private final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_SET_ALIAS:
					Log.i("alias", "MSG_SET_ALIAS");
					JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
					break;
				default:
					Log.i(Utils.TAG, "Unhandled msg - " + msg.what);
				}
			}
		};
		//------------jpush----------

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BeaconLog.i(Utils.TAG, "baseactivity destroy");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This repeats the check from onCreate because a screen can resume without being
		// recreated.
		if (mApplication.mUserInfo == null && Utils.isBackgrounder) {
			Log.i(Utils.TAG, "on restart");
			Utils.startActivity(this, LoginActivity.class, true, true);
			if (BeaFragmentActivity.mBeaconActivity != null) {
				BeaFragmentActivity.mBeaconActivity.finish();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
		Utils.isNotify = false;
		Utils.isBackgrounder = false;
		// A component left in Utils.pkgName and Utils.cName is launched once, with Utils.mDataList
		// as the result extra. Clearing both names afterwards stops it from launching again on the
		// next resume.
		if (!Utils.pkgName.equals("") && !Utils.cName.equals("")) {
			Intent cmdIntent = new Intent();
			ComponentName comName = new ComponentName(Utils.pkgName, Utils.cName);
			cmdIntent.putExtra("result", (Serializable) Utils.mDataList);
			cmdIntent.setComponent(comName);
			startActivity(cmdIntent);
			Utils.pkgName = "";
			Utils.cName = "";
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

}
