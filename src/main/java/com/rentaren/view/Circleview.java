/*
 * An ImageView that draws a bitmap centred horizontally and spins it on a worker thread started by
 * its constructor. Every 30 ms the loop, while stopRoter is false, moves Angel toward maxAngel,
 * faster the farther it is from the target, and posts a redraw. setStopPlace sets maxAngel. On
 * arrival, rotateFinish is called on the worker thread. Setting isRun to false ends the loop.
 */
package com.rentaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;

import com.rentaren.beacon.R;

public class Circleview extends ImageView implements Runnable {
	
	public interface RotateListener {
		void rotateFinish();
	}
	
	public boolean isRun = true;
	private boolean bInitComplete = false;
	private Bitmap mHourBitmap;
	private boolean stopRoter = true;
	float Angel = 0;
	Matrix matx = new Matrix();
	float maxAngel = 0;
	int screnWidth = 0;
	RotateListener mRotateListener;
	public Circleview(Context context, int width, RotateListener rotateListener) {
		super(context);
		screnWidth = width;
		mRotateListener = rotateListener;
		init();
		new Thread(this).start();
	}
	

	public void init() {
		mHourBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_lottery);
		bInitComplete = true;
	}

	public void setRotate_degree(float degree) {
		Angel = degree;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		matx.reset();

		canvas.drawColor(android.graphics.Color.TRANSPARENT);
		if (bInitComplete) {
			Paint localPaint = new Paint();
			localPaint.setAntiAlias(true);
			localPaint.setFilterBitmap(true);
			// The pre-rotation turns the bitmap about its own centre before the translation
			// centres it across screnWidth.
			matx.setTranslate(screnWidth / 2 - mHourBitmap.getWidth() / 2, 0);
			matx.preRotate(Angel, mHourBitmap.getWidth() / 2,
					mHourBitmap.getHeight() / 2);
			canvas.drawBitmap(mHourBitmap, matx, localPaint);
		}
	}

	@Override
	public void run() {
		try {
			while (isRun) {
				
				if (!isStopRoter()) {
					if (maxAngel != 0 && Angel >= maxAngel) {
						setStopRoter(true);
						maxAngel = 0;
						mRotateListener.rotateFinish();
					} else {
						// 离目标角度越远转得越快
						if (maxAngel - Angel < 360) {
							setRotate_degree(Angel += 10);
						} else if (maxAngel - Angel < 720) {
							setRotate_degree(Angel += 15);
						} else if (maxAngel - Angel < 1080) {
							setRotate_degree(Angel += 20);
						} else {
							setRotate_degree(Angel += 25);
						}
						
						if (Angel >= maxAngel) {
							Angel = maxAngel;
						}
						postInvalidate();
					}
				}
				 Thread.sleep(30);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setStopPlace(float angle) {
		getRoterByPlace(angle);

	}

	void getRoterByPlace(float roter) {
		float currentRoter = getCurrentRoter();
		float difRoter = currentRoter - roter;
		// The target is five turns past Angel, adjusted to land on the requested place. Example:
		// Angel 370 (place 10), target 90 gives 370 + 1800 + 80 = 2250, which is 90 mod 360.
		maxAngel = Angel + 1440 + 360 - difRoter;
	}

	float getCurrentRoter() {
		// For non-negative Angel this is Angel mod 360; for example, 730 gives 10.
		int current = (int) Angel / 360;
		if (current == 0) {
			return Angel;
		} else {

			return Angel - current * 360;
		}

	}

	public boolean isStopRoter() {
		return stopRoter;
	}

	public void setStopRoter(boolean stopRoter) {
		this.stopRoter = stopRoter;
	}
}
