package com.rentaren.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager given as ready-made views, one page per view of the list set by setList.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private List<View> mList = new ArrayList<View>();

	/**
	 * Replaces the list by reference. The pager needs notifyDataSetChanged to see a new count.
	 */
	public void setList(List<View> list) {
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key returned by instantiateItem is the view itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mList.get(position);
		// A page still attached is not added again, since addView throws IllegalStateException for
		// a view that already has a parent.
		if (view.getParent() == null) {
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
