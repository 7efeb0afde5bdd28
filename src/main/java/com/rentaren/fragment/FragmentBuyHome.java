/*
 * Shows the shopping home screen: a list of offers under an ad banner, a coupon summary and a
 * filter bar for category, area and sort order, plus a search box and a city picker. `loadData`
 * and `updateCity` fire several web requests in parallel, and all answers come back through
 * `onComplete`, which dispatches on the command string. The list reloads only after both the
 * category and zone responses have set their flags; `loadContentData` then resets the filters and
 * requests page 1. Each failure goes to `onError`, which shows a retry button, and
 * `onResetLoadClick` then refetches only the parts whose flags are still false.
 */
package com.rentaren.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentaren.adapter.BuyAdapter;
import com.rentaren.beacon.BeaFragmentActivity;
import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.BuyDetailActivity;
import com.rentaren.beacon.BuySearchActivity;
import com.rentaren.beacon.BuyShopActivity;
import com.rentaren.beacon.CityActivity;
import com.rentaren.beacon.MyToast;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.OnRefreshListener;
import com.rentaren.po.ADInfo;
import com.rentaren.po.BuyItemPo;
import com.rentaren.po.CommodityCatagory;
import com.rentaren.po.ZoneInfo;
import com.rentaren.view.BuyHomeListView;
import com.rentaren.view.FilterMenuView;
import com.rentaren.view.LoadView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentBuyHome extends Fragment implements CommonListener, BtnResetLoadOnClickListener {

	private String TAG = "FragmentHome";
	FragmentActivity mActivity;
	View view;
	BuyHomeListView mListView;
	BuyAdapter mAdapter;
	List<ADInfo> mADList = new ArrayList(); 
	List<BuyItemPo> mBuyList = new ArrayList();
	/**
	 * Indexed by `currentFilter`; index 0 is never read, because filter 0 uses the recommend
	 * endpoint in `refreshLoad` instead of this array.
	 */
	String[] cmd = new String[] {"","nearest","hotest","latest"};
	/**
	 * Set by pull-to-refresh, so the old items stay visible until the new page arrives;
	 * `onComplete` clears the list and resets this flag only when a data list comes back.
	 */
	private boolean isRefresh = false;
	int currentPage = 1;
	
	/**
	 * Empty means no category filter; `uptateText` maps the catch-all menu label to "".
	 */
	private String currentCategory = "";
	private String currentArea = "";
	private int currentFilter = 0;
	
	/**
	 * Each of these three flags goes true only after its response parses, and `onResetLoadClick`
	 * refetches whatever is still false.
	 */
	private boolean isLoadCategory = false;
	private boolean isLoadArea = false;
	private boolean isLoadCoupon = false;
	/**
	 * Taken from the server's `is_the_end` field; `showData` uses it to size the total passed to
	 * the list view.
	 */
	boolean isEnd = false;
	LoadView mLoadView;
	
	EditText mEditSearch;
	TextView mTextCancel;
	TextView mTextSelectCity;
	TextView mTextNoData;
	FilterMenuView mFilterView;
	LinearLayout mSoftBg;
	/**
	 * The city whose zones were last loaded; `updateCity` compares it with `Utils.currentCity` to
	 * decide whether to reload.
	 */
	private String cityName = "";
	int couponCount = 0;
	int saveMoney = 0;
	String couponName = "";
	private String[] arrFilter;
	private int menuTop = 0;
	private boolean isTest = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.buy_home_view, container, false);
		mFilterView = (FilterMenuView) view.findViewById(R.id.filterView);
		mListView = (BuyHomeListView) view.findViewById(R.id.listview);
		mLoadView = (LoadView) view.findViewById(R.id.loadView);
		mLoadView.setBtnResetLoadOnClickListener(this);
		mTextNoData = (TextView) view.findViewById(R.id.textNoData);
		mSoftBg = (LinearLayout) view.findViewById(R.id.soft_bg);
		mSoftBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSoftBg(false);
			}
		});
		// Any touch on the list closes an open filter menu; returning false lets the list still
		// handle the touch.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mFilterView.getVisibility() == View.VISIBLE)
				{
					mListView.isClick = false;
					mFilterView.hideMenu();
				}
				return false;
			}
		});
		// Both paths append to or replace `mBuyList` only when `onComplete` parses the answer. A
		// load-more bumps `currentPage` before the request, and nothing rolls it back on error.
		mListView.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				isRefresh = true;
				currentPage = 1;
				refreshLoad(currentPage, false);
			}
			
			@Override
			public void onLoadMoring() {
				currentPage++;
				refreshLoad(currentPage, false);
			}
		});
		mListView.setUpdateMenuListener(new BuyHomeListView.UpdateMenuListener() {
			
			@Override
			public void showSub(boolean isShow, int top, int item) {
				mFilterView.setPadding(0, -top, 0, 0);
				if(isShow && mFilterView.getVisibility() == View.GONE)
				{
					BeaconLog.i(Utils.TAG, "show1");
					mFilterView.showMenu(!mListView.isClick, item);
				}
				else if(!isShow && mFilterView.getVisibility() == View.VISIBLE)
				{
					BeaconLog.i(Utils.TAG, "hide1");
					mListView.isClick = false;
					mFilterView.hideMenu();
				}
				
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				BeaconLog.i(Utils.TAG, "onclickitem");
				// Position 0 is the list header, so row n maps to `mBuyList[n-1]`. A shop with
				// several items opens `BuyShopActivity`, while a single-item shop switches the
				// intent to `BuyDetailActivity`.
				if(position > 0)
				{
					Intent i = new Intent(mActivity, BuyShopActivity.class);
					i.putExtra("shopid", mBuyList.get(position - 1).getShopId() + "");
					i.putExtra("commodityid", mBuyList.get(position - 1).getCommodityId() + "");
					Log.i(Utils.TAG, "shopid="+mBuyList.get(position - 1).getShopId()+",commodity_id=" + mBuyList.get(position - 1).getCommodityId());
					if(!mBuyList.get(position - 1).isMoreCommodity())
					{
						i.setClass(mActivity, BuyDetailActivity.class);
					}
					
					Utils.startActivity(mActivity, i, false, false);
				}
			}
		});
		mFilterView.setUpdateMenuDataListener(new BuyHomeListView.UpdateMenuDataListener() {
			
			@Override
			public void uptateText(String text, int item, int id) {
				mListView.isClick = false;
				mListView.isLoading = true;
				mListView.onUpdateMenu(text, item);
				// The catch-all labels stand for "no filter" and are sent as empty strings.
				if(text.equals("全部分类") || text.equals("全部区域"))
				{
					text = "";
				}
				switch(item)
				{
				case 1:
					currentCategory = text;
					break;
				case 2:
					currentArea = text;
					break;
				case 3:
					currentFilter = id;
					break;
				}
				currentPage = 1;
				refreshLoad(currentPage, true);
			}
		});
		mEditSearch = (EditText) view.findViewById(R.id.editSerach);
		mEditSearch.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Touching the search box raises the dimmed overlay and the cancel/search button;
				// returning false lets the edit text still take focus.
				showSoftBg(true);
				return false;
			}
		});
		mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean result = false;
				if(actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					showSoftBg(false);
					onSearch();
					result = true;
				}
				return result;
			}
		});
		mEditSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// The same button acts as "search" when there is text and "cancel" when empty; its
				// click handler makes the same length check.
				if(s.length() > 0)
				{
					mTextCancel.setText(R.string.text_search);
				}
				else
				{
					mTextCancel.setText(R.string.text_cancel);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mTextCancel = (TextView) view.findViewById(R.id.textCancel);
		mTextCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mEditSearch.getText().length() > 0)
				{
					MobclickAgent.onEvent(mActivity, "home_page_search");
					onSearch();
				}
				showSoftBg(false);
			}
		});
		mTextSelectCity = (TextView) view.findViewById(R.id.textCity);
		mTextSelectCity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.startActivity(mActivity, CityActivity.class, false, true);
			}
		});
		return view;
	}
	/**
	 * Search runs in `BuySearchActivity`, which gets the typed text; this screen's list and
	 * filters are not touched.
	 */
	private void onSearch()
	{
		Intent i = new Intent(mActivity, BuySearchActivity.class);
		i.putExtra("title", mEditSearch.getText().toString());
		Utils.startActivity(mActivity, i, false, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// `mActivity` is set here, after `onCreateView`, so listeners that use it only work once
		// the fragment is attached.
		mActivity = getActivity();
		mAdapter = new BuyAdapter(mActivity, mBuyList);
		mListView.setAdapter(mAdapter);
		arrFilter = Utils.arrayString(mActivity, R.array.menu_filter);
	}
	private void hideSoftInput()
	{
		if(mEditSearch != null)
		{
			// Uses the input manager held by the application object and does nothing if the search
			// box was never created.
			BeaconApplication mApplication = (BeaconApplication)getActivity().getApplication();
			mApplication.imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
		}
	}
	/**
	 * Entry point for the first load: shows the progress view, then starts the image, coupon and
	 * category requests; zones come from `updateCity`.
	 */
	public void loadData()
	{
		mLoadView.showProgress();
		refresh();
	}
	private void refresh()
	{
		loadImg();
		loadCouponinfo();
		loadCatagory();
	}
	private void loadImg()
	{
		BeaconApplication.mWebService.getJson(Utils.CmdFrontpageImage, new String[]{}, this);
	}
	private void loadCouponinfo()
	{
		mListView.isLoading = true;
		isLoadCoupon = false;
		String[] arrData = new String[]{Utils.currentCityCode,Utils.getHttpCode()};
		BeaconApplication.mWebService.getJson(Utils.CmdQueryCouponinfo, arrData, this); 		//获取优惠卷信息接口。
		
	}
	/**
	 * With `isReload` the list is emptied and a progress view is shown below the list header
	 * before the request; without it, the current items stay until the answer comes. Filter 0
	 * calls the recommend endpoint. Any other filter calls the discovery endpoint with the page
	 * number appended to the command, which is why `onComplete` matches it with `contains`. The
	 * two endpoints take their parameters in different orders.
	 */
	private void refreshLoad(int page, boolean isReload)
	{
		if(isReload)
		{
			if(!mLoadView.isProgress())
			{
				mLoadView.setPadding(0, mListView.showTopHeight, 0, 0);
				mLoadView.showProgress();
			}
			mTextNoData.setVisibility(View.GONE);
			mBuyList.clear();
		}
		BeaconLog.i(Utils.TAG, "currentFilter="+currentFilter+",currentArea="+currentArea + ",currentCategory="+currentCategory+",Utils.currentCityCode="+Utils.currentCityCode);
		// Called before the coordinates are read, so the request carries the latest values in
		// `Utils`.
		Utils.getLocation(mActivity);
		if(currentFilter == 0)
		{
			String[] arrData = new String[] {currentCategory,currentArea,Utils.longitude,Utils.latitude,Utils.currentCityCode,page + "","0"};
			BeaconApplication.mWebService.getJson(Utils.CmdRecommendInfo, arrData, this);//快速推荐列表。
		}
		else {
			String[] arrData = new String[]{cmd[currentFilter],Utils.currentCityCode,currentCategory,currentArea,Utils.longitude,Utils.latitude,page + "",Utils.getHttpCode()};
			BeaconApplication.mWebService.getJson(Utils.CmdDiscovery + page, arrData, this);
		}
		
	}
	private void loadCatagory()
	{
		mListView.isLoading = true;
		BeaconLog.i(Utils.TAG, "load catagory");
		String[] arrData = new String[]{Utils.getHttpCode()};
		BeaconApplication.mWebService.getJson(Utils.CmdCommodityCatagory, arrData, this);//商品分类列表。
	}
	/**
	 * Clearing `isLoadArea` first means `loadContentData` waits for this response before it
	 * reloads the list.
	 */
	private void loadZone()
	{
		mListView.isLoading = true;
		BeaconLog.i(Utils.TAG, "load zone");
		isLoadArea = false;
		String[] arrData = new String[]{Utils.currentCityID,Utils.getHttpCode()};
		BeaconApplication.mWebService.getJson(Utils.CmdShopZone, arrData, this);// 商圈列表。
		
	}
	/**
	 * The no-data text appears only when the list is empty; the list itself stays visible.
	 * Example: 10 items with more pages gives total 13, but 10 items on the last page gives total
	 * 10.
	 */
	private void showData()
	{
		mLoadView.hide();
		int total;
		if(mBuyList.size() == 0)
		{
			mTextNoData.setPadding(0, mListView.showTopHeight, 0, 0);
			mTextNoData.setVisibility(View.VISIBLE);
		}
		if(!isEnd)
		{
			total = mBuyList.size() + 3;
		}
		else
		{
			total = mBuyList.size();
		}
		mAdapter.notifyDataSetChanged();
		mListView.setVisibility(View.VISIBLE);
		if(mBuyList.size() == 0)
			mListView.onRefreshFinish(false,total);
		else	
			mListView.onRefreshFinish(true,total);
	}
	private void showADList()
	{
		mListView.showADList(mADList);
	}
	/**
	 * `type` is 1 after categories parse and 2 after zones parse. Once both flags are set, the
	 * filter menus are rebuilt, all three filters go back to their defaults and page 1 is reloaded
	 * with a full reset. An empty category or zone list shows a toast and clears its flag, so a
	 * later retry fetches it again; this happens after the reload has already started.
	 */
	private void loadContentData(int type)
	{
		BeaconLog.i(Utils.TAG, "catSize=" + Utils.listCatagory.size() + ",zoneSize=" + Utils.listZone.size() + ",isLoadCategory=" + isLoadCategory + ",isLoadArea=" + isLoadArea);
		if(isLoadCategory && isLoadArea)
		{
			
			mFilterView.onUpdateFilterData(Utils.listCatagory, Utils.listZone, arrFilter);
			currentCategory = "";
			currentArea = "";
			currentFilter = 0;
			BeaconLog.i(Utils.TAG, "category=" + currentCategory + ",area=" + currentArea);
			mFilterView.onUpdateMenu("全部分类", "全部区域", arrFilter[0]);
			mListView.onUpdateMenu("全部分类", "全部区域", arrFilter[0]);
			mListView.isLoading = true;
			currentPage = 1;
			refreshLoad(currentPage, true);
		}
		if(type == 1 && isLoadArea && !isLoadCategory)
		{
			mLoadView.showResetLoad();
			
		}
		else if(type == 2 && !isLoadArea && isLoadCategory)
		{
			mLoadView.showResetLoad();
		}
		if(Utils.listCatagory.size() == 0 && isLoadCategory)
		{
			MyToast.showText(R.string.text_not_category_data);
			isLoadCategory = false;
		}
		if(Utils.listZone.size() == 0 && isLoadArea)
		{
			MyToast.showText(R.string.text_not_zone_data);
			isLoadArea = false;
		}
	}
	private void showCouponinfo()
	{
		mListView.showCouponinfo(couponCount, saveMoney, couponName);
	}
	@Override
	public void onError(String cmd, String message) {
		mListView.isLoading = false;
		mListView.setVisibility(View.GONE);
		mTextNoData.setVisibility(View.GONE);
		mListView.isClick = false;
		mFilterView.hideMenu();
		mLoadView.setPadding(0, 0, 0, 0);
		mLoadView.showResetLoad();
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG,"cmd="+cmd+",,result="+result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if(isSuccess)
			{
				// Uses `contains` because discovery commands carry the page number as a suffix
				// (see `refreshLoad`).
				if(cmd.contains(Utils.CmdDiscovery) || cmd.equals(Utils.CmdRecommendInfo))
				{
					JSONObject objData = resultObj.optJSONObject("data");
					if(objData != null)
					{
						// Only the value 1 marks the last page; any other number means more pages
						// remain.
						isEnd = objData.getInt("is_the_end") == 1 ? true : false;
						JSONArray dataArray = objData.optJSONArray("dataList");
						if(dataArray != null)
						{
							if(isRefresh)
							{
								mBuyList.clear();
								isRefresh = false;
							}
							// Each field is read with a strict getter, so one malformed entry
							// aborts the whole page. Entries parsed before it stay in `mBuyList`,
							// but `showData` is skipped.
							for(int i=0;i<dataArray.length();i++)
							{
								JSONObject dataObj = dataArray.getJSONObject(i);
								String area = dataObj.getString("area");
								String commodity_id = dataObj.getString("commodity_id");
								String cat_name = dataObj.getString("cat_name");
								String price = dataObj.getString("price");
								String original_price = dataObj.getString("original_price");
								String commodity_name=  dataObj.getString("commodity_name");
								String commodity_img = dataObj.getString("commodity_img");
								String distance = dataObj.getString("distance");
								int sold_num = dataObj.getInt("sold_num");
								String shop_id = dataObj.getString("shop_id");
								int is_more_commodity = dataObj.getInt("is_more_commodity");
								int is_compareable = dataObj.getInt("is_compareable");
								BuyItemPo biPo = new BuyItemPo(shop_id, commodity_id, commodity_name, commodity_img, price, original_price, area, cat_name, distance, sold_num, is_more_commodity,is_compareable);
								mBuyList.add(biPo);
							}
						}
					}
					// Runs even when `data` or `dataList` is absent, so the list is refreshed with
					// whatever it holds.
					showData();
				}
				else if(cmd.equals(Utils.CmdCommodityCatagory))
				{
					JSONObject objData = resultObj.optJSONObject("data");
					// If data is absent, objData is null here and the exception goes to the catch,
					// which calls onError.
					JSONArray dataArray = objData.optJSONArray("dataList");
					if(dataArray != null)
					{
						// Categories and zones are kept in shared lists on `Utils` and replaced
						// whole on each successful load.
						Utils.listCatagory.clear();
						for(int i=0;i<dataArray.length();i++)
						{
							JSONObject dataObj = dataArray.getJSONObject(i);
							String catagory_name = dataObj.getString("catagory_name");
							int id = dataObj.getInt("id");
							int parent_id = 0;
							// `parent_id` is optional and defaults to 0 when absent.
							if(dataObj.has("parent_id"))
							{
								parent_id = dataObj.getInt("parent_id");
							}
							int common_count = dataObj.getInt("common_count");
							Utils.listCatagory.add(new CommodityCatagory(catagory_name,id,parent_id,common_count));
						}
						isLoadCategory = true;
						loadContentData(1);
					}
				}
				else if(cmd.equals(Utils.CmdShopZone))
				{
					JSONObject objData = resultObj.optJSONObject("data");
					JSONArray dataArray = objData.optJSONArray("dataList");
					if(dataArray != null)
					{
						Utils.listZone.clear();
						for(int i=0;i<dataArray.length();i++)
						{
							JSONObject dataObj = dataArray.getJSONObject(i);
							String zone_name = dataObj.getString("zone_name");
							int zone_id = dataObj.getInt("zone_id");
							int parent_id = 0;
							if(dataObj.has("parent_id"))
							{
								parent_id = dataObj.getInt("parent_id");
							}
							String zone_type = dataObj.getString("zone_type");
							Utils.listZone.add(new ZoneInfo(zone_name,zone_id,parent_id,zone_type));
						}
						isLoadArea = true;
						// The city is recorded only after zones parse, so a failed zone load makes
						// the next `updateCity` try again.
						cityName = Utils.currentCity;
						loadContentData(2);
					}
				}
				else if(cmd.equals(Utils.CmdQueryCouponinfo))
				{
					// Coupon fields sit directly on `result`, not under `data`.
					couponCount = resultObj.getInt("coupon_count");
					saveMoney = resultObj.getInt("save_money");
					couponName = resultObj.getString("coupon_name");
					isLoadCoupon = true;
					showCouponinfo();
				}
				else if(cmd.equals(Utils.CmdFrontpageImage))
				{
					mADList.clear();
					// Unlike the other branches, `data` here is an array read with a strict
					// getter, so a missing array goes to `onError`.
					JSONArray dataArray = resultObj.getJSONArray("data");
					for(int i=0;i<dataArray.length();i++)
					{
						JSONObject dataObj = dataArray.getJSONObject(i);
						int cityId = dataObj.getInt("city_id");
						int imgType = dataObj.getInt("imge_type");
						int subId = dataObj.getInt("subject_id");
						int pageType = dataObj.getInt("page_type");
						String picTitle = dataObj.getString("imge_title");
						String pic = dataObj.getString("imge_path");
						String commodityId = dataObj.getString("category_id");
						String shopId = dataObj.getString("shop_id");
						ADInfo ai = new ADInfo(cityId, shopId, commodityId, subId, pic, picTitle, imgType, pageType);
						mADList.add(ai);
					}
					showADList();
				}
			}
			else
			{
				onError(cmd,message);
			}
		} catch (Exception e) {
			BeaconLog.i(Utils.TAG, "cmd=" + cmd + e.toString());
			onError(cmd, e.toString());
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Home Page"); 
		// Hides the overlay and button directly, without the console or keyboard handling that
		// `showSoftBg(false)` does.
		if(mSoftBg.getVisibility() == View.VISIBLE)
		{
			mSoftBg.setVisibility(View.GONE);
			mTextCancel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResetLoadClick() {
		// The category, zone and coupon requests are resent only if their flags are still false.
		// When both filters are already loaded, the current page is requested again without
		// clearing the list.
		if(!isLoadCategory)
			loadCatagory();
		if(!isLoadArea)
			loadZone();
		if(!isLoadCoupon)
			loadCouponinfo();
		if(isLoadCategory && isLoadArea)
		{
			refreshLoad(currentPage, false);
		}
		
		mLoadView.showProgress();
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The ad view is told about every visibility change; the search overlay is also closed
		// when the fragment is hidden.
		mListView.mAdView.viewHide(hidden);
		if(hidden)
		{
			showSoftBg(false);
		}
		
	}
	/**
	 * Raising the overlay also hides the host activity's console, and lowering it restores the
	 * console and dismisses the keyboard.
	 */
	private void showSoftBg(boolean show)
	{
		if(show)
		{
			mSoftBg.setVisibility(View.VISIBLE);
			mTextCancel.setVisibility(View.VISIBLE);
			BeaFragmentActivity.mBeaconActivity.setHideConsole(true, false);
		}
		else
		{
			mSoftBg.setVisibility(View.GONE);
			mTextCancel.setVisibility(View.GONE);
			BeaFragmentActivity.mBeaconActivity.setHideConsole(false,false);
			hideSoftInput();
		}
	}
	/**
	 * Returns true only if the overlay was open, and closes it as a side effect, so one call both
	 * checks and handles it.
	 */
	public boolean isSoftBgShow()
	{
		boolean result = false;
		if(mSoftBg.getVisibility() == View.VISIBLE)
		{
			showSoftBg(false);
			result = true;
		}
		return result;
	}
	/**
	 * Same pattern as `isSoftBgShow`: true means an open filter menu was just closed.
	 */
	public boolean isFilterViewShow()
	{
		boolean result = false;
		if(mFilterView.isShowMenu())
		{
			mListView.isClick = false;
			mFilterView.hideMenu();
			result = true;
		}
		return result;
	}
	@Override
	public void onResume() {
		super.onResume();
		// The search box is cleared on each resume, and its text watcher sets the button back to
		// "cancel".
		mEditSearch.setText("");
		MobclickAgent.onPageStart("Home Page"); 
		updateCity();
	}
	public void updateCity()
	{
		mTextSelectCity.setText(Utils.currentCity);
		// An empty `cityName` means zones were never loaded, so the first resume always loads. A
		// city change reloads the zones and coupons but not the categories; once the zones arrive,
		// `loadContentData` resets the filters and reloads the list.
		if(!Utils.currentCity.equals(cityName) || cityName.equals(""))
		{
			if(!mLoadView.isProgress())
			{
				mListView.isClick = false;
				mTextNoData.setVisibility(View.GONE);
				mFilterView.hideMenu();
				mLoadView.setPadding(0, 0, 0, 0);
				mLoadView.showProgress();
			}
			
			loadZone();
			loadCouponinfo();
		}
		
		
	}
}
