/*
 * Runs a three-step account registration screen: step one takes a phone number and requests a
 * verification code, step two takes that code, and step three takes the password twice and submits
 * everything. Both requests go through BeaconApplication.mWebService.getJson with this activity as
 * the callback, and onComplete and onError branch on the command name. A background thread started
 * in onCreate ticks once per second and, while isTimeOut is set, posts to mHandler so the get-code
 * button counts down waitTime. onDestroy clears isWaitTime to end that loop. On successful
 * registration the returned user data fills mApplication.mUserInfo, and the phone and password are
 * written to the "beacon" preferences before MyInfoActivity opens.
 */
package com.rentaren.beacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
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

import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.po.UserInfo;

import org.json.JSONObject;

/**
 * 注册界面
 *
 */
public class RegeditActivity extends BaseActivity implements ITabButtonOnClickListener{

	/**
	 * The three step titles; setShowItem gives the current step the pressed color and the others
	 * the normal color.
	 */
	private TextView mTextConsent, mTextService, mTextRegedit1,mTextRegedit2,mTextRegedit3;
	private Button mBtnGetCode,mBtnValidate, mBtnRegeditSure;
	private EditText mEditMobile, mEditCode, mEditPwd,mEditPwdAgain;
	/**
	 * One panel per registration step; after setShowItem at most one of them is visible.
	 */
	private LinearLayout mLinearOne, mLinearTwo,mLinearThree;
	CostomProgressDialog mCostomProgressDialog;

	private boolean isDebug = true;
	private String TAG = "RegeditActivity";
	/**
	 * Consent checkbox state. It starts checked and is flipped by tapping mTextConsent; requesting
	 * a code is refused while it is false.
	 */
	private boolean isConsent = true;

	//获取验证码倒计时
	private int waitTime = 60;
	/**
	 * Keeps the countdown thread looping; onDestroy sets it false so the thread exits after its
	 * current sleep.
	 */
	boolean isWaitTime = true;
	/**
	 * True while a countdown is running. A successful code request sets it, and the handler clears
	 * it once waitTime has reached zero.
	 */
	boolean isTimeOut = false;
	/**
	 * The message code the countdown thread sends to mHandler.
	 */
	final int waitSend = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init runs after super.onCreate because it uses mTabView and mContext, which this class
		// never assigns.
		setContentView(R.layout.regedit_view);
		super.onCreate(savedInstanceState);

		init();
		// The countdown thread starts once here and idles, waking every second, until isTimeOut is
		// set.
		waitTime();
	}

	/**
	 * 界面的初始化
	 */
	private void init() {
		//加载启动中对话框
		mCostomProgressDialog  = new CostomProgressDialog(this);
		//设置标题
		mTabView.mTvTitle.setText(R.string.text_regedit_account);
		mTabView.setmITabButtonOnClickListener(this);

		mLinearOne=(LinearLayout)findViewById(R.id.linearOne);
		mLinearTwo=(LinearLayout)findViewById(R.id.linearTwo);
		mLinearThree=(LinearLayout)findViewById(R.id.linearThree);

		mTextConsent=(TextView)findViewById(R.id.textConsent);
		mTextService=(TextView)findViewById(R.id.textService);
		mTextRegedit1=(TextView)findViewById(R.id.textRegedit1);
		mTextRegedit2=(TextView)findViewById(R.id.textRegedit2);
		mTextRegedit3=(TextView)findViewById(R.id.textRegedit3);

		mBtnGetCode=(Button)findViewById(R.id.btnGetCode);
		mBtnValidate=(Button)findViewById(R.id.btnValidate);
		mBtnRegeditSure=(Button)findViewById(R.id.btnRegeditSure);

		mEditMobile=(EditText)findViewById(R.id.editInputMobile);
		mEditCode=(EditText)findViewById(R.id.editInputCode);
		mEditPwd=(EditText)findViewById(R.id.editPwd);
		mEditPwdAgain=(EditText)findViewById(R.id.editPwdAgain);
		// Releasing Enter in the confirm-password field submits registration, but only while the
		// inherited isInvited flag is set. Returning false lets the field still handle the key
		// itself.
		mEditPwdAgain.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				BeaconLog.i(Utils.TAG, event.getAction()+"");
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP) && isInvited) {
					BeaconLog.i(Utils.TAG, "ccc");
					onRegedit();
				}
				return false;
			}
		});

		//下划线显示
		mTextService.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mTextService.getPaint().setAntiAlias(true);//抗锯齿

		mTextConsent.setOnClickListener(mOnClickListener);
		mTextService.setOnClickListener(mOnClickListener);
		mBtnGetCode.setOnClickListener(mOnClickListener);
		mBtnValidate.setOnClickListener(mOnClickListener);
		mBtnRegeditSure.setOnClickListener(mOnClickListener);

		// The screen always opens on step one.
		setShowItem(1);
	}

	/*
	 * 显示第 step 步注册界面，并高亮对应的步骤标题
	*/
	private void setShowItem(int step){
		// Everything is hidden and reset to the normal color first, so only the requested step
		// ends up shown. A step outside 1 to 3 leaves every panel hidden.
		mLinearOne.setVisibility(View.GONE);
		mLinearTwo.setVisibility(View.GONE);
		mLinearThree.setVisibility(View.GONE);
		
		mTextRegedit1.setTextColor(mContext.getResources()
				.getColor(R.color.nav_bar_normal_color));
		mTextRegedit2.setTextColor(mContext.getResources()
				.getColor(R.color.nav_bar_normal_color));
		mTextRegedit3.setTextColor(mContext.getResources()
				.getColor(R.color.nav_bar_normal_color));
		
		if (step==1) {
			mLinearOne.setVisibility(View.VISIBLE);
			mTextRegedit1.setTextColor(mContext.getResources()
					.getColor(R.color.nav_bar_pressed_color));
		}
		if (step==2) {
			mLinearTwo.setVisibility(View.VISIBLE);
			mTextRegedit2.setTextColor(mContext.getResources()
					.getColor(R.color.nav_bar_pressed_color));
		}
		if (step==3) {
			mLinearThree.setVisibility(View.VISIBLE);
			mTextRegedit3.setTextColor(mContext.getResources()
					.getColor(R.color.nav_bar_pressed_color));
		}
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textConsent:
				// Flips the consent flag and swaps the check icon to match.
				isConsent = isConsent ? false : true;
				if(isConsent){
					mTextConsent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_check_select, 0, 0, 0); 
				}else{
					mTextConsent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_check_normal, 0, 0, 0); 
				}
				break;
			case R.id.btnGetCode:
				// A true result from MyToast.showEditTextNull means the phone field is empty, and
				// the request is abandoned.
				if (MyToast.showEditTextNull(mEditMobile, R.string.text_phone_null)) {
					break;
				}
				if(isConsent==false){
					MyToast.showText(R.string.text_select_consent);
					break;
				}
				// The button stays disabled to block duplicate requests. onError re-enables it,
				// and so does the handler when the countdown ends.
				v.setEnabled(false);
				// Arguments for the code request: the entered phone number, the literal "0" and
				// Utils.getHttpCode().
				String[] getCodeData = new String[] { mEditMobile.getText().toString(),
						"0",Utils.getHttpCode()};
				BeaconApplication.mWebService.getJson(Utils.CmdVeryficationcode,
						getCodeData, RegeditActivity.this);
				mCostomProgressDialog.showProgressDialog();
				break;
			case R.id.btnValidate:
				if (MyToast.showEditTextNull(mEditMobile, R.string.text_phone_null)) {
					break;
				}
				if (MyToast.showEditTextNull(mEditCode, R.string.text_code_null)) {
					break;
				}
				// This step only checks that both fields are filled. The code itself is not
				// checked here; it is sent as the last element of the registration request.
				setShowItem(3);
				break;
			case R.id.textService:
				Utils.startActivity(RegeditActivity.this,ServiceTermsActivity.class,false,false);
				break;
			case R.id.btnRegeditSure:
				onRegedit();
			break;
			default:
				break;
			}
		}
	};
	/**
	 * Checks that phone and both password fields are filled, that each password has at least 6
	 * characters, and that the two match; the first failed check shows its message and stops. For
	 * example "12345" has length 5 and gets text_pwd_length, while "123456" and "123457" pass the
	 * length check but fail the equality check.
	 */
	private void onRegedit() {
		BeaconLog.i(Utils.TAG, "onRegedit");
		String phone1 = mEditMobile.getText().toString();
		String pwd = mEditPwd.getText().toString();
		String pwdAgain = mEditPwdAgain.getText().toString();

		if ((MyToast.showEditTextNull(mEditMobile,R.string.text_phone_null))
				|| (MyToast.showEditTextNull(mEditPwd, R.string.text_pwd_null))
				|| (MyToast.showEditTextNull(mEditPwdAgain,R.string.text_pwd_null))) {
			return;
		}

		if (mEditPwd.getText().length() < 6
				|| mEditPwdAgain.getText().length() < 6) {
			MyToast.showText(R.string.text_pwd_length);
			return;
		}

		if (!pwd.equals(pwdAgain)) {
			MyToast.showText(R.string.text_pwdagain_diff);
			return;
		}
		String phoneMode=Build.MODEL;
		String phoneVersion=Build.VERSION.RELEASE;
		// Request order: phone, empty string, password, device model, OS release, empty string,
		// http code, verification code.
		String[] arrData = new String[] { phone1, "", pwd,
				phoneMode, phoneVersion, "",Utils.getHttpCode(), mEditCode.getText().toString() };
		BeaconApplication.mWebService.getJson(Utils.CmdRegedit, arrData, this);
		mCostomProgressDialog.showProgressDialog();
	}

	/**
	 * Failure of either request re-enables the get-code button, so the user can ask for a new
	 * code.
	 */
	@Override
	public void onError(String cmd, String message) {
		super.onError(cmd, message);
		mCostomProgressDialog.dismissProgressDialog();
		//验证码未发送成功，重新发送
		mBtnGetCode.setEnabled(true);
	}

	/**
	 * Expects a body shaped like {"result":{"success","message","data"}}. A missing "result"
	 * object makes optJSONObject return null, and the resulting exception is caught and passed to
	 * onError with its text. The progress dialog is dismissed at the end on every path.
	 */
	@Override
	public void onComplete(String cmd, String result) {
		Log.i(Utils.TAG, result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");

			if (isSuccess) {
				if(cmd.equals(Utils.CmdVeryficationcode)){
					// Starts a 60-second countdown. The thread decrements waitTime once per
					// second, and when the handler finds it at zero it restores the button.
					isTimeOut = true;
					waitTime=60;
					setShowItem(2);
				}else if (cmd.equals(Utils.CmdRegedit)) {
					// getJSONObject throws when "data" is absent, which lands in the catch block
					// and onError.
					JSONObject objData = resultObj.getJSONObject("data");
					String mobilePhone = objData.optString("mobile_phone");
					int id = objData.optInt("app_user_id");
					String nickName = objData.optString("nick_name");
					int gender = objData.optInt("gender");
					String mail = objData.optString("mail");

					// Reuses the existing UserInfo if one is present; otherwise it creates one,
					// then overwrites its fields with the server data.
					if (mApplication.mUserInfo == null) {
						mApplication.mUserInfo = new UserInfo();
					}
					mApplication.mUserInfo.setId(id);
					mApplication.mUserInfo.setGender(gender);
					mApplication.mUserInfo.setMobilePhone(mobilePhone);
					mApplication.mUserInfo.setName(nickName);
					mApplication.mUserInfo.setMail(mail);

					//设置默认城市
					SharedPreferences pref = getSharedPreferences("beacon",Context.MODE_PRIVATE);
					Utils.currentCity=pref.getString("city_name", "");
					Utils.currentCityCode =pref.getString("beijin", "shenzhen");
					Utils.currentCityID =pref.getString("0", "");

                    // Stores the phone and the typed password; commit writes synchronously before
                    // the next screen starts.
                    SharedPreferences.Editor mEditor=getSharedPreferences("beacon", Context.MODE_PRIVATE).edit();
                    mEditor.putString("mobile_phone",mobilePhone);
                    mEditor.putString("password", mEditPwd.getText().toString());
                    mEditor.commit();

					MyToast.showText(R.string.text_regedit_success);
					Utils.startActivity(RegeditActivity.this, MyInfoActivity.class, true, false);
				}
			} else {
				// success false: the server's message is passed to onError, which shows no message
				// of its own here beyond what super.onError does.
				onError(cmd, message);
			}
		} catch (Exception e) {
			onError(cmd, e.toString());
		}
		mCostomProgressDialog.dismissProgressDialog();
	}

	@Override
	public void onLeftTabButtonClick() {
		// Back steps through the panels: step one goes to LoginActivity, step two returns to one,
		// and step three returns to two.
		if (mLinearOne.getVisibility() == View.VISIBLE) {
			Utils.startActivity(RegeditActivity.this, LoginActivity.class, true,
					true);
		}else if (mLinearTwo.getVisibility() == View.VISIBLE) {
			setShowItem(1);
		}else if (mLinearThree.getVisibility() == View.VISIBLE) {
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
		// Only ends the loop flag; the thread notices after at most one more one-second sleep.
		isWaitTime = false;//结束倒计时线程
	}

	//获取验证码，倒计时60秒
	private void waitTime(){
		// Each second, if a countdown is active and waitTime is above zero, it posts one tick and
		// then decrements. The loop keeps running between countdowns until isWaitTime is cleared.
		new Thread(){
			public void run() {
				while (isWaitTime) {
					try {
						sleep(1000);
						if (isTimeOut) {
							if (waitTime>0) {
								mHandler.sendEmptyMessage(waitSend);
								waitTime-=1;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start(); 
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the activity, so
	 * handleMessage runs where the button can be touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case waitSend:
				// At zero, the original label returns, the button is enabled again, and the
				// countdown stops until the next successful code request.
				if (waitTime==0) {
					mBtnGetCode.setText(R.string.text_get_code);
					mBtnGetCode.setEnabled(true);
					isTimeOut = false;
					break;
				}
				// Otherwise the remaining seconds are formatted into text_getcode_time.
				mBtnGetCode.setText(mContext.getString(R.string.text_getcode_time, waitTime));
				break;
			}
		};
	};
}
