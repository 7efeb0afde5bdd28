/*
 * Lists the chain shops that sell one commodity and lets the user open one of them. onCreate takes
 * the commodity id from the commodity_id extra, and loadData sends it with the location to the
 * shop query. onComplete parses chain_shop_list into listData before showData shows the list.
 * Tapping a row opens BuyDetailActivity for that shop and the same commodity. Failures and empty
 * results show the retry view, whose button calls loadData again.
 */
package com.rentaren.beacon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rentaren.adapter.BuyShopAdapter;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.po.BuyShopPo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyOtherShopActivity extends BaseActivity implements ITabButtonOnClickListener, CommonListener, BtnResetLoadOnClickListener {
	
	ListView mListView;
	BuyShopAdapter adapter;
	List<BuyShopPo> listData = new ArrayList<BuyShopPo>();
	String commodityId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.buy_shop_list);
		super.onCreate(savedInstanceState);
		commodityId = getIntent().getStringExtra("commodity_id");
		init();
		loadData();
	}
	
	private void init(){
		mTabView.mTvTitle.setText(R.string.text_shop_list);
		mTabView.setmITabButtonOnClickListener(this);
		mLoadView.setBtnResetLoadOnClickListener(this);
		mListView = (ListView)findViewById(R.id.listView);
		adapter = new BuyShopAdapter(this, listData);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent(BuyOtherShopActivity.this,BuyDetailActivity.class);
				// onCreate reads the commodity under "commodityid"; onNewIntent keeps its current
				// cId when commodity_id is absent.
				i.putExtra("shopid", ""+listData.get(position).getShopId());
				i.putExtra("commodityid", commodityId);
				BeaconLog.i(Utils.TAG, "listData.get(arg2).getShopId()="+listData.get(position).getShopId());
				Utils.startActivity(BuyOtherShopActivity.this, i, true, false);
			}
		}); 		
	}
	
	public void loadData(){
		mLoadView.showProgress();
		mListView.setVisibility(View.GONE);
		Utils.getLocation(mContext);
		// Positional values: commodity id, longitude, latitude, http code. The reply returns to
		// this activity's onComplete or onError.
		String[] arrData = new String[]{commodityId,Utils.longitude,Utils.latitude,Utils.getHttpCode()};
		BeaconApplication.mWebService.getJson(Utils.CmdQueryShop, arrData, this);
	}

	@Override
	public void onError(String cmd, String message) {
		// Hides the list and offers a retry; used for request failures, a false success flag and
		// parse errors.
		mListView.setVisibility(View.GONE);
		mLoadView.showResetLoad();
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "othershop="+result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");

			if(isSuccess){
				if(cmd.equals(Utils.CmdQueryShop)){
					// A missing data object or missing list makes this line throw, and the catch
					// turns that into onError and the retry view.
					JSONArray dataArray = resultObj.optJSONObject("data").optJSONArray("chain_shop_list");
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject dataObj = dataArray.getJSONObject(i);
						String shop_name = dataObj.getString("shop_name");
						String tel = dataObj.getString("tel");
						String addr = dataObj.getString("addr");
						String distance = dataObj.getString("distance");
						String shop_id = dataObj.getString("shop_id");
						BuyShopPo biPo = new BuyShopPo(shop_id, shop_name, addr, tel, distance);
						// Rows are appended to the list the adapter was built with, and showData
						// then notifies the adapter.
						listData.add(biPo);
					}
					showData();
				}
			}else{
				onError(cmd, message);
			}
		} catch (Exception e) {
			BeaconLog.i(Utils.TAG, e.toString());
			onError(cmd, "");
		}
	}
	
	private void showData(){
		// An empty list offers a retry, as BuyShopActivity does.
		if(listData.size() > 0){
			mListView.setVisibility(View.VISIBLE);
			// The loading view is hidden only when there is at least one row to show.
			mLoadView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}else{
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
		loadData();
	}
	
}
