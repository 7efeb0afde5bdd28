/*
 * Runs a three-step password reset: step one asks the server to send a verification code to the
 * entered mobile number, step two only checks that a code was typed, and step three sends the new
 * password together with the phone number and code. After a successful reset it logs in again with
 * the new credentials. setShowItem switches between the three panels, and the back tab walks back
 * one step. Server replies arrive in onComplete, which reads result.success and then moves to the
 * next step or hands off to onError. A background thread started in onCreate drives the resend
 * countdown on the code button, and onDestroy ends that thread.
 */
package com.rentaren.beacon;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;

import org.json.JSONObject;

public class FoundPwdActivity extends BaseActivity implements
		ITabButtonOnClickListener, CommonListener {
	private boolean isDebug = true;
	private String TAG = FoundPwdActivity.class.getSimpleName();
	private LinearLayout mLinearOne, mLinearTwo, mLinearThree,
			mLinearServiceTerms;
	private TextView mTextConsent, mTextService, mTextRegedit1, mTextRegedit2,
			mTextRegedit3;
	private EditText mEditMobile, mEditCode, mEditPwd, mEditPwdAgain;
	private Button mBtnGetCode, mBtnValidate, mBtnRegeditSure;
	private boolean isConsent = true;
	CostomProgressDialog mCostomProgressDialog;
	/**
	 * Seconds left before the code can be requested again. It is reset to 60 after each successful
	 * code request and decremented once per second by the worker thread.
	 */
	private int waitTime = 60;
	/**
	 * isWaitTime keeps the worker thread alive until onDestroy. isTimeOut is true only while a
	 * countdown is running: onComplete sets it, and the handler clears it when the count reaches
	 * 0.
	 */
	boolean isWaitTime = true, isTimeOut = false;
	final int waitSend = 0x00;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.regedit_view);
		super.onCreate(savedInstanceState);
		init();
		// The thread starts at once but stays idle until a code request succeeds and sets
		// isTimeOut.
		waitTime();
	}

	private void init() {
		mCostomProgressDialog = new CostomProgressDialog(this);
		mTabView.mTvTitle.setText(R.string.text_reset_pwd);
		mTabView.setmITabButtonOnClickListener(this);

		mLinearOne = (LinearLayout) findViewById(R.id.linearOne);
		mLinearTwo = (LinearLayout) findViewById(R.id.linearTwo);
		mLinearThree = (LinearLayout) findViewById(R.id.linearThree);
		mLinearServiceTerms = (LinearLayout) findViewById(R.id.linearServiceTerms);
		// The terms row is hidden on this screen. isConsent starts as true, so the consent check
		// on the code button passes unless the consent text is toggled.
		mLinearServiceTerms.setVisibility(View.GONE);

		mTextConsent = (TextView) findViewById(R.id.textConsent);
		mTextService = (TextView) findViewById(R.id.textService);

		mTextRegedit1 = (TextView) findViewById(R.id.textRegedit1);
		mTextRegedit2 = (TextView) findViewById(R.id.textRegedit2);
		mTextRegedit3 = (TextView) findViewById(R.id.textRegedit3);
		mTextRegedit3.setText(R.string.text_reset_pwd);

		mBtnGetCode = (Button) findViewById(R.id.btnGetCode);
		mBtnValidate = (Button) findViewById(R.id.btnValidate);
		mBtnRegeditSure = (Button) findViewById(R.id.btnRegeditSure);
		mBtnRegeditSure.setText(R.string.text_reset_pwd);

		mEditMobile = (EditText) findViewById(R.id.editInputMobile);
		mEditCode = (EditText) findViewById(R.id.editInputCode);
		mEditPwd = (EditText) findViewById(R.id.editPwd);
		mEditPwdAgain = (EditText) findViewById(R.id.editPwdAgain);

		// Pressing Enter on the repeat-password field submits the reset. It reacts only to
		// ACTION_UP, so one key press sends one request rather than one for the down and one for
		// the up event. Returning false still lets the field handle the key itself.
		mEditPwdAgain.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				BeaconLog.i(Utils.TAG, "" + event.getAction());
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (isInvited) {
							BeaconLog.i(Utils.TAG, "ccc");
							resetPwd();
						}
					}
				}
				return false;
			}
		});

		mTextService.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mTextService.getPaint().setAntiAlias(true);

		mTextConsent.setOnClickListener(mOnClickListener);
		mTextService.setOnClickListener(mOnClickListener);
		mBtnGetCode.setOnClickListener(mOnClickListener);
		mBtnValidate.setOnClickListener(mOnClickListener);
		mBtnRegeditSure.setOnClickListener(mOnClickListener);

		// The screen always opens on step one.
		setShowItem(1);

	}

	/**
	 * Hides all panels and resets every step label to the normal colour, then shows only the panel
	 * for type. A value outside 1 to 3 leaves every panel hidden.
	 */
	private void setShowItem(int type) {
		mLinearOne.setVisibility(View.GONE);
		mLinearTwo.setVisibility(View.GONE);
		mLinearThree.setVisibility(View.GONE);

		mTextRegedit1.setTextColor(mContext.getResources().getColor(
				R.color.nav_bar_normal_color));
		mTextRegedit2.setTextColor(mContext.getResources().getColor(
				R.color.nav_bar_normal_color));
		mTextRegedit3.setTextColor(mContext.getResources().getColor(
				R.color.nav_bar_normal_color));
		if (type == 1) {
			mLinearOne.setVisibility(View.VISIBLE);
			mTextRegedit1.setTextColor(mContext.getResources().getColor(
					R.color.nav_bar_pressed_color));
		}
		if (type == 2) {
			mLinearTwo.setVisibility(View.VISIBLE);
			mTextRegedit2.setTextColor(mContext.getResources().getColor(
					R.color.nav_bar_pressed_color));
		}
		if (type == 3) {
			mLinearThree.setVisibility(View.VISIBLE);
			mTextRegedit3.setTextColor(mContext.getResources().getColor(
					R.color.nav_bar_pressed_color));
		}
	}

	@Override
	public void onError(String cmd, String message) {
		super.onError(cmd, message);
		mCostomProgressDialog.dismissProgressDialog();
		// Re-enables the code button disabled in onClick, so the user can retry after any failure,
		// including failed replies routed here from onComplete.
		mBtnGetCode.setEnabled(true);
	}

	@Override
	public void onComplete(String cmd, String data) {
		Log.i(Utils.TAG, data);
		// Replies to the login request go to the base class. Every other command is parsed here.
		if (cmd.equals(Utils.CmdLogin)) {//去登录
			super.onComplete(cmd, data);
		} else {
			try {
				JSONObject root = new JSONObject(data);
				// If "result" is missing, resultObj is null and the next line throws. The catch
				// block then turns that into an onError call.
				JSONObject resultObj = root.optJSONObject("result");
				Boolean isSuccess = resultObj.optBoolean("success");
				String message = resultObj.optString("message");
				if (isSuccess) {
					if (cmd.equals(Utils.CmdVeryficationcode)) {
						// Starts the countdown. The button stays disabled until the handler sees
						// waitTime reach 0.
						isTimeOut = true;
						waitTime = 60;
						setShowItem(2);
					}else if(cmd.equals(Utils.CmdResetPwd)){
						onLogin();//密码已重置，重新登录
					}
				} else {
					onError(cmd, message);
				}

			} catch (Exception e) {
				onError(cmd, e.toString());
			}
			// Reached on success, failure and exception alike, so the dialog never stays open for
			// non-login commands.
			mCostomProgressDialog.dismissProgressDialog();
		}
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textConsent:
				isConsent = isConsent ? false : true;
				if (isConsent) {
					mTextConsent.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icon_check_select, 0, 0, 0);
				} else {
					mTextConsent.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icon_check_normal, 0, 0, 0);
				}
				break;

			case R.id.textService:
				Utils.startActivity(FoundPwdActivity.this, ServiceTermsActivity.class,
						false, false);
				break;

			case R.id.btnGetCode:
				if (MyToast.showEditTextNull(mEditMobile, R.string.text_phone_null)) {
					return;
				}
				if (!isConsent) {
					MyToast.showText(R.string.text_select_consent);
					return;
				}
				// The argument order is what getJson receives for this command: the number, the
				// literal "1", then Utils.getHttpCode().
				String getCodeData[] = {
						mEditMobile.getText().toString(), "1",
						Utils.getHttpCode()
				};
				// Disabled to stop duplicate requests. It comes back through onError or at the end
				// of the countdown.
				v.setEnabled(false);
				BeaconApplication.mWebService.getJson(Utils.CmdVeryficationcode,
						getCodeData, FoundPwdActivity.this);
				mCostomProgressDialog.showProgressDialog();
				break;

			case R.id.btnValidate:
				// Only checks that the fields are not empty. The code itself is checked by the
				// server when resetPwd sends it.
				if (MyToast.showEditTextNull(mEditMobile, R.string.text_phone_null)
						|| MyToast.showEditTextNull(mEditCode,
								R.string.text_code_null)) {
					return;
				}
				setShowItem(3);
				break;

			case R.id.btnRegeditSure:
				resetPwd();
				break;

			}
		}
	};

	/**
	 * Runs on the main thread, so the worker thread never touches views itself. The zero branch
	 * runs when this message is handled after the thread's last decrement from 1 to 0.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case waitSend:
				if (waitTime == 0) {
					mBtnGetCode.setText(R.string.text_get_code);
					mBtnGetCode.setEnabled(true);
					isTimeOut = false;
				} else {
					mBtnGetCode.setText(mContext.getString(
							R.string.text_getcode_time, waitTime));
				}

				break;

			}
		}
	};

	@Override
	public void onLeftTabButtonClick() {
		// Back goes one step back. From step one it returns to the login screen.
		if (mLinearOne.getVisibility() == View.VISIBLE) {
			Utils.startActivity(FoundPwdActivity.this, LoginActivity.class, true,
					true);
		} else if (mLinearTwo.getVisibility() == View.VISIBLE) {
			setShowItem(1);
		} else if (mLinearThree.getVisibility() == View.VISIBLE) {
			setShowItem(2);
		}
	}

	@Override
	public void onRightTabButtonClick() {

	}

	@Override
	public void onTitleClick() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loop checks this flag only between sleeps, so the thread exits within about a
		// second.
		isWaitTime = false;// 结束倒计时线程
	}

	private void waitTime() {
		new Thread() {
			public void run() {
				while (isWaitTime) {
					try {
						sleep(1000);// 线程暂停1秒，单位毫秒
						if (isTimeOut) {
							// The guard stops the decrement at 0. After that the thread keeps
							// sleeping without posting until isTimeOut is set again.
							if (waitTime > 0) {
								mHandler.sendEmptyMessage(waitSend);
								waitTime--;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private void resetPwd() {
		String phone = mEditMobile.getText().toString();
		String pwd = mEditPwd.getText().toString();
		String pwdAgain = mEditPwdAgain.getText().toString();
		// Checks run in order: empty fields, then length below 6 in either field (for example
		// "abc12" is rejected), then a mismatch. The first failure shows a toast and stops.
		if (MyToast.showEditTextNull(mEditMobile, R.string.text_phone_null)
				|| MyToast.showEditTextNull(mEditPwd, R.string.text_pwd_null)
				|| MyToast.showEditTextNull(mEditPwdAgain,
						R.string.text_pwd_null)) {
			return;
		} else if (mEditPwd.getText().length() < 6
				|| mEditPwdAgain.getText().length() < 6) {
			MyToast.showText(R.string.text_pwd_length);
			return;
		}
		if (!pwd.equals(pwdAgain)) {
			MyToast.showText(R.string.text_pwdagain_diff);
			return;
		}
		// The code is sent as typed. Step two only ensured that it was not empty.
		String arrData[] = {
				pwd, phone, Utils.getHttpCode(), mEditCode.getText().toString()
		};
		BeaconApplication.mWebService.getJson(Utils.CmdResetPwd, arrData,
				FoundPwdActivity.this);
		mCostomProgressDialog.showProgressDialog();
	}

	private void onLogin() {
		if (MyToast.showEditTextNull(mEditMobile, R.string.text_name_null)
				|| MyToast.showEditTextNull(mEditPwd, R.string.text_pwd_null)) {
			return;
		}
		String arrData[] = {
				mEditMobile.getText().toString(), mEditPwd.getText().toString()
		};
		//保留本地密码
		SharedPreferences.Editor mEditor = getSharedPreferences("beacon",
				MODE_PRIVATE).edit();
		mEditor.putString("mobile_phone", arrData[0]);
		mEditor.putString("password", arrData[1]);
		mEditor.commit();

		mCostomProgressDialog.showProgressDialog();
		BeaconApplication.mWebService.getJson(Utils.CmdLogin, arrData,
				FoundPwdActivity.this);
	}
}
