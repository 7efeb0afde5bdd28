/*
 * Turns each deal in the caller's list into one list row, with its position as the item id. A new
 * row is inflated once and its nine views are looked up and kept in a holder on the row's tag; the
 * old-price strike-through is applied at that moment. A recycled row brings back its holder and
 * keeps its paint flags. Every call then rebinds all views from the deal at that position,
 * including the picture, which is loaded through ImageManager2 with a default drawable.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.po.BuyItemPo;
import com.rentaren.utils.ImageManager2;

import java.util.List;

/**
 * Deal rows: picture, name, price and struck-through old price, sold count, area, category and
 * distance. The adapter keeps the caller's list, so the caller notifies it after changing the list.
 */
public class BuyAdapter extends BaseAdapter {

	private List<BuyItemPo> mList;
	private Context mContext;
	/**
	 * Reassigned on each getView call; it carries nothing from one row to the next.
	 */
	ViewHolder holder;

	public BuyAdapter(Context context, List<BuyItemPo> list) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.buy_item_view, null);
			holder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.imgCompareable = (ImageView) convertView.findViewById(R.id.imgCompareable);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			holder.textPrice = (TextView) convertView.findViewById(R.id.textPrice);
			holder.textOldPrice = (TextView) convertView.findViewById(R.id.textOldPrice);
			holder.textSold = (TextView) convertView.findViewById(R.id.textSold);
			holder.textAddress = (TextView) convertView.findViewById(R.id.textAddress);
			holder.textBuyType = (TextView) convertView.findViewById(R.id.textBuyType);
			holder.textDistance = (TextView) convertView.findViewById(R.id.textDistance);
			// OR-ing keeps the view's existing paint flags. This is done only on inflation,
			// because a recycled row keeps the strike-through it already has.
			holder.textOldPrice.setPaintFlags(holder.textOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BuyItemPo po = mList.get(position);
		// buy_img_default is handed to ImageManager2 as the fallback drawable for this picture.
		ImageManager2.from(mContext).displayImage(holder.imageView1, po.getPic(), R.drawable.buy_img_default);
		// The badge must be set in both directions, because a recycled row may still show the
		// previous deal's badge. GONE also frees the badge's space.
		holder.imgCompareable.setVisibility(po.isCompareable() ? View.VISIBLE : View.GONE);
		holder.textName.setText(po.getName());
		// The current and old prices go through the same text_rmb_price format string, each as its
		// only argument.
		holder.textPrice.setText(mContext.getString(R.string.text_rmb_price, po.getPrice()));
		holder.textOldPrice.setText(mContext.getString(R.string.text_rmb_price, po.getOldPrice()));
		// The sold count is the argument of the text_slod format string.
		holder.textSold.setText(mContext.getString(R.string.text_slod, po.getSoldCount()));
		holder.textAddress.setText(po.getAddr());
		holder.textBuyType.setText(po.getBuyType());
		// Area, category and distance are shown as the record gives them, with no formatting.
		holder.textDistance.setText(po.getDistance());
		return convertView;
	}

	private class ViewHolder {
		ImageView imageView1;
		ImageView imgCompareable;
		TextView textName;
		TextView textPrice;
		TextView textOldPrice;
		TextView textSold;
		TextView textAddress;
		TextView textBuyType;
		TextView textDistance;
	}
}
