/*
 * Builds form-encoded POST requests for the app's server commands, runs each request on a new
 * background thread, and hands the reply back through a Handler as a success or error callback on
 * a CommonListener. getJson maps a command and a positional argument array to named form fields,
 * and uploadHead and getConstellationInfo follow the same pattern for a multipart file upload and
 * a second service URL. Each worker fills a Message with the command, the reply text and the
 * listener, then sets what to 0 or 1. mResultHandler turns that into onComplete or onError. Beacon
 * scanning on BeaFragmentActivity.mService is stopped before a getJson or uploadHead request and
 * restarted whenever a result message is handled.
 */
package com.rentaren.webservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rentaren.beacon.BeaFragmentActivity;
import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.listener.CommonListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 访问网络模块，然后通过handler回发到UI线程。
 */
public class WebService {
	
	private static final String TAG = "WebService";

	/**
	 * Monitor that getJson holds, along with this instance's own monitor, only while it checks the
	 * network and starts the worker thread; the HTTP exchange itself runs after both are released,
	 * so requests can still overlap.
	 */
	private Object lock = new Object();
	String result = null;

	/**
	 * Created with no Looper argument, so it is bound to the Looper of the thread that constructs
	 * this WebService, and listener callbacks run on that thread; msg.obj must be a CommonListener
	 * and the data Bundle must carry "cmd" and "result".
	 */
	protected Handler mResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every result message, including the no-network and getConstellationInfo
			// paths where scanning was never stopped, so startScan may be called while a scan is
			// already running.
			if(BeaFragmentActivity.mService!= null)
				BeaFragmentActivity.mService.startScan();
			CommonListener mCommonListener = (CommonListener) msg.obj;
			Bundle bundle = msg.getData();
			String cmd = bundle.getString("cmd");
			String result = bundle.getString("result");
			// Code 0 means the worker got a reply that is neither the timeout text nor the
			// no-response text; code 1 covers those two texts, thrown exceptions and the
			// no-network case; any other code is ignored after scanning restarts.
			switch (msg.what) {
			case 0:
				BeaconLog.i(TAG, "WebService ResultSuccess = 0");
				mCommonListener.onComplete(cmd, result);
				break;
			case 1:
				BeaconLog.i(TAG, "ResultError");
				// A null or empty result, as sent by the no-network path or by a worker that
				// failed before a reply was set, is replaced by the localized no-connection text
				// so onError always gets a readable message.
				if(result != null && !result.equals("")) {
					mCommonListener.onError(cmd, result);
				} else {
					mCommonListener.onError(cmd, BeaconApplication.mContext.getString(R.string.text_network_no_connect));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Captured once when the instance is created; workers compare replies against resource strings
	 * read from it, so the comparison uses this context's language.
	 */
	private Context mContext = BeaconApplication.mContext;

	/**
	 * Built once at construction, so later changes to Utils.WebServiceUrl do not affect this
	 * instance; uploadHead reads Utils.WebServiceUrl again on each call.
	 */
	private String PATH_STRING = Utils.WebServiceUrl + "/webtrade";

	public WebService() {
		Log.i(TAG,"webservice_path : " + PATH_STRING);
	}

	/**
	 * Expects arrData to hold, in a fixed order, the values that the branch for cmd reads by
	 * index. Too few entries throw ArrayIndexOutOfBoundsException inside the worker, which is
	 * reported as error code 1 with a null result. An unrecognised cmd sends only the five common
	 * fields.
	 */
	public synchronized void getJson(final String cmd, final String[] arrData, CommonListener mCommonListener) {
		synchronized (lock) {

			// Without a network the request is not started and scanning is left as is; the error
			// message is sent at once with an empty result, which the handler replaces with the
			// no-connection text.
			if (!Utils.checkNet(BeaconApplication.mContext)) {
				BeaconLog.i(TAG, "no net");
				Message msg = mResultHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("cmd", cmd);
				bundle.putString("result", "");
				msg.setData(bundle);
				msg.obj = mCommonListener;
				msg.what = 1;
				msg.sendToTarget();
				return;
			}
			if(BeaFragmentActivity.mService!= null)
				BeaFragmentActivity.mService.stopScan();
			// The worker owns its Message and Bundle; exactly one message is sent per request,
			// either after the reply is classified or from the catch block.
			new Thread() {
				@Override
				public void run() {
					String result = null; // each request thread keeps its own reply
					Message msg = mResultHandler.obtainMessage();
					Bundle bundle = new Bundle();
					try {
						// Common fields sent with every command. Branches below that put
						// "merchant_id", "city" or "cmd" again replace these values, since
						// HashMap.put overwrites. For example, CmdMapInfo sends arrData[0] as
						// merchant_id instead of "5", and CmdRecommendInfo sends arrData[4] as
						// city.
						Map<String, String> params = new HashMap<String, String>();
						params.put("executor", "inf");
						params.put("group", "app_req");
						params.put("merchant_id", "5");
						params.put("city", Utils.currentCityCode);
						params.put("cmd", cmd);
						// login
						if (cmd.equals(Utils.CmdLogin)) {
							params.put("phone", arrData[0]);
							params.put("password", arrData[1]);
						} else if (cmd.equals(Utils.CmdVeryficode)) {
							params.put("phone", arrData[0]);
						} else if (cmd.equals(Utils.CmdVeryficationcode)) {
							params.put("telephone", arrData[0]);
							params.put("type", arrData[1]);
							params.put("idcode", arrData[2]);
						} else if (cmd.equals(Utils.CmdCheckIfInvited)) {
							params.put("invitation_code", arrData[0]);
							params.put("mobile_phone", arrData[1]);
						} else if (cmd.equals(Utils.CmdInvite)) {
							params.put("inviter_phone", arrData[0]);
							params.put("invitee_phone", arrData[1]);
						} else if (cmd.equals(Utils.CmdRegedit)) {
							params.put("phone", arrData[0]);
							params.put("nickname", arrData[1]);
							params.put("password", arrData[2]);
							params.put("mobile_type", arrData[3]);
							params.put("mobile_version", arrData[4]);
							params.put("mail", arrData[5]);
							params.put("idcode", arrData[6]);
							params.put("verification_code", arrData[7]);
						} else if (cmd.equals(Utils.CmdUpdateUserInfo)) {
							params.put("alterdata",arrData[0]);
							params.put("idcode",arrData[1]);
							params.put("app_user_id",arrData[2]);
						} else if (cmd.equals(Utils.CmdModifyPwd)) {
							params.put("idcode",arrData[0]);
							params.put("app_user_id",arrData[1]);
							params.put("new_password",arrData[2]);
							params.put("old_password",arrData[3]);
						} else if (cmd.equals(Utils.CmdResetPwd)) {
							params.put("new_password",arrData[0]);
							params.put("phone",arrData[1]);
							params.put("idcode",arrData[2]);
							params.put("verification_code",arrData[3]);
						} else if (cmd.equals(Utils.CmdHomePage)) {
							params.put("idcode",arrData[0]);
							params.put("app_user_id",arrData[1]);
						} else if (cmd.equals(Utils.CmdDetail)) {
							params.put("commodity_id",arrData[0]);
							params.put("app_user_id",arrData[1]);
							params.put("idcode",arrData[2]);
							params.put("phone",arrData[3]);
						} else if (cmd.contains(Utils.CmdLog)) {
							params.put("cmd",Utils.CmdLog);
							params.put("app_user_id",arrData[0]);
							params.put("shop_id",arrData[1]);
							params.put("commodity_id",arrData[2]);
							params.put("operate_type",arrData[3]);
							params.put("idcode",arrData[4]);
						} else if (cmd.equals(Utils.CmdGetMessage)) {
							params.put("idcode",arrData[0]);
							params.put("app_user_id",arrData[1]);
							params.put("uuid",arrData[2]);
							params.put("major",arrData[3]);
							params.put("minor",arrData[4]);
							params.put("sensing_range",arrData[5]);
							params.put("not_automatic",arrData[6]);
							params.put("sensing_type",arrData[7]);
							params.put("merchant_id",arrData[8]);
						} else if (cmd.equals(Utils.CmdGetContent)) {
							params.put("catagory_id",arrData[0]);
							params.put("req_page",arrData[1]);
							params.put("page_size",arrData[2]);
							params.put("idcode",arrData[3]);
							params.put("phone",arrData[4]);
							params.put("module",arrData[5]);
							// keyWord is optional; a six-entry array sends the first six fields
							// only, and entries past index 6 are ignored.
							if(arrData.length > 6)
							params.put("keyWord",arrData[6]);
						} else if (cmd.equals(Utils.CmdOldPackage)||cmd.equals(Utils.CmdNewPackage)) {
							params.put("boderTime", arrData[0]);
							params.put("phone", arrData[1]);
							params.put("idcode",arrData[2]);
						} else if (cmd.equals(Utils.CmdBeaconInfo)) {
							params.put("idcode",arrData[0]);
						} else if (cmd.equals(Utils.CmdSignIn)) {
							params.put("app_user_id",arrData[0]);
							params.put("message_id",arrData[1]);
						} else if (cmd.equals(Utils.CmdClock)) {
							params.put("app_user_id", arrData[0]);
							params.put("uuid", arrData[1]);
							params.put("major", arrData[2]);
							params.put("minor", arrData[3]);
							params.put("sensing_range", arrData[4]);
							params.put("idcode", arrData[5]);
						} else if (cmd.equals(Utils.CmdOldCommentInfo)||cmd.equals(Utils.CmdNewCommentInfo)) {
							params.put("merchant_id",arrData[0]);
							params.put("group_id",arrData[1]);
							params.put("app_user_id",arrData[2]);
							params.put("idcode",arrData[3]);
							params.put("boderTime",arrData[4]);
							params.put("earliest_list_num",arrData[5]);
						} else if (cmd.equals(Utils.CmdSubmitComment)) {
							params.put("app_user_id",arrData[0]);
							params.put("comment_content",arrData[1]);
							params.put("target_lock_record_id",arrData[2]);
							params.put("target_user_id",arrData[3]);
							params.put("group_id",arrData[4]);
							params.put("idcode",arrData[5]);
						} else if (cmd.equals(Utils.CmdCategory)) {
							params.put("merchant_id",arrData[0]);
							params.put("app_user_id",arrData[1]);
							params.put("idcode",arrData[2]);
						} else if (cmd.equals(Utils.CmdMsgDetail)) {
							params.put("message_config_id",arrData[0]);
							params.put("send_type",arrData[1]);
							params.put("app_user_id",arrData[2]);
							params.put("idcode",arrData[3]);
						} else if (cmd.equals(Utils.CmdMsgList)) {
							params.put("app_user_id",arrData[0]);
							params.put("idcode",arrData[1]);
						} else if (cmd.equals(Utils.CmdAddScore)) {
							params.put("app_user_id",arrData[0]);
							params.put("score_increment",arrData[1]);
							params.put("idcode",arrData[2]);
						} else if (cmd.equals(Utils.CmdOnline)) {
							params.put("app_user_id",arrData[0]);
							params.put("idcode",arrData[1]);
						} else if (cmd.equals(Utils.CmdLottery)) {
							params.put("app_user_id",arrData[0]);
							params.put("idcode",arrData[1]);
						} else if (cmd.equals(Utils.CmdPrepairLottery)) {
							params.put("app_user_id",arrData[0]);
							params.put("idcode",arrData[1]);
						} else if (cmd.equals(Utils.CmdLotteryResult)) {
							params.put("app_user_id",arrData[0]);
							params.put("lottery_id",arrData[1]);
							params.put("uuid",arrData[2]);
							params.put("major",arrData[3]);
							params.put("minor",arrData[4]);
							params.put("sensing_range",arrData[5]);
							params.put("idcode",arrData[6]);
						} else if (cmd.equals(Utils.CmdBeaconTrace)) {
							params.put("app_user_id",arrData[0]);
							params.put("interval",arrData[1]);
							params.put("mobile_type",arrData[2]);
							params.put("mobile_version",arrData[3]);
							params.put("idcode",arrData[4]);
							params.put("jsondata",arrData[5]);
						} else if (cmd.equals(Utils.CmdLotteryHistory)) {
							params.put("app_user_id",arrData[0]);
							params.put("idcode",arrData[1]);
						} else if (cmd.equals(Utils.CmdNewAward) ||cmd.equals(Utils.CmdOldAward)) {
							params.put("boderTime",arrData[0]);
							params.put("idcode",arrData[1]);
						} else if (cmd.equals(Utils.CmdAddComment)) {
							params.put("app_user_id",arrData[0]);
							params.put("target_record_id",arrData[1]);
							params.put("comment_type",arrData[2]);
							params.put("comment_content",arrData[3]);
							params.put("mobile_type",arrData[4]);
							params.put("mobile_version",arrData[5]);
							params.put("idcode",arrData[6]);
						} else if (cmd.equals(Utils.CmdMyScore)) {
							params.put("app_user_id",arrData[0]);
							params.put("idcode",arrData[1]);
						} else if (cmd.equals(Utils.CmdFindPwd)) {
							params.put("phone",arrData[0]);
							params.put("mail",arrData[1]);
							params.put("idcode",arrData[2]);
						} else if (cmd.equals(Utils.CmdVerifyReceiver)) {
							params.put("phone",arrData[0]);
							params.put("mail",arrData[1]);
							params.put("verify_code",arrData[2]);
							params.put("idcode",arrData[3]);
						} else if (cmd.equals(Utils.CmdAppVersion)) {
							params.put("os_type",arrData[0]);
							params.put("idcode",arrData[1]);
						} else if (cmd.equals(Utils.CmdPrepareClock)) {
							params.put("app_user_id",arrData[0]);
							params.put("idcode",arrData[1]);
							params.put("uuid",arrData[2]);
							params.put("major",arrData[3]);
							params.put("minor",arrData[4]);
						} else if (cmd.equals(Utils.CmdClockList) || cmd.equals(Utils.CmdEntrance)) {
							params.put("app_user_id", arrData[0]);
							params.put("idcode",arrData[1]);
						} else if (cmd.equals(Utils.CmdEntranceGuard)) {
							params.put("app_user_id", arrData[0]);
							params.put("uuid", arrData[1]);
							params.put("major", arrData[2]);
							params.put("minor", arrData[3]);
							params.put("idcode", arrData[4]);
						} else if(cmd.contains(Utils.CmdDiscovery)){
							params.put("cmd",Utils.CmdDiscovery);
							params.put("module",arrData[0]);
							params.put("city",arrData[1]);
							params.put("category_name",arrData[2]);
							params.put("zone_name",arrData[3]);
							params.put("longitude",arrData[4]);
							params.put("latitude",arrData[5]);
							params.put("req_page",arrData[6]);
							params.put("idcode",arrData[7]);
						} else if(cmd.equals(Utils.CmdFetchShopComment)) {
							params.put("target_shop_id",arrData[0]);
							params.put("comment_type",arrData[1]);
							params.put("idcode",arrData[2]);
						} else if(cmd.equals(Utils.CmdSubmitShopComment)) {
							params.put("app_user_id",arrData[0]);
							params.put("target_shop_id",arrData[1]);
							params.put("target_record_id",arrData[2]);
							params.put("comment_content",arrData[3]);
							params.put("target_user_id",arrData[4]);
							params.put("comment_type",arrData[5]);
							params.put("idcode",arrData[6]);
						} else if(cmd.equals(Utils.CmdHomePageCommodityList)) {
							params.put("city",arrData[0]);
							params.put("idcode",arrData[1]);
						} else if(cmd.equals(Utils.CmdComodityByShop)) {
							params.put("commodity_id",arrData[0]);
							params.put("shop_id",arrData[1]);
							params.put("longitude",arrData[2]);
							params.put("latitude",arrData[3]);
							params.put("idcode",arrData[4]);
						} else if(cmd.equals(Utils.CmdComodityDetail)) {
							params.put("app_user_id",arrData[0]);
							params.put("shop_id",arrData[1]);
							params.put("longitude",arrData[2]);
							params.put("latitude",arrData[3]);
							params.put("city",arrData[4]);
							params.put("commodity_id",arrData[5]);
							params.put("idcode",arrData[6]);
						} else if(cmd.equals(Utils.CmdQueryShop)) {
							params.put("commodity_id",arrData[0]);
							params.put("longitude",arrData[1]);
							params.put("latitude",arrData[2]);
							params.put("idcode",arrData[3]);
						} else if(cmd.equals(Utils.CmdFindCommodity)) {
							params.put("longitude",arrData[0]);
							params.put("latitude",arrData[1]);
							params.put("req_page",arrData[2]);
							params.put("commodity_name",arrData[3]);
							// The array length selects the variant: six entries add idcode and
							// app_user_id, eight entries add module, category_name, zone_name and
							// idcode. Any other length sends only longitude, latitude, req_page
							// and commodity_name.
							if(arrData.length == 6) {
								params.put("idcode",arrData[4]);
								params.put("app_user_id",arrData[5]);
							}
							if(arrData.length == 8) {
								params.put("module",arrData[4]);
								params.put("category_name",arrData[5]);
								params.put("zone_name",arrData[6]);
								params.put("idcode",arrData[7]);
							}
						} else if(cmd.equals(Utils.CmdShopZone)) {
							params.put("city_id",arrData[0]);
							params.put("idcode",arrData[1]);
						} else if(cmd.equals(Utils.CmdQueryCouponinfo)) {
							params.put("city",arrData[0]);
							params.put("idcode",arrData[1]);
						} else if(cmd.equals(Utils.CmdMyComment)) {
							params.put("app_user_id", arrData[0]);
							params.put("boderTime",arrData[1]);
							params.put("idcode",arrData[2]);
						} else if(cmd.equals(Utils.CmdMyEntrance)) {
							params.put("app_user_id", arrData[0]);
							params.put("idcode",arrData[1]);
						} else if(cmd.equals(Utils.CmdNavTrace)) {
							params.put("app_user_id", arrData[0]);
							params.put("nav_pic_id",arrData[1]);
							params.put("jsondata",arrData[2]);
							params.put("idcode",arrData[3]);
						} else if(cmd.equals(Utils.CmdMapInfo)) {
							params.put("merchant_id", arrData[0]);
							params.put("idcode",arrData[1]);
						} else if(cmd.equals(Utils.CmdUpgradeChannel)) {
							params.put("version", arrData[0]);
							params.put("softwareName", arrData[1]);
							params.put("channelNo", arrData[2]);
							params.put("idcode", arrData[3]);
						} else if(cmd.equals(Utils.CmdStartPage)) {
							params.put("channelNo", arrData[0]);
						} else if(cmd.equals(Utils.CmdOtherLogin)) {
							params.put("code", arrData[0]);
						} else if(cmd.equals(Utils.CmdRecommendInfo)) {
							params.put("cat_name", arrData[0]);
							params.put("area", arrData[1]);
							params.put("longitude", arrData[2]);
							params.put("latitude", arrData[3]);
							params.put("city", arrData[4]);
							params.put("req_page", arrData[5]);
							params.put("is_ticket", arrData[6]);
						}
						BeaconLog.i(TAG, "result start cmd = " + cmd);
						// Blocks this worker thread until the server replies, a timeout hits, or
						// an exception is turned into one of the two error texts; it returns null
						// for a non-200 status.
						result = sendPostRequestandResponse(PATH_STRING,
								params, "UTF-8");
						BeaconLog.i(TAG, "result end");
						bundle.putString("cmd", cmd);
						bundle.putString("result", result);
						msg.setData(bundle);
						msg.obj = mCommonListener;
						// Errors are found by comparing the reply text with the two localized
						// messages that sendPostRequestandResponse returns on failure. A null
						// reply makes this equals call throw, so control goes to the catch block,
						// which sends code 1 with a null result.
						if (result.equals(mContext
								.getString(R.string.text_time_out))
								|| result
										.equals(mContext
												.getString(R.string.text_service_not_response))) {
							msg.what = 1;
						} else {
							msg.what = 0;
						}
						msg.sendToTarget();
					} catch (Exception e) {
						BeaconLog.e(TAG, e.toString());
						BeaconLog.i(TAG, "catch result=" + result);
						bundle.putString("cmd", cmd);
						bundle.putString("result", result);
						msg.setData(bundle);
						msg.obj = mCommonListener;
						msg.what = 1;
						msg.sendToTarget();
					}
				}
			}.start();

		}
	}
	
	/**
	 * Sends the file as a multipart part named "file" together with the current user's id to the
	 * upload endpoint. Unlike getJson it neither checks the network nor takes the lock, and it
	 * classifies the reply with the same two error texts.
	 */
	public void uploadHead(final String cmd, final File f,CommonListener mCommonListener) {
		if(BeaFragmentActivity.mService!= null)
			BeaFragmentActivity.mService.stopScan();
		new Thread() {
			@Override
			public void run() {
				String result = null; // each request thread keeps its own reply
				// The user id comes from the application object's mUserInfo at the time the worker
				// runs, not at the time uploadHead is called.
				BeaconApplication mApplication = ((BeaconApplication) mContext.getApplicationContext());
				String path = Utils.WebServiceUrl + "/fileUpLoad.go";
				// 请求普通信息
				MultipartEntity mpEntity = new MultipartEntity();
				Log.i("CutImageActivity", "id=" + mApplication.mUserInfo.getStrId());
				try {
					// The StringBody constructor can throw UnsupportedEncodingException; the outer
					// catch turns that into the no-response text, so the request is never sent in
					// that case.
					StringBody par = new StringBody(mApplication.mUserInfo.getStrId());
					mpEntity.addPart("app_user_id", par);
					FileBody file = new FileBody(f);
					mpEntity.addPart("file", file);
					HttpPost post = new HttpPost(path);
					post.setEntity(mpEntity);
					DefaultHttpClient dhc = new DefaultHttpClient();
					// the same timeouts as the other requests
					dhc.getParams().setParameter("http.connection.timeout", 15000);
					dhc.getParams().setParameter("http.socket.timeout", 15000);
					try {
						Log.i("CutImageActivity", "start");
						HttpResponse response = dhc.execute(post);

						response.getEntity();
						// Only status 200 yields the body as the result; any other status becomes
						// the no-response text, which the check below reports as error code 1.
						if (response.getStatusLine().getStatusCode() == 200) {
							result =  EntityUtils.toString(response.getEntity(),"UTF-8");
						} else {
							result = BeaconApplication.mContext
									.getString(R.string.text_service_not_response);
						}
						Log.i("CutImageActivity", "end");
					} catch (ConnectTimeoutException e) {
						BeaconLog.e(TAG, "ConnectTimeoutException");
						result = BeaconApplication.mContext
								.getString(R.string.text_time_out);
						e.printStackTrace();

					} catch (Exception e) {
						BeaconLog.e(TAG, "not response");
						result = BeaconApplication.mContext
								.getString(R.string.text_service_not_response);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					result =  BeaconApplication.mContext
							.getString(R.string.text_service_not_response);
				}
				Message msg = mResultHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("cmd", cmd);
				bundle.putString("result", result);
				msg.setData(bundle);
				msg.obj = mCommonListener;
				// result always holds a string here, because every path above assigns one, so this
				// comparison never sees null; a body equal to either error text is also reported
				// as an error.
				if(result.equals(mContext.getString(R.string.text_time_out)) || result.equals(mContext.getString(R.string.text_service_not_response))) {
					msg.what = 1;
				}else {
					msg.what = 0;
				}
				msg.sendToTarget();
				
			}
		}.start();
	}
	
	
	/**
	 * Posts fun, id and format=json to Utils.AstroUrl instead of the main server, without the
	 * common fields, the network check or stopping the scan, and reports through the same handler
	 * codes as getJson.
	 */
	public void getConstellationInfo(final String cmd,final String id,CommonListener mCommonListener) {
		new Thread() {
			@Override
			public void run() {
				String result = null; // each request thread keeps its own reply
				Message msg = mResultHandler.obtainMessage();
				Bundle bundle = new Bundle();
				try {
					Map<String, String> params = new HashMap<String, String>();

							params.put("fun", cmd);
							params.put("id", id);
							params.put("format", "json");

					
						// A non-200 status returns null, so the equals call below throws and the
						// catch block sends code 1 with a null result, which the handler replaces
						// with the no-connection text.
						result = sendPostRequestandResponse(Utils.AstroUrl,
								params, "UTF-8");
						bundle.putString("cmd", cmd);
						bundle.putString("result", result);
						msg.setData(bundle);
						msg.obj = mCommonListener;
						if (result.equals(mContext
								.getString(R.string.text_time_out))
								|| result
										.equals(mContext
												.getString(R.string.text_service_not_response))) {
							msg.what = 1;
						} else {
							msg.what = 0;
						}
						msg.sendToTarget();
				} catch (Exception e) {
					BeaconLog.i(TAG, "ConstellationInfo catch result=" + result);
					bundle.putString("cmd", cmd);
					bundle.putString("result", result);
					msg.setData(bundle);
					msg.obj = mCommonListener;
					msg.what = 1;
					msg.sendToTarget();
				}
				
			}
		}.start();
	}
	
	/**
	 * Returns the UTF-8 body for status 200, the localized timeout text on a connect timeout, and
	 * the no-response text on any other exception. It returns null for a non-200 status, and also
	 * when params is null or empty, in which case no request is made. A new DefaultHttpClient is
	 * created per call, with 15000 ms connect and socket timeouts.
	 */
	private String sendPostRequestandResponse(String path,
			Map<String, String> params, String enc) {
		if (params != null && !params.isEmpty()) {
			// add params
			String text = "";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				list.add(new BasicNameValuePair(entry.getKey(), entry
						.getValue()));

				// passwords are masked in the logged url
				text += entry.getKey() + "="
						+ (entry.getKey().contains("password") ? "***" : entry.getValue()) + "&";
			}
			// Used only for the log line. The HashMap order is not fixed and a trailing "&" is
			// kept, so {cmd=x, password=p} may log as "path?password=***&cmd=x&". The request body
			// is built from list, not from this text.
			text = path + "?" + text;
			BeaconLog.i(Utils.TAG,"url=" + text);
			// http post
			try {
				HttpPost post = new HttpPost(path);
				if (list != null) {
					// 编码统一设成utf-8
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list,
							"UTF-8");
					post.setEntity(entity);
				}
				long time = System.currentTimeMillis();
				BeaconLog.i(TAG,"http start");
				DefaultHttpClient client = new DefaultHttpClient();
				// use timeout
				client.getParams().setParameter(
						"http.connection.timeout", 15000);
				client.getParams()
						.setParameter("http.socket.timeout", 15000);

				// Runs on the caller's thread and blocks it; every caller in this class calls it
				// from a worker thread.
				HttpResponse response = client.execute(post);
				time = System.currentTimeMillis()-time;
				BeaconLog.i(TAG,"http end loading time=" + time);
				if (response.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(response.getEntity(),"UTF-8");
				}
			} catch (ConnectTimeoutException e) {
				BeaconLog.e(TAG, "ConnectTimeoutException");
				String result = BeaconApplication.mContext
						.getString(R.string.text_time_out);
				e.printStackTrace();
				return result;
			} catch (Exception e) {
				BeaconLog.e(TAG,"not response");
				return BeaconApplication.mContext
						.getString(R.string.text_service_not_response);
			}
		}
		// Reached when params is null or empty, or when the status is not 200; callers must handle
		// null before calling methods on the reply.
		return null;
	}
	
	
}
