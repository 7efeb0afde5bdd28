/*
 * Lists PlayGameInfo items as rows with an image fetched by path through ImageManager2, a name, a
 * time, a description and a share text view. Tapping share on any row calls onShare, which opens
 * an SMS composer with a fixed string resource, so the shared text does not depend on the row.
 * Rows are recycled through a ViewHolder kept as the view's tag.
 */
package com.rentaren.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.rentaren.po.PlayGameInfo;
import com.rentaren.utils.ImageManager2;

import java.util.ArrayList;
import java.util.List;

public class PlayGameAdapter extends BaseAdapter{

	List<PlayGameInfo> mList = new ArrayList<PlayGameInfo>();
	private Context mContext;
	/**
	 * Both 100 values are passed through Utils.dip2px in getView and given to ImageManager2 along
	 * with the image view and path.
	 */
	private int width = 100;
	private int height = 100;
	ListView listView;
	ViewHolder holder;
	
	public PlayGameAdapter(Context context, List<PlayGameInfo> list){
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.play_game_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			holder.textTime = (TextView) convertView.findViewById(R.id.textTime);
			holder.textInfo = (TextView) convertView.findViewById(R.id.textInfo);
			holder.textShare = (TextView) convertView.findViewById(R.id.textShare);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String name = mList.get(position).getTitleName();
		String url = mList.get(position).getImgPath();
		String info = mList.get(position).getGameInfo();
		String time = mList.get(position).getTime();
		int state = mList.get(position).getState();
		// R.drawable.activity is handed to ImageManager2 with the path and the converted 100 by
		// 100 size, and this call runs on every bind, whether the row is new or recycled.
		ImageManager2.from(mContext).displayImage(holder.img, url, R.drawable.activity, Utils.dip2px(width, mContext), Utils.dip2px(height, mContext));
		holder.textName.setText(name);
		holder.textTime.setText(time);
		holder.textInfo.setText(info);
		// A new listener is set on every bind and replaces the one from the row's previous
		// position. Since onShare ignores the position, all rows share the same message.
		holder.textShare.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onShare();
			}
		});
		return convertView;
	}
	
	/**
	 * Opens an SMS composer with no recipient and the share text filled in. Without an app that can
	 * handle smsto: nothing opens.
	 */
	private void onShare(){
		Uri uri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", mContext.getString(R.string.text_share_info));
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			BeaconLog.i(Utils.TAG, "no app for smsto: " + e.toString());
		}
	}

	
	private class ViewHolder {
		ImageView img;
		TextView textName;
		TextView textInfo;
		TextView textTime;
		TextView textShare;
	}
}
