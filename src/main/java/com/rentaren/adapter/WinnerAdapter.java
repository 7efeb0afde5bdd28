/*
 * Fills rows of a prize-winner list from AwardInfo records, with an avatar, a nickname, a date and
 * the award text. getView inflates a fresh row on every call and ignores convertView, so no row is
 * reused, and each holder is filled once and then dropped.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.po.AwardInfo;
import com.rentaren.utils.ImageManager2;

import java.util.List;

public class WinnerAdapter extends BaseAdapter{

	private Context mContext;
	private List<AwardInfo> mList;
	ViewHolder holder;
	
	public WinnerAdapter(Context context,List<AwardInfo> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int index, View convertView,
			ViewGroup parent) {
		holder = new ViewHolder();
		View itemView = LayoutInflater.from(mContext).inflate(R.layout.lottery_history_item_view, null);
		holder.img = (ImageView) itemView.findViewById(R.id.imgHead);
		holder.nickName = (TextView) itemView.findViewById(R.id.textName);
		holder.time = (TextView) itemView.findViewById(R.id.textTime);
		holder.awardName = (TextView) itemView.findViewById(R.id.textAward);
		
		String url = mList.get(index).getHeadPath();
		// Keeps only the first ten characters of the time text, so every stored time must be at
		// least ten characters long.
		String time = mList.get(index).getTime().substring(0,10);
		BeaconLog.i(Utils.TAG, "size="+mList.size()+",url="+url+",time="+time);
		// Loads the avatar into a 60 dp square, converted to pixels for this device, and passes
		// the default_portrait drawable along.
		ImageManager2.from(mContext).displayImage(holder.img, url,R.drawable.default_portrait,Utils.dip2px(60,mContext),Utils.dip2px(60,mContext));
		String name =  mList.get(index).getAwardName();
		// Known award names get a prefix, and the higher tiers also get a colour. Any other name
		// keeps its plain text and the opaque black set here. For example, 贝币30个 takes the second
		// branch and gets colour 0xff2d8bda.
		int color = 0xff000000;
		if (name.equals("贝币2个")  || name.equals("贝币5个") || name.equals("贝币10个")) {
			name = "抽中 " + name;
		} else if (name.equals("贝币30个") || name.equals("贝币100个")){
			name = "幸运的抽中 " + name;
			color = 0xff2d8bda;
		}else if (name.equals("人民币100元") || name.equals("人民币500元")) {
			name = "不小心抽中 " + name;
			color = 0xfff74b0f;
		}else if (name.equals("Iphone6一部")){
			name = "不留神抽中 " + name;
			color = 0xffe2b70c;
		}
		holder.nickName.setText(mList.get(index).getNickName());
		holder.time.setText(time);
		holder.awardName.setText(name);
		// The chosen colour applies to all three texts of the row, not only the award.
		holder.nickName.setTextColor(color);
		holder.time.setTextColor(color);
		holder.awardName.setTextColor(color);
		
		return itemView;
	}

	private class ViewHolder {
		ImageView img;
		TextView nickName;
		TextView time;
		TextView awardName;
	}
	
}
