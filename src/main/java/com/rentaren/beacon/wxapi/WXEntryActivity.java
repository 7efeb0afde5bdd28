/*
 * Receives WeChat SDK callbacks: onCreate builds an IWXAPI for Utils.WXAPPID and hands it the
 * launching intent, which leads to onReq or onResp. A successful response of type 2 shows a toast
 * and finishes; any other success is taken as a SendAuth response whose code is sent to the server
 * as Utils.CmdOtherLogin, with this activity as the CommonListener. onComplete copies the returned
 * user into mApplication.mUserInfo, reads city values from the "beacon" preferences, queues a
 * JPush alias request on mHandler and opens MyInfoActivity. Every failure goes through onError,
 * which shows the message and finishes.
 */
package com.rentaren.beacon.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.rentaren.beacon.BaseActivity;
import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.CostomProgressDialog;
import com.rentaren.beacon.MyInfoActivity;
import com.rentaren.beacon.MyToast;
import com.rentaren.beacon.Utils;
import com.rentaren.listener.CommonListener;
import com.rentaren.po.UserInfo;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Set;

import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler, CommonListener {
    
	private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The dialog must exist before handleIntent, since the response it delivers to onResp
		// shows this dialog.
		mCostomProgressDialog = new CostomProgressDialog(this);
		api = WXAPIFactory.createWXAPI(this, Utils.WXAPPID, false);
        api.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
        
	}

    @Override
	public void onReq(BaseReq req) {
    	Log.i(Utils.TAG,"req="+req);
	}

	CostomProgressDialog mCostomProgressDialog;
    @Override
	public void onResp(BaseResp resp) {
    	Log.i(Utils.TAG,"resp="+resp+",resp.getType()="+resp.getType());
		// Denied, cancelled and any other unlisted error code close the activity without a
		// message.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			finish();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			finish();
			break;
		case BaseResp.ErrCode.ERR_OK:
			if(resp.getType()==2){
				Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
				finish();
				break;
			}
			// The auth code is the single argument of the login request, whose answer arrives in
			// onComplete or onError.
			String code = ((SendAuth.Resp) resp).code;
			Log.i(Utils.TAG,"auth code received");
			mCostomProgressDialog.showProgressDialog();
			
			String[] arrData = new String[] { code};
			BeaconApplication.mWebService.getJson(Utils.CmdOtherLogin, arrData, this);
			break;
		default:
			finish();
			break;
		}
		
		
	}
    
    @Override
	public void onError(String cmd, String message) {
    	Log.i(Utils.TAG,"message="+message);
    	mCostomProgressDialog.dismissProgressDialog();
    	
    	// A null or empty message skips the toast, but the activity still finishes.
    	if(message!=null&&!message.equals(""))
			MyToast.showText(message);
    	finish();
	}

	@Override
	public void onComplete(String cmd, String result) {
		Log.i(Utils.TAG,"result="+result);
		mCostomProgressDialog.dismissProgressDialog();
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			// If "result" is missing, resultObj is null and the NullPointerException is routed to
			// onError by the catch below.
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				
				if(cmd.equals(Utils.CmdOtherLogin)){
					// getJSONObject throws when "data" is missing, which the catch sends to
					// onError; only CmdOtherLogin is handled, so a success for another command
					// does nothing.
					JSONObject objData = resultObj.getJSONObject("data");
					int id = objData.optInt("app_user_id");
					String nickName = objData.optString("nick_name");
					// Fields the response does not carry are set to empty strings, overwriting any
					// earlier values in mUserInfo.
					String mobilePhone = "";
					int gender = objData.optInt("gender");
					String birthday = "";
					String area = objData.optString("area");
					String fMovie = "";
					String fPhone = "";
					String fBook = "";
					String mail = "";
					String headsPath = objData.optString("heads_path");
					String openDoor = objData.optString("can_open_the_door");
					int score = objData.optInt("total_score");
					
					
					if(mApplication.mUserInfo==null)mApplication.mUserInfo = new UserInfo();
					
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
					

					
					//IBeacon城市信息
					SharedPreferences pref = getSharedPreferences("beacon",Context.MODE_PRIVATE);
					Utils.currentCity = pref.getString("city_name", "");
					Utils.currentCityCode = pref.getString("beijin", "");
					Utils.currentCityID = pref.getString("0", "");
					
					// Queued on mHandler, the same path the alias callback uses for retries; obj
					// carries mobilePhone as the alias.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, mobilePhone));
					
					Intent intent = new Intent(this, MyInfoActivity.class);
					intent.putExtra("headPath", headsPath);
					Utils.startActivity(this, intent, true, false);
					
				}
				
			} else {
				onError(cmd,message);
			}
		} catch (Exception e) {
			onError(cmd, e.toString());
		}
	}
	private static final int MSG_SET_ALIAS = 1001;
	/**
	 * Code 0 only logs the alias; 6002 requeues the same alias after 1000*60 = 60,000 ms, again
	 * each time 6002 comes back; any other code is only logged.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs ;
			switch (code) {
			case 0:
				logs = "alias = "+alias;
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000*60);
				break;
			default:
				logs = "Failed with errorCode = "+code;
			}
			Log.i("alias", "logs="+logs);
		}
		
	};
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the activity; MSG_SET_ALIAS casts obj to the alias String.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				Log.i("alias", "MSG_SET_ALIAS");
				JPushInterface.setAliasAndTags(getApplicationContext(), (String)msg.obj, null, mAliasCallback);
				break;

			default:
				Log.i(Utils.TAG, "Unhandled msg - " + msg.what);
			}
		}
		
	};
}
