/*
 * Supplies one list row per door record in the caller's list, in list order, with the position
 * used as the item id. getView inflates the row layout only when the list view passes no recycled
 * row. It finds the two text views once, keeps them in a holder set as the row's tag, and on later
 * calls takes them back from the tag before writing the door's name and address.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.po.AccessControlPo;

import java.util.List;

/**
 * Doors the user may open: name and address of each.
 */
public class AccessControlAdapter extends BaseAdapter {

	/**
	 * The caller's list itself, not a copy; changes the caller makes appear once it notifies the
	 * adapter.
	 */
	private List<AccessControlPo> mList;
	private Context mContext;
	/**
	 * Reassigned on every getView call, so it only refers to the row being bound during that call.
	 */
	ViewHolder holder;

	public AccessControlAdapter(Context context, List<AccessControlPo> list) {
		this.mContext = context;
		this.mList = list;
	}

	public int getCount() {
		return mList.size();
	}

	public AccessControlPo getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.access_control_item_view, null);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			holder.textAddress = (TextView) convertView.findViewById(R.id.textAddress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AccessControlPo po = mList.get(position);
		holder.textName.setText(po.getName());
		holder.textAddress.setText(po.getAddress());
		return convertView;
	}

	private class ViewHolder {
		TextView textName;
		TextView textAddress;
	}
}
