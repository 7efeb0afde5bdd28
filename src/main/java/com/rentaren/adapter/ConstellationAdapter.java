/*
 * Fills a grid or list with one row per entry of three parallel string-array resources: a name, a
 * time text and an icon name. getView shows the name with the icon drawn above it and the time in
 * a second text view. Recycled rows are reused through a ViewHolder kept as the view's tag.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;

public class ConstellationAdapter extends BaseAdapter{

	/**
	 * Each placeholder array is replaced in the constructor by its resource array, so the size of
	 * 12 has no effect. The count comes from the name array, so the time and icon arrays must be
	 * at least as long.
	 */
	String arrName[] = new String[12];
	String arrTime[] = new String[12];
	String arrIcon[] = new String[12];
	private Context mContext;
	ViewHolder holder;
	
	public ConstellationAdapter(Context context){
		this.mContext = context;
		arrName = context.getResources().getStringArray(R.array.constellation_name);
		arrTime = context.getResources().getStringArray(R.array.constellation_time);
		arrIcon = context.getResources().getStringArray(R.array.constellation_icon);
	}
	
	public int getCount() {
		return arrName.length;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.constellation_item_view, null);
			holder.textView1 = (TextView) convertView.findViewById(R.id.textView1);
			holder.textView2 = (TextView) convertView.findViewById(R.id.textView2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textView1.setText(arrName[position]);
		Drawable d = Utils.getDrawable(mContext, arrIcon[position]);
		holder.textView1.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		holder.textView2.setText(arrTime[position]);
		return convertView;
	}
	
	private class ViewHolder {
		TextView textView1;
		TextView textView2;
	}

}
