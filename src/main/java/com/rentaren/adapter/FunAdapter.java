/*
 * Shows one cell per entry of the fun_icon resource array, with the matching fun_name string as
 * the label and the icon drawn above it. The icon is looked up by name through Utils.getDrawable.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;

public class FunAdapter extends BaseAdapter{

	private String arrIcon[];
	private String arrName[];

	private Context mContext;
	ViewHolder holder;
	
	public FunAdapter(Context context){
		this.mContext = context;
		arrIcon = context.getResources().getStringArray(R.array.fun_icon);
		arrName = context.getResources().getStringArray(R.array.fun_name);
	}
	
	public int getCount() {
		// The count follows the icon array while names are read at the same index, so fun_name
		// must have at least as many entries as fun_icon.
		return arrIcon.length;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fun_item, null);
			holder.textFun = (TextView) convertView.findViewById(R.id.textFun);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textFun.setText(arrName[position]);
		holder.textFun.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(mContext, arrIcon[position]), null, null);
		return convertView;
	}
	
	private class ViewHolder {
		TextView textFun;
	}
}
