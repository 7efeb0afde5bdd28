/*
 * Lists sign-in records, labelling each by its lock type and marking records dated today with an
 * icon. Records whose lock status is nonzero are highlighted with a red line and red time. Today's
 * date is formatted once in the constructor as yyyy-MM-dd, so the today mark compares against the
 * day the adapter was built.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.po.SignInInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SignInAdapter extends BaseAdapter{

	List<SignInInfo> mList = new ArrayList<SignInInfo>();
	private Context mContext;
	ViewHolder holder;
	String date;
	
	public SignInAdapter(Context context, List<SignInInfo> list){
		this.mContext = context;
		this.mList = list;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		date = sdf.format(new Date());
	}
	
	public int getCount() {
		return mList.size();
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sign_in_item, null);
			holder.textState = (TextView) convertView.findViewById(R.id.textState);
			holder.textTime = (TextView) convertView.findViewById(R.id.textTime);
			holder.redLine = (LinearLayout) convertView.findViewById(R.id.redLine);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Lock types 0 to 3 map to on-duty, off-duty, Saturday and Sunday labels. Any other value
		// sets no text, so a recycled row keeps the label from its earlier position.
		if(mList.get(position).getLockType()==0){
			holder.textState.setText(R.string.text_sign_on_duty);
		}else if(mList.get(position).getLockType()==1){
			holder.textState.setText(R.string.text_sign_off_duty);
		}else if(mList.get(position).getLockType()==2){
			holder.textState.setText(R.string.text_saturday);
		}else if(mList.get(position).getLockType()==3){
			holder.textState.setText(R.string.text_sunday);
		}
		
		// mark entries from today
		if(mList.get(position).getText().subSequence(0, 10).equals(date)){
			// Reached only when the first ten characters of getText equal today's yyyy-MM-dd
			// string; text shorter than ten characters throws in subSequence before this test.
			holder.textState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.point_icon, 0, 0, 0);
		}else{
			holder.textState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		if(mList.get(position).getLockStatus()!=0){
			holder.redLine.setVisibility(View.VISIBLE);
			holder.textTime.setTextColor(mContext.getResources().getColor(R.color.red_color));
		}else{
			holder.redLine.setVisibility(View.GONE);
			holder.textTime.setTextColor(mContext.getResources().getColor(R.color.black_color));
		}
		// This check runs after the status check so that Saturday and Sunday records always show
		// no red line and black time, whatever their lock status.
		if(mList.get(position).getLockType()==3||mList.get(position).getLockType()==2){
			holder.redLine.setVisibility(View.GONE);
			holder.textTime.setTextColor(mContext.getResources().getColor(R.color.black_color));
		}
		holder.textTime.setText(mList.get(position).getText());
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView textState;
		TextView textTime;
		LinearLayout redLine;

	}
}
