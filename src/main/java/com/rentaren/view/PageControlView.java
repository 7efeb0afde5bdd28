/*
 * Draws mCount dots of 8 dp with 8 dp gaps, centred in its bounds, and recolours them when the
 * bound ScrollLayout reports a screen change. Call bindScrollViewGroup after the pages are added,
 * because it reads the page count only then.
 */
package com.rentaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a ScrollLayout: one dot per screen, the current one in the theme colour.
 */
public class PageControlView extends View implements ScrollLayout.OnScreenChangeListener {
	private static final int DOT_COLOR = 0xFFBBBBBB;
	private static final int CURRENT_COLOR = 0xFFFF6600;

	private int mCount = 0;
	private int mCurrent = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDot;
	private final float mGap;

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mDot = 8 * density;
		mGap = 8 * density;
	}

	/** Shows one dot per child of the layout and follows its screen changes. */
	public void bindScrollViewGroup(ScrollLayout scrollLayout) {
		mCount = scrollLayout.getChildCount();
		mCurrent = scrollLayout.getCurScreen();
		scrollLayout.setOnScreenChangeListener(this);
		// Layout is requested because the width depends on the dot count, and a redraw shows the
		// new dots.
		requestLayout();
		invalidate();
	}

	@Override
	public void onScreenChange(int screen) {
		mCurrent = screen;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example at density 2: three dots of 16 px with 16 px gaps give 48+32+32 = 112 px wide
		// and 16+32 = 48 px high. With no pages, only the padding remains.
		int width = (int) (mCount * mDot + Math.max(0, mCount - 1) * mGap + 2 * mGap);
		int height = (int) (mDot + 2 * mGap);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float total = mCount * mDot + Math.max(0, mCount - 1) * mGap;
		// Starts at the first dot's centre, so the row is centred in whatever width the parent
		// gave.
		float x = (getWidth() - total) / 2 + mDot / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(i == mCurrent ? CURRENT_COLOR : DOT_COLOR);
			canvas.drawCircle(x, y, mDot / 2, mPaint);
			x += mDot + mGap;
		}
	}
}
