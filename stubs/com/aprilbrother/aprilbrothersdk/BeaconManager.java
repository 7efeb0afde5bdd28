// Stand-in for the AprilBrother beacon SDK's BeaconManager, acting as the device's beacon
// scanner. While ranging it reports, each foreground scan period (on the main looper), the
// beacons listed in the system property "beacons", read afresh at each scan:
//   uuid,major,minor,distance;uuid,major,minor,distance;...   (empty or absent: none seen)
// Each beacon's MAC address is derived from its major and minor.
package com.aprilbrother.aprilbrothersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {
	public interface RangingListener {
		void onBeaconsDiscovered(Region region, List<Beacon> beacons);
	}

	public interface MonitoringListener {
		void onEnteredRegion(Region region, List<Beacon> beacons);

		void onExitedRegion(Region region);
	}

	public interface ServiceReadyCallback {
		void onServiceReady();
	}

	private static final String TAG = "BeaconManager";
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Region> rangedRegions = new ArrayList<Region>();
	private long scanPeriodMillis = 1000;
	private long waitTimeMillis;
	private RangingListener rangingListener;
	private MonitoringListener monitoringListener;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (rangedRegions.isEmpty()) {
				return;
			}
			List<Beacon> seen = readBeacons();
			for (Region region : new ArrayList<Region>(rangedRegions)) {
				List<Beacon> inRegion = new ArrayList<Beacon>();
				for (Beacon beacon : seen) {
					if (region.matches(beacon)) {
						inRegion.add(beacon);
					}
				}
				if (rangingListener != null) {
					rangingListener.onBeaconsDiscovered(region, inRegion);
				}
			}
			if (!rangedRegions.isEmpty()) {
				handler.postDelayed(this, Math.max(1, scanPeriodMillis + waitTimeMillis));
			}
		}
	};

	public BeaconManager(Context context) {
		this.context = context;
	}

	public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
		this.scanPeriodMillis = scanPeriodMillis;
		this.waitTimeMillis = waitTimeMillis;
	}

	public void setRangingListener(RangingListener listener) {
		rangingListener = listener;
	}

	/**
	 * The listener is only stored: this stub has no monitoring and never calls onEnteredRegion or
	 * onExitedRegion, while the SDK calls them as monitored regions are entered and left.
	 */
	public void setMonitoringListener(MonitoringListener listener) {
		monitoringListener = listener;
	}

	public boolean hasBluetooth() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		return adapter != null;
	}

	/**
	 * The callback is posted to the main looper at once, with no service bound; the SDK first
	 * binds to its beacon service and answers once that is connected.
	 */
	public void connect(final ServiceReadyCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onServiceReady();
			}
		});
	}

	/** Ends the link to the scanner: nothing is ranged any more. */
	public void disconnect() {
		rangedRegions.clear();
		handler.removeCallbacks(scan);
	}

	public void startRanging(Region region) throws RemoteException {
		Log.i(TAG, "startRanging " + region);
		boolean wasIdle = rangedRegions.isEmpty();
		if (!rangedRegions.contains(region)) {
			rangedRegions.add(region);
		}
		if (wasIdle) {
			handler.postDelayed(scan, Math.max(1, scanPeriodMillis));
		}
	}

	public void stopRanging(Region region) throws RemoteException {
		Log.i(TAG, "stopRanging " + region);
		rangedRegions.remove(region);
		if (rangedRegions.isEmpty()) {
			handler.removeCallbacks(scan);
		}
	}

	private static List<Beacon> readBeacons() {
		List<Beacon> beacons = new ArrayList<Beacon>();
		String setting = System.getProperty("beacons");
		if (setting == null) {
			return beacons;
		}
		for (String entry : setting.split(";")) {
			String[] parts = entry.trim().split(",");
			if (parts.length != 4) {
				continue;
			}
			try {
				int major = Integer.parseInt(parts[1].trim());
				int minor = Integer.parseInt(parts[2].trim());
				double distance = Double.parseDouble(parts[3].trim());
				String mac = String.format("C8:FD:%02X:%02X:%02X:%02X", (major >> 8) & 0xFF, major & 0xFF,
						(minor >> 8) & 0xFF, minor & 0xFF);
				beacons.add(new Beacon(parts[0].trim(), major, minor, distance, mac));
			} catch (NumberFormatException e) {
				Log.e(TAG, "bad beacon entry: " + entry);
			}
		}
		return beacons;
	}
}
