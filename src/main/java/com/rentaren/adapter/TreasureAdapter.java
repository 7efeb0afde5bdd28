/*
 * Lists TreasureInfo items as rows with an image fetched through ImageManager2, a name, a validity
 * text, and a receive button whose look and label follow the item's state. Rows are recycled
 * through a ViewHolder kept as the view's tag.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.po.TreasureInfo;
import com.rentaren.utils.ImageManager2;

import java.util.ArrayList;
import java.util.List;

public class TreasureAdapter extends BaseAdapter{

	List<TreasureInfo> mList = new ArrayList<TreasureInfo>();
	private Context mContext;
	/**
	 * Both 100 values go through Utils.dip2px in getView and are passed to ImageManager2 with
	 * R.drawable.coin, the view and the image path.
	 */
	private int width = 100;
	private int height = 100;
	ListView listView;
	ViewHolder holder;
	
	public TreasureAdapter(Context context, List<TreasureInfo> list){
		this.mContext = context;
		this.mList = list;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.treasure_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			holder.textTime = (TextView) convertView.findViewById(R.id.textTime);
			holder.textReceive = (TextView) convertView.findViewById(R.id.textReceive);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String name = mList.get(position).getTitleName();
		String url = mList.get(position).getImgPath();
		String time = mList.get(position).getValidity();
		int state = mList.get(position).getState();
		ImageManager2.from(mContext).displayImage(holder.img, url, R.drawable.coin, Utils.dip2px(width, mContext), Utils.dip2px(height, mContext));
		holder.textName.setText(name);
		holder.textTime.setText(time);
		// State 0 gets the enabled background and the text_not_receive label; any other state,
		// such as 1, gets the disabled background and text_receive. Both branches set the
		// background and the text, so a recycled row never keeps its previous look.
		if(state==0){
			holder.textReceive.setBackgroundResource(R.drawable.btn_treasure_enable_bg);
			holder.textReceive.setText(R.string.text_not_receive);
		}else{
			holder.textReceive.setBackgroundResource(R.drawable.btn_treasure_disable_bg);
			holder.textReceive.setText(R.string.text_receive);
		}
		return convertView;
	}
	
	private class ViewHolder {
		ImageView img;
		TextView textName;
		TextView textTime;
		TextView textReceive;
	}
}
