/*
 * Shows a single image full screen. The image address comes from the "url" extra of the starting
 * intent and is displayed in a zoomable PhotoView through ImageManager2; the back button closes
 * the screen.
 */
package com.rentaren.beacon;

import android.os.Bundle;

import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.photoview.PhotoView;
import com.rentaren.utils.ImageManager2;

public class ShowImgActivity extends BaseActivity implements ITabButtonOnClickListener{

	private PhotoView imgv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.show_image1);
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init(){
		mTabView.setmITabButtonOnClickListener(ShowImgActivity.this);
		
		imgv = (PhotoView) findViewById(R.id.photoView);
		// getStringExtra returns null when no "url" extra was supplied, and that null is passed on
		// unchanged.
		String url= getIntent().getStringExtra("url");
		ImageManager2.from(mContext).setImgListener(url, null);
		ImageManager2.from(this).displayImage(imgv,url, -1);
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
}
