/*
 * Shows a paged list of items fetched from the web service, fetching the next page when the list
 * scrolls to its end and opening a detail screen on tap. loadData sends the request with this
 * activity as the callback, and onComplete or onError then handles the reply. onComplete appends
 * the parsed rows to listData, which the adapter shares, and showData refreshes the views.
 * currentPage and isEnd carry the paging state between calls.
 */
package com.rentaren.beacon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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

/**
 * 关注我的页面
 * 
 */
public class BuyAttentionActivity extends BaseActivity implements
		ITabButtonOnClickListener, CommonListener,
		BtnResetLoadOnClickListener {
	RefreshListView mListView;
	BuyAdapter adapter;
	String title;
	/**
	 * Page number sent in each request; it starts at 1 and moves up one per load-more.
	 */
	int currentPage = 1;
	List<BuyItemPo> listData = new ArrayList<BuyItemPo>();
	/**
	 * Set from the server's is_the_end flag; once true, load-more requests stop.
	 */
	boolean isEnd = false;
	TextView mTextNoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.buy_attention_view);
		super.onCreate(savedInstanceState);
		init();
		// The first load clears the list and shows the progress view instead of the list.
		loadData(true);
	}

	private void init() {
		mTabView.mTvTitle.setText(R.string.text_concern_about_me);
		mTabView.setmITabButtonOnClickListener(this);
		mLoadView.setBtnResetLoadOnClickListener(this);
		mTextNoData = (TextView) findViewById(R.id.textNoData);
		mListView = (RefreshListView) findViewById(R.id.listFound);

		adapter = new BuyAdapter(BuyAttentionActivity.this, listData);
		mListView.setAdapter(adapter);

		mListView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMoring() {
				// currentPage is raised before the request, so if that request fails a retry asks
				// for the same page again.
				if (!isEnd) {
					currentPage++;
					loadData(false);
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(BuyAttentionActivity.this,
						BuyDetailActivity.class);
				// The position is used directly as an index into listData, and both ids are passed
				// on as strings.
				intent.putExtra("commodityid", listData.get(position).getCommodityId()+"");
				intent.putExtra("shopid", listData.get(position).getShopId()+"");
				Utils.startActivity(BuyAttentionActivity.this, intent, false, false);
			}
		});
	}

	public void loadData(boolean isFirst) {
		if (isFirst) {
			listData.clear();
			currentPage = 1;
			mLoadView.showProgress();
			mListView.setVisibility(View.GONE);
			mTextNoData.setVisibility(View.GONE);
		}
		// The location is refreshed first so that the coordinates sent below are current.
		Utils.getLocation(mContext);
		// The server reads these values by position: longitude, latitude, page, an empty field,
		// the HTTP code and the user id.
		String[] arrData = { Utils.longitude, Utils.latitude, currentPage + "",
				"", Utils.getHttpCode(), mApplication.mUserInfo.getStrId() };
		BeaconApplication.mWebService.getJson(Utils.CmdFindCommodity, arrData,
				BuyAttentionActivity.this);
	}

	@Override
	public void onLeftTabButtonClick() {
		this.finish();
	}

	@Override
	public void onRightTabButtonClick() {
	}

	@Override
	public void onTitleClick() {

	}

	@Override
	public void onError(String cmd, String message) {
		// The catch in onComplete passes an empty message, so a parse failure shows no toast.
		if (message != null && !message.equals("")) {
			MyToast.showText(message);
		}
		// The list is hidden and the retry button is shown even when earlier pages had already
		// loaded.
		mLoadView.showResetLoad();
		mListView.setVisibility(View.GONE);
		mTextNoData.setVisibility(View.GONE);
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG,"buy result = " + result);
		int before = listData.size();
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				if (cmd.equals(Utils.CmdFindCommodity)) {
					JSONObject pageData = resultObj.optJSONObject("data");
					// If the result or data object is missing, this throws, and the catch below
					// handles it as a failed load.
					isEnd = (pageData.getInt("is_the_end") == 1);
					JSONArray dataArray = pageData.optJSONArray("dataList");
					// A missing dataList adds no rows but still refreshes the views.
					if(dataArray != null){
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject dataObj = dataArray.getJSONObject(i);
						String area = dataObj.getString("area");
						String commodity_id = dataObj.getString("commodity_id");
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
						int is_more_commodity = dataObj.getInt("is_more_commodity");
						int is_compareable = dataObj.getInt("is_compareable");
						BuyItemPo biPo = new BuyItemPo(shop_id, commodity_id,
								commodity_name, commodity_img, price,
								original_price, area, cat_name, distance,
								sold_num, is_more_commodity, is_compareable);
						// Every field is read with a strict getter, so one entry missing a key
						// aborts the whole page and the rows it added are dropped again.
						listData.add(biPo);
					}
					}
					showData();
				}
			} else {
				onError(cmd, message);
			}
		} catch (Exception e) {
			BeaconLog.i(Utils.TAG,e.toString());
			// Rows of the failed page are dropped, so its retry does not add them twice.
			listData.subList(before, listData.size()).clear();
			onError(cmd, "");
		}
	}

	private void showData() {
		BeaconLog.i(Utils.TAG,"attention Show Data");
		synchronized (listData) {
			mLoadView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			// The count passed to the list has two extra while more pages remain. For example, 10
			// rows with isEnd false gives 12, and with isEnd true it gives 10.
			int total = 0;
			if (isEnd) {
				total = listData.size();
			} else {
				total = listData.size() + 2;
			}
			// An empty first page shows the no-data text in place of the list.
			if (listData.size() > 0) {
				mListView.setVisibility(View.VISIBLE);
				mTextNoData.setVisibility(View.GONE);
				mListView.onRefreshFinish(true, total);
			} else {
				mListView.setVisibility(View.GONE);
				mTextNoData.setVisibility(View.VISIBLE);
				mListView.onRefreshFinish(false, total);
			}
		}
	}

	@Override
	public void onResetLoadClick() {
		// This is not a first load, so the rows and page number are kept and only the failed page
		// is requested again. The progress view is therefore shown here.
		loadData(false);
		mLoadView.showProgress();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
