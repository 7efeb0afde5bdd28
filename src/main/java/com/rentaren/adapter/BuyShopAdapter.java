/*
 * Turns each shop in the caller's list into one list row, with the position as the item id. The
 * row layout is inflated and its four text views are found only for a new row; they are kept in a
 * holder on the row's tag and taken back from it when the list view recycles the row. Each call
 * then sets the shop's values.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.po.BuyShopPo;

import java.util.List;

/**
 * Shop rows: name, address, telephone and distance.
 */
public class BuyShopAdapter extends BaseAdapter {

	private List<BuyShopPo> mList;
	private Context mContext;
	ViewHolder holder;

	public BuyShopAdapter(Context context, List<BuyShopPo> list) {
		this.mContext = context;
		this.mList = list;
	}

	public int getCount() {
		return mList.size();
	}

	public BuyShopPo getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.buy_shop_item_view, null);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			holder.textAddress = (TextView) convertView.findViewById(R.id.textAddress);
			holder.textTel = (TextView) convertView.findViewById(R.id.textTel);
			holder.textDistance = (TextView) convertView.findViewById(R.id.textDistance);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// All four values go to the views exactly as the record holds them, with no formatting or
		// unit added.
		BuyShopPo po = mList.get(position);
		holder.textName.setText(po.getName());
		holder.textAddress.setText(po.getAddr());
		holder.textTel.setText(po.getTel());
		holder.textDistance.setText(po.getDistance());
		return convertView;
	}

	private class ViewHolder {
		TextView textName;
		TextView textAddress;
		TextView textTel;
		TextView textDistance;
	}
}
