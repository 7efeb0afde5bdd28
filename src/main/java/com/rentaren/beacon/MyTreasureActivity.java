/*
 * Lists the user's lottery trophies fetched with CmdLotteryHistory, with this activity as the
 * response listener. onComplete parses the reply into listData and shows the history tab. The
 * radio group switches between the whole list and the entries whose is_taken is 0. showData copies
 * the chosen entries into showListData, which backs the adapter, and switches between the list and
 * a no-data message. A failed load shows the reset view, and tapping it calls loadData again.
 */
package com.rentaren.beacon;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rentaren.adapter.TreasureAdapter;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.po.TreasureInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTreasureActivity extends BaseActivity implements
	ITabButtonOnClickListener,BtnResetLoadOnClickListener {

	private ListView mListView;
	private LinearLayout mNoDataLayout;
	private LinearLayout layoutContent;
	TreasureAdapter adapter;
	/**
	 * Tab ids for showData; currentType remembers the tab shown so re-checking the same tab does
	 * not rebuild the list.
	 */
	private final int TypeHistory=1;
	private final int TypeTreasure=2;
	/**
	 * listData holds the full server list. The adapter holds showListData by reference, so it is
	 * cleared and refilled, never replaced.
	 */
	List<TreasureInfo> listData=new ArrayList<TreasureInfo>();
	List<TreasureInfo> showListData=new ArrayList<TreasureInfo>();
	private RadioGroup mRadioGroup;
	private TextView textNoData;
	private int currentType=TypeHistory;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.treasure_view);
		super.onCreate(savedInstanceState);
		init();
		loadData();
	}
	private void init() {
		mTabView.mTvTitle.setText(R.string.text_my_treasure);
		mTabView.setmITabButtonOnClickListener(this);
		
		mLoadView.setBtnResetLoadOnClickListener(this);
		textNoData=(TextView)findViewById(R.id.textNoData);
		mListView =(ListView)findViewById(R.id.listView);
		adapter =new TreasureAdapter(this,showListData);
		mListView.setAdapter(adapter);
		mNoDataLayout=(LinearLayout)findViewById(R.id.noDataLayout);
		layoutContent=(LinearLayout)findViewById(R.id.layoutContent);

		mRadioGroup=(RadioGroup)findViewById(R.id.tab_group);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.tabHistory:
					// Skips rebuilding when the history tab is already displayed.
					if(currentType!=TypeHistory)
					{
						showData(TypeHistory);
					}
					break;
				case R.id.tabTreasure:
					if(currentType!=TypeTreasure)
					{
						showData(TypeTreasure);
					}
					break;
				default:
					break;
				}
			}
		});
	}

	private void loadData() {
		mLoadView.showProgress();
		layoutContent.setVisibility(View.GONE);
		// Needs a logged-in user, because it dereferences mUserInfo.
		String[] arrData = {mApplication.mUserInfo.getStrId(), Utils.getHttpCode()};
		BeaconApplication.mWebService.getJson(Utils.CmdLotteryHistory,arrData, this);
	}
	public void showData(int type)
	{
		// Locks on listData while the filtered copy is rebuilt.
		synchronized (listData) {
			currentType=type;
			BeaconLog.i(Utils.TAG,"size="+listData.size());
			showListData.clear();
			adapter.notifyDataSetInvalidated();
			if(type==TypeHistory)//显示历史
			{
				for(TreasureInfo ti:listData)
				{
					showListData.add(ti);
				}
				textNoData.setText(getString(R.string.text_treasure_no_history_data));
			}
			else//显示宝物
			{
				for(TreasureInfo ti:listData)
				{
					// Example: entries with is_taken 0, 1 and 0 give three rows in history and two
					// in the treasure tab.
					if(ti.getState()==0)
					{
						showListData.add(ti);
					}
				}
				textNoData.setText(getString(R.string.text_treasure_no_data));
			}
			// An empty result shows the no-data layout with the tab-specific text set above.
			if(showListData.size()>0)
			{
				mNoDataLayout.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
			else
			{
				mNoDataLayout.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
			mLoadView.setVisibility(View.GONE);
			layoutContent.setVisibility(View.VISIBLE);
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
	public void onError(String cmd, String message) {
		// An empty message skips the toast; onComplete passes "" when parsing fails.
		if(!message.equals(""))
		{
			MyToast.showText(message);
		}
		mLoadView.showResetLoad();
		layoutContent.setVisibility(View.GONE);
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if(isSuccess)
			{
				// Cleared only on success, so a failed reload leaves the previous entries in
				// place.
				listData.clear();
				JSONArray dataArray = resultObj.optJSONArray("data");
				for(int i=0;i<dataArray.length();i++)
				{
					JSONObject dataObj = dataArray.getJSONObject(i);
					String img=dataObj.optString("trophy_pic");
					String name= dataObj.optString("trophy_name");
					String from=dataObj.optString("validity_period_from");
					String to=dataObj.optString("validity_period_to");
					int state=dataObj.optInt("is_taken");
					// Builds the validity line by filling text_validity with the from and to
					// values.
					String time=getString(R.string.text_validity,from,to);
					listData.add(new TreasureInfo(img, name, time, state));
				}
				// A fresh load always shows the history tab and resets currentType.
				showData(TypeHistory);
			}
			else
			{
				onError(cmd,message);
			}
		} catch (Exception e) {
			// Any parse error, such as a missing result object or data array, is reported as a
			// failure with no toast.
			onError(cmd,"");
		}
	}
	
	public void onLottery(View v)
	{
		Utils.startActivity(this, LotteryActivity.class, true, false);
	}

	@Override
	public void onResetLoadClick() {
		loadData();
	}


}
