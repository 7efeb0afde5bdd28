package com.rentaren.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.listener.ITabButtonOnClickListener;

/**
 * Title bar of most screens: back arrow on the left, title in the middle, an icon button on the
 * right. The right button is hidden unless the layout sets app:tabShowRight="true" (with
 * app:tabRightIcon for its picture) or the screen shows it from code.
 */
public class TabView extends BaseLayout {
	public TextView mTvTitle;
	public ImageView mImgLeft;
	public ImageView mImgRight;
	private ITabButtonOnClickListener mITabButtonOnClickListener;

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// mImgRight is used here, so initLayout must have run by the time super returns.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabView);
		if (a.getBoolean(R.styleable.TabView_tabShowRight, false)) {
			mImgRight.setVisibility(View.VISIBLE);
		}
		// 0 means the attribute is absent, and the picture from the layout stays.
		int icon = a.getResourceId(R.styleable.TabView_tabRightIcon, 0);
		if (icon != 0) {
			mImgRight.setImageResource(icon);
		}
		a.recycle();
	}

	public void setmITabButtonOnClickListener(ITabButtonOnClickListener listener) {
		this.mITabButtonOnClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		// With a listener set, every tap goes to it and the back arrow no longer closes the screen
		// by itself.
		if (mITabButtonOnClickListener == null) {
			// Without a listener the back arrow just closes the screen.
			if (v == mImgLeft && getContext() instanceof Activity) {
				((Activity) getContext()).finish();
			}
			return;
		}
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
		return R.layout.tab_view;
	}

	@Override
	public void initLayout() {
		mTvTitle = (TextView) findViewById(R.id.tabTvTitle);
		mImgLeft = (ImageView) findViewById(R.id.tabImgLeft);
		mImgRight = (ImageView) findViewById(R.id.tabImgRight);
		mTvTitle.setOnClickListener(this);
		mImgLeft.setOnClickListener(this);
		mImgRight.setOnClickListener(this);
	}

	@Override
	public void initAttributeSet(AttributeSet attrs) {
	}
}
