/*
 * Displays the service terms screen: it sets the title, and the back button closes it. onCreate
 * configures a WebView and then calls loadData, which reads the asset serviceterms.txt in full,
 * decodes it as GB2312 and renders it as HTML in a TextView.
 */
package com.rentaren.beacon;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.rentaren.listener.ITabButtonOnClickListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * 服务条款界面
 *
 */
public class ServiceTermsActivity extends BaseActivity implements ITabButtonOnClickListener {

	WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.service_terms_view);
		super.onCreate(savedInstanceState);
		init();

		loadData();
	}

	private void init(){
		//设置标题
		mTabView.mTvTitle.setText(R.string.text_service_terms);
		mTabView.setmITabButtonOnClickListener(ServiceTermsActivity.this);	

		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);//支持JS
		webView.getSettings().setDefaultTextEncodingName("UTF-8");//支持中文，否则显示乱码
		webView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
		//优先使用缓存：
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //适应屏幕
	}

	private void loadData(){
		try { 
			InputStream is;
			is = getAssets().open("serviceterms.txt");
			// available() is taken as the whole file size, and a single read is expected to fill
			// the buffer.
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			// The asset must be saved in GB2312; any other encoding would show garbled characters.
			String text = new String(buffer, "GB2312");
			TextView tv=(TextView)this.findViewById(R.id.text);
			tv.setText(Html.fromHtml(text));

		} catch (IOException e) {
			// A missing or unreadable asset is rethrown unchecked, so it crashes onCreate.
			throw new RuntimeException(e);		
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

	private void showData(String content){
		// BASE_URL 它将会被用于页面内的相对资源引用
        webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");      
	}
}
