/*
 * Fills list rows from PushInfo records, each row showing an image, a name, a send date, and a
 * current and an original price. getView reuses a recycled row when one is passed and reads its
 * cached views from the row's tag. Otherwise it inflates the row layout and stores a new holder in
 * the tag. The list given to the constructor is held by reference, so later changes to it appear
 * once the list is told its data changed.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.po.PushInfo;
import com.rentaren.utils.ImageManager2;

import java.util.ArrayList;
import java.util.List;

public class ValuePackageAdapter extends BaseAdapter {
	private Context mContext;
	List<PushInfo> mList = new ArrayList<PushInfo>();
	ViewHolder holder;
	int imgWidth = 248;
	ListView listView;

	public ValuePackageAdapter(Context context,List<PushInfo> list,ListView listView) {
		this.mContext = context;
		this.mList = list;
		this.listView = listView;
	}

	@Override
	public int getCount() {

		return mList.size();
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.value_pack_view_item, null);
			holder.imgPush = (ImageView) convertView.findViewById(R.id.imgPush);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			holder.textOrgPrice = (TextView) convertView.findViewById(R.id.textOrgPrice);
			holder.textPrice = (TextView) convertView.findViewById(R.id.textPrice);
			holder.textTime = (TextView) convertView.findViewById(R.id.textTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Type 3 hides both prices, and every other type shows them again. A recycled row needs
		// this because it may still carry the hidden state of an earlier type 3 item.
		int type = mList.get(position).getType();
		BeaconLog.i(Utils.TAG, "item" + position + ",,type="+type);
		if (type == 3) {
			holder.textOrgPrice.setVisibility(View.GONE);
			holder.textPrice.setVisibility(View.GONE);
		} else {
			holder.textOrgPrice.setVisibility(View.VISIBLE);
			holder.textPrice.setVisibility(View.VISIBLE);
		}

		String name =  mList.get(position).getCommodityName();
		String url = mList.get(position).getPic();
		String time = mList.get(position).getSendDate();
		String price = mList.get(position).getCurrentPrice();
		String orgPrice = mList.get(position).getOraginalPrice();

		ImageManager2.from(mContext).displayImage(holder.imgPush, url, -1);
		holder.textName.setText(name);
		holder.textTime.setText(time);
		// An empty current price shows the not-available text and hides the original price,
		// whatever the type set above. Otherwise both prices are formatted with the same currency
		// string, and the original one is drawn struck through.
		if (price.equals("")) {
			holder.textPrice.setText(R.string.text_no_available);
			holder.textOrgPrice.setVisibility(View.GONE);
		} else {
			holder.textPrice.setText(mContext.getString(R.string.text_rmb_price,price));
			holder.textOrgPrice.setText(mContext.getString(R.string.text_rmb_price,orgPrice));
			holder.textOrgPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView imgPush;
		TextView textName;
		TextView textOrgPrice;
		TextView textPrice;
		TextView textTime;

	}
}
