/*
 * Lets the user change the password: onModifyPwd checks the three fields, then sends the user id,
 * the new password and the old password to the web service with this activity as the callback. The
 * button handler and the Enter key on the confirm field both lead to the same onModifyPwd.
 */
package com.rentaren.beacon;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.rentaren.listener.ITabButtonOnClickListener;

/**
 * 修改密码界面
 */
public class ModifyPwdActivity extends BaseActivity implements ITabButtonOnClickListener{
	EditText mEditOldPwd;
	EditText mEditPwd;
	EditText mEditPwdAgain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.modify_pwd_view);
		super.onCreate(savedInstanceState);
		
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		mTabView.mTvTitle.setText(R.string.text_modify_pwd);
		mTabView.setmITabButtonOnClickListener(this);
		
		mEditOldPwd=(EditText)findViewById(R.id.editOldPwd);
		mEditPwd=(EditText)findViewById(R.id.editPwd);
		mEditPwdAgain=(EditText)findViewById(R.id.editPwdAgain);
		mEditPwdAgain.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on key release, so one Enter press submits once rather than on both
				// down and up, and returning false lets the event continue to the field.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {  //修改回车键功能   
					onModifyPwd();
	            }
				return false;
			}			
		});
	}
	
	/**
	 * Takes a View so it can serve as a click handler, and delegates to the no-argument version.
	 */
	public void onModifyPwd(View v){
		onModifyPwd();
	}

	/**
	 * 修改密码
	 */	
	public void onModifyPwd(){
		String pwd=mEditPwd.getText().toString();
		String pwdAgain=mEditPwdAgain.getText().toString();
		
		// Checks stop at the first failure and show one toast: any empty field, then either new
		// field under 6 characters, then a mismatch. For example, "abc12" twice fails on length,
		// while "abc123" and "abc124" fail on the mismatch.
		if(MyToast.showEditTextNull(mEditOldPwd,R.string.text_pwd_null) 
				|| MyToast.showEditTextNull(mEditPwd, R.string.text_pwd_null) 
				|| MyToast.showEditTextNull(mEditPwdAgain, R.string.text_pwd_null)){
			return;
		}
		if(mEditPwd.getText().length()<6 || mEditPwdAgain.getText().length()<6)
		{
			MyToast.showText(R.string.text_pwd_length);
			return;
		}
		if(!pwd.equals(pwdAgain)){
			MyToast.showText(R.string.text_pwdagain_diff);
			return;
		}
		
		//隐藏键盘
		mApplication.imm.hideSoftInputFromWindow(mEditPwdAgain.getWindowToken(), 0);
		String[] arrData=new String[]{
				"1",
				mApplication.mUserInfo.getStrId(),
				mEditPwd.getText().toString(),
				mEditOldPwd.getText().toString()
				};
		BeaconApplication.mWebService.getJson(Utils.CmdModifyPwd, arrData, this);		
	}	
	
	@Override
	public void onTitleClick() {
	}

	@Override
	public void onLeftTabButtonClick() {
		finish();
	}

	@Override
	public void onRightTabButtonClick() {
	}

}
