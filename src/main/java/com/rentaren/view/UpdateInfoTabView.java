/*
 * Wires the title-bar views found in initLayout to one onClick, which forwards a tap to
 * ITabButtonOnClickListener depending on which view was hit. With no listener set, only the back
 * arrow does anything: it finishes the host when the context is an Activity.
 */
package com.rentaren.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.listener.ITabButtonOnClickListener;

/**
 * Title bar of the edit screens: back arrow, title and a text button on the right ("保存"),
 * disabled until the screen enables it after an edit.
 */
public class UpdateInfoTabView extends BaseLayout {
	public TextView mTvTitle;
	public ImageView mImgLeft;
	/**
	 * Despite its name this field is a Button, looked up under tabBtnRight.
	 */
	public Button mImgRight;
	private ITabButtonOnClickListener mITabButtonOnClickListener;

	public UpdateInfoTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmITabButtonOnClickListener(ITabButtonOnClickListener listener) {
		this.mITabButtonOnClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (mITabButtonOnClickListener == null) {
			// When the context is not an Activity, a tap with no listener does nothing.
			if (v == mImgLeft && getContext() instanceof Activity) {
				((Activity) getContext()).finish();
			}
			return;
		}
		// The views are compared by identity, and a click from any other view is ignored.
		if (v == mImgLeft) {
			mITabButtonOnClickListener.onLeftTabButtonClick();
		} else if (v == mImgRight) {
			mITabButtonOnClickListener.onRightTabButtonClick();
		} else if (v == mTvTitle) {
			mITabButtonOnClickListener.onTitleClick();
		}
	}

	@Override
	public int getLayoutResID() {
		return R.layout.update_info_tab_view;
	}

	@Override
	public void initLayout() {
		mTvTitle = (TextView) findViewById(R.id.tabTvTitle);
		mImgLeft = (ImageView) findViewById(R.id.tabImgLeft);
		mImgRight = (Button) findViewById(R.id.tabBtnRight);
		mTvTitle.setOnClickListener(this);
		mImgLeft.setOnClickListener(this);
		mImgRight.setOnClickListener(this);
	}

	@Override
	public void initAttributeSet(AttributeSet attrs) {
	}
}
