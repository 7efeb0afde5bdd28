/*
 * Lays its children side by side, each one the layout's width, and shows one at a time by
 * scrolling the layout itself to screen × width. onInterceptTouchEvent claims a drag that is
 * mostly horizontal and past the touch slop. onTouchEvent then moves the scroll position with the
 * finger and, on lift, picks a screen by fling speed or by the nearest position. snapToScreen
 * starts a Scroller that computeScroll steps once per frame. mCurScreen changes and the listener
 * is told when a snap starts, before the animation ends.
 */
package com.rentaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: its children are laid side by side, each as wide as the layout, and a
 * horizontal drag or fling moves to the previous or next one (a "screen").
 */
public class ScrollLayout extends ViewGroup {

	public interface OnScreenChangeListener {
		void onScreenChange(int screen);
	}

	/**
	 * Fling speed in pixels per second, matching computeCurrentVelocity(1000). Above it, lifting
	 * the finger moves one screen whatever the position.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * This is the target screen, not necessarily the one on view during a snap. onLayout uses it
	 * to restore the scroll offset.
	 */
	private int mCurScreen = 0;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean isDragging = false;
	private OnScreenChangeListener mOnScreenChangeListener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenChangeListener(OnScreenChangeListener listener) {
		mOnScreenChangeListener = listener;
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	/** Jumps to the screen without animation. */
	public void setToScreen(int whichScreen) {
		whichScreen = clampScreen(whichScreen);
		mScroller.forceFinished(true);
		scrollTo(whichScreen * getWidth(), 0);
		changeScreen(whichScreen);
	}

	/** Scrolls smoothly to the screen. */
	public void snapToScreen(int whichScreen) {
		whichScreen = clampScreen(whichScreen);
		// For example, with width 720, scrollX 100 and target 1, delta is 620 and the duration is
		// min(600, 620) = 600 ms. A 300 px delta takes 300 ms.
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(600, Math.abs(delta)));
			invalidate();
		}
		changeScreen(whichScreen);
	}

	private void snapToDestination() {
		int width = getWidth();
		if (width > 0) {
			// Rounds to the nearest screen: with width 720, scrollX 400 gives (400+360)/720 = 1,
			// and scrollX 300 gives 0.
			snapToScreen((getScrollX() + width / 2) / width);
		}
	}

	private int clampScreen(int whichScreen) {
		// With no children this gives max(0, -1) = 0.
		return Math.max(0, Math.min(whichScreen, getChildCount() - 1));
	}

	private void changeScreen(int whichScreen) {
		// The listener fires only on a real change, so snapping back to the same screen is silent.
		if (mCurScreen != whichScreen) {
			mCurScreen = whichScreen;
			if (mOnScreenChangeListener != null) {
				mOnScreenChangeListener.onScreenChange(whichScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Asks for the next frame while the Scroller still runs; computeScrollOffset returns
			// false once it has finished.
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// An unconstrained or zero width falls back to the display width, so each screen still has
		// a size.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		boolean exactHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child gets exactly the pager's width but the parent's height spec unchanged.
			// The tallest child sets the height unless the height is exact.
			child.measure(childWidthSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		if (exactHeight) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + width, b - t);
			left += width;
		}
		// Re-aligning only when no scroll is running keeps the current screen in place after a
		// width change without cutting a snap short.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// A touch while a scroll is still moving is taken at once, so the finger catches the
			// moving pager.
			isDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(x - mLastMotionX);
			// The move must pass the slop and be more horizontal than vertical. Vertical drags
			// stay with the children and the parent.
			if (!isDragging && dx > mTouchSlop && dx > Math.abs(y - mLastMotionY)) {
				isDragging = true;
				mLastMotionX = x;
				// A list or scroll view around the pager must not take a horizontal drag.
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			break;
		}
		return isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The scroll moves opposite to the finger and is clamped to 0..(childCount-1)×width,
			// so there is no overscroll.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int maxX = (getChildCount() - 1) * getWidth();
			int newX = Math.max(0, Math.min(maxX, getScrollX() + deltaX));
			scrollTo(newX, 0);
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive velocity means the finger moves right, which brings in the previous
			// screen.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			// The tracker is recycled at the end of each gesture and obtained again on the next
			// event.
			releaseTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			releaseTracker();
			break;
		}
		return true;
	}

	private void releaseTracker() {
		isDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
