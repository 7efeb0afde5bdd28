package com.rentaren.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Background of the push pop-up: a blurred, dimmed copy of the part of the activity's screen
 * that lies behind it.
 * The copy is drawn at 1/8 size and stretched back with filtering, which blurs it; without an
 * activity screen to copy it is only the dim colour.
 */
public class MxxBlurView extends View {
	private static final int SCALE = 8;
	private static final int DIM_COLOR = 0x99000000;

	private Bitmap mBlurred;
	private boolean isCapturing = false;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public MxxBlurView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		capture();
	}

	private void capture() {
		// The flag stops re-entry, because drawing the screen also draws this view.
		if (!(getContext() instanceof Activity) || isCapturing) {
			return;
		}
		View screen = ((Activity) getContext()).getWindow().getDecorView();
		// Example: a 1080x1920 screen gives a 135x240 copy.
		int width = screen.getWidth() / SCALE;
		int height = screen.getHeight() / SCALE;
		// A screen that is not laid out yet has size 0, so only the dim colour is drawn.
		if (width <= 0 || height <= 0) {
			return;
		}
		isCapturing = true;
		try {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.scale(1f / SCALE, 1f / SCALE);
			screen.draw(canvas);
			// The old copy is recycled only after the new one has been drawn.
			if (mBlurred != null) {
				mBlurred.recycle();
			}
			mBlurred = bitmap;
		} finally {
			isCapturing = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Skipping while capturing keeps the copy from containing itself.
		if (isCapturing) {
			return;
		}
		if (mBlurred != null) {
			// Only the part of the screen that lies behind this view is drawn.
			int[] location = new int[2];
			getLocationOnScreen(location);
			// Example: a view at y 800 that is 400 px high takes rows 100 to 150 of the copy.
			Rect src = new Rect(location[0] / SCALE, location[1] / SCALE,
					(location[0] + getWidth()) / SCALE, (location[1] + getHeight()) / SCALE);
			canvas.drawBitmap(mBlurred, src, new Rect(0, 0, getWidth(), getHeight()), mPaint);
		}
		canvas.drawColor(DIM_COLOR);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After detaching, only the dim colour is drawn until a size change captures the screen
		// again.
		if (mBlurred != null) {
			mBlurred.recycle();
			mBlurred = null;
		}
	}
}
