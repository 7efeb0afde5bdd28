package com.rentaren.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentaren.beacon.R;

import java.util.List;

/**
 * Horizontal strip of month tabs ("1月", "2月", ...) above a ViewPager: one tab per page, the
 * selected one highlighted; tapping a tab turns the pager to that page.
 */
public class PluginScrollView extends HorizontalScrollView implements View.OnClickListener {
	private static final int SELECTED_BG = 0xFFFF6600;
	private static final int SELECTED_TEXT = 0xFFFFFFFF;
	private static final int NORMAL_TEXT = 0xFF333333;

	private LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private int mSelected = -1;

	public PluginScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
	}

	/** Makes one tab per page of the list. */
	public void setTestList(List<View> list) {
		mTabLayout.removeAllViews();
		// Reset because the old index would otherwise name one of the new tabs.
		mSelected = -1;
		int width = (int) (64 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < list.size(); i++) {
			TextView tab = new TextView(getContext());
			// Tabs are numbered from 1 by their position in the list; the page contents are not
			// read.
			tab.setText(getContext().getString(R.string.view_month_tab, i + 1));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(16);
			tab.setTextColor(NORMAL_TEXT);
			tab.setOnClickListener(this);
			// Every tab gets the same fixed width, which getTabScrollX relies on.
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Highlights the tab and scrolls the strip so that it stands in the middle: at once when
	 * immediately is true (the strip may not be laid out yet), smoothly otherwise.
	 */
	public void buttonSelected(int index, boolean immediately) {
		if (index < 0 || index >= mTabLayout.getChildCount()) {
			return;
		}
		if (mSelected >= 0 && mSelected < mTabLayout.getChildCount()) {
			TextView old = (TextView) mTabLayout.getChildAt(mSelected);
			old.setBackgroundColor(0);
			old.setTextColor(NORMAL_TEXT);
		}
		mSelected = index;
		TextView tab = (TextView) mTabLayout.getChildAt(index);
		tab.setBackgroundColor(SELECTED_BG);
		tab.setTextColor(SELECTED_TEXT);
		if (immediately) {
			// Posted so getWidth() is read after layout; before the first layout it is 0. The task
			// reads mSelected when it runs, so the latest selection wins.
			post(new Runnable() {
				public void run() {
					scrollTo(getTabScrollX(mSelected), 0);
				}
			});
		} else {
			smoothScrollTo(getTabScrollX(index), 0);
		}
	}

	private int getTabScrollX(int index) {
		View tab = mTabLayout.getChildAt(index);
		int width = tab.getLayoutParams().width;
		// Example: 64 dp at density 2 is 128 px. Tab 3 in a 720 px strip gives 384 + 64 - 360 =
		// 88. Negative results are clamped to 0 by the scroll view.
		return index * width + width / 2 - getWidth() / 2;
	}

	@Override
	public void onClick(View v) {
		// Only tabs have this listener, so the index is never -1.
		int index = mTabLayout.indexOfChild(v);
		if (mViewPager != null) {
			// The pager's page listener calls buttonSelected in turn.
			mViewPager.setCurrentItem(index);
		}
		// This is also called directly so the tab is highlighted even without a pager. With a
		// pager it can run twice.
		buttonSelected(index, false);
	}
}
