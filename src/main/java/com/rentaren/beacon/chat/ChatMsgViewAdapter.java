/*
 * Turns a list of ChatMsgEntity objects into chat rows, all inflated from one layout and filled
 * with send time, sender name, HTML-rendered content, a send-state indicator and a head image.
 * getItemViewType splits rows into two types by getMsgType, and getView recycles rows through a
 * ViewHolder kept as the row's tag. When a message has a recipient, the body is prefixed with both
 * names in blue, and the current user's name from the application's mUserInfo is shown as "我".
 */
package com.rentaren.beacon.chat;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.utils.ImageManager2;

import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {

	// 长按监听
	public interface LongClickListener {
		public void onLongClick(View view, int position);
	}
	
	/**
	 * Values returned by getItemViewType; Android requires them to lie between 0 and
	 * getViewTypeCount() - 1, so with ITEMCOUNT at 2 only 0 and 1 are valid.
	 */
	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}
	
	private LongClickListener mListener;
	/**
	 * Held by reference, not copied: getCount and getItem read the caller's list directly, so the
	 * caller must call notifyDataSetChanged after changing it.
	 */
	private List<ChatMsgEntity> coll;// 消息对象数组

	private LayoutInflater mInflater;

	private Context mContext;

	private static final int ITEMCOUNT = 2;// 消息类型的数量

	private int width = 50;
	private int height = 50;

	
	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll, LongClickListener listener) {
		this.coll = coll;
		mApplication = (BeaconApplication) context.getApplicationContext();
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mListener = listener;
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	/**
	 * The id is just the position, so it does not stay with a message when rows are inserted or
	 * removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) { 
		ChatMsgEntity entity = coll.get(position);
		return entity.getMsgType() ? IMsgViewType.IMVT_COM_MSG
				: IMsgViewType.IMVT_TO_MSG;

	}

	public int getViewTypeCount() {
		return ITEMCOUNT;
	}
	BeaconApplication mApplication ;
	/**
	 * Shared across calls and only meaningful inside the current getView, where it points at the
	 * holder of the row being bound.
	 */
	ViewHolder viewHolder = null;
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = coll.get(position);
		boolean isComMsg = entity.getMsgType();

		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.activity_imitate_weixin_chatting_item_msg_text_left, null);
			viewHolder = new ViewHolder();
			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			viewHolder.isComMsg = isComMsg;
			viewHolder.imgHead = (ImageView)convertView.findViewById(R.id.iv_userhead);
			viewHolder.imgFail = (ImageView)convertView.findViewById(R.id.iv_fail);
			viewHolder.pbLoading = (ProgressBar)convertView.findViewById(R.id.pb_loading);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if (viewHolder.isComMsg) {
			viewHolder.tvContent.setBackgroundResource(R.drawable.input_bg1);
		} else {
			viewHolder.tvContent.setBackgroundResource(R.drawable.input_bg2);
		}
		
		
		viewHolder.tvSendTime.setText(entity.getDate());
		viewHolder.tvUserName.setText(entity.getName());
		
		// The body is escaped before any markup is added, e.g. "a<b" becomes "a&lt;b", which
		// fromHtml shows again as "a<b" instead of reading a tag.
		String contString = TextUtils.htmlEncode(entity.getMessage());
		// An empty recipient name shows the body alone; getToName must not return null, and the
		// name checks below need mApplication.mUserInfo to be set.
		if(!entity.getToName().equals("")){
			String name;
			if(entity.getName().equals(mApplication.mUserInfo.getName())){
				name = "我";
			}else{
				name = entity.getName();
			}
			String toname;
			if(entity.getToName().equals(mApplication.mUserInfo.getName())){
				toname="我";
			}else{
				toname=entity.getToName();
			}
			// Names and the message body are HTML-escaped, so only the font tags added here reach
			// Html.fromHtml as markup.
			contString = "<font color='blue'>"+TextUtils.htmlEncode(name)+"</font>" + "回复" +"<font color= 'blue'>"+TextUtils.htmlEncode(toname)+"</font>" +":"+contString;
		}
	
		viewHolder.tvContent.setText(Html.fromHtml(contString));
	
		viewHolder.tvContent.setTag(position + "");		
		viewHolder.isComMsg = isComMsg;
		
		//发送状态
		switch(entity.getState()){
		// State 0 hides both indicators, 1 shows only the progress bar and -1 shows only the fail
		// icon; any other value leaves both as the recycled row had them.
		case 0:
			viewHolder.imgFail.setVisibility(View.GONE);
			viewHolder.pbLoading.setVisibility(View.GONE);
			break;
		case 1:
			viewHolder.imgFail.setVisibility(View.GONE);
			viewHolder.pbLoading.setVisibility(View.VISIBLE);
			break;
		case -1:
			viewHolder.imgFail.setVisibility(View.VISIBLE);
			viewHolder.pbLoading.setVisibility(View.GONE);
			break;
		}
		
		//用户头像
		BeaconLog.i(Utils.TAG,"cmv url = "+entity.getHeadUrl());
		ImageManager2.from(mContext).displayImage(viewHolder.imgHead, 
				entity.getHeadUrl(), 
				R.drawable.default_portrait, 
				Utils.dip2px(width, mContext),
				Utils.dip2px(height, mContext));
		
		return convertView;
	}

	/**
	 * Caches the child views of one inflated row so findViewById runs only when convertView is
	 * null.
	 */
	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public boolean isComMsg = true;
		public ImageView imgHead;
		public ImageView imgFail;
		public ProgressBar pbLoading;
	}

}
