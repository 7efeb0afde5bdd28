/*
 * Lists MessageInfo items as rows showing each message's title and time, reusing recycled rows
 * through a ViewHolder stored as the view's tag.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.po.MessageInfo;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter{

	List<MessageInfo> mList = new ArrayList<MessageInfo>();
	private Context mContext;
	/**
	 * The holder field is overwritten on every getView call and only refers to the row being bound
	 * during that call.
	 */
	ViewHolder holder;
	
	public MessageAdapter(Context context, List<MessageInfo> list){
		this.mContext = context;
		// The caller's list is stored without copying, so the row count and contents follow
		// whatever that list holds when the list view next asks.
		this.mList = list;
	}
	
	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.message_item_view, null);
			holder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
			holder.textTime = (TextView) convertView.findViewById(R.id.textTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textTitle.setText(mList.get(position).getMsgTitle());
		holder.textTime.setText(mList.get(position).getMsgTime());
	
		return convertView;
	}
	
	private class ViewHolder {
		TextView textTitle;
		TextView textTime;

	}
}
