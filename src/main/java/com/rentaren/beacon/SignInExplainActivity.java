/*
 * Help screen: shows the sign-in explanation layout under a tab bar titled with the help text, and
 * finishes when the left tab button is pressed; the right button and title do nothing.
 */
package com.rentaren.beacon;

import android.os.Bundle;

import com.rentaren.listener.ITabButtonOnClickListener;

public class SignInExplainActivity extends BaseActivity implements 
	ITabButtonOnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.sign_in_explain_view);
		super.onCreate(savedInstanceState);
		init();
	}

	private void init(){
		mTabView.mTvTitle.setText(R.string.text_helptext);
		mTabView.setmITabButtonOnClickListener(this);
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

	
}
