/*
 * Shows a paged, filterable list of buy items fetched from the web service, and opens a detail or
 * shop screen when an item is tapped. onCreate runs init, which wires the filter menu, the list
 * and the tab callbacks, and then calls loadData(true) to request page one. loadData picks one of
 * two commands depending on currentFilter, and the web service answers through onComplete or
 * onError on this activity. onComplete appends parsed rows to listData, which the adapter shares,
 * and showData then switches between the list, the empty text and the list footer. Paging state
 * (currentPage, isEnd) and filter state (currentCategory, currentArea, currentFilter) are fields
 * shared by all of these callbacks.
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
import com.rentaren.view.BuyHomeListView;
import com.rentaren.view.FilterMenuView;
import com.rentaren.view.RefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherActivity extends BaseActivity implements
		ITabButtonOnClickListener, CommonListener, BtnResetLoadOnClickListener {
	FilterMenuView mFilterView;
	RefreshListView mListView;
	BuyAdapter adapter;
	/**
	 * onLoadMoring raises this by one before loadData(false), and loadData(true) or a filter
	 * change sets it back to 1.
	 */
	int currentPage = 1;
	/**
	 * The same list object is handed to the adapter in init, so it is changed in place with clear
	 * and add and followed by notifyDataSetChanged, never replaced.
	 */
	List<BuyItemPo> listData = new ArrayList<BuyItemPo>();
	/**
	 * Set from the server's is_the_end flag on each successful page; while it is true, reaching
	 * the bottom of the list requests nothing more.
	 */
	boolean isEnd = false;
	private String currentCategory = "";
	private String currentArea = "";
	/**
	 * Indexes cmd: 0 selects the recommend-info command, and 1 to 3 select the sort keyword sent
	 * with the find-commodity command.
	 */
	private int currentFilter = 0;
	TextView mTextNoData;
	String couponName;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.voucher_view);
		super.onCreate(savedInstanceState);
		
		// May be null when the extra is absent; it is only sent with the find-commodity request.
		couponName =this.getIntent().getStringExtra("couponName");
		// init uses mTabView and mLoadView from the base class, so it runs after super.onCreate.
		init();
		loadData(true);
	}

	private void init() {
		mTabView.mTvTitle.setText(R.string.text_voucher);
		
		mFilterView = (FilterMenuView) findViewById(R.id.filterView);
		mFilterView.setVisibility(View.VISIBLE);
		

		mTabView.setmITabButtonOnClickListener(this);
		mLoadView.setBtnResetLoadOnClickListener(this);
		
		mTextNoData = (TextView)findViewById(R.id.textNoData);
		
		
		mListView = (RefreshListView) findViewById(R.id.listFound);
		adapter = new BuyAdapter(this, listData);
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(new OnRefreshListener() {

			// Pull-to-refresh does nothing here; only load-more is handled.
			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMoring() {
				// Once the server has reported the last page, load-more events are ignored, so the
				// page number stops growing.
				if (!isEnd) {
					currentPage += 1;
					loadData(false);
				}
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(VoucherActivity.this, BuyDetailActivity.class);
				i.putExtra("commodityid",listData.get(position).getCommodityId()+"");
				i.putExtra("shopid", listData.get(position).getShopId()+"");
				// Items flagged as having more commodities open the shop screen instead, with the
				// same two extras.
				if(listData.get(position).isMoreCommodity()){
					i.setClass(VoucherActivity.this, BuyShopActivity.class);
				}
				Utils.startActivity(VoucherActivity.this, i, false, false);
			}
		});
		
		// The third menu starts on the first menu_filter entry. The id it reports later becomes
		// currentFilter and indexes cmd, so it has to stay within 0 to 3.
		arrFilter = Utils.arrayString(this, R.array.menu_filter);
		mFilterView.onUpdateMenu("\u5168\u90e8\u5206\u7c7b",
				"\u5168\u90e8\u533a\u57df", arrFilter[0]);
		mFilterView.onUpdateFilterData(Utils.listCatagory, Utils.listZone,
				arrFilter);
		mFilterView
				.setUpdateMenuDataListener(new BuyHomeListView.UpdateMenuDataListener(){

					@Override
					public void uptateText(String text, int item, int id) {
						mFilterView.showMenu(true, item);
						// Picking either default label given to onUpdateMenu above clears that
						// filter by storing an empty string.
						if (text.equals("\u5168\u90e8\u5206\u7c7b")
								|| text.equals("\u5168\u90e8\u533a\u57df")) {
							text = "";
						}
						// Item 1 is the category menu, 2 the area menu and 3 the sort menu; any
						// other value changes no filter but still reloads page one.
						switch (item) {
						case 1:
							currentCategory = text;
							break;
						case 2:
							currentArea = text;
							break;
						case 3:
							currentFilter =id;
							break;
						}
						currentPage = 1;
						loadData(true);
					}
				});
		mFilterView.showMenu(true, 0);
	}

	/**
	 * Sort keywords indexed by currentFilter. Index 0 is empty because filter 0 uses the recommend
	 * command; for example, currentFilter 2 sends "hotest".
	 */
	String[] cmd = { "", "nearest", "hotest","latest", };
	private String[] arrFilter;

	public void loadData(boolean isFirst) {
		// A first load drops the rows gathered so far and shows the progress view, with the list
		// and the empty text hidden until the response arrives.
		if (isFirst) {
			listData.clear();
			currentPage = 1;
			mLoadView.showProgress();
			mListView.setVisibility(View.GONE);
			mTextNoData.setVisibility(View.GONE);
			
		}
		String[] arrData = null;
		
		Utils.getLocation(mContext);
		BeaconLog.i(Utils.TAG, "currentFilter="+currentFilter+",currentArea="+currentArea+",currentCategory="+currentCategory+",Utils.currentCityCode="+Utils.currentCityCode);

		
		Utils.getLocation(this);
		// The two commands take different positional arrays. For example, filter 0 on page 3 sends
		// category, area, longitude, latitude, city code, "3" and "1".
		if (currentFilter == 0) {
			arrData = new String[] { currentCategory, currentArea,
					Utils.longitude, Utils.latitude, Utils.currentCityCode,
					currentPage + "",  "1"};
			BeaconApplication.mWebService.getJson(Utils.CmdRecommendInfo, arrData, this);

		} else {
			BeaconLog.i(Utils.TAG, "currentFilter="+currentFilter+",currentArea="+currentArea+",currentCategory="+currentCategory+",couponName="+couponName);
			arrData = new String[] { Utils.longitude,
					Utils.latitude, currentPage + "", couponName,
					cmd[currentFilter], currentCategory, currentArea, Utils.getHttpCode() };
			

			BeaconApplication.mWebService.getJson(Utils.CmdFindCommodity, arrData,
					this);
		}
		
	}

	public void onLeftTabButtonClick() {
		finish();
	}

	public void onRightTabButtonClick() {
	}

	public void onTitleClick() {
	}

	@Override
	public void onError(String cmd, String message) {
		// A null or empty message shows no toast, but the reset-load button is always shown, and
		// rows already in listData stay.
		if(message!=null&&!message.equals("")){
			MyToast.showText(message);
		}
		mLoadView.showResetLoad();
		mListView.setVisibility(View.GONE);
		mTextNoData.setVisibility(View.GONE);
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "cmd = " + cmd);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			// If the result object is missing, the exception is caught below and onError runs with
			// an empty message.
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				// The find-commodity command is matched by substring and the recommend command
				// exactly; any other successful command is ignored here.
				if (cmd.contains(Utils.CmdFindCommodity)||cmd.equals(Utils.CmdRecommendInfo)) {
					JSONObject objData = resultObj.optJSONObject("data");
					if (objData != null) {
						// A missing is_the_end or a missing item field throws and goes to onError,
						// while rows parsed before the failure stay in listData.
						isEnd = objData.getInt("is_the_end") == 1;
						JSONArray dataArray = objData.optJSONArray("dataList");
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
								int sold_num =dataObj.getInt("sold_num");
								String shop_id = dataObj.getString("shop_id");
								int is_more_commodity = dataObj.getInt("is_more_commodity");
								
								int is_compareable = dataObj.getInt("is_compareable");
								BuyItemPo biPo = new BuyItemPo(shop_id,
										commodity_id, commodity_name,
										commodity_img, price, original_price,
										area, cat_name, distance, sold_num,
										is_more_commodity,is_compareable);
								listData.add(biPo);
							}
						}
					}
					// Also runs when there is no data object, and then shows the empty text if
					// nothing has been loaded yet.
					showData();
				}

			} else {
				onError(cmd, message);
			}
		} catch (Exception e) {
			BeaconLog.i(Utils.TAG, e.toString());
			onError(cmd,"");
		}
	}

	private void showData() {
		BeaconLog.i(Utils.TAG, "attention Show Data");
		synchronized (listData) {
			mLoadView.setVisibility(View.GONE);

			adapter.notifyDataSetChanged();
			int total;
			// While more pages remain, 2 is added to the count passed to onRefreshFinish: 20 rows
			// give 22, or 20 once isEnd is true.
			if (isEnd) {
				total = listData.size();
			} else {
				total = listData.size() + 2;
			}
			if (listData.size() > 0) {
				mListView.setVisibility(View.VISIBLE);
				mTextNoData.setVisibility(View.GONE);
				mListView.onRefreshFinish(true, total);
			} else {
				mListView.setVisibility(View.GONE);
				mTextNoData.setVisibility(View.VISIBLE);
				mTextNoData.setText(R.string.text_no_voucher);
				mListView.onRefreshFinish(false, total);
			}
		}
	}

	/**
	 * Retries the current page number without clearing listData, so a failed load-more asks for
	 * the same page again.
	 */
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
