package com.rentaren.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the phone is shaken: the acceleration changes by more than
 * SHAKE_THRESHOLD between two readings, at most once per SHAKE_INTERVAL. Listens only between
 * start() and stop().
 */
public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	/** Change of acceleration (m/s², all three axes) between readings that counts as a shake. */
	static final float SHAKE_THRESHOLD = 12f;
	/** Milliseconds after a shake during which further shakes are ignored. */
	static final long SHAKE_INTERVAL = 1000;

	private final SensorManager mSensorManager;
	private final List<OnShakeListener> mListeners = new ArrayList<OnShakeListener>();
	private boolean mStarted;
	private boolean mHasLast;
	private float mLastX, mLastY, mLastZ;
	private long mLastShake;

	public ShakeDetector(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void registerOnShakeListener(OnShakeListener listener) {
		// The same listener added twice is called twice; listeners are never removed.
		mListeners.add(listener);
	}

	public void start() {
		if (mStarted || mSensorManager == null) {
			return;
		}
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			// If registration fails mStarted stays false, so a later start() tries again.
			mStarted = mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		if (mStarted) {
			mSensorManager.unregisterListener(this);
			mStarted = false;
		}
		// Dropping the last reading stops a stale value from counting as a shake after a restart.
		mHasLast = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		if (mHasLast) {
			float dx = x - mLastX, dy = y - mLastY, dz = z - mLastZ;
			long now = System.currentTimeMillis();
			// Example: going from (0, 0, 9.8) to (10, 0, 2) changes the acceleration by about
			// 12.7, which is above 12. It is compared against wall-clock time, so a clock change
			// alters the pause.
			if (Math.sqrt(dx * dx + dy * dy + dz * dz) > SHAKE_THRESHOLD && now - mLastShake > SHAKE_INTERVAL) {
				mLastShake = now;
				for (OnShakeListener l : mListeners) {
					l.onShake();
				}
			}
		}
		// The reading is saved whether or not it was a shake, so each comparison is with the
		// previous reading only.
		mLastX = x;
		mLastY = y;
		mLastZ = z;
		mHasLast = true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
