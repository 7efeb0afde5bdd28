package com.rentaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that takes a drag only when it is mostly vertical, so a horizontal picture strip
 * inside it (BuyDetailImgView) can still be swiped.
 */
public class MyScrollView extends ScrollView {
	private float mDownX;
	private float mDownY;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// DOWN always reaches super, so the scroll view still tracks the gesture from its
			// start.
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves that are more horizontal than vertical are left to the child. Example: 30 px
			// across and 10 px down goes to the child. Equal moves go to the scroll view.
			if (Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
				return false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
