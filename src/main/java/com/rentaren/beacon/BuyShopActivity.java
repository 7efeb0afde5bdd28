/*
 * Shows one chosen commodity of a shop in a header and the shop's other commodities in a list
 * below it. onCreate reads the "shopid" and "commodityid" extras, init binds the header fields and
 * the list, and loadData asks the web service for the shop's commodities along with the current
 * location. onComplete rebuilds listData from the response, and showData finds the item whose id
 * equals commodityId, fills the header from it and removes it from listData, so the adapter shows
 * only the rest. Tapping the header or a row opens BuyDetailActivity with the shop id and the
 * chosen commodity id.
 */
package com.rentaren.beacon;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaren.adapter.BuySimpleAdapter;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.po.BuyItemPo;
import com.rentaren.utils.ImageManager2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyShopActivity extends BaseActivity implements
		ITabButtonOnClickListener, CommonListener, BtnResetLoadOnClickListener {
	TextView textName, textPrice, textOldPrice, textSold, textAddress,
			textBuyType, textDistance;
	ImageView imageView1, imgCompareable;
	ListView mListView;
	private View view;
	BuySimpleAdapter adapter;
	List<BuyItemPo> listData = new ArrayList<BuyItemPo>();
	/**
	 * Replaced in onCreate by the intent extra; getStringExtra returns null when the extra is
	 * absent.
	 */
	String shopId = "";
	String commodityId = "";
	LinearLayout mLinearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.buy_shop_view);
		super.onCreate(savedInstanceState);
		shopId = this.getIntent().getStringExtra("shopid");
		commodityId = this.getIntent().getStringExtra("commodityid");
		init();
		loadData();
	}

	private void init() {
		mTabView.mTvTitle.setText("");
		mTabView.setmITabButtonOnClickListener(this);
		mLoadView.setBtnResetLoadOnClickListener(this);
		// All header fields are looked up inside this buyItem view, not the whole layout, and
		// tapping it opens the header commodity.
		view = findViewById(R.id.buyItem);
		mListView = (ListView) findViewById(R.id.listView);
		mLinearLayout = (LinearLayout) findViewById(R.id.linearData);
		imageView1 = (ImageView) view.findViewById(R.id.imageView1);
		imgCompareable = (ImageView) view.findViewById(R.id.imgCompareable);
		textName = (TextView) view.findViewById(R.id.textName);
		textPrice = (TextView) view.findViewById(R.id.textPrice);
		textOldPrice = (TextView) view.findViewById(R.id.textOldPrice);
		textSold = (TextView) view.findViewById(R.id.textSold);
		textAddress = (TextView) view.findViewById(R.id.textAddress);
		textBuyType = (TextView) view.findViewById(R.id.textBuyType);
		textDistance = (TextView) view.findViewById(R.id.textDistance);
		adapter = new BuySimpleAdapter(this, listData);
		mListView.setAdapter(adapter);

		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent i = new Intent(BuyShopActivity.this, BuyDetailActivity.class);
						// Rows pass the shop id this screen was opened with, not each row's own
						// shop id.
						i.putExtra("shopid", shopId);
						i.putExtra("commodityid", listData.get(position)
								.getCommodityId() + "");
						Utils.startActivity(BuyShopActivity.this, i, false, false);
					}
				});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(BuyShopActivity.this, BuyDetailActivity.class);
				i.putExtra("shopid", shopId);
				// The header always stands for the commodity named in the intent, since showData
				// moved that item out of the list.
				i.putExtra("commodityid", commodityId);
				Utils.startActivity(BuyShopActivity.this, i, false, false);
			}
		});
	}

	public void loadData() {
		// The data block stays hidden until showData has a result.
		mLoadView.showProgress();
		mLinearLayout.setVisibility(View.GONE);
		Utils.getLocation(mContext);
		// Arguments are read by position: commodity id, shop id, longitude, latitude, then the
		// HTTP code.
		String[] arrData = { commodityId, shopId, Utils.longitude,
				Utils.latitude, Utils.getHttpCode() };
		mApplication.mWebService.getJson(Utils.CmdComodityByShop, arrData, this);
	}

	public void onError(String cmd, String message) {
		// The message is ignored here, so no toast is shown; the reset-load view retries through
		// onResetLoadClick.
		mLinearLayout.setVisibility(View.GONE);
		mLoadView.showResetLoad();
	}

	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "found result = " + result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				if (cmd.equals(Utils.CmdComodityByShop)) {
					JSONObject objData = resultObj.optJSONObject("data");
					// If dataList is missing, calling length on null throws, and the catch turns
					// that into onError.
					JSONArray dataArray = objData.optJSONArray("dataList");
					BeaconLog.i(Utils.TAG,
							"dataArray.length()= " + dataArray.length());
					// Cleared before refilling, so a retry does not add the same items twice.
					listData.clear();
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
						int is_compareable = dataObj.getInt("is_compareable");
						BuyItemPo biPo = new BuyItemPo(shop_id, commodity_id,
								commodity_name, commodity_img, price,
								original_price, area, cat_name, distance, sold_num,0,is_compareable);
						listData.add(biPo);
					}
					showData();
				}
			} else {
				onError(cmd, message);
			}
		} catch (Exception e) {
			BeaconLog.i(Utils.TAG, "error= " + e.toString());
			onError(cmd, "");
		}
	}

	private void showData() {
		if (listData.size() > 0) {
			// Linear scan for the first item whose id equals commodityId: with ids "5", "7", "9"
			// and commodityId "7", the loop breaks with n = 1.
			int n = 0;
			for (BuyItemPo bip : listData) {
				Log.i(Utils.TAG,
						"cid=" + bip.getCommodityId() + ",commodityId="
								+ commodityId);
				if (bip.getCommodityId().equals(commodityId)) {
					break;
				}
				n++;
			}
			if (listData.get(n).isCompareable()) {
				String name = listData.get(n).getName();
				if (name.length() > 10) {
					name = name.substring(0, 10) + "...";
				}
				textName.setText(name);
				imgCompareable.setVisibility(View.VISIBLE);
			} else {
				imgCompareable.setVisibility(View.GONE);
			}
			Log.i(Utils.TAG,
					"n=" + n + ",price=" + listData.get(n).getPrice()
							+ ",comId=" + commodityId + ",ncid="
							+ listData.get(n).getCommodityId());
			ImageManager2.from(mContext).displayImage(imageView1,
					listData.get(n).getPic(), -1);
			textName.setText(listData.get(n).getName());
			textPrice.setText("￥" + listData.get(n).getPrice());
			textOldPrice.setText("￥" + listData.get(n).getOldPrice());
			// Draws the original price struck through next to the current price.
			textOldPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			textSold.setText(mContext.getString(R.string.text_slod,
					listData.get(n).getSoldCount()));
			textAddress.setText(listData.get(n).getAddr());
			textBuyType.setText(listData.get(n).getBuyType());
			textDistance.setText(listData.get(n).getDistance());
			// The header item is removed only after its fields are copied, and
			// notifyDataSetChanged below makes the list drop it.
			listData.remove(n);
			mLinearLayout.setVisibility(View.VISIBLE);
			mLoadView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		} else {
			// An empty shop list shows the retry view, not a no-data view.
			mLinearLayout.setVisibility(View.GONE);
			mLoadView.showResetLoad();
		}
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
	public void onResetLoadClick() {
		// Reloads the whole shop list; onComplete clears the old items first.
		loadData();
	}
}
