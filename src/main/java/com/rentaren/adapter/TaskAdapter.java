/*
 * Lists TaskInfo items with an icon looked up by name, the task name, its score and a finished or
 * not-finished label. isEnabled makes finished tasks unclickable, along with the two daily tasks
 * whose image names are login_every_day and top_tree_every_day.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.po.TaskInfo;

import java.util.List;

public class TaskAdapter extends BaseAdapter{

	private List<TaskInfo> mList;
	private Context mContext;
	ViewHolder holder;
	
	public TaskAdapter(Context mContext, List<TaskInfo> list){
		this.mContext = mContext;
		mList = list;
	}
	
	public int getCount() {
		return mList.size();
	}

	public TaskInfo getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	
	public boolean isEnabled (int pos){
		if(mList!=null){
			// A null list leaves every row enabled. Otherwise getImgName must not be null for
			// unfinished tasks, since equals is called on it.
			if(mList.get(pos).isFinish()){
				return false;
			}else if(mList.get(pos).getImgName().equals("login_every_day")||mList.get(pos).getImgName().equals("top_tree_every_day")){
				return false;
			}else{
				return true;
			}
		}else{
			return true;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A fresh row is inflated on every call and convertView is ignored, so the finished color
		// set below never carries over to an unfinished task's row.
		holder = new TaskAdapter.ViewHolder();
		convertView = LayoutInflater.from(mContext).inflate(R.layout.task_item_view, null);
		holder.img = (ImageView) convertView.findViewById(R.id.imgTask);
		holder.textTask = (TextView) convertView.findViewById(R.id.textTask);
		holder.textScore = (TextView) convertView.findViewById(R.id.textScore);
		holder.textFinish = (TextView) convertView.findViewById(R.id.textFinish);

		holder.img.setImageDrawable(Utils.getDrawable(mContext, mList.get(position).getImgName()));
		holder.textTask.setText(mList.get(position).getTaskName());
		// Appending an empty string makes the score a string, so setText shows it as text.
		holder.textScore.setText(mList.get(position).getScore()+"");
		if(mList.get(position).isFinish()){
			holder.textFinish.setText(R.string.text_finish);
			holder.textFinish.setTextColor(mContext.getResources().getColor(R.color.product_addr_color));
		}else{
			holder.textFinish.setText(R.string.text_not_finish);
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView img;
		TextView textTask;
		TextView textScore;
		TextView textFinish;
	}
	
}
