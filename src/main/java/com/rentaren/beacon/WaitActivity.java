/*
 * Shows a waiting screen that closes itself after five seconds through a delayed handler message,
 * or earlier when onFinish is clicked.
 */
package com.rentaren.beacon;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class WaitActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.wait_view);
		super.onCreate(savedInstanceState);
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 5000);
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			finish();
		}
	};
	
	
	public void onFinish(View v){
		finish();
	}
}
