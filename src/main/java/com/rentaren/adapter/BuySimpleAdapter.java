/*
 * Turns each deal in the caller's list into a short row with no picture, with the position as the
 * item id. The four text views are found once per inflated row and kept in a holder on its tag.
 * The old-price strike-through is also applied at that moment, because recycled rows keep it. Each
 * call sets the name and fills the prices and sold count through format strings.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.po.BuyItemPo;

import java.util.List;

/**
 * Short deal rows without picture (other deals of the same shop): name, price, old price and sold
 * count.
 */
public class BuySimpleAdapter extends BaseAdapter {

	private List<BuyItemPo> mList;
	private Context mContext;
	ViewHolder holder;

	public BuySimpleAdapter(Context context, List<BuyItemPo> list) {
		this.mContext = context;
		this.mList = list;
	}

	public int getCount() {
		return mList.size();
	}

	public BuyItemPo getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.buy_simple_item_view, null);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			holder.textPrice = (TextView) convertView.findViewById(R.id.textPrice);
			holder.textOldPrice = (TextView) convertView.findViewById(R.id.textOldPrice);
			holder.textSold = (TextView) convertView.findViewById(R.id.textSold);
			// OR-ing adds the strike-through and keeps the view's other paint flags.
			holder.textOldPrice.setPaintFlags(holder.textOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BuyItemPo po = mList.get(position);
		holder.textName.setText(po.getName());
		// Both prices use text_rmb_price with the value as its argument; the sold count uses
		// text_slod.
		holder.textPrice.setText(mContext.getString(R.string.text_rmb_price, po.getPrice()));
		holder.textOldPrice.setText(mContext.getString(R.string.text_rmb_price, po.getOldPrice()));
		holder.textSold.setText(mContext.getString(R.string.text_slod, po.getSoldCount()));
		return convertView;
	}

	private class ViewHolder {
		TextView textName;
		TextView textPrice;
		TextView textOldPrice;
		TextView textSold;
	}
}
