/*
 * Turns each of the caller's comment records into one list row, with the position as the item id.
 * The three text views are found once for each inflated row and kept in a holder on the row's tag.
 * On recycled rows they are taken back from the tag, and each call sets them from the record at
 * that position.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.po.CommentPo;

import java.util.List;

/**
 * The user's own shop comments: shop name, date and text.
 */
public class CommentAdapter extends BaseAdapter {

	private List<CommentPo> mList;
	private Context mContext;
	ViewHolder holder;

	public CommentAdapter(Context context, List<CommentPo> list) {
		this.mContext = context;
		this.mList = list;
	}

	public int getCount() {
		return mList.size();
	}

	public CommentPo getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.comment_item_view, null);
			holder.textShopName = (TextView) convertView.findViewById(R.id.textShopName);
			holder.textDate = (TextView) convertView.findViewById(R.id.textDate);
			holder.textContent = (TextView) convertView.findViewById(R.id.textContent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CommentPo po = mList.get(position);
		holder.textShopName.setText(po.getShopName());
		// The date shown is the record's send date, as the record gives it.
		holder.textDate.setText(po.getSendDate());
		holder.textContent.setText(po.getContent());
		return convertView;
	}

	private class ViewHolder {
		TextView textShopName;
		TextView textDate;
		TextView textContent;
	}
}
