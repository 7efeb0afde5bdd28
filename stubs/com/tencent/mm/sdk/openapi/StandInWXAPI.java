// Stand-in for the WeChat SDK's IWXAPI implementation. There is no WeChat app to talk to:
// sendReq logs the request and keeps it as the last one sent. handleIntent reads a response from
// the intent's extras, as a WeChat callback would bring it:
//   "_wxapi_command_type"        int: 1 = sign-in (SendAuth.Resp), 2 = share (SendMessageToWX.Resp)
//   "_wxapi_baseresp_errcode"    int: errCode (0 ok, -2 user cancelled, -4 denied; default 0)
//   "_wxapi_sendauth_resp_token" String: SendAuth.Resp.code (sign-in only)
// Without a known command type it returns false and calls nothing.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

class StandInWXAPI implements IWXAPI {
	static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
	static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	static final String EXTRA_AUTH_CODE = "_wxapi_sendauth_resp_token";
	private static final String TAG = "WXAPI";

	/** The last request any instance sent. */
	static BaseReq lastRequest;

	private final String appId;

	StandInWXAPI(String appId) {
		this.appId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		Log.i(TAG, "registerApp " + appId);
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		Log.i(TAG, "sendReq appId=" + appId + " type=" + req.getType() + " transaction=" + req.transaction);
		lastRequest = req;
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null || !extras.containsKey(EXTRA_COMMAND_TYPE)) {
			return false;
		}
		BaseResp resp;
		int type = extras.getInt(EXTRA_COMMAND_TYPE);
		if (type == SendAuth.TYPE) {
			SendAuth.Resp authResp = new SendAuth.Resp();
			authResp.code = extras.getString(EXTRA_AUTH_CODE);
			resp = authResp;
		} else if (type == SendMessageToWX.TYPE) {
			resp = new SendMessageToWX.Resp();
		} else {
			return false;
		}
		resp.errCode = extras.getInt(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
		Log.i(TAG, "handleIntent " + resp);
		handler.onResp(resp);
		return true;
	}
}
