package com.rentaren.beacon;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.utils.ImageManager2;

/**
 * Shows the QR code of a value pack or push offer: the extras "name" (offer name) and "pic" (URL
 * of the code's picture).
 */
public class QRCodeActivity extends BaseActivity implements ITabButtonOnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.qr_code_view);
		super.onCreate(savedInstanceState);
		mTabView.mTvTitle.setText(R.string.text_qr_code);
		mTabView.setmITabButtonOnClickListener(this);
		TextView textName = (TextView) findViewById(R.id.textName);
		ImageView imgCode = (ImageView) findViewById(R.id.imgCode);
		// A missing "name" extra leaves the text empty.
		textName.setText(getIntent().getStringExtra("name"));
		// The picture URL and the default drawable are both handed to ImageManager2.
		ImageManager2.from(this).displayImage(imgCode, getIntent().getStringExtra("pic"), R.drawable.buy_img_default);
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
