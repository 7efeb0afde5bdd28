package com.rentaren.beacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The link to a door lock over Bluetooth LE. BeaconService calls connect when the user is near a
 * door the user may open; once connected, the link reads the lock's signal strength (RSSI). A
 * link stays "pending" (getState) from connect until it connects or setState(false) gives up.
 */
public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mAdapter;
	private BluetoothGatt mGatt;
	/** The "uuid,major,minor" of the door being linked. */
	private String mDoorId;
	private volatile boolean mConnected;
	private volatile boolean mPending;
	private volatile boolean mReadRssi;

	private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			BeaconLog.i(TAG, "door " + mDoorId + " state " + newState + " status " + status);
			// A closed link's callbacks can still arrive after connect has replaced mGatt. This
			// check keeps them from changing the current link's flags.
			if (gatt != mGatt) {
				return; // an earlier link
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnected = true;
				mPending = false;
				// The read is asynchronous; its result arrives in onReadRemoteRssi.
				gatt.readRemoteRssi();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				close();
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// A failed read leaves the flag false. The RSSI value itself is only logged.
			mReadRssi = status == BluetoothGatt.GATT_SUCCESS;
			BeaconLog.i(TAG, "door " + mDoorId + " rssi " + rssi);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// When the last client unbinds, the link is dropped and all flags are reset.
		disconnect();
		return super.onUnbind(intent);
	}

	/** Finds the Bluetooth adapter; false when the device has none. */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = manager == null ? null : manager.getAdapter();
		return mAdapter != null;
	}

	/** Starts linking to the lock at mac; the result arrives later (getConnect). */
	public boolean connect(String mac, String id) {
		if (mAdapter == null || mac == null) {
			return false;
		}
		// Closes any earlier link first, so at most one link exists and its flags start out false.
		disconnect();
		mDoorId = id;
		try {
			// autoConnect is false, so this is a direct connection attempt rather than waiting for
			// the device to become available.
			mGatt = mAdapter.getRemoteDevice(mac).connectGatt(this, false, mCallback);
		} catch (RuntimeException e) {
			// a malformed address, or no Bluetooth permission
			BeaconLog.e(TAG, "connect " + mac + ": " + e);
			return false;
		}
		// connectGatt may return null, and then nothing is pending.
		mPending = mGatt != null;
		return mPending;
	}

	public void disconnect() {
		if (mGatt != null) {
			try {
				mGatt.disconnect();
			} catch (SecurityException e) {
				BeaconLog.e(TAG, "disconnect: " + e);
			}
		}
		close();
	}

	/**
	 * Called both from callers and from the GATT callback on a disconnect, so both paths are
	 * serialized.
	 */
	private synchronized void close() {
		if (mGatt != null) {
			try {
				mGatt.close();
			} catch (SecurityException e) {
				BeaconLog.e(TAG, "close: " + e);
			}
			// With mGatt cleared, later callbacks of this link fail the gatt check above.
			mGatt = null;
		}
		mConnected = false;
		mPending = false;
		mReadRssi = false;
	}

	public boolean getConnect() {
		return mConnected;
	}

	/** Whether a connect is pending. */
	public boolean getState() {
		return mPending;
	}

	/**
	 * Only sets the flag; it neither closes nor cancels the link.
	 */
	public void setState(boolean pending) {
		mPending = pending;
	}

	/** Whether the connected lock's RSSI has been read. */
	public boolean getReadRssi() {
		return mReadRssi;
	}
}
