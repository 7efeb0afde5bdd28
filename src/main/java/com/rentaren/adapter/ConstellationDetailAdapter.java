/*
 * Builds detail rows for one of three commands, each row taking a String array of label, star
 * count and text. getView sets the label, clears the row's container and then fills it according
 * to mCmd: star icons repeated by the count, free text, or, for the week's second row, a list of
 * titled star ratings. The command is fixed at construction and compared with equals, so it must
 * not be null. A command matching none of the three leaves only the label.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;

import java.util.ArrayList;
import java.util.List;

public class ConstellationDetailAdapter extends BaseAdapter{

	List<String[]> mList = new ArrayList<String[]>();
	private Context mContext;
	private String mCmd;
	ViewHolder holder;
	
	/**
	 * The list is kept as given, not copied, and each array needs entries up to index 2 for the
	 * branches that read them.
	 */
	public ConstellationDetailAdapter(String cmd, Context context, List<String[]> list){
		this.mContext = context;
		this.mList = list;
		this.mCmd = cmd;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.constellation_detail_item_view, null);
			holder.textView1 = (TextView) convertView.findViewById(R.id.textView1);
			holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textView1.setText(mList.get(position)[0]);
		// Recycled rows still hold the stars or text added for an earlier position, so these are
		// removed before new children are added.
		holder.linearLayout.removeAllViews();
		if(mCmd.equals(Utils.CmdTodayInfo)){
			// In today mode the first four rows are star ratings and the rest are text; for
			// example, a row at position 2 with "3" at index 1 shows three star images.
			if(position<4){
				LinearLayout layout = new LinearLayout(mContext);
				// parseInt throws NumberFormatException if the count is not a plain integer; a
				// count of zero or less still adds an empty star layout.
				int num = Integer.parseInt(mList.get(position)[1]);
				for(int i=0; i<num; i++){
					ImageView img = new ImageView(mContext);
					img.setImageResource(R.drawable.star);
					layout.addView(img);
				}
				holder.linearLayout.addView(layout);
			}else{
				TextView textValue = new TextView(mContext);
				// The value returned by Utils.dip2px is applied as a raw pixel size because of
				// COMPLEX_UNIT_PX.
				textValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dip2px(7, mContext));
				textValue.setLineSpacing(1.2f, 1.2f);
				textValue.setPadding(2, 2, 2, 2);
				textValue.setText(mList.get(position)[2]);
				holder.linearLayout.addView(textValue);
			}
		}else if(mCmd.equals(Utils.CmdWeekInfo)){
			int num = Integer.parseInt(mList.get(position)[1]);
			// Unlike today mode, no star layout is added when the count is zero or negative.
			if(num>0){
				LinearLayout layout = new LinearLayout(mContext);
				for(int i=0; i<num; i++){
					ImageView img = new ImageView(mContext);
					img.setImageResource(R.drawable.star);
					layout.addView(img);
				}
				holder.linearLayout.addView(layout);
			}
			if(position==1){
				// entries separated by "&#&", each as "title,stars,text"
				String value = mList.get(position)[2];
				String entries[] = value.split("&#&");
				for(String entry:entries){
					// Each entry needs at least three comma-separated parts, or indexing throws,
					// and any text after a third comma is dropped. For "Work,3,Busy&#&Love,2,Calm"
					// two title rows appear, with three and two stars, each followed by its text.
					String parts[] = entry.split(",");
					String title = parts[0];
					int star = Integer.parseInt(parts[1]);
					String values = parts[2];
					LinearLayout layout = new LinearLayout(mContext);
					TextView textTitle = new TextView(mContext);
					textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dip2px(7, mContext));
					textTitle.setLineSpacing(1.2f, 1.2f);
					textTitle.setPadding(2, 2, 2, 2);
					textTitle.setText(title);
					layout.addView(textTitle);
					for(int j=0; j<star; j++){
						ImageView img = new ImageView(mContext);
						img.setImageResource(R.drawable.star);
						layout.addView(img);
					}
					holder.linearLayout.addView(layout);
					TextView textValue = new TextView(mContext);
					textValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dip2px(7, mContext));
					textValue.setLineSpacing(1.2f, 1.2f);
					textValue.setPadding(2, 2, 2, 2);
					textValue.setText(values);
					holder.linearLayout.addView(textValue);
				}
			}else{
				TextView textValue = new TextView(mContext);
				textValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dip2px(7, mContext));
				textValue.setLineSpacing(1.2f, 1.2f);
				textValue.setPadding(2, 2, 2, 2);
				textValue.setText(mList.get(position)[2]);
				holder.linearLayout.addView(textValue);
			}
		}else if(mCmd.equals(Utils.CmdMonthInfo)){
			int num = Integer.parseInt(mList.get(position)[1]);
			if(num>0){
				LinearLayout layout = new LinearLayout(mContext);
				for(int i=0; i<num; i++){
					ImageView img = new ImageView(mContext);
					img.setImageResource(R.drawable.star);
					layout.addView(img);
				}
				holder.linearLayout.addView(layout);
			}
			TextView textValue = new TextView(mContext);
			textValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dip2px(7, mContext));
			textValue.setLineSpacing(1.2f, 1.2f);
			textValue.setPadding(2, 2, 2, 2);
			textValue.setText(mList.get(position)[2]);
			holder.linearLayout.addView(textValue);
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView textView1;
		LinearLayout linearLayout;
	}

}
