/*
 * Binds comments to list rows built from a layout the caller chooses, so one adapter can serve
 * several screens. A row is inflated from mLayoutId only when none is recycled. Its five views are
 * found once and kept in a holder on the row's tag. Each call binds the comment at that position:
 * the head picture through ImageManager2 with a default portrait, and name, date, text and reply
 * count as text.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.po.BuyCommentPo;
import com.rentaren.utils.ImageManager2;

import java.util.List;

/**
 * Shop comments: head picture, nick name, date, text and reply count, in the row layout the caller
 * names (it must hold imgHead, textName, textDate, textContent and textReplyCount).
 */
public class BuyCommentAdapter extends BaseAdapter {

	private List<BuyCommentPo> mList;
	private Context mContext;
	/**
	 * Inflated for every new row. If the layout lacks one of the five ids, findViewById returns
	 * null for that view and the later setText on it throws.
	 */
	private int mLayoutId;
	ViewHolder holder;

	public BuyCommentAdapter(Context context, List<BuyCommentPo> list, int layoutId) {
		this.mContext = context;
		this.mList = list;
		this.mLayoutId = layoutId;
	}

	public int getCount() {
		return mList.size();
	}

	public BuyCommentPo getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(mLayoutId, null);
			holder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			holder.textDate = (TextView) convertView.findViewById(R.id.textDate);
			holder.textContent = (TextView) convertView.findViewById(R.id.textContent);
			holder.textReplyCount = (TextView) convertView.findViewById(R.id.textReplyCount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BuyCommentPo po = mList.get(position);
		// default_portrait is shown when the head picture is missing; true is passed as the last
		// argument of the four-argument displayImage form.
		ImageManager2.from(mContext).displayImage(holder.imgHead, po.getPic(), R.drawable.default_portrait, true);
		holder.textName.setText(po.getName());
		holder.textDate.setText(po.getDate());
		holder.textContent.setText(po.getContent());
		// The reply count is the argument of the text_reply_count format string, not text set
		// directly.
		holder.textReplyCount.setText(mContext.getString(R.string.text_reply_count, po.getReplyCount()));
		return convertView;
	}

	private class ViewHolder {
		ImageView imgHead;
		TextView textName;
		TextView textDate;
		TextView textContent;
		TextView textReplyCount;
	}
}
