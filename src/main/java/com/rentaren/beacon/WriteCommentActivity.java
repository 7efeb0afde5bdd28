/*
 * Lets the user type a shop comment and submit it to the web service. onCreate reads the shop id
 * and a goto flag from the intent. send runs from the send button or the Enter key; it shows a
 * progress dialog and posts the comment, and onComplete or onError on this activity dismisses the
 * dialog. On success the screen opens either the comment list or the buy detail screen, depending
 * on goto.
 */
package com.rentaren.beacon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class WriteCommentActivity extends BaseActivity implements ITabButtonOnClickListener, CommonListener{
	private EditText mEditTextContent;
	
	/**
	 * The record id, user id and comment type are sent with these initial values; nothing here
	 * changes them.
	 */
	private String targetRecordId ="";
	private String targetUserId="";
	private String targetShopId="";
	private String commentType = "1";
	
	CostomProgressDialog mCostomProgressDialog;
	/**
	 * 0, which is also the default when the extra is absent, leads to the comment list after a
	 * successful send; any other value leads to the buy detail screen.
	 */
	private int goTo = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.buy_write_comment_view);
		super.onCreate(savedInstanceState);
		targetShopId = this.getIntent().getStringExtra("shopid");
		goTo = this.getIntent().getIntExtra("goto", 0);
		BeaconLog.i(Utils.TAG, "writeshopid="+targetShopId);
		init();
	}
	
	private void init(){
		mTabView.setmITabButtonOnClickListener(this);
		
		mTabView.mImgLeft.setVisibility(View.GONE);
		mTabView.mTvTitle.setText(R.string.text_write_comment);
		mCostomProgressDialog = new CostomProgressDialog(this);
		mEditTextContent = (EditText) findViewById(R.id.editText2);
		mEditTextContent.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				// Only Enter's key-up sends and is consumed; other keys pass on to the EditText.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
					send();
					flag = true;
				}
				return flag;
			}
		});
	}
	
	public void onCancel(View v){
		this.finish();
	}
	
	public void onRecord(View v){
		Intent i = new Intent(this,BuyCommentActivity.class);
		i.putExtra("shopid", targetShopId);
		Utils.startActivity(this, i, true, false);
	}
	
	public void onSend(View v){
	    send();
	}
	
	String contString="";

	private void send() {
		boolean isNotNull = false;
		contString = mEditTextContent.getText().toString();
	    // Text counts as empty unless it holds a character other than a plain space: "   " is not
	    // sent, while " a" is sent as typed.
	    for(int i=0;i<contString.length();i++){
	    	if(contString.charAt(i)!=' ')
	    	{
	    		isNotNull = true;
	    		break;
	    	}
	    }
	    if(contString.length()>0 && isNotNull){
		    mCostomProgressDialog.showProgressDialog();
		    // Positional order: user id, shop id, record id, content, target user id, comment
		    // type, HTTP code. mUserInfo has to be set here.
		    String[] arrData = new String[]{mApplication.mUserInfo.getStrId(),targetShopId,targetRecordId,contString,targetUserId,commentType, Utils.getHttpCode()};
		    BeaconLog.i(Utils.TAG, "ddddshopid="+targetShopId);
		    BeaconApplication.mWebService.getJson(Utils.CmdSubmitShopComment, arrData, this);
		    // The input is cleared as soon as the request is queued, so the text is not kept for a
		    // retry.
		    mEditTextContent.setText("");
		    hideSoftInput() ;
	    }
	}
	
	private void hideSoftInput() {
        if (mEditTextContent != null) {
            mApplication.imm.hideSoftInputFromWindow(
            		mEditTextContent.getWindowToken(), 0);
            mEditTextContent.setText("");
        }
    }

	@Override
	public void onLeftTabButtonClick() {
		finish();
	}

	@Override
	public void onRightTabButtonClick() {
		// Opens the comment list for the same shop and closes this screen.
		Intent i = new Intent(this,BuyCommentActivity.class);
		i.putExtra("shopid", targetShopId);
		Utils.startActivity(this, i, true, false);
		this.finish();
	}

	@Override
	public void onTitleClick() {
	}

	@Override
	public void onError(String cmd, String message) {
		BeaconLog.i(Utils.TAG, "result erroe");
		// Null or empty messages show no toast, but the dialog is always dismissed.
		if(message!=null&&!message.equals("")){
			MyToast.showText(message);
		}
		mCostomProgressDialog.dismissProgressDialog();
	}

	@Override
	public void onComplete(String cmd, String result) {
	    BeaconLog.i(Utils.TAG, "result="+result);
	    Message msg = new Message();
	    try {
	      JSONObject root = new JSONObject(result);
	      JSONObject resultObj = root.optJSONObject("result");
	      Boolean isSuccess = resultObj.optBoolean("success");
	      String message = resultObj.optString("message");
	      if (isSuccess) {
	        // Only the submit command is handled on success; any other command gets no response
	        // here.
	        if (cmd.equals(Utils.CmdSubmitShopComment)) {
	         mCostomProgressDialog.dismissProgressDialog();
	        	MyToast.showText(message);
	        	Intent intent;
	        	if(goTo==0){
	        		intent = new Intent(mContext,BuyCommentActivity.class);
	        	}else{
	        		intent = new Intent(mContext,BuyDetailActivity.class);
	        	}
	        	intent.putExtra("shopid", targetShopId);
				Utils.startActivity(mContext, intent, true, true);
				
	        }
	      }else{
	    	  onError(cmd,message);
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	      onError(cmd,"");
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// MobclickAgent and JPushInterface are paused here and resumed in onResume, following the
		// activity's lifecycle.
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}
}
