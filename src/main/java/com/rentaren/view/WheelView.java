package com.rentaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rentaren.adapter.WheelAdapter;
import com.rentaren.listener.OnWheelChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker: shows visibleItems rows of the adapter around the current item, which sits in
 * the highlighted middle band with the label after it. Dragging up or down moves the current
 * item one row per row height; the wheel snaps back to a whole row when the finger lifts.
 */
public class WheelView extends View {
	private static final int TEXT_COLOR = 0xFF888888;
	private static final int CURRENT_COLOR = 0xFF333333;
	private static final int BAND_COLOR = 0x22FF6600;
	private static final int LINE_COLOR = 0xFFFF6600;

	private WheelAdapter mAdapter;
	private int mCurrentItem = 0;
	private int mVisibleItems = 5;
	private boolean isCyclic = false;
	private String mLabel;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBandPaint = new Paint();
	private final float mDensity;

	private float mLastY;
	private float mScrollOffset;

	private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		mTextPaint.setTextSize(18 * mDensity);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void setLabel(String label) {
		mLabel = label;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * An index outside the adapter wraps round on a cyclic wheel and is clamped otherwise. The
	 * changing listeners hear of every real change.
	 */
	public void setCurrentItem(int index) {
		int count = getCount();
		// There is nothing to select without items, so mCurrentItem is left as it is.
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (isCyclic) {
				// Wraps both ways: with 12 items, -1 becomes 11 and 25 becomes 1.
				index = ((index % count) + count) % count;
			} else {
				index = Math.max(0, Math.min(count - 1, index));
			}
		}
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener l : mChangingListeners) {
				l.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	private int getCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private int getItemHeight() {
		// Each row is twice the text size. 18 dp text gives 36 dp rows, and the default of 5 rows
		// makes the view 180 dp high.
		return (int) (mTextPaint.getTextSize() * 2);
	}

	/** The text of the row at index, or null where a non-cyclic wheel has no row. */
	private String getText(int index) {
		int count = getCount();
		if (count == 0) {
			return null;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return null;
			}
			index = ((index % count) + count) % count;
		}
		return mAdapter.getItem(index);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width allows maxLength digit widths (at least 2), twice the label width and a 16 dp
		// margin, and is never under 64 dp.
		int maxLength = mAdapter == null ? 2 : Math.max(2, mAdapter.getMaximumLength());
		float width = mTextPaint.measureText("0") * maxLength;
		if (mLabel != null) {
			width += mTextPaint.measureText(mLabel) * 2;
		}
		width = Math.max(width + 16 * mDensity, 64 * mDensity);
		int height = getItemHeight() * mVisibleItems;
		setMeasuredDimension(resolveSize((int) width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;

		mBandPaint.setColor(BAND_COLOR);
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, mBandPaint);
		mBandPaint.setColor(LINE_COLOR);
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, mBandPaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, mBandPaint);

		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// This offset puts the middle of the glyphs, not the baseline, on the centre line of a
		// row.
		float baseline = -(fm.ascent + fm.descent) / 2f;
		// One extra row is drawn above and below the visible ones, so rows sliding in during a
		// drag appear. With 5 visible rows, i runs from -3 to 3.
		int half = mVisibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = getText(mCurrentItem + i);
			if (text == null) {
				continue;
			}
			boolean current = i == 0;
			mTextPaint.setColor(current ? CURRENT_COLOR : TEXT_COLOR);
			mTextPaint.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			float y = centerY + i * itemHeight + mScrollOffset + baseline;
			canvas.drawText(text, centerX, y, mTextPaint);
			if (current && mLabel != null) {
				float textWidth = mTextPaint.measureText(text);
				mTextPaint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(mLabel, centerX + textWidth / 2 + 4 * mDensity, y, mTextPaint);
				// Put back because every other row is drawn centred.
				mTextPaint.setTextAlign(Paint.Align.CENTER);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCount() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			// Keeps a scrolling parent from taking the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			mScrollOffset += event.getY() - mLastY;
			mLastY = event.getY();
			int itemHeight = getItemHeight();
			// A full row of drag moves the current item by one; a finger moving down brings the
			// earlier rows into the middle.
			while (mScrollOffset > itemHeight / 2f && canMove(-1)) {
				mScrollOffset -= itemHeight;
				// The listeners hear of each step while the finger is still down. A fast move
				// across several rows steps several times.
				setCurrentItem(mCurrentItem - 1);
			}
			while (mScrollOffset < -itemHeight / 2f && canMove(1)) {
				mScrollOffset += itemHeight;
				setCurrentItem(mCurrentItem + 1);
			}
			// At either end of a non-cyclic wheel the drag cannot go further than half a row.
			mScrollOffset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, mScrollOffset));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The wheel returns to the current row without animation.
			mScrollOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	private boolean canMove(int step) {
		int next = mCurrentItem + step;
		// A cyclic wheel can always move.
		return isCyclic || (next >= 0 && next < getCount());
	}
}
