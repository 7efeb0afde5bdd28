/*
 * Fetches the current user's message list from the web service and shows it with a loading view, a
 * retry button and a no-data text. onCreate runs init to wire the title bar, retry button and row
 * clicks, then loadData sends the request with this activity as the callback. onComplete parses
 * the reply into listData, which the adapter shares, and showData chooses the visible view, while
 * onError shows the retry state. Tapping a row opens the message detail screen.
 */
package com.rentaren.beacon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaren.adapter.MessageAdapter;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.po.MessageInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息中心列表
 */
public class MessageListActivity extends BaseActivity implements CommonListener,ITabButtonOnClickListener,BtnResetLoadOnClickListener {
	ListView mListView;	
	TextView mTextNoData;

	int currentPage=1;
	int pageSize=4;	
	/**
	 * Handed to the adapter in init and only cleared or appended in place, never replaced, so the
	 * adapter keeps reading it after notifyDataSetChanged.
	 */
	List<MessageInfo> listData=new ArrayList<MessageInfo>();
	MessageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.message_list_view);
		super.onCreate(savedInstanceState);
		
		init();
		loadData();
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		mTabView.mTvTitle.setText(R.string.text_message_center);
		mTabView.setmITabButtonOnClickListener(this);
		mLoadView.setBtnResetLoadOnClickListener(this);
		
		mTextNoData=(TextView)findViewById(R.id.textNoData);
		mListView=(ListView)findViewById(R.id.listView);		
		adapter=new MessageAdapter(MessageListActivity.this,listData);
		mListView.setAdapter(adapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {		 
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
            	MobclickAgent.onEvent(MessageListActivity.this,"infocenter_messagelist_detail");
            	Intent i=new Intent(MessageListActivity.this,MessageDetailActivity.class);
            	// position indexes listData directly because the adapter was built over that same
            	// list, and the id is sent as a string extra.
            	i.putExtra("cId",listData.get(position).getMsgId()+"");
            	i.putExtra("type",1);
            	i.putExtra("msgType",listData.get(position).getMsgType());
    			Utils.startActivity(MessageListActivity.this,i,false,false);
            }
        });
	}
	
	/**
	 * 加载数据
	 */
	public void loadData(){		
		// Cleared before every request, so a retry never appends to old rows, and on failure the
		// list stays empty.
		listData.clear();
		mLoadView.showProgress();
		mListView.setVisibility(View.GONE);
		mTextNoData.setVisibility(View.GONE);
		
		String[] arrData=new String[]{
				mApplication.mUserInfo.getStrId(),
				Utils.getHttpCode()
				};
		BeaconApplication.mWebService.getJson(Utils.CmdMsgList, arrData, this);		
	}
	
	@Override
	public void onError(String cmd,String message) {	
		if(!message.equals("")&&message!=null)
		MyToast.showText(message);
		mLoadView.showResetLoad();
		mListView.setVisibility(View.GONE);
		mTextNoData.setVisibility(View.GONE);
	}

	@Override
	public void onComplete(String cmd,String result) {
		BeaconLog.i(Utils.TAG, "messagelist result = "+result);
		// A reply missing the result object, the data array or any of the four row keys throws,
		// and the catch calls onError with an empty message, which shows retry with no toast.
		try{
			JSONObject root=new JSONObject(result);		
			JSONObject resultObj=root.optJSONObject("result");
			Boolean isSuccess=resultObj.optBoolean("success");
			String message=resultObj.optString("message");
			// For example, {"result":{"success":false,"message":"m"}} skips the rows and calls
			// onError, which toasts m and shows the retry button.
			if(isSuccess){	
				JSONArray dataArray = resultObj.optJSONArray("data");
				for(int i = 0 ;i < dataArray.length(); i++)
				{
					JSONObject dataObj = dataArray.getJSONObject(i);
					int cId=dataObj.getInt("message_config_id");
					String time=dataObj.getString("published_time");
					String title=dataObj.getString("title");
					int msgType=dataObj.getInt("send_type");
					synchronized (listData) {
						MessageInfo mi = new MessageInfo(cId, title, time, msgType);
						listData.add(mi);
					}					
				}
				showData();
			}else{
				onError(cmd,message);
			}
		}catch(Exception e){
			onError(cmd,"");
		}
	}
	
	/**
	 * 显示数据
	 */
	private void showData(){
		BeaconLog.i(Utils.TAG, "message list Data");
		synchronized (listData) {
			mLoadView.setVisibility(View.GONE);
			// A successful but empty data array shows the no-data text instead of the list.
			if(listData.size()>0){
				mListView.setVisibility(View.VISIBLE);
				mTextNoData.setVisibility(View.GONE);
			}else{
				mListView.setVisibility(View.GONE);
				mTextNoData.setVisibility(View.VISIBLE);
			}			
			adapter.notifyDataSetChanged();			
		}		
	}

	@Override
	public void onTitleClick() {	
	}

	@Override
	public void onLeftTabButtonClick() {
		finish();
	}

	@Override
	public void onRightTabButtonClick() {		
	}

	@Override
	public void onResetLoadClick() {
		loadData();
	}

}
