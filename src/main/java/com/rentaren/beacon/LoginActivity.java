/*
 * Shows the login form, which onResume fills with the phone and password last saved in the
 * "beacon" preferences. A login tap or Enter on the password field checks that both fields are
 * set, saves them under the same keys IndexActivity reads, shows a progress dialog and sends
 * CmdLogin. Either web-service callback dismisses the dialog after the base handling runs. Other
 * buttons open registration or password recovery, and onWeixin sends an authorization request
 * through the registered API.
 */
package com.rentaren.beacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class LoginActivity extends BaseActivity {

	private IWXAPI api;

	private String TAG = "LoginActivity";

	private Button mBtnRegedit, mBtnGetPwd, mBtnLogin;

	private EditText mEditUserName, mEditPwd;

	private ImageView mImgHead;

	CostomProgressDialog mCostomProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so it is already in place when the base class's
		// onCreate runs.
		setContentView(R.layout.login_view);
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, Utils.WXAPPID);
		// Registration must happen here, before onWeixin can send a request through api.
		api.registerApp(Utils.WXAPPID);

		init();
	}

	private void init() {
		mCostomProgressDialog = new CostomProgressDialog(this);
		mTabView.mTvTitle.setText(R.string.text_login);

		mTabView.mImgLeft.setVisibility(View.GONE);

		mImgHead = (ImageView) findViewById(R.id.imgHeadPortrait);

		mBtnRegedit = (Button) findViewById(R.id.btnRegedit);
		mBtnGetPwd = (Button) findViewById(R.id.btnGetPwd);

		mBtnLogin = (Button) findViewById(R.id.btnLogin);

		mEditUserName = (EditText) findViewById(R.id.editUserName);
		mEditPwd = (EditText) findViewById(R.id.editUserPwd);

		mEditPwd.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Acts only on the key-up of Enter, so one press sends one login; returning false
				// still lets the field handle the key normally.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						onLogin();
					}
				}
				return false;
			}
		});

		mBtnRegedit.setOnClickListener(mOnClickListener);
		mBtnGetPwd.setOnClickListener(mOnClickListener);
		mBtnLogin.setOnClickListener(mOnClickListener);

		// 获取头像
		Bitmap bm = Utils.getHead();
		if (bm != null) {
			mImgHead.setImageBitmap(bm);
		}
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btnRegedit:
				Utils.startActivity(LoginActivity.this, RegeditActivity.class,
						true, false);
				break;
			case R.id.btnLogin:
				onLogin();
				break;
			case R.id.btnGetPwd:
				Utils.startActivity(LoginActivity.this,
						FoundPwdActivity.class, true, false);
				break;
			}
		}
	};

	private void onLogin() {

		// Each check returns true when its field is empty, stopping before anything is saved or
		// sent.
		if (MyToast.showEditTextNull(mEditUserName, R.string.text_name_null)) {
			return;
		}
		if (MyToast.showEditTextNull(mEditPwd, R.string.text_pwd_null)) {
			return;
		}
		String[] arrData = { mEditUserName.getText().toString(),
				mEditPwd.getText().toString() };

		// 使用SharedPreferences保存用户名和密码
		SharedPreferences.Editor mEditor = getSharedPreferences("beacon",
				Context.MODE_PRIVATE).edit();
		// These keys are the ones IndexActivity.login reads, so the next launch tries these
		// credentials automatically.
		mEditor.putString("mobile_phone", arrData[0]);
		mEditor.putString("password", arrData[1]);
		mEditor.commit();

		// 显示加载进度
		mCostomProgressDialog.showProgressDialog();
		// 登录接口
		BeaconApplication.mWebService.getJson(Utils.CmdLogin, arrData, this);
	}

	/********************** 加载完成 *************************/
	@Override
	public void onError(String cmd, String message) {
		super.onError(cmd, message);
		mCostomProgressDialog.dismissProgressDialog();
	}

	@Override
	public void onComplete(String cmd, String result) {
		super.onComplete(cmd, result);
		mCostomProgressDialog.dismissProgressDialog();
	}

	@Override
	protected void onResume() {
		// Runs after onCreate and on every return to this screen, so the fields show the last
		// saved credentials, including any typed before the last login attempt.
		super.onResume();
		// 查看实体中是否存有用户的密码和帐户信息
		SharedPreferences mSharedPref = getSharedPreferences("beacon",
				Context.MODE_PRIVATE);
		// 从SharedPreferences中取出 名为phone的数据
		String phone = mSharedPref.getString("mobile_phone", "");
		// 从SharedPreferences中取出 名为password的数据
		String pwd = mSharedPref.getString("password", "");
		// 把密码和用户信息显示在EditText上
		mEditUserName.setText(phone);
		mEditPwd.setText(pwd);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Ending the process after the default back handling makes back leave the whole app rather
		// than return to an earlier screen.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void onWeixin(View v) {
		SendAuth.Req req = new SendAuth.Req();
		// Asks for user-info access; the state string is returned with the authorization response.
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk";
		api.sendReq(req);
	}
}
