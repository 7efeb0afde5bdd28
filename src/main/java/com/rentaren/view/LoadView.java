/*
 * Shows a loading panel that switches between a looping two-frame spinner, a reload button, and a
 * hidden state. Callers drive it through showProgress, showResetLoad and hide. Each of these sets
 * the outer view, both inner panels, the animation and the isProgress flag together. A tap on the
 * reload button is passed to the listener given to setBtnResetLoadOnClickListener.
 */
package com.rentaren.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentaren.beacon.R;
import com.rentaren.listener.BtnResetLoadOnClickListener;

public class LoadView extends BaseLayout {
	public Button mBtnResetLoad;
	private BtnResetLoadOnClickListener mBtnResetLoadOnClickListener;
	public LinearLayout mLayoutReLoad;
	public LinearLayout mLayoutLoading;
	public ImageView mProgressBar;

	private AnimationDrawable animationDrawable = null;

	/**
	 * True only between showProgress and the next showResetLoad or hide; callers read it through
	 * isProgress().
	 */
	boolean isProgress = false;

	public LoadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Two frames at 100 ms each, looping, give a 200 ms cycle. This constructor dereferences
		// mProgressBar without setting it, so initLayout must already have assigned it by the time
		// super returns.
		animationDrawable = new AnimationDrawable();
		animationDrawable.addFrame(getResources().getDrawable(
				R.drawable.loading_1), 100);
		animationDrawable.addFrame(getResources().getDrawable(
				R.drawable.loading_2), 100);
		animationDrawable.setOneShot(false);
		mProgressBar.setImageDrawable(animationDrawable);

	}

	public void setBtnResetLoadOnClickListener(
			BtnResetLoadOnClickListener mBtnResetLoadOnClickListener) {
		this.mBtnResetLoadOnClickListener = mBtnResetLoadOnClickListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnResetLoad:
			// Without a listener the tap does nothing.
			if (mBtnResetLoadOnClickListener != null)
				mBtnResetLoadOnClickListener.onResetLoadClick();
			break;
		}
	}

	@Override
	public int getLayoutResID() {
		return R.layout.progress_view;
	}

	@Override
	public void initLayout() {
		mBtnResetLoad = (Button) findViewById(R.id.btnResetLoad);
		mBtnResetLoad.setOnClickListener(this);

		mLayoutReLoad = (LinearLayout) findViewById(R.id.layoutReload);
		mLayoutLoading = (LinearLayout) findViewById(R.id.layoutLoading);
		mProgressBar = (ImageView) findViewById(R.id.progressBar1);
	}

	@Override
	public void initAttributeSet(AttributeSet attrs) {
	}

	public void showProgress() {
		setVisibility(View.VISIBLE);
		mLayoutReLoad.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		animationDrawable.start();

		isProgress = true;
	}

	public void showResetLoad() {
		setVisibility(View.VISIBLE);
		mLayoutReLoad.setVisibility(View.VISIBLE);
		mLayoutLoading.setVisibility(View.GONE);
		animationDrawable.stop();

		isProgress = false;
	}

	public void hide() {
		setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);
		mLayoutReLoad.setVisibility(View.GONE);
		animationDrawable.stop();

		isProgress = false;
	}

	public boolean isProgress() {
		return isProgress;
	}
}
