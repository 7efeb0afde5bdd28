/*
 * Shows a BuyView page with a title bar and a ribbon menu of categories. The right tab button
 * toggles the menu, and each opening requests categories with the merchant id, the user id and
 * Utils.getHttpCode(). onComplete rebuilds mGroupList and mSubList as a two-level tree headed by a
 * see-all entry and hands both to the RibbonMenuView. Choosing an item records categoytId and,
 * like hideView, brings the console back. Page start and end are reported to MobclickAgent in
 * onResume and onPause.
 */
package com.rentaren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentaren.beacon.BeaFragmentActivity;
import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.MyToast;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.listener.iRibbonMenuCallback;
import com.rentaren.po.CategoryInfo;
import com.rentaren.view.BuyView;
import com.rentaren.view.RibbonMenuView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentBuy extends BaseFragment implements
		BtnResetLoadOnClickListener, ITabButtonOnClickListener,iRibbonMenuCallback , CommonListener{
	
	View view;
	BuyView mBuyView;
	private CategoryInfo mFirstCategory;
	private RibbonMenuView rbmView;
	
	/**
	 * Runs before onActivityCreated, so rbmView and mBuyView are set by the time the menu callback
	 * is registered.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.buy_view, container, false);
		
		mBuyView = (BuyView) view.findViewById(R.id.buyView);
		
		rbmView = (RibbonMenuView)view.findViewById(R.id.ribbonMenuView1);
		return view;
	}

	/**
	 * super must run first because it fills mTabView and mApplication.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mTabView.mTvTitle.setText(R.string.text_found);
		mTabView.mImgLeft.setVisibility(View.GONE);
		mTabView.setmITabButtonOnClickListener(this);
		
		rbmView.setMenuClickCallback(this);
	}

	/**
	 * Needs mApplication.mUserInfo to be set; the answer comes back in onComplete with cmd equal
	 * to Utils.CmdCategory.
	 */
	private void loadCategoryData() {
		String[] arrData = new String[] { Utils.getMerchantId(),
				mApplication.mUserInfo.getStrId(), Utils.getHttpCode() };
		BeaconApplication.mWebService.getJson(Utils.CmdCategory, arrData, this);
	}

	public void loadData() {
		mBuyView.showDetailList();
	}

	@Override
	public void onResetLoadClick() {
		loadData();
	}

	@Override
	public void onLeftTabButtonClick() {
		
	}

	@Override
	public void onRightTabButtonClick() {
		int groupCount = mGroupList.size();
		
		
		rbmView.toggleMenu();                  
		
		// Hides the console while the ribbon menu is open and shows it again once the menu closes.
		// Each opening asks for the categories that fill the menu.
		if(rbmView.isMenuVisible()){
			loadCategoryData();
			BeaFragmentActivity.mBeaconActivity.setHideConsole(true,true);
		}else{
			BeaFragmentActivity.mBeaconActivity.setHideConsole(false,false);
		}
	}

	@Override
	public void onTitleClick() {
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		BeaconLog.i(Utils.TAG, "hidden=" + hidden);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Buy Page");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Buy Page");
		BeaconLog.i(Utils.TAG, "clock onPause");
	}

	@Override
public void RibbonMenuItemClick(int itemId) {
		
		// 0 gives an empty category id, any other value its decimal text, e.g. 12 becomes "12".
		if( itemId == 0 ){
			categoytId = "";
		}else{
			categoytId = itemId + "";
		}
		
		BeaconLog.i(Utils.TAG,"categoryId="+itemId);

		BeaFragmentActivity.mBeaconActivity.setHideConsole(false,false);
	}

	/**
	 * Last chosen category id as text, with "" meaning all categories.
	 */
	private String categoytId = "";
	
	@Override
	public void hideView() {
		BeaFragmentActivity.mBeaconActivity.setHideConsole(false, false);
	}

	@Override
	public void onError(String cmd, String message) {
		// An empty message, as sent by the parse-failure path below, shows nothing.
		if(message!=null&&!message.equals(""))
			MyToast.showText(message);
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "found result = " + result);

		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				if (cmd.equals(Utils.CmdCategory)) {
					// Both lists are rebuilt on each answer so repeated openings don't stack
					// entries; they stay parallel, mSubList.get(i) holding the children of
					// mGroupList.get(i).
					mGroupList.clear();
					mSubList.clear();

					// The see-all entry takes index 0 with id 0 and an empty child list, keeping
					// the two lists aligned.
					mFirstCategory = new CategoryInfo(getString(R.string.text_see_all),
							0, false, 5, 0, 0);
					mGroupList.add(mFirstCategory);
					mSubList.add(new ArrayList<CategoryInfo>());

					JSONObject dataObj = resultObj.optJSONObject("data");
					JSONArray dataArray = dataObj.optJSONArray("items");
					if (dataArray != null) {
						// Only the first top-level item is read: its children become the groups
						// and their children the sub-lists; an empty array makes getJSONObject(0)
						// throw, ending in onError with nothing shown.
						JSONObject categoryFirst = dataArray.getJSONObject(0);
						int id = categoryFirst.optInt("id");
						boolean haschild = categoryFirst.optBoolean("haschild");
						String catagory_name = categoryFirst
								.getString("catagory_name");
						if (haschild) {
							JSONArray categoryArray = categoryFirst
									.optJSONArray("items");
							for (int i = 0; i < categoryArray.length(); i++) {
								JSONObject category = categoryArray
										.getJSONObject(i);
								id = category.optInt("id");
								haschild = category.optBoolean("haschild");
								catagory_name = category
										.getString("catagory_name");
								// getInt throws when a field is missing, which abandons the whole
								// parse through the catch; optInt and optBoolean fall back to 0
								// and false instead.
								int merchant_id = category
										.getInt("merchant_id");
								int custom_catagory_id = category
										.getInt("custom_catagory_id");
								int parent_id = category.getInt("parent_id");
								mGroupList.add(new CategoryInfo(catagory_name,
										id, haschild, merchant_id,
										custom_catagory_id, parent_id));
								// A list is added for every group, empty when it has no children,
								// so indices stay aligned.
								List<CategoryInfo> list = new ArrayList<CategoryInfo>();
								if (haschild) {
									JSONArray subArray = category
											.optJSONArray("items");
									for (int j = 0; j < subArray.length(); j++) {
										JSONObject subCategory = subArray
												.getJSONObject(j);
										id = subCategory.optInt("id");
										haschild = subCategory
												.optBoolean("haschild");
										catagory_name = subCategory
												.getString("catagory_name");
										merchant_id = subCategory
												.getInt("merchant_id");
										custom_catagory_id = subCategory
												.getInt("custom_catagory_id");
										parent_id = subCategory
												.getInt("parent_id");
										list.add(new CategoryInfo(
												catagory_name, id, haschild,
												merchant_id, custom_catagory_id,
												parent_id));
									}
								}
								mSubList.add(list);
							}
						}
					}
					// Reached even when "items" is absent or the first item has no children, in
					// which case the menu shows only the see-all entry.
					showCategory();
				}
			} else {
				onError(cmd, message);
			}
		} catch (Exception e) {
			onError(cmd,"");
		}
	}

	private List<List<CategoryInfo>> mSubList = new ArrayList<List<CategoryInfo>>();
	private List<CategoryInfo> mGroupList = new ArrayList<CategoryInfo>();

	private void showCategory() {
		rbmView.setAllInfo(mSubList, mGroupList);
		
	}

}
