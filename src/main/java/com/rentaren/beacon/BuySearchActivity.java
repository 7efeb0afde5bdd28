/*
 * Searches commodities by the keyword passed in the "title" extra and shows the results page by
 * page in a list. onCreate reads the keyword, init wires the views and listeners, and
 * loadData(true) requests page 1 along with the current location. The web service answers through
 * onComplete or onError. onComplete turns each returned item into a BuyItemPo and appends it to
 * listData, which BuyAdapter also reads, and showData then switches between the list, the no-data
 * view and the loading view. Scrolling to the end raises currentPage and fetches the next page
 * until the server reports the last page.
 */
package com.rentaren.beacon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentaren.adapter.BuyAdapter;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.listener.OnRefreshListener;
import com.rentaren.po.BuyItemPo;
import com.rentaren.view.RefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuySearchActivity extends BaseActivity implements
		ITabButtonOnClickListener, CommonListener, BtnResetLoadOnClickListener {
	RefreshListView mListView;
	LinearLayout mTextNoData;
	TextView mTextSearch;
	BuyAdapter adapter;
	/**
	 * One-based page number: loadData(true) resets it to 1 and each load-more adds one.
	 */
	int currentPage = 1;
	List<BuyItemPo> listData = new ArrayList<BuyItemPo>();
	String title;
	/**
	 * Set from the server's is_the_end flag; while true, reaching the list end fetches nothing
	 * more.
	 */
	boolean isEnd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.search_view);
		super.onCreate(savedInstanceState);
		title = this.getIntent().getStringExtra("title");
		init();
		loadData(true);
	}

	private void init() {
		mTabView.mTvTitle.setText("");
		mTabView.setmITabButtonOnClickListener(this);
		mLoadView.setBtnResetLoadOnClickListener(this);
		mTextSearch = (TextView) findViewById(R.id.textSearch);
		mTextNoData = (LinearLayout) findViewById(R.id.textNoData);
		mListView = (RefreshListView) findViewById(R.id.listFound);
		adapter = new BuyAdapter(this, listData);
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(new OnRefreshListener() {
			// Pull-to-refresh is left empty, so only load-more at the bottom triggers a request.
			public void onRefresh() {
			}

			public void onLoadMoring() {
				if (!isEnd) {
					currentPage++;
					loadData(false);
				}
			}
		});

		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent i = new Intent(BuySearchActivity.this, BuyDetailActivity.class);
						// Ids go as strings under "shopid" and "commodityid"; an item marked
						// isMoreCommodity keeps the same extras but opens BuyShopActivity instead
						// of the detail screen.
						i.putExtra("commodityid", listData.get(position)
								.getCommodityId() + "");
						i.putExtra("shopid", listData.get(position).getShopId()
								+ "");
						if(listData.get(position).isMoreCommodity())
						i.setClass(BuySearchActivity.this, BuyShopActivity.class);
						Utils.startActivity(BuySearchActivity.this, i, false, false);
					}
				});
		mTextSearch.setText(getString(R.string.text_search_data, title));
	}

	/**
	 * With isFirst true the old results are cleared and every view is hidden behind the progress
	 * view; with false the next page is appended to what is shown.
	 */
	public void loadData(boolean isFirst) {
		if (isFirst) {
			listData.clear();
			currentPage = 1;
			mLoadView.showProgress();
			mListView.setVisibility(View.GONE);
			mTextNoData.setVisibility(View.GONE);
			mTextSearch.setVisibility(View.GONE);
		}
		// Utils.getLocation runs before Utils.longitude and Utils.latitude are read into the
		// request.
		Utils.getLocation(mContext);

		// The web service reads these arguments by position: longitude, latitude, page, keyword,
		// then the HTTP code.
		String[] arrData = { Utils.longitude, Utils.latitude, currentPage + "",
				title, Utils.getHttpCode() };
		mApplication.mWebService.getJson(Utils.CmdFindCommodity, arrData, this);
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

	/**
	 * An empty or null message shows no toast; the reset-load view lets the user retry through
	 * onResetLoadClick.
	 */
	public void onError(String cmd, String message) {
		if (message != null && !message.equals("")) {
			MyToast.showText(message);
		}
		mLoadView.showResetLoad();
		mListView.setVisibility(View.GONE);
		mTextNoData.setVisibility(View.GONE);
		mTextSearch.setVisibility(View.GONE);
	}

	/**
	 * Expects {"result":{"success","message","data":{"is_the_end","dataList":[...]}}}; any missing
	 * required key makes getString or getInt throw, and the catch reports an empty message, so no
	 * toast appears.
	 */
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "buy result = " + result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				if (cmd.equals(Utils.CmdFindCommodity)) {
					JSONObject objData = resultObj.optJSONObject("data");
					// Only 1 ends paging; any other number leaves more pages to load.
					isEnd = objData.getInt("is_the_end") == 1 ? true : false;
					JSONArray dataArray = objData.optJSONArray("dataList");
					// With no dataList, nothing is added, but showData still runs so the views
					// leave the loading state.
					if (dataArray != null) {
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject dataObj = dataArray.getJSONObject(i);
							String area = dataObj.getString("area");
							String commodity_id = dataObj
									.getString("commodity_id");
							String cat_name = dataObj.getString("cat_name");
							String price = dataObj.getString("price");
							String original_price = dataObj
									.getString("original_price");
							String commodity_name = dataObj
									.getString("commodity_name");
							String commodity_img = dataObj
									.getString("commodity_img");
							String distance = dataObj.getString("distance");
							int sold_num = dataObj.getInt("sold_num");
							String shop_id = dataObj.getString("shop_id");
							int is_more_commodity = dataObj
									.getInt("is_more_commodity");
							int is_compareable = dataObj
									.getInt("is_compareable");
							BuyItemPo biPo = new BuyItemPo(shop_id,
									commodity_id, commodity_name, commodity_img,
									price, original_price, area, cat_name,
									distance, sold_num, is_more_commodity,
									is_compareable);
							listData.add(biPo);
						}
					}
					showData();
				}
			} else {
				onError(cmd, message);
			}
		} catch (Exception e) {
			BeaconLog.i(Utils.TAG, e.toString());
			onError(cmd, "");
		}
	}

	private void showData() {
		BeaconLog.i(Utils.TAG, "attention Show Data");
		synchronized (listData) {
			mLoadView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			// When more pages remain, two is added to the count: 20 items not at the end gives 22,
			// and 20 at the end gives 20.
			int total = isEnd?listData.size():(listData.size() + 2);
			if (listData.size() > 0) {
				mListView.setVisibility(View.VISIBLE);
				mTextNoData.setVisibility(View.GONE);
				mTextSearch.setVisibility(View.VISIBLE);
				mListView.onRefreshFinish(true, total);
			} else {
				mListView.setVisibility(View.GONE);
				mTextNoData.setVisibility(View.VISIBLE);
				mTextSearch.setVisibility(View.GONE);
				mListView.onRefreshFinish(false, total);
			}
		}
	}

	@Override
	public void onResetLoadClick() {
		loadData(false);
		mLoadView.showProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
