/*
 * Turns the group-buy offers in the caller's list into list rows, one per offer, with the position
 * as the item id. A row is inflated and its four views are found only when no recycled row is
 * passed; they are kept in a holder on the row's tag. Each call rebinds the logo through
 * ImageManager2 and sets the name, the formatted price and the sold count from the offer at that
 * position.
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
import com.rentaren.po.BuyGroupPo;
import com.rentaren.utils.ImageManager2;

import java.util.List;

/**
 * Group-buy offers of one deal: site logo, site name, price and sold count.
 */
public class BuyGroupAdapter extends BaseAdapter {

	private List<BuyGroupPo> mList;
	private Context mContext;
	ViewHolder holder;

	public BuyGroupAdapter(Context context, List<BuyGroupPo> list) {
		this.mContext = context;
		this.mList = list;
	}

	public int getCount() {
		return mList.size();
	}

	public BuyGroupPo getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.buy_group_item_view, null);
			holder.imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			holder.textPrice = (TextView) convertView.findViewById(R.id.textPrice);
			holder.textSold = (TextView) convertView.findViewById(R.id.textSold);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BuyGroupPo po = mList.get(position);
		// buy_img_default is passed as the logo's fallback drawable, the same default the deal
		// rows use.
		ImageManager2.from(mContext).displayImage(holder.imgLogo, po.getPic(), R.drawable.buy_img_default);
		holder.textName.setText(po.getName());
		// Price and sold count use the same text_rmb_price and text_slod format strings as the
		// deal adapters.
		holder.textPrice.setText(mContext.getString(R.string.text_rmb_price, po.getPrice()));
		holder.textSold.setText(mContext.getString(R.string.text_slod, po.getSoldCount()));
		return convertView;
	}

	private class ViewHolder {
		ImageView imgLogo;
		TextView textName;
		TextView textPrice;
		TextView textSold;
	}
}
