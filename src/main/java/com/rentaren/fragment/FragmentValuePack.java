/*
 * Shows a pull-to-refresh list of value packages fetched from the web service and opens a screen
 * for a tapped package. onActivityCreated wires the adapter and the listeners. A refresh or
 * load-more picks a command and a boundary send date, loadData sends them, and onComplete parses
 * the JSON into PushInfo items before showData updates the layouts. listData is shared by the
 * adapter, the click handler and the parser, so its order must match the list rows. Server and
 * parse failures go through onError, which shows a reset button that reruns loadData.
 */
package com.rentaren.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentaren.adapter.ValuePackageAdapter;
import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.BuyDetailActivity;
import com.rentaren.beacon.MyToast;
import com.rentaren.beacon.QRCodeActivity;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.OnRefreshListener;
import com.rentaren.po.PushInfo;
import com.rentaren.view.PackageListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentValuePack extends BaseFragment implements
		CommonListener,BtnResetLoadOnClickListener
{// the class of discount fragment

	View view;// the view of discount fragment
	
	ValuePackageAdapter adapter;//the adapter of value pack fragment
	
	List<PushInfo> listData = new ArrayList<PushInfo>();// store the data of value pack list

	// the boder of the time between two
	String boderTime = "";
	/**
	 * Command sent by loadData: refresh switches it to the new-package command and load-more to
	 * the old one, and onComplete uses the returned command to put items at the head or the tail.
	 * boderTime, above, holds the send date of the first or last row and starts empty.
	 */
	String currentPackage = Utils.CmdOldPackage;

	/**
	 * Item count from the last successful response, passed to onRefreshFinish in showData.
	 */
	int total = 0;

	LinearLayout mNoDataLayout;
	LinearLayout mLineLayout;
	RelativeLayout mListLayout;
	PackageListView mListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.value_pack_view, container,
				false);
		mListView = (PackageListView) view.findViewById(R.id.listView);
		mListLayout = (RelativeLayout) view.findViewById(R.id.listLayout);
		mLineLayout = (LinearLayout) view.findViewById(R.id.lineLayout);
		mNoDataLayout = (LinearLayout) view.findViewById(R.id.noDataLayout);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		mTabView.mTvTitle.setText(R.string.text_discount_package);
		mTabView.mImgLeft.setVisibility(View.GONE);
		mLoadView.setBtnResetLoadOnClickListener(this);
		adapter = new ValuePackageAdapter(mActivity, listData, mListView);
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(new OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// With an empty list neither the command nor the boundary changes, so the previous
				// request is sent again.
				if (listData.size() > 0)
				{
					currentPackage = Utils.CmdNewPackage;
					boderTime = listData.get(0).getSendDate();
				}
				loadData();
			}

			@Override
			public void onLoadMoring()
			{
				if (listData.size() > 0)
				{
					currentPackage = Utils.CmdOldPackage;
					// Load-more uses the last row's send date as the boundary, and onComplete
					// appends what comes back.
					boderTime =listData.get(listData.size() - 1).getSendDate();
				}
				loadData();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				if (listData.size() > 0)
				{
					// 面包屑统计
					int curSelect = position - 1;
					MobclickAgent.onEvent(mActivity, "home_package_detail");
					// The clicked position is shifted down by one to index listData, so row
					// position 1 opens listData[0]. Type 0 opens the purchase detail with the
					// commodity id as a string, type 3 opens the QR code screen with name and
					// picture, and any other type does nothing.
					if (listData.get(curSelect).getType() == 0)
					{
						Intent i = new Intent(mActivity,
								BuyDetailActivity.class);
						i.putExtra("commodityid",
								listData.get(curSelect).getCommodityId() + "");
						Utils.startActivity(mActivity, i, false, false);
					} else if (listData.get(curSelect).getType() == 3)
					{
						Intent i = new Intent(mActivity,
								QRCodeActivity.class);
						i.putExtra("name", listData.get(curSelect)
								.getCommodityName());
						i.putExtra("pic", listData.get(curSelect).getPic());
						Utils.startActivity(mActivity, i, false, false);
					}
				}
			}
		});
		// The list stays hidden behind the progress view until showData or onError changes the
		// layouts.
		mListLayout.setVisibility(View.GONE);
		mLoadView.showProgress();
	}

	public void loadData()
	{
		// Parameter order is boundary send date, user phone, then Utils.getHttpCode(); this
		// fragment receives the reply as the CommonListener.
		String[] arrData =
		{ boderTime, mApplication.mUserInfo.getMobilePhone(),
				Utils.getHttpCode() };
		BeaconApplication.mWebService.getJson(currentPackage,
				arrData, this);
	}

	@Override
	public void onError(String cmd, String message)
	{
		// A null or empty message skips the toast; the parse-failure path passes an empty string.
		if (message != null && !message.equals(""))
		{
			MyToast.showText(message);
		}
		mLoadView.showResetLoad();
		mListLayout.setVisibility(View.GONE);
	}

	@Override
	public void onComplete(String cmd, String result)
	{
		BeaconLog.i(Utils.TAG, "value result = " + result);
		try
		{
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess)
			{
				total = resultObj.optInt("total");
				JSONArray dataArray = resultObj.optJSONArray("data");
				for (int i = 0; i < dataArray.length(); i++)
				{
					JSONObject msgObj = dataArray.getJSONObject(i);
					// For the new-package command the array is read backwards and each item is
					// inserted at index 0, so the array order is kept at the head: with data
					// [A,B,C] the inserts go C, B, A and the list starts A, B, C.
					if (cmd.equals(Utils.CmdNewPackage))
						msgObj = dataArray.getJSONObject(dataArray.length() - i
								- 1);
					// msgID, the titles, the summary and the published time keep these defaults;
					// only type 0 fills the commodity id and the prices.
					int msgID = -1;
					String currentPrice = "";
					int commodityId = -1;
					String originalPrice = "";
					String messageTitle = "";
					String messageSummary = "";
					String publishedTime = "";
					// getInt and getString throw when a key is missing, which drops to the catch
					// and reports an empty error.
					int type = msgObj.getInt("message_type");
					int amount = msgObj.getInt("amount");
					String pic = msgObj.getString("commodity_picture");
					String commodityName = msgObj.getString("commodity_name");
					String sendDate = msgObj.getString("send_date");
					switch (type)
					{
					case 0:
						commodityId = msgObj.getInt("commodity_base_id");
						currentPrice = msgObj.getString("current_price");
						originalPrice = msgObj.getString("oraginal_price");
						break;
					default:
						break;
					}

					BeaconLog.i(Utils.TAG, "type11 = " + type);
					synchronized (listData)
					{
						// A command matching neither constant adds nothing.
						if (cmd.equals(Utils.CmdOldPackage))
							listData.add(new PushInfo(msgID, currentPrice, pic,
									commodityId, type, commodityName,
									originalPrice, amount, sendDate, 1,
									messageTitle, messageSummary, publishedTime));

						else if (cmd.equals(Utils.CmdNewPackage))
							listData.add(0, new PushInfo(msgID, currentPrice,
									pic, commodityId, type, commodityName,
									originalPrice, amount, sendDate, 1,
									messageTitle, messageSummary, publishedTime));
					}
				}
				// Runs even when no rows arrived, which shows the no-data layout instead of the
				// line layout.
				showData();

			} else
			{
				onError(cmd, message);
			}
		} catch (Exception e)
		{
			// Any exception ends here with no toast, including a missing result object, which
			// makes the optBoolean call fail.
			onError(cmd, "");
		}
	}

	private void showData()
	{
		BeaconLog.i(Utils.TAG, "found Show Data");
		synchronized (listData)
		{
			mLoadView.setVisibility(View.GONE);
			mListLayout.setVisibility(View.VISIBLE);
			if (listData.size() > 0)
			{
				mLineLayout.setVisibility(View.VISIBLE);
				mNoDataLayout.setVisibility(View.GONE);
			} else
			{
				mLineLayout.setVisibility(View.GONE);
				mNoDataLayout.setVisibility(View.VISIBLE);
			}
			BeaconLog.i(Utils.TAG, "list=" + listData.size() + "");
			adapter.notifyDataSetChanged();
			// Ends the list view's refresh with whether any rows exist and the total from the
			// server.
			mListView.onRefreshFinish(listData.size() > 0 ? true : false, total);
		}
	}

	@Override
	public void onResetLoadClick()
	{
		// Retries with the current command and boundary, which are left as they were before the
		// failure.
		loadData();
		mLoadView.showProgress();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The page name must match the one in onResume so the start and end calls pair up.
		MobclickAgent.onPageEnd("Discount Page");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart("Discount Page");
	}
}
