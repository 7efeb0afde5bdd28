/*
 * Lists the user's access-control entrances fetched from the web service. onCreate sets the layout
 * before the base onCreate, whose view lookups need it, and then loadData(true) sends the entrance
 * request with this activity as the listener. A successful reply is parsed into listData, the same
 * list the adapter shows, and showData switches between the list and the no-data text. Any failure
 * goes through onError to the retry view, whose button calls onResetLoadClick to send the request
 * again.
 */
package com.rentaren.beacon;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaren.adapter.AccessControlAdapter;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.po.AccessControlPo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessControlActivity extends BaseActivity implements ITabButtonOnClickListener, CommonListener,
		BtnResetLoadOnClickListener {

	ListView mListView;
	TextView mTextAccessControl, mTextNoData;
	String title;
	int currentPage = 1;
	List<AccessControlPo> listData = new ArrayList<AccessControlPo>();

	AccessControlAdapter adapter;

	boolean isEnd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This call must come before super.onCreate, because BaseActivity.onCreate finds the tab
		// and load views by id. Without the layout those views would be null, and init would
		// break.
		setContentView(R.layout.access_control);
		super.onCreate(savedInstanceState);
		init();
		loadData(true);
	}

	private void init() {
		mTabView.mTvTitle.setText(R.string.text_access_control);
		mTabView.setmITabButtonOnClickListener(this);
		mLoadView.setBtnResetLoadOnClickListener(this);

		mTextAccessControl = (TextView) findViewById(R.id.textAccessControl);
		mTextNoData = (TextView) findViewById(R.id.textNoData);
		mListView = (ListView) findViewById(R.id.listView);
		adapter = new AccessControlAdapter(this, listData);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	private void loadData() {
		listData.add(new AccessControlPo(1, "示例公司总部", false, "示例市示例区示例路1号示例大厦1楼", Utils.longitude, Utils.latitude));
		listData.add(new AccessControlPo(2, "示例公司工厂", false, "示例市示例区示例路2号示例公司工业园", Utils.longitude, Utils.latitude));
		listData.add(new AccessControlPo(3, "示例公司北京分公司", false, "北京市", Utils.longitude, Utils.latitude));
		showData();
	}

	public void loadData(final boolean isFirst) {
		// A first load clears the list and resets paging. A retry keeps the list until the reply
		// replaces it.
		if (isFirst) {
			listData.clear();
			currentPage = 1;
			mLoadView.showProgress();
			mListView.setVisibility(View.GONE);
			mTextNoData.setVisibility(View.GONE);
			mTextAccessControl.setVisibility(View.GONE);
		}

		Utils.getLocation(mContext);
		// The request arguments go in this order: the logged-in user's id, then the code from
		// Utils.getHttpCode. mUserInfo must already be set at this point.
		String[] arrData = { mApplication.mUserInfo.getStrId(), Utils.getHttpCode() };
		BeaconApplication.mWebService.getJson(Utils.CmdMyEntrance, arrData, this);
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

	@Override
	public void onError(String cmd, String message) {
		// A null or empty message skips the toast, as on the parse-failure path, which passes an
		// empty one.
		if (message != null && !message.equals("")) {
			MyToast.showText(message);
		}
		mLoadView.showResetLoad();
		mListView.setVisibility(View.GONE);
		mTextNoData.setVisibility(View.GONE);
		mTextAccessControl.setVisibility(View.GONE);
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "buy result = " + result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			// optBoolean gives false when success is missing. If result itself is missing,
			// resultObj is null, and the exception is caught below and ends in onError with an
			// empty message.
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				if (cmd.equals(Utils.CmdMyEntrance)) {
					JSONObject objData = resultObj.optJSONObject("data");
					JSONArray dataArray = objData.optJSONArray("dataList");
					// Each reply holds all the doors, so it replaces what an earlier one added. If
					// the response has no dataList, the list stays empty and showData shows the
					// no-data text.
					listData.clear();
					if (dataArray != null) {
						for (int i = 0; i < dataArray.length(); i++) {
							// getString and getInt throw when a field is missing. The catch then
							// shows the retry view and leaves listData with only the entries read
							// before the bad one.
							JSONObject dataObj = dataArray.getJSONObject(i);
							String name = dataObj.getString("name");
							int e_entrance_guard_id = dataObj.getInt("e_entrance_guard_id");
							String address = dataObj.getString("address");
							String longitude = dataObj.getString("longitude");
							String latitude = dataObj.getString("latitude");

							listData.add(new AccessControlPo(e_entrance_guard_id, name, false, address, longitude,
									latitude));
						}
					}
					showData();
				}
			} else {
				// A reply marked unsuccessful shows its server message and then the retry view.
				onError(cmd, message);
			}

		} catch (Exception e) {
			BeaconLog.i(Utils.TAG, e.toString());
			onError(cmd, "");
		}
	}

	private void showData() {
		BeaconLog.i(Utils.TAG, "attention Show Data");
		// The load view is hidden and the adapter notified first. Whether listData is empty then
		// decides which of the list and the no-data text is shown.
		synchronized (listData) {
			mLoadView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			if (listData.size() > 0) {
				mListView.setVisibility(View.VISIBLE);
				mTextNoData.setVisibility(View.GONE);
				mTextAccessControl.setVisibility(View.VISIBLE);
			} else {
				mListView.setVisibility(View.GONE);
				mTextNoData.setVisibility(View.VISIBLE);
				mTextAccessControl.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResetLoadClick() {
		// Retries without clearing; the reply replaces the list.
		loadData(false);
		// This is needed because loadData(false) skips the progress display that a first load
		// sets.
		mLoadView.showProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
