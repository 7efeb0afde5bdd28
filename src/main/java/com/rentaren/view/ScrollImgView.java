package com.rentaren.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.BuyDetailActivity;
import com.rentaren.beacon.Utils;
import com.rentaren.po.ADInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner of the home page: one picture per ad, turning to the next every few seconds while
 * shown. A tap on an ad that names a commodity opens its detail page.
 */
public class ScrollImgView extends BuyDetailImgView {
	private static final int INTERVAL = 4000;

	private List<ADInfo> mADList = new ArrayList<ADInfo>();
	private boolean isHidden = false;

	/**
	 * Reposts itself after each turn. It stops on its own once there is at most one picture or the
	 * page is hidden.
	 */
	private final Runnable mAdvance = new Runnable() {
		public void run() {
			int count = mScrollLayout.getChildCount();
			if (count > 1 && !isHidden) {
				mScrollLayout.snapToScreen((mScrollLayout.getCurScreen() + 1) % count);
				postDelayed(this, INTERVAL);
			}
		}
	};

	public ScrollImgView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showADList(List<ADInfo> adList) {
		// Copied so that the click index keeps matching the pages even if the caller changes its
		// list.
		mADList = new ArrayList<ADInfo>(adList);
		mScrollLayout.removeAllViews();
		for (ADInfo ad : mADList) {
			ImageView img = addPage(ad.getPic(), ImageView.ScaleType.CENTER_CROP);
			img.setContentDescription(ad.getPicTitle());
			img.setOnClickListener(this);
		}
		showFirstPage();
		startAdvance();
	}

	/** Stops turning the pictures while the page is hidden and starts again when it is shown. */
	public void viewHide(boolean hidden) {
		isHidden = hidden;
		startAdvance();
	}

	private void startAdvance() {
		// Removing first keeps at most one pending turn, however often this is called.
		removeCallbacks(mAdvance);
		if (!isHidden && mScrollLayout.getChildCount() > 1) {
			postDelayed(mAdvance, INTERVAL);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the turns so the pending Runnable does not keep running after the view leaves the
		// window.
		removeCallbacks(mAdvance);
		super.onDetachedFromWindow();
	}

	@Override
	public void onClick(View v) {
		// Child index equals list index because the pages are added in list order.
		int index = mScrollLayout.indexOfChild(v);
		if (index < 0 || index >= mADList.size()) {
			return;
		}
		ADInfo ad = mADList.get(index);
		String commodityId = ad.getCommodityId();
		BeaconLog.i(Utils.TAG, "ad click shopId=" + ad.getShopId() + ",commodityId=" + commodityId);
		// Ads without a commodity, including the strings "0" and "null", stay on the page.
		if (commodityId == null || commodityId.equals("") || commodityId.equals("0")
				|| commodityId.equals("null")) {
			return;
		}
		Intent i = new Intent(getContext(), BuyDetailActivity.class);
		i.putExtra("shopid", ad.getShopId());
		i.putExtra("commodityid", commodityId);
		Utils.startActivity(getContext(), i, false, false);
	}
}
