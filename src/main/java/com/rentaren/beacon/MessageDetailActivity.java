/*
 * Fetches one message by id and type from the web service and shows its title, time and HTML body.
 * onCreate, or onNewIntent when a new id arrives, reads the intent extras and sends the request.
 * The reply comes back in onComplete, which fills the views or falls back to the reset-load view
 * through onError. The type extra only decides where the back button goes.
 */
package com.rentaren.beacon;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.ITabButtonOnClickListener;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends BaseActivity implements
		ITabButtonOnClickListener, BtnResetLoadOnClickListener {

	LinearLayout linearMsgView;
	ScrollView mScrollView;
	TextView textTitle;
	TextView textTime;
	TextView textContent;
	WebView webView;
	int type = 0;
	int msgType=0;

	String cId = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.message_info_view);
		super.onCreate(savedInstanceState);
		  // From API level 10 up, the thread policy is replaced with one that permits everything,
		  // which lifts StrictMode's checks on network and disk access on the main thread.
		  if (Build.VERSION.SDK_INT > 9) {   
	            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();   
	            StrictMode.setThreadPolicy(policy);   
	       } 
		init();
		// The id and message type are read before loadData, which sends them. The type extra is
		// read afterwards, since only the back button uses it.
		cId = getIntent().getStringExtra("cId");
		msgType=getIntent().getIntExtra("msgType", 0);
		loadData();
		type = getIntent().getIntExtra("type", 0);
	}

	private void init() {
		mTabView.mTvTitle.setText(R.string.text_message_center);
		mTabView.setmITabButtonOnClickListener(this);
		mLoadView.setBtnResetLoadOnClickListener(this);
		linearMsgView = (LinearLayout) findViewById(R.id.linearMsgView);
		mScrollView = (ScrollView) findViewById(R.id.scrollView1);
		textTitle = (TextView) findViewById(R.id.textMsgTitle);
		textTime = (TextView) findViewById(R.id.textMsgTime);
		textContent=(TextView) findViewById(R.id.textMsgContent);

		webView = (WebView) findViewById(R.id.webView1);
		// JavaScript is enabled, and the page is read from cache when available and otherwise
		// fetched, laid out in a single column.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	}

	private void loadData() {
		mLoadView.showProgress();
		mScrollView.setVisibility(View.GONE);
		// The request sends the message id, message type, user id and request code, in that order.
		String[] arrData = { cId, msgType+"",mApplication.mUserInfo.getStrId(),
				Utils.getHttpCode() };
		BeaconApplication.mWebService
				.getJson(Utils.CmdMsgDetail, arrData, MessageDetailActivity.this);
	}

	@Override
	public void onLeftTabButtonClick() {
		// A type of 0 just closes the screen; any other value opens the message list.
		if (type == 0) {
			finish();
		} else {
			Utils.startActivity(MessageDetailActivity.this,
					MessageListActivity.class, true, true);
		}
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

	private void showData(String title, String time, String content) {
		mLoadView.setVisibility(View.GONE);
		mScrollView.setVisibility(View.VISIBLE);
		textTitle.setText(title);
		textTime.setText(this.getString(R.string.text_published_time, time));
		// The HTML body is loaded with an empty base URL, so only absolute links and image URLs
		// resolve.
		webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
	}

	Html.ImageGetter imgGetter = new Html.ImageGetter() {
		// Opens the image URL and decodes the stream into a drawable sized to its own dimensions;
		// any failure while fetching returns null.
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			URL url;
			try {
				url = new URL(source);
				drawable = Drawable.createFromStream(url.openStream(), ""); // 获取网路图片
			} catch (Exception e) {
				BeaconLog.i(Utils.TAG, "message img ");
				return null;
			}
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			return drawable;
		}
	};

	@Override
	public void onError(String cmd, String result) {
		// Any error shows the reset button and hides the message, whatever the message text is.
		mLoadView.showResetLoad();
		mScrollView.setVisibility(View.GONE);
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, result);
		try {
			JSONObject json = new JSONObject(result);
			JSONObject objResult = json.optJSONObject("result");
			Boolean isSuccess = objResult.optBoolean("success");
			String message = objResult.optString("message");
			String title = "", content = "", time = "";
			if (isSuccess) {

				// Unlike the result object, the data array is read from the top level of the
				// reply. A missing array throws, and the catch below turns that into the reset
				// view.
				JSONArray arry = json.optJSONArray("data");
				// Each item overwrites the previous one, so the last item is shown; an empty array
				// shows empty strings.
				for (int i = 0; i < arry.length(); i++) {
					JSONObject dataObj = arry.getJSONObject(i);
					title = dataObj.getString("title");
					time = dataObj.getString("published_time");
					content = dataObj.getString("content");

				}
			} else {
				// On refusal the reset view is shown, and the page is left empty.
				onError(cmd, "");
				return;
			}

			 showData(title, time, content);
		} catch (JSONException e1) {
			e1.printStackTrace();
			onError(cmd, "");
		} catch(Exception e){
			onError(cmd, "");
		}
		
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		// The id is replaced even when the new intent has none, but nothing is reloaded and the
		// type is kept in that case.
		cId = intent.getStringExtra("cId");
		if(cId!=null){
			msgType=intent.getIntExtra("msgType", 0);
			loadData();
			type = intent.getIntExtra("type", 0);
		}
		BeaconLog.i(Utils.TAG,"productdetail");
	}

}
