/*
 * Builds a category menu from group and sub-category lists, shows or hides it together with a
 * dimmed backdrop, and turns taps into callback calls. setAllInfo rebuilds the rows and tags each
 * one with its category id under the ribbonMenuList key. onClick is shared by the backdrop and
 * every row, and it tells them apart by identity and by that tag. The views are only looked up in
 * initLayout, so toggleMenu and setAllInfo need it to have run first.
 */
package com.rentaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.listener.iRibbonMenuCallback;
import com.rentaren.po.CategoryInfo;

import java.util.List;

/**
 * Category menu that slides in from the right over a dimmed screen. Each group is a row, its
 * sub-categories indented rows below it; a tap on a row reports the category id and closes the
 * menu, a tap on the dimmed part closes it and reports hideView.
 */
public class RibbonMenuView extends BaseLayout {
	private View mOutside;
	private View mMenu;
	private LinearLayout mMenuList;
	private iRibbonMenuCallback mCallback;

	public RibbonMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMenuClickCallback(iRibbonMenuCallback callback) {
		mCallback = callback;
	}

	public boolean isMenuVisible() {
		// Only mMenu's visibility decides the state, which works because showMenu and hideMenu
		// always change mOutside along with it.
		return mMenu.getVisibility() == View.VISIBLE;
	}

	public void toggleMenu() {
		if (isMenuVisible()) {
			hideMenu();
		} else {
			showMenu();
		}
	}

	private void showMenu() {
		mOutside.setVisibility(View.VISIBLE);
		mMenu.setVisibility(View.VISIBLE);
		// The menu starts one full width of itself to the right (x 1f relative to self) and slides
		// to its place in 200 ms, with no vertical movement.
		TranslateAnimation in = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f);
		in.setDuration(200);
		mMenu.startAnimation(in);
	}

	private void hideMenu() {
		// Hiding is not animated, so the backdrop and the menu disappear in the same frame.
		mOutside.setVisibility(View.GONE);
		mMenu.setVisibility(View.GONE);
	}

	/** Fills the menu: groupList.get(i) is a group and subList.get(i) its sub-categories. */
	public void setAllInfo(List<List<CategoryInfo>> subList, List<CategoryInfo> groupList) {
		// Clearing first makes a second call replace the rows instead of adding to them.
		mMenuList.removeAllViews();
		// The groups drive the loop. Extra entries in subList beyond the last group are ignored,
		// and a group with no entry at its index gets no child rows.
		for (int i = 0; i < groupList.size(); i++) {
			addRow(groupList.get(i), false);
			if (i < subList.size()) {
				for (CategoryInfo sub : subList.get(i)) {
					addRow(sub, true);
				}
			}
		}
	}

	private void addRow(CategoryInfo info, boolean isSub) {
		float density = getResources().getDisplayMetrics().density;
		TextView row = new TextView(getContext());
		row.setText(info.getCatagory_name());
		row.setTextSize(isSub ? 14 : 16);
		row.setTextColor(getResources().getColor(isSub ? R.color.text_gray : R.color.text_dark));
		// The padding is in dp converted to pixels, so sub rows are indented twice as far. At
		// density 2 that is 64 px against 32 px on the left, and 24 px at the top and bottom.
		row.setPadding((int) ((isSub ? 32 : 16) * density), (int) (12 * density), 0,
				(int) (12 * density));
		// The category id is stored under the list's id as the tag key. onClick reads the same
		// key, so any view without this tag is ignored.
		row.setTag(R.id.ribbonMenuList, info.getId());
		row.setOnClickListener(this);
		mMenuList.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onClick(View v) {
		if (v == mOutside) {
			hideMenu();
			if (mCallback != null) {
				mCallback.hideView();
			}
			return;
		}
		// The Integer cast in the callback below relies on the tag having been set by addRow.
		Object id = v.getTag(R.id.ribbonMenuList);
		if (id != null) {
			hideMenu();
			if (mCallback != null) {
				mCallback.RibbonMenuItemClick((Integer) id);
			}
		}
	}

	@Override
	public int getLayoutResID() {
		return R.layout.ribbon_menu_view;
	}

	@Override
	public void initLayout() {
		mOutside = findViewById(R.id.ribbonOutside);
		mMenu = findViewById(R.id.ribbonMenu);
		mMenuList = (LinearLayout) findViewById(R.id.ribbonMenuList);
		// Only the backdrop is wired here; each row gets the same listener when addRow creates it.
		mOutside.setOnClickListener(this);
	}

	@Override
	public void initAttributeSet(AttributeSet attrs) {
	}
}
