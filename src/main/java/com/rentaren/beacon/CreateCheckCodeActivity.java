/*
 * Requests an invitation code for a phone number the user enters. Pressing Enter in the field or
 * the button handler both go to one method, which hides the keyboard, checks that the field is
 * filled, and sends the user's own mobile number with the entered one. A successful reply shows
 * the code in layoutCheckCode. A failure hides that area and toasts the server message if there is
 * one.
 */
package com.rentaren.beacon;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentaren.listener.ITabButtonOnClickListener;

import org.json.JSONObject;

public class CreateCheckCodeActivity extends BaseActivity implements
		ITabButtonOnClickListener {
	LinearLayout layoutCheckCode;
	EditText mEditPhone;
	TextView mTextCheckCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.create_check_code_view);
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		mTabView.mTvTitle.setText(R.string.text_create_check_code);
		mTabView.setmITabButtonOnClickListener(this);
		layoutCheckCode = (LinearLayout) findViewById(R.id.layoutCheckCode);

		mEditPhone = (EditText) findViewById(R.id.editPhone);
		mEditPhone.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					// Acting only on key release sends one request per Enter press instead of two.
					// Returning false lets the field still handle the key.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						onCreateCheckCode();
					}
					return false;

				case KeyEvent.KEYCODE_DEL:
					return false;
				default:
					return false;
				}
			}
		});
		mTextCheckCode = (TextView) findViewById(R.id.textCheckCode);
	}

	/**
	 * Public overload taking a View, as a layout onClick handler needs.
	 */
	public void onCreateCheckCode(View v) {
		onCreateCheckCode();
	}

	private void onCreateCheckCode() {
		if (mEditPhone != null) {
			mApplication.imm.hideSoftInputFromWindow(
					mEditPhone.getWindowToken(), 0);
		}
		// The request is sent only when showEditTextNull returns false for the phone field.
		if (!MyToast.showEditTextNull(mEditPhone, R.string.text_phone_null)) {
			String[] arrData = { mApplication.mUserInfo.getMobilePhone(),
					mEditPhone.getText().toString() };
			BeaconApplication.mWebService.getJson(Utils.CmdInvite, arrData,
					this);
		}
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
	public void onError(String cmd, String message) {
		if (message != null && !message.equals("")) {
			MyToast.showText(message);
		}
		// Hiding the area keeps a code from an earlier success from staying visible after a failed
		// request.
		layoutCheckCode.setVisibility(View.GONE);
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				// optString returns an empty string when invitation_code is absent, so the area is
				// shown with no code.
				String invitaCode = resultObj.optString("invitation_code");
				layoutCheckCode.setVisibility(View.VISIBLE);
				mTextCheckCode.setText(invitaCode);
			} else {
				onError(cmd, message);
			}
		} catch (Exception e) {
			// The empty message means a parse failure hides the code area without a toast.
			onError(cmd, "");
		}
	}

}
