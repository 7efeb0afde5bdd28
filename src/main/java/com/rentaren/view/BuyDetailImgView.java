package com.rentaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.rentaren.beacon.R;
import com.rentaren.utils.ImageManager2;

import java.util.List;

/**
 * The item's pictures in a horizontal strip, one page each, with dots below. Without an exact
 * height in the layout it is half as high as it is wide.
 */
public class BuyDetailImgView extends BaseLayout {
	protected ScrollLayout mScrollLayout;
	protected PageControlView mPageControl;

	public BuyDetailImgView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows one page per picture URL. */
	public void showPicList(List<String> picList) {
		// Old pages are cleared first. An empty list leaves no pages and hides the dots.
		mScrollLayout.removeAllViews();
		for (String url : picList) {
			addPage(url, ImageView.ScaleType.FIT_CENTER);
		}
		showFirstPage();
	}

	/** Adds a page showing the picture at url, loaded through ImageManager2. */
	protected ImageView addPage(String url, ImageView.ScaleType scaleType) {
		ImageView img = new ImageView(getContext());
		img.setScaleType(scaleType);
		mScrollLayout.addView(img);
		ImageManager2.from(getContext()).displayImage(img, url, R.drawable.view_img_loading);
		return img;
	}

	/** Back to the first page, with a dot per page when there are several. */
	protected void showFirstPage() {
		mScrollLayout.setToScreen(0);
		// Bound after the pages are added so the dot count matches them.
		mPageControl.bindScrollViewGroup(mScrollLayout);
		// With only one page the dots are hidden.
		mPageControl.setVisibility(mScrollLayout.getChildCount() > 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// A width of 0, as from an unspecified spec, falls back to the screen width.
			if (width == 0) {
				width = getResources().getDisplayMetrics().widthPixels;
			}
			// Example: a width of 1080 px gives a height of 540 px. An odd width rounds the height
			// down.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public int getLayoutResID() {
		return R.layout.view_img_pager;
	}

	@Override
	public void initLayout() {
		mScrollLayout = (ScrollLayout) findViewById(R.id.imgScrollLayout);
		mPageControl = (PageControlView) findViewById(R.id.imgPageControl);
	}

	@Override
	public void initAttributeSet(AttributeSet attrs) {
	}
}
