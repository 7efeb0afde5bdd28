/*
 * Handles push broadcasts from the JPush library and two in-app reply-comment actions, branching
 * on the intent action in onReceive. For a received notification, the JSON in its extras picks a
 * follow-up by noticeType: "door" sends an entrance request and posts a notification, "notice"
 * only posts one, and "beaconInfo" rebroadcasts UPDATE_BEACON_INFO inside the package. Custom
 * messages go to processCustomMessage. Depending on Utils.isBackgrounder, it either posts a system
 * notification through sendNotification or rebroadcasts the bundle under ReplyComment or
 * BuyReplyComment. The last two branches of onReceive handle those same actions and open
 * CommentAlertDialog. mApplication is refreshed on every broadcast, and the helpers and
 * mCommonListener read it.
 */
package com.rentaren.beacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.rentaren.listener.CommonListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	
	private static final String TAG = "JPush";
	/**
	 * Action of the package-scoped broadcast sent when a notification's noticeType is
	 * "beaconInfo"; whatever reacts to that update must filter on this exact string.
	 */
	public static final String UPDATE_BEACON_INFO = "updatebeaconinfo";
	/**
	 * Reassigned at the top of each onReceive, so addNotification, processCustomMessage and
	 * mCommonListener all see the application object from the latest broadcast.
	 */
	BeaconApplication mApplication;
	/**
	 * Compared with comment_type in a custom message, and also passed as the "type" extra to
	 * CommentAlertDialog so it knows which kind of comment was replied to.
	 */
	private int RankCommentType = 1;
	private int BuyCommentType = 2;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Must run before any branch, because every helper and the listener dereference
		// mApplication.
		mApplication = (BeaconApplication)context.getApplicationContext();
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
			        
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			processCustomMessage(context, bundle);
			
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
            String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
            String alert = bundle.getString(JPushInterface.EXTRA_ALERT);
            String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            String extraValue = bundle.getString(JPushInterface.EXTRA_EXTRA);
			// getInt returns 0 when the key is missing, so such a notification is cleared and
			// re-posted under id 0.
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			// Removes the notification JPush displayed; addNotification then posts the app's own
			// under the same id, with a target chosen by noticeType.
			JPushInterface.clearNotificationById(context, notifactionId); 
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: "+ notifactionId+",title="+title+",alert="+alert+",value="+extraValue+",msg="+msg);
			try {
				// A parse failure or a missing noticeType key lands in the catch below, and
				// nothing else happens for this notification.
				JSONObject root = new JSONObject(extraValue);
				String noticeType = root.getString("noticeType");
				if(noticeType.equals("door"))
				{
					if(mApplication.mUserInfo!=null){
						// Request arguments are the user id and Utils.getHttpCode();
						// mCommonListener handles the reply later, so the notification below is
						// posted before the entrance code arrives, and also when no user is logged
						// in.
						String[] arrData = {mApplication.mUserInfo.getStrId(),Utils.getHttpCode()};
						BeaconApplication.mWebService.getJson(Utils.CmdEntrance, arrData,mCommonListener);
					}
					addNotification(context,notifactionId,bundle);
				}
				if(noticeType.equals("notice"))
				{
					addNotification(context,notifactionId,bundle);
				}
				if(noticeType.equals("beaconInfo"))
				{
					Intent msgIntent=new Intent(UPDATE_BEACON_INFO);
					// setPackage limits delivery to receivers inside this app.
					msgIntent.setPackage(context.getPackageName());
					context.sendBroadcast(msgIntent);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
		} 
		else if(SignInFirstActivity.ReplyComment.equals(intent.getAction()))
		{
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
			// This bundle is the one processCustomMessage forwarded, so EXTRA_EXTRA still holds
			// the original message JSON.
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			try {
				JSONObject root = new JSONObject(extras);
				// Only the user who was replied to (tag_user_id) gets the dialog, and only while
				// no CommentAlertDialog is open and SignInFirstActivity is not showing; both
				// checks read static flags.
				String tagId = root.getString("tag_user_id");
				//把当前的用户id与tagid比较，如果当前用户是被回复的用户，则可以存在
				if(tagId.equals(mApplication.mUserInfo.getStrId()))
				{
					// 如果没有弹出对话框,并SignInFirstActivity不在最前端
					if(!CommentAlertDialog.isOpenDialog&&!SignInFirstActivity.isShow)
					{
						String text = root.getString("nick_name")+"回复了您的排行榜评论。";
						Intent i = new Intent(context, CommentAlertDialog.class);
						// The whole bundle is copied so the dialog gets the original extras;
						// "text" is nick_name plus a fixed suffix.
						i.putExtras(bundle);
						i.putExtra("text", text);
						i.putExtra("type", RankCommentType);
						// NEW_TASK is required to start an activity from a receiver's context;
						// CLEAR_TOP removes activities above an existing CommentAlertDialog in its
						// task.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
					}
				}
			} catch (Exception e) {
				
			}
		}
		else if(BuyCommentActivity.BuyReplyComment.equals(intent.getAction()))
		{
			// Same flow as the ranking branch, but gated on BuyCommentActivity.isShow and tagged
			// with BuyCommentType.
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			try {
				JSONObject root = new JSONObject(extras);
				String tagId = root.getString("tag_user_id");
				//把当前的用户id与tagid比较，如果当前用户是被回复的用户，则可以存在
				if(tagId.equals(mApplication.mUserInfo.getStrId()))
				{
					// 如果没有弹出对话框,并BuyCommentActivity不在最前端
					if(!CommentAlertDialog.isOpenDialog&&!BuyCommentActivity.isShow)
					{
						String text = root.getString("nick_name")+"回复了您的商店评论。";
						Intent i = new Intent(context, CommentAlertDialog.class);
						i.putExtras(bundle);
						i.putExtra("text", text);
						i.putExtra("type", BuyCommentType);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
					}
				}
			} catch (Exception e) {
				
			}
		}
	}
	/**
	 * The default target is IndexActivity. A logged-in user is sent to BeaFragmentActivity for
	 * "door", or to MessageDetailActivity for "notice". The notification id doubles as the
	 * PendingIntent request code, so each id keeps its own intent and FLAG_UPDATE_CURRENT
	 * refreshes its extras.
	 */
	public void addNotification(Context context, int id,Bundle bundle) {
		String alert = bundle.getString(JPushInterface.EXTRA_ALERT);
		String extraValue = bundle.getString(JPushInterface.EXTRA_EXTRA);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher, alert,
				System.currentTimeMillis());
		// FLAG_AUTO_CANCEL removes the notification once it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		Intent i= new Intent(context,IndexActivity.class);
		try {
			JSONObject root = new JSONObject(extraValue);
			String noticeType = root.getString("noticeType");
			if(noticeType.equals("door"))
			{
				// For "door", both possible targets receive the full push bundle as extras.
				if(mApplication.mUserInfo!=null)
				{
				i= new Intent(context, BeaFragmentActivity.class);
				
				}
				else
				{
					i= new Intent(context, IndexActivity.class);
				}
				i.putExtras(bundle); // 添加参数  
			}
			if(noticeType.equals("notice"))
			{
				String cId = root.getString("messageId");
				// A non-numeric messageType throws NumberFormatException, which this catch does
				// not cover; it reaches the catch(Exception) in onReceive, and no notification is
				// posted.
				int messageType=Integer.parseInt(root.getString("messageType"));
				if(mApplication.mUserInfo!=null)
				{
					i= new Intent(context, MessageDetailActivity.class);
					i.putExtra("cId", cId);
					// type 0 and msgType are passed alongside the message id cId.
					i.putExtra("type", 0);
					i.putExtra("msgType", messageType);
				}
				else
				{
					i= new Intent(context, IndexActivity.class);	
				}
				
			}
			
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					id, i, PendingIntent.FLAG_UPDATE_CURRENT);
			// The alert text is the title, and the body is left empty.
			notification.setLatestEventInfo(context, alert, "", contentIntent);
			nm.notify(id, notification);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Uses fixed id and request code 1, so each new comment notification replaces the previous one
	 * and overwrites its extras; cls chooses the activity opened on tap.
	 */
	public void sendNotification(Context context,Bundle bundle,String text,Class<?> cls)
	{
		BeaconLog.i(Utils.TAG, "text="+text);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher, text,
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent i = new Intent(context, cls);
		i.putExtras(bundle); // 添加参数  
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
				i, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, text, "", contentIntent);
		nm.notify(1, notification);
	}
	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		// Notification id is read as an int and connection change as a boolean; every other key is
		// read with getString, which yields null for values that are not strings.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}
			else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	private void processCustomMessage(Context context, Bundle bundle) {
			// The whole message is ignored when no user is logged in.
			if(mApplication.mUserInfo!=null)
			{
				String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
				try {
					JSONObject root = new JSONObject(extras);
					// tag_user_id is the user being replied to and comment_user_id is the one
					// replying; a missing key throws JSONException and the message is dropped.
					String tagId = root.getString("tag_user_id");
					//把当前的用户id与tagid比较，如果当前用户是被回复的用户，则可以存在
					String commentId = root.getString("comment_user_id");
					//把当前的用户id与tagid比较，如果当前用户是回复的用户，则可以存在
					int commentType = root.getInt("comment_type");
					// Example: with comment_type 1 and group_id 5, if Utils.isBackgrounder is true
					// and tag_user_id equals the current id, a notification opens
					// SignInFirstActivity. Otherwise, if comment_user_id differs from the current
					// id, a ReplyComment broadcast follows, and onReceive then decides on the
					// dialog. A group_id of 0 drops the message.
					if(commentType==RankCommentType)
					{
						//如果有排行榜Id
						int groupId= root.getInt("group_id");
						if(groupId!=0)
						{
							if(Utils.isBackgrounder){
								//tagId=当前用户id
								if(tagId.equals(mApplication.mUserInfo.getStrId()))
								{
									String text = root.getString("nick_name")+"回复了您的排行榜评论。";
									sendNotification(context,bundle,text,SignInFirstActivity.class);
								}
							}
							else{
								//如果回复用户与当前用户不是同一个，则发通知
								if(!commentId.equals(mApplication.mUserInfo.getStrId())){
									Intent msgIntent=new Intent(SignInFirstActivity.ReplyComment);
									msgIntent.setPackage(context.getPackageName());
									// The whole bundle is forwarded so the ReplyComment branch can
									// re-parse EXTRA_EXTRA.
									msgIntent.putExtras(bundle);
									context.sendBroadcast(msgIntent);}
							}
						}
					}
					else if(commentType==BuyCommentType)
					{
						// Unlike ranking comments, shop comments need no group_id.
						if(Utils.isBackgrounder){
							if(tagId.equals(mApplication.mUserInfo.getStrId()))
							{
								String text = root.getString("nick_name")+"回复了您的商店评论。";
								sendNotification(context,bundle,text,BuyCommentActivity.class);
							}
						}
						else{
							BeaconLog.i(Utils.TAG,"commentId="+commentId+",mApplication.mUserInfo.getStrId()="+mApplication.mUserInfo.getStrId());
							//如果回复用户与当前用户不是同一个，则发通知;
							if(!commentId.equals(mApplication.mUserInfo.getStrId())){
								Intent msgIntent=new Intent(BuyCommentActivity.BuyReplyComment);
								msgIntent.setPackage(context.getPackageName());
								msgIntent.putExtras(bundle);
								context.sendBroadcast(msgIntent);
							}
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}

	
	/**
	 * Handles the CmdEntrance reply: errors are ignored, and a success stores entrance_code
	 * through setOpenDoor if a user is still logged in.
	 */
	private CommonListener mCommonListener = new CommonListener() {
		
		@Override
		public void onError(String cmd, String message) {

		}

		@Override
		public void onComplete(String cmd, String result) {
			BeaconLog.i(Utils.TAG,"result="+result);
			try {
				JSONObject root = new JSONObject(result);
				JSONObject resultObj = root.optJSONObject("result");
				// optBoolean falls back to false, so a reply without "success" is treated as a
				// failure.
				Boolean isSuccess = resultObj.optBoolean("success");
				String message = resultObj.optString("message");
				if(isSuccess)
				{
					String entranceCode= resultObj.optString("entrance_code");
					if(mApplication.mUserInfo!=null)
					{
						mApplication.mUserInfo.setOpenDoor(entranceCode);
					}
					BeaconLog.i(Utils.TAG,"entranceCode="+entranceCode);
				}
			
			}
				catch(Exception e)
				{
					
				}
		}
	};

}
