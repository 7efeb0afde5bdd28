/*
 * Group chat screen: fetches the list of groups, picks one (the group named in a push
 * notification's extras, else the first), then loads that group's comments and its "earliest"
 * ranking and shows them newest first in a pull-to-refresh list. Load requests, replies and group
 * switches all go through loadData and mWebService.getJson, and every response returns to
 * onComplete or onError, where the cmd string selects the branch. Sent messages appear at once
 * with a loading state and are kept in sendList until a submit response updates them. Replies
 * pushed while the screen is open arrive through a broadcast receiver and are put at the top of
 * listData.
 */
package com.rentaren.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.rentaren.beacon.chat.ChatMsgEntity;
import com.rentaren.beacon.chat.ChatMsgViewAdapter;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.listener.OnRefreshListener;
import com.rentaren.po.ClockGroupInfo;
import com.rentaren.po.RankInfo;
import com.rentaren.utils.ImageManager2;
import com.rentaren.view.ChatListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInFirstActivity extends BaseActivity implements 
	ITabButtonOnClickListener, BtnResetLoadOnClickListener, ChatMsgViewAdapter.LongClickListener{//event's listener

	private ImageView mImgGroup[] = new ImageView[2];//显示的组
	LinearLayout mListLayout;
	private ChatListView mListView;//聊天显示部分
	private ChatMsgViewAdapter mAdapter;//聊天适配器
	private List<ChatMsgEntity> listData = new ArrayList<ChatMsgEntity>();//聊天数据
	/**
	 * updateState always takes entry 0, so each submit response is matched to the oldest message
	 * still pending.
	 */
	private List<ChatMsgEntity> sendList = new ArrayList<ChatMsgEntity>();//发送中的消息，按发送顺序
	int currentPage = 1;//当前页
	int pageSize = 10;//每一页的条数
	private EditText mEditTextContent;//聊天内容	
	PopupWindow pw; //弹框
	String  currentCmd = Utils.CmdOldCommentInfo;//请求的命令	
	/**
	 * Empty means a fresh load, and onComplete then clears listData. Otherwise it holds the date
	 * of the oldest shown comment, and the fetched older comments are added after it.
	 */
	String boderTime = "";//起始时间以最新的时间与最旧的时间来区别
	/**
	 * Set from the first "earliest" record of each comment response and sent with every new
	 * comment.
	 */
	String targetLockRecordId = "0";//目标id
	/**
	 * "0" means no reply target. It is set by the popup's reply action and reset by hideSoftInput
	 * once the input is empty.
	 */
	String targetUserId = "0";//转发id
	ClockGroupInfo currentGroup;//当前群
	List<RankInfo> rankList = new ArrayList<RankInfo>();//排行集合
	List<ClockGroupInfo> groupList = new ArrayList<ClockGroupInfo>();//组合集合
	private int StateSuccess = 0;
	private int StateFail = -1;
	private int StateLoading = 1;
	/**
	 * Passed as the last field of each comment request.
	 */
	private int earliestCount = 3;//最早的条数
	/**
	 * Index into listData, taken from the long-pressed list position minus one.
	 */
	private int sendId = 0;//转发联系人在列表中的位置
	private String sendName = "";//转发地联系人name
	/**
	 * Comment to scroll to after the next showData; onCreate fills it from push extras, and a
	 * refresh or a successful scroll clears it.
	 */
	private String commentId = "";//消息推送id	
	/**
	 * Group requested by push extras; -1 means none, so showCurrentGroupData picks the first
	 * group.
	 */
	private int groupId = -1;
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean isShow = false;
	
	public static String ReplyComment = "ReplyComment";
	
	/**
	 * Handles a ReplyComment broadcast with push extras in JSON: it drops replies for other groups
	 * and puts the rest at index 0, the newest end. Any parse failure only prints the stack trace.
	 */
	private BroadcastReceiver mReplyReceiver = new BroadcastReceiver() {
		
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {			
			action = intent.getAction();
			if (ReplyComment.equals(action)) {
				Bundle b = intent.getExtras();
				if(b == null){
					return;
				}								
				String extraValue = intent.getExtras().getString(JPushInterface.EXTRA_EXTRA);		
				String message = intent.getExtras().getString(JPushInterface.EXTRA_MESSAGE);
				
				//聊天内容处理
				JSONObject detailObj;
				try {
					detailObj = new JSONObject(extraValue);
					int groupId = detailObj.getInt("group_id");
					if(currentGroup.getGroupId() != groupId){
						return;
					}
					String name = detailObj.getString("nick_name");
					String toName = detailObj.getString("tag_nick_name");
					String date = detailObj.getString("comment_date");
					int id = detailObj.getInt("comment_user_id");
					String commentId = detailObj.getString("comment_id");
					String headUrl = detailObj.getString("heads_image_path");
					synchronized (listData) {
						// The flag is true when the sender is not the logged-in user; onLongClick
						// uses it to allow replying.
						listData.add(0, new ChatMsgEntity(id, commentId, name, toName, date, message, 
								id == mApplication.mUserInfo.getId() ? false : true, headUrl, StateSuccess));						
					}	
					mAdapter.notifyDataSetChanged();							
				} catch (Exception e) {
					e.printStackTrace();
				}							
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The push extras are read after init has started the first load, so groupId and commentId
		// are stored and only used when the group list and comment responses arrive.
		setContentView(R.layout.sign_in_first_view);
		super.onCreate(savedInstanceState);
		init();	
	
		//透传消息回复处理
		Bundle b = getIntent().getExtras();
		if(b != null){
			String extras = b.getString(JPushInterface.EXTRA_EXTRA);
			BeaconLog.i(Utils.TAG, "extras=" + extras);
			try {
				JSONObject root = new JSONObject(extras);
				commentId = root.getString("comment_id");
				groupId = root.getInt("group_id");
				BeaconLog.i(Utils.TAG, "commentId=" + commentId+",group_id="+groupId);
			} catch (Exception e) {
			
			}
		}		

		IntentFilter filter = new IntentFilter();
		filter.addAction(ReplyComment);
		registerReceiver(mReplyReceiver, filter);		

	}	
	
	
	private void init(){
		mImgGroup[0] = (ImageView)findViewById(R.id.imggroup1);
		mImgGroup[1] = (ImageView)findViewById(R.id.imggroup2);
		mListLayout = (LinearLayout)findViewById(R.id.listLayout);
		
		mTabView.mTvTitle.setText(R.string.text_sign_in_first);
		mTabView.setmITabButtonOnClickListener(this);
		
		mLoadView.setBtnResetLoadOnClickListener(this);
		
		//消息ListView处理
		mListView = (ChatListView) findViewById(R.id.listview);		
		mAdapter = new ChatMsgViewAdapter(SignInFirstActivity.this, listData, SignInFirstActivity.this);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new OnRefreshListener() {
			
			// Pull-down refresh: drops any pending scroll target and asks for the newest page,
			// which replaces the list.
			@Override
			public void onRefresh() {			
				commentId = "";
				currentCmd = Utils.CmdOldCommentInfo;
				boderTime = "";
				loadData();
			}
			
			@Override
			public void onLoadMoring() {
				if(listData.size() > 0){
					currentCmd = Utils.CmdOldCommentInfo;
					boderTime = listData.get(listData.size() - 1).getDate();
				}				
				loadData();
			}
		});
		
		//消息滚动
		mListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {							
				// Any scroll hides an open keyboard, which also clears an empty reply target,
				// before the ChatListView gets the event.
				if(mApplication.imm.isActive()){							
					//隐藏键盘
					hideSoftInput();						
				}
				mListView.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
					mListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);				
			}
		});
		
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Position 0 is not a message, so it is skipped, and other positions are moved
				// down by one to index listData.
				if(position > 0){
					onLongClick(view, position - 1);
				}
				return false;
			}
		});
		
		//发送处理
		mEditTextContent = (EditText) findViewById(R.id.editSendMessage);
		mEditTextContent.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isSend = false;
				// Only the key-up of Enter sends, so one press sends once; the event is consumed
				// only in that case.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& event.getAction() == KeyEvent.ACTION_UP) {
					isSend = true;
					send();
				}
				return isSend;
			}
		});
		
		mListView.setSelection(mAdapter.getCount() - 1);
		
		//数据加载
		loadData();	
		// The list stays hidden behind the progress view until showData or an error replaces it.
		mListLayout.setVisibility(View.GONE);
		mLoadView.showProgress();
	}
		
	public void PopupMenuView(View v) {

		// 加载popupWindow的布局文件
		View mPopupWindow = getLayoutInflater().inflate(R.layout.pop_menu_view, null);
		
		TextView mTextSend = (TextView)mPopupWindow.findViewById(R.id.textSend);
		mTextSend.setOnClickListener(mPopOnClickListener);
		// 创建一个PopuWidow对象
		pw = new PopupWindow(mPopupWindow, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
		// 使其聚集 ， 要想监听菜单里控件的事件就必须要调用此方法
		pw.setFocusable(true);
		// 设置允许在外点击消失  
		pw.setTouchable(true);  
		pw.setOutsideTouchable(true);  
		// 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景		
		pw.setBackgroundDrawable(new BitmapDrawable());			
		
		mTabView.mImgRight.setImageResource(R.drawable.icon_down);
		BeaconLog.i(Utils.TAG, "vHeight=" + v.getHeight());
		// The x offset is 60 dp in pixels, and the y offset of minus the row height moves the
		// popup up over the pressed row instead of below it.
		pw.showAsDropDown(v, Utils.dip2px(60, this), -v.getHeight());
		
		pw.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
			}
		});
	}	
	
	private OnClickListener mPopOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textSend:
				pw.dismiss();
				// Reply target comes from the entry last long-pressed; onLongClick only opens this
				// popup for other users' messages.
				targetUserId = listData.get(sendId).getId() + "";
				sendName = listData.get(sendId).getName();					
				mEditTextContent.setHint("回复" + sendName + ":");
				mEditTextContent.requestFocus();				
				showSoftInput();				
				break;
			default:
				break;
			}
		}
	};
	
	public void onSend(View v){
		send();
	}
	
	//组数据的加载
	public void loadData(){
		if(currentGroup != null){
			// The field order is the request's parameter order: merchant, group, user, HTTP code,
			// border time, earliest count.
			String[] arrData = {Utils.getMerchantId(), currentGroup.getGroupId() + "", mApplication.mUserInfo.getStrId(), Utils.getHttpCode(), boderTime, earliestCount + ""};
			BeaconApplication.mWebService.getJson(currentCmd, arrData, this);
		}
		else{
			// Without a group the group list is fetched first; its response reaches
			// showCurrentGroupData, which calls loadData again with a group set.
			loadGroup();
		}
	}
	
	//组的加载处理
	private void loadGroup(){
		String[] arrData = {Utils.getHttpCode()};
		BeaconApplication.mWebService.getJson(Utils.CmdClockGroupList, arrData, this);
	}
	
	//显示数据
	private void showCurrentGroupData(){		
		BeaconLog.i(Utils.TAG, "groupId=" + groupId);
		
		// currentGroup is null here, since loadGroup runs only when no group is chosen, so the
		// null check after the loop catches a pushed group id that is not in the list.
		if(groupList.size() > 0){
			if(groupId != -1){
				for(ClockGroupInfo cgi : groupList){
					BeaconLog.i(Utils.TAG, "getGroupId=" + cgi.getGroupId());
					if(cgi.getGroupId() == groupId){
						currentGroup = cgi;
						break;
					}
				}
				//推送的组不存在时使用第一个组
				if(currentGroup == null){
					currentGroup = groupList.get(0);
				}
			}
			else{
				currentGroup = groupList.get(0);
			}
			
			// Only as many images as there are slots get set; for example, 3 groups fill the 2
			// ImageViews with the first two group images.
			int mSize = groupList.size() > mImgGroup.length ? mImgGroup.length : groupList.size();
			for(int i = 0; i < mSize; i++){
				ImageManager2.from(SignInFirstActivity.this).displayImage(mImgGroup[i], groupList.get(i).getGroupImg(), -1);
			}
			
			//调用下一级
			loadData();		
		}
		else{
			// An empty group list leaves no group to load, so the retry button is shown.
			mLoadView.showResetLoad();
			mListLayout.setVisibility(View.GONE);
		}		
	}	
	
	//显示消息
	public void showData(){
		synchronized (listData) {
			BeaconLog.i(Utils.TAG, "showData");
			mLoadView.setVisibility(View.GONE);
			mListLayout.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			if(!commentId.equals("")){	
				// The scroll is posted so it runs after the list has taken the new data. The i + 1
				// skips the list's first row, matching the offset in the long-click handler.
				mListView.post(new Runnable() {
					@Override
					public void run() {
						for(int i = 0; i < listData.size(); i++){
							if(listData.get(i).getCommentId().equals(commentId)){
								commentId = "";
								mListView.setSelectionFromTop(i + 1, 0);
							}
						}
					}
				});				
			}else{
				mListView.setSelectionFromTop(0, 0);
			}
			
			mTabView.mTvTitle.setText(currentGroup.getGroupName());
			
			if(listData.size() > 0){
				// The second argument tells the list whether any message exists.
				mListView.onRefreshFinish(rankList, true);				
			}else{
				mListView.onRefreshFinish(rankList, false);				
			}
			
		}
	}
	
	//==========================================OnClick===================================
	public void setGroupData(View v){
		BeaconLog.i(Utils.TAG, "setGroupData");
		// Finds the slot whose ImageView is the clicked view, then resets the list, ranking and
		// paging state and loads that group from the newest page.
		int mSize = groupList.size() > mImgGroup.length ? mImgGroup.length : groupList.size();
		for(int i = 0; i < mSize; i++){
			if(mImgGroup[i].getId() == v.getId() && i < groupList.size()){
				BeaconLog.i(Utils.TAG, "iiii=" + i);
				listData.clear();
				rankList.clear();
				mLoadView.showProgress();
				currentGroup = groupList.get(i);
				currentCmd = Utils.CmdOldCommentInfo;
				boderTime = "";
				loadData();				
				return;
			}
		}
	}	
	
	
	@Override
	public void onResetLoadClick() {
		loadData();
		mLoadView.showProgress();
	}
	
	private void send(){
		boolean isNotNull = false;
		String contString = mEditTextContent.getText().toString();
		// Only the space character counts as blank: "   " is not sent, while text with tabs or
		// line breaks is.
		for(int i = 0; i < contString.length(); i++){
			if(contString.charAt(i) != ' '){
				isNotNull = true;
				break;
			}
		}
		if (contString.length() > 0 && isNotNull) {
			//消息集合
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setName(mApplication.mUserInfo.getName());
			entity.setToName(sendName);
			entity.setDate(getDate());
			entity.setMessage(contString);
			entity.setMsgType(false);
			entity.setHeadUrl(mApplication.mUserInfo.getHeadPath());
			entity.setState(StateLoading);
			// The entry is shown at once in the loading state, and its place in sendList lets the
			// later response set its final state.
			listData.add(0, entity);						
			sendList.add(entity);
			mAdapter.notifyDataSetChanged();					
			//发送数据
			BeaconLog.i("JPush", "targetUserId=" + targetUserId + ",sendName=" + sendName);
			String[] arrData = {mApplication.mUserInfo.getStrId(), contString, targetLockRecordId, targetUserId, currentGroup.getGroupId() + "", Utils.getHttpCode()};
			BeaconApplication.mWebService.getJson(Utils.CmdSubmitComment, arrData, this);						
			// Clearing the text first makes hideSoftInput also reset the reply target, so the next
			// message goes to no user.
			mEditTextContent.setText("");						
			mListView.setSelection(0);	
			hideSoftInput();			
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
	
	private void hideSoftInput(){
		if(mEditTextContent != null){
			mApplication.imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
			if(mEditTextContent.length() == 0){
				mEditTextContent.setHint(R.string.text_input_chat);
				sendName = "";//转发用户
				targetUserId = "0";
			}
		}
	}
	
	private void showSoftInput(){
		Timer timer = new Timer();
		// Shows the keyboard once, 100 ms later, from the Timer's own thread.
		timer.schedule(new TimerTask() {
			public void run() {
				mApplication.imm.showSoftInput(mEditTextContent, InputMethodManager.SHOW_FORCED);
			}
		}, 100);
	}
	
	private void updateState(int state, String date){
		// An empty date keeps the local send time; otherwise the server's time replaces it.
		ChatMsgEntity entity = sendList.remove(0);
		entity.setState(state);
		if(!date.equals("")){
			entity.setDate(date);		
		}		
		mAdapter.notifyDataSetChanged();
	}
	
	private String getDate(){
		 // Local time, the same format used as a border time in load requests.
		 SimpleDateFormat    sdf     =   new    SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}
	//==================================================================================
	
	@Override
	public void onError(String cmd, String message) {
		// A failed submit marks the oldest pending message as failed. Other commands show the
		// server message, or with no message the retry view.
		if(cmd.equals(Utils.CmdSubmitComment)){//发送失败
			updateState(StateFail, "");
		}else{
			if(!message.equals("")){
				MyToast.showText(message);
			}
			else{//显示重新加载
				mLoadView.showResetLoad();
				mListLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "sign first result=" + result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {				
				// A successful submit takes the server's createTime, and a positive increment
				// shows a coin reward toast.
				if(cmd.equals(Utils.CmdSubmitComment)){//发送成功
					String createTime = resultObj.optString("createTime");
					int increment = resultObj.getInt("increment");
					updateState(StateSuccess, createTime);
					if(increment > 0){//奖励金币提示
						MyToast.showCustomToast(this, getString(R.string.text_add_coin, increment));
					}
				}else if(cmd.equals(Utils.CmdClockGroupList)){//组加载成功
					JSONObject objData = resultObj.optJSONObject("data");
					groupList.clear();
					JSONArray dataList = objData.optJSONArray("dataList");
					if(dataList != null){
						for(int i = 0; i < dataList.length(); i++){
							JSONObject dataObj = dataList.getJSONObject(i);
							int groupId = dataObj.getInt("group_id");
							String groupName = dataObj.getString("group_name");
							String groupImg = dataObj.getString("group_img");
							groupList.add(new ClockGroupInfo(groupId, groupName, groupImg));
						}
					}					
					showCurrentGroupData();					
				}else{				
					// Any other command is a comment fetch: the ranking is rebuilt from
					// earliest_list, then comment_detail is merged into listData.
					JSONObject objData = resultObj.optJSONObject("data");
					rankList.clear();
					JSONArray earliestArray = objData.optJSONArray("earliest_list");
					if(earliestArray != null){
						for(int i = 0; i < earliestArray.length(); i++){
							JSONObject earliestObj = earliestArray.getJSONObject(i);
							// These locals shadow the fields of the same name; only the first
							// record's id is copied to the field.
							String targetLockRecordId = earliestObj.getInt("target_lock_record_id") + "";
							String targetUserId = earliestObj.getInt("target_user_id") + "";
							String nickName = earliestObj.getString("nick_name");
							String lockTime = earliestObj.getString("lock_time");
							String headUrl = earliestObj.getString("heads_image_path");					
							if(i == 0){//第一个记录					
								this.targetLockRecordId = targetLockRecordId;
							}
							rankList.add(new RankInfo(targetLockRecordId, targetUserId, nickName, lockTime, headUrl));
						}
					}
					//聊天内容处理，加载更早的消息时接在列表后面
					if(boderTime.equals("")){
						listData.clear();
					}
					JSONArray detailArray = objData.optJSONArray("comment_detail");
					if(detailArray != null){					
						for(int i = 0; i < detailArray.length(); i++){
							JSONObject detailObj;
							
							// The old-comment command walks forward and appends. Other commands
							// walk backward and insert at 0, which keeps the server order at the
							// top: with [a,b,c], c then b then a are inserted, giving [a,b,c]
							// before the existing items.
							if(cmd.equals(Utils.CmdOldCommentInfo)){
								detailObj = detailArray.getJSONObject(i);
							}else{
								detailObj = detailArray.getJSONObject(detailArray.length() - i - 1);
							}
							
							String name = detailObj.getString("nick_name");
							String toName = detailObj.getString("tag_nick_name");
							String date = detailObj.getString("comment_date");
							int id = detailObj.getInt("comment_user_id");
							String commentId = detailObj.getString("comment_id");
							String content = detailObj.getString("comment_content");
							String headUrl = detailObj.getString("heads_image_path");
							synchronized (listData) {
								if(cmd.equals(Utils.CmdOldCommentInfo)){
									listData.add(new ChatMsgEntity(id, commentId, name, toName, date, content, 
											id == mApplication.mUserInfo.getId() ? false : true, headUrl, StateSuccess));	
								}else{
									listData.add(0, new ChatMsgEntity(id, commentId, name, toName, date, content, 
											id == mApplication.mUserInfo.getId() ? false : true, headUrl, StateSuccess));	
								}															
							}								
						}
					}	
					showData();
				}				
			} else {
				if(cmd.equals(Utils.CmdSubmitComment)){
					updateState(StateFail, "");
				}else{
					// A failed non-submit response still refreshes the list before the error is
					// shown.
					showData();
					onError(cmd, message);
				}
			}
		} catch (Exception e) {
			// Any parse failure goes to onError with an empty message, which for loads shows the
			// retry view and for submits marks the pending message failed.
			onError(cmd, "");
		}	
	}

	@Override
	public void onBackPressed() {	
		super.onBackPressed();
	}

	@Override
	public void onLongClick(View v, int id) {
		sendId = id;
		// Only messages from other users open the reply popup.
		if(listData.get(sendId).getMsgType()){//不能回复本人
			PopupMenuView(v);
		}
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReplyReceiver != null) {
			// Unregisters the receiver added in onCreate, so pushed replies stop reaching this
			// destroyed screen.
			unregisterReceiver(mReplyReceiver);			
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isShow = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isShow = false;
	}
}
