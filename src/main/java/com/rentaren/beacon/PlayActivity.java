/*
 * Shows the signed-in user's game records from the local game_state_info table, split into two
 * tabs: rows with state=1 and rows with state=0. The tab listener and onResume both call showData,
 * which runs the query for one type and refills the list that the adapter shares, then picks
 * between the list and the empty view. Every onResume reloads the current tab, so the list is
 * rebuilt each time the screen comes back. Tapping any row opens GameActivity.
 */
package com.rentaren.beacon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;

import com.rentaren.adapter.PlayGameAdapter;
import com.rentaren.po.PlayGameInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PlayActivity extends BaseActivity {

	private ListView mListView;
	private LinearLayout mNoDataLayout;
	private LinearLayout layoutContent;
	private RadioGroup mRadioGroup;
	private Context mContext;

	/**
	 * TypeFinish queries rows with state=1 and TypeNotFinish queries rows with state=0.
	 */
	private final int TypeFinish = 1;
	private final int TypeNotFinish = 2;
	PlayGameAdapter adapter;
	/**
	 * The adapter holds this same list object, so showData clears and refills it in place instead
	 * of replacing it.
	 */
	List<PlayGameInfo> listData = new ArrayList<PlayGameInfo>();
	/**
	 * Starts as TypeFinish, so the first onResume loads the state=1 rows.
	 */
	private int currentType = TypeFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_activity_view);
		mContext = this;
		init();
	}

	private void init() {
		mListView = (ListView) findViewById(R.id.listView);
		adapter = new PlayGameAdapter(PlayActivity.this, listData);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is not read, so every row opens the same GameActivity
				// screen.
				Intent i=new Intent(mContext,GameActivity.class);
				Utils.startActivity(mContext, i, false, false);				
			}
		});
		mNoDataLayout = (LinearLayout) findViewById(R.id.noDataLayout);
		layoutContent = (LinearLayout) findViewById(R.id.layoutContent);

		mRadioGroup = (RadioGroup) findViewById(R.id.tab_group);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.tabFinish:
					// Checking the tab that is already shown does not reload the data.
					if(currentType != TypeFinish)
						showData(TypeFinish);
					break;
				case R.id.tabNotFinish:
					if(currentType != TypeNotFinish)
						showData(TypeNotFinish);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Runs the query for the given type, rebuilds listData from the result, and shows either the
	 * list or the empty layout. Holding the list's monitor keeps the clear and the refill together
	 * for other code that locks on the same list.
	 */
	private void showData(int type) {
		synchronized (listData) {
			// Stored first so that later tab checks and onResume reload this type.
			currentType=type;
			String sql;
			if (type == TypeFinish) {
				sql = "select imgpath,name,info,time,state from game_state_info where user_id="
						+ mApplication.mUserInfo.getId()+ " and state=1";
			} else {
				sql = "select imgpath,name,info,time,state from game_state_info where user_id="
						+ mApplication.mUserInfo.getId()+ " and state=0";
			}
			List<String[]> list = BeaconApplication.mSqlHandler.getArrayData(sql);
			BeaconLog.i(Utils.TAG, "size=" + listData.size());
			listData.clear();
			adapter.notifyDataSetInvalidated();
			for (String[] arr : list) {
				String imgPath = arr[0];
				String name = arr[1];
				String info = arr[2];
				String time = arr[3];
				// The fifth column is state, parsed from text, so a non-numeric value throws
				// NumberFormatException.
				int state = Integer.valueOf(arr[4]);
				listData.add(new PlayGameInfo(imgPath, name, info, time, state));
			}

			// For example, zero rows show noDataLayout and hide the ListView, and the adapter is
			// not notified a second time.
			if (listData.size() > 0) {
				mNoDataLayout.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			} else {
				mNoDataLayout.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
			// The content layout is made visible whether or not any rows were found.
			layoutContent.setVisibility(View.VISIBLE);
		}
	}

	public void onBack(View v) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
		// Reloads on every resume, so rows that changed while the screen was in the background
		// show up when it returns.
		showData(currentType);
	}
}
