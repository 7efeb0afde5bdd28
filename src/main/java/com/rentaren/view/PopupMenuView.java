/*
 * Builds a full-width popup menu from a layout and shows it at the bottom-left as soon as it is
 * constructed; the two dialog methods do nothing.
 */
package com.rentaren.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.rentaren.beacon.R;

public class PopupMenuView {
	private String TAG="PopupMenuView";
	View mPopupWindow;
	Context mContext;
	PopupWindow pw;

	public PopupMenuView(Context context) {
		mContext=context;
		// The context must be an Activity, since it is cast to one to reach its layout inflater.
		mPopupWindow=((Activity)mContext).getLayoutInflater().inflate(R.layout.menu_view, null);

		pw=new PopupWindow(mPopupWindow,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setFocusable(true);
		pw.setTouchable(true);
		pw.setOutsideTouchable(true);
		pw.setAnimationStyle(R.style.popmenu_anim_style);
		pw.showAtLocation(mPopupWindow, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
	}

	public void showUpdateAppDialog() {
	}

	public void showExitAppDialog() {
	}
}
