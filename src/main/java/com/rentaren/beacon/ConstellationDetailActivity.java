/*
 * Loads today's, this week's and this month's fortune for one constellation through three requests
 * that all report back to onComplete. Each reply is told apart by its cmd and fills its own list
 * of {title, rank, value} string triples. showData runs after every reply but reveals the view
 * only once all three lists hold data. A failure in any reply shows the reset-load view, and a
 * reset sends all three requests again.
 */
package com.rentaren.beacon;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.view.ConstellationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConstellationDetailActivity extends BaseActivity implements
		ITabButtonOnClickListener, CommonListener, BtnResetLoadOnClickListener {
	ConstellationView mConstellationView;
	List<String[]> dayList = new ArrayList<String[]>();
	List<String[]> weekList = new ArrayList<String[]>();
	List<String[]> monthList = new ArrayList<String[]>();
	/**
	 * Replaced in init by the constellation_name resource array.
	 */
	String[] arrName = new String[12];
	/**
	 * Comes from the "id" extra, defaulting to 0. It indexes arrName and is sent as a string in
	 * each request.
	 */
	int id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.constellation_detail_view);
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		arrName = getResources().getStringArray(R.array.constellation_name);
		id = getIntent().getIntExtra("id", 0);
		mTabView.mTvTitle.setText(arrName[id]);
		mTabView.setmITabButtonOnClickListener(this);
		mLoadView.setBtnResetLoadOnClickListener(this);
		mConstellationView = (ConstellationView) findViewById(R.id.constellationView);
		loadData();
	}

	private void loadData() {
		mLoadView.showProgress();
		mConstellationView.setVisibility(View.GONE);
		// The three requests go out together, and nothing assumes the order of their replies
		// because each reply is matched by cmd.
		BeaconApplication.mWebService.getConstellationInfo(Utils.CmdTodayInfo,
				id + "", this);
		BeaconApplication.mWebService.getConstellationInfo(Utils.CmdWeekInfo, id
				+ "", this);
		BeaconApplication.mWebService.getConstellationInfo(Utils.CmdMonthInfo,
				id + "", this);

	}

	@Override
	public void onLeftTabButtonClick() {
		finish();
	}

	@Override
	public void onRightTabButtonClick() {

	}

	@Override
	public void onTitleClick() {

	}

	private void showData() {
		// Until all three are in, the progress or, after a failure, the reload view stays.
		if (dayList.size() > 0 && weekList.size() > 0 && monthList.size() > 0) {
			mLoadView.setVisibility(View.GONE);
			mConstellationView.setVisibility(View.VISIBLE);
			mConstellationView.showDetailList(dayList, weekList, monthList);
		}

	}

	@Override
	public void onError(String cmd, String message) {
		// Lists already filled are kept. Each list is cleared only when its own reply arrives
		// after a reset.
		mLoadView.showResetLoad();
		mConstellationView.setVisibility(View.GONE);
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "cmd=" + cmd + ",,constellation result ="
				+ result);
		try {
			// The reply must be a bare JSON array. Anything else throws and ends in onError.
			JSONArray dataArray = new JSONArray(result);
			if (dataArray != null) {
				if (cmd.equals(Utils.CmdTodayInfo)) {
					dayList.clear();
					BeaconLog
							.i(Utils.TAG, "length=" + dataArray.length() + "");
					for (int i = 0; i < dataArray.length(); i++) {
						// Only the first 10 day entries are kept. The week keeps 8 and the month
						// keeps 5, and later entries are skipped.
						if (i < 10) {
							JSONObject dataObj = dataArray.getJSONObject(i);
							String title = dataObj.getString("title");
							int rank = dataObj.getInt("rank");
							String value = dataObj.getString("value");
							dayList.add(new String[] { title, rank + "", value });

						}
					}
				}
				if (cmd.equals(Utils.CmdWeekInfo)) {
					weekList.clear();
					BeaconLog
							.i(Utils.TAG, "length=" + dataArray.length() + "");
					for (int i = 0; i < dataArray.length(); i++) {
						if (i < 8) {
							JSONObject dataObj = dataArray.getJSONObject(i);
							String[] arrData = null;
							// The week item at index 1 has parallel arrays instead of single
							// values. For example, title2 ["a","b"], rank [3,4] and value2
							// ["x","y"] give "a,3,x&#&b,4,y".
							if (i == 1) {
								String title = dataObj.getString("title");
								JSONArray titlesArray = dataObj
										.getJSONArray("title2");
								JSONArray countArray = dataObj.getJSONArray("rank");
								JSONArray valuesArray = dataObj
										.getJSONArray("value2");
								// This packed entry always carries rank 0.
								int rank = 0;
								String value = "";
								// each entry is packed as "title,rank,value", entries joined by "&#&"
								for (int j = 0; j < titlesArray.length(); j++) {
									value = value + titlesArray.getString(j)
											+ ",";
									value = value + countArray.getInt(j) + ",";
									if (j == titlesArray.length() - 1) {
										value = value
												+ valuesArray.getString(j);
									} else {
										value = value
												+ valuesArray.getString(j)
												+ "&#&";
									}

								}
								Log.i(Utils.TAG, "value = " + value);

								arrData = new String[] { title, rank + "",
										value };

							} else {

								String title = dataObj.getString("title");
								int rank = dataObj.getInt("rank");
								String value = dataObj.getString("value");
								arrData = new String[] { title, rank + "", value };
							}

							weekList.add(arrData);
						}
					}
				}
				if (cmd.equals(Utils.CmdMonthInfo)) {
					monthList.clear();
					BeaconLog
							.i(Utils.TAG, "length=" + dataArray.length() + "");
					for (int i = 0; i < dataArray.length(); i++) {
						if (i < 5) {
							JSONObject dataObj = dataArray.getJSONObject(i);
							String title = dataObj.getString("title");
							int rank = dataObj.getInt("rank");
							String value = dataObj.getString("value");
							monthList.add(new String[] { title, rank + "",
									value });
						}
					}
				}
				// Called after every successful reply, but only the last of the three to arrive
				// makes the view visible.
				showData();
			}
		} catch (Exception e) {
			Log.i(Utils.TAG, "constellation catch = " + e.getMessage());
			onError(cmd, "");
		}
	}

	@Override
	public void onResetLoadClick() {
		loadData();
	}
}
