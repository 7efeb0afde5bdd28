/*
 * Animates by changing mHidden in steps on the UI thread and requesting a layout each frame;
 * onLayout turns mHidden into child positions. A tap sets a step of about one twelfth of the
 * content height, negative to open and positive to close. The posted runnable then repeats every
 * FRAME_DELAY ms until mHidden reaches 0 or the full height, records the new state and reports the
 * end to the listener.
 */
package com.rentaren.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.rentaren.beacon.R;

/**
 * Drawer made of a handle and a content child (named by app:drawerHandle and app:drawerContent).
 * With app:drawerDirection="bottomToTop" (the default) the closed drawer shows only the handle at
 * its bottom edge and the content slides up above it when opened; with "topToBottom" the handle
 * sits at the top and the content slides down. A tap on the handle opens or closes it.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup implements View.OnClickListener {

	public interface OnDrawerScrollListener {
		void onScrollStarted();

		void onScrollEnded();
	}

	/**
	 * At 16 ms a frame, twelve frames make a slide of roughly 0.2 s. For example, a height of 100
	 * gives a step of 8 and thirteen frames, because the last one is clamped.
	 */
	private static final int FRAME_DELAY = 16;
	private static final int FRAMES = 12;

	private final int mHandleId;
	private final int mContentId;
	private final boolean isTopToBottom;
	private View mHandle;
	private View mContent;
	private boolean isOpened = false;
	private boolean isAnimating = false;
	/** How much of the content is hidden: 0 when open, its full height when closed. */
	private int mHidden = -1;
	private int mStep;
	private OnDrawerScrollListener mOnDrawerScrollListener;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer);
		mHandleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_drawerHandle, 0);
		mContentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_drawerContent, 0);
		// An attribute value of 0 means topToBottom. Any other value, and a missing attribute
		// (default 1), means bottomToTop.
		isTopToBottom = a.getInt(R.styleable.MultiDirectionSlidingDrawer_drawerDirection, 1) == 0;
		a.recycle();
		// Failing at inflation exposes a wrong layout at once, instead of a null child later in
		// measure or layout.
		if (mHandleId == 0 || mContentId == 0) {
			throw new IllegalArgumentException("MultiDirectionSlidingDrawer needs app:drawerHandle and app:drawerContent");
		}
	}

	public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
		mOnDrawerScrollListener = listener;
	}

	public boolean isOpened() {
		return isOpened;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		if (mHandle == null || mContent == null) {
			throw new IllegalArgumentException("MultiDirectionSlidingDrawer: handle or content child not found");
		}
		mHandle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps during a slide are ignored, so the step direction cannot flip midway.
		if (isAnimating) {
			return;
		}
		isAnimating = true;
		if (mOnDrawerScrollListener != null) {
			mOnDrawerScrollListener.onScrollStarted();
		}
		int height = mContent.getMeasuredHeight();
		// Example: content 240 px high and closed gives a step of -20, so mHidden goes 240, 220
		// and on down to 0 in twelve frames. Math.max keeps the step at least 1 when the content
		// is shorter than twelve pixels.
		mStep = Math.max(1, height / FRAMES) * (isOpened ? 1 : -1);
		post(mAnimation);
	}

	private final Runnable mAnimation = new Runnable() {
		public void run() {
			int height = mContent.getMeasuredHeight();
			// Clamping to 0 through height makes the last step land exactly on the end, and also
			// fixes an unset -1.
			mHidden = Math.max(0, Math.min(height, mHidden + mStep));
			requestLayout();
			// Schedules another frame only while the end in the step's direction has not been
			// reached.
			if ((mStep < 0 && mHidden > 0) || (mStep > 0 && mHidden < height)) {
				postDelayed(this, FRAME_DELAY);
				return;
			}
			isAnimating = false;
			// The drawer counts as open exactly when nothing is hidden; onLayout relies on this
			// flag once isAnimating is false.
			isOpened = mHidden == 0;
			if (mOnDrawerScrollListener != null) {
				mOnDrawerScrollListener.onScrollEnded();
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The handle is measured first, so the content is offered only the height left over, as an
		// upper bound.
		measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
		int contentHeightSpec = MeasureSpec.makeMeasureSpec(
				Math.max(0, height - mHandle.getMeasuredHeight()), MeasureSpec.AT_MOST);
		measureChild(mContent, widthMeasureSpec, contentHeightSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int handleHeight = mHandle.getMeasuredHeight();
		int contentHeight = mContent.getMeasuredHeight();
		// Outside a slide, mHidden is reset from isOpened, so a re-layout or content resize snaps
		// to the current state. During a slide, the runnable owns it.
		if (!isAnimating) {
			mHidden = isOpened ? 0 : contentHeight;
		}
		int contentTop;
		int handleTop;
		if (isTopToBottom) {
			// Top to bottom: the content starts above the top edge by the hidden amount, and the
			// handle hangs under its bottom edge.
			contentTop = -mHidden;
			handleTop = contentTop + contentHeight;
		} else {
			// Bottom to top: the handle rises by the visible part of the content, which sits right
			// under it. For example, height 500, handle 40, content 200 and mHidden 50 put the
			// handle at 310 and the content from 350 to 550.
			handleTop = height - handleHeight - (contentHeight - mHidden);
			contentTop = handleTop + handleHeight;
		}
		int handleLeft = (width - mHandle.getMeasuredWidth()) / 2;
		mHandle.layout(handleLeft, handleTop, handleLeft + mHandle.getMeasuredWidth(), handleTop + handleHeight);
		mContent.layout(0, contentTop, width, contentTop + contentHeight);
		// Fully hidden content is made invisible, so it neither draws nor takes touches.
		mContent.setVisibility(mHidden >= contentHeight ? View.INVISIBLE : View.VISIBLE);
	}
}
