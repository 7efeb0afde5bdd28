// Stand-in for the Baidu search SDK's GeoCoder. Reverse geocoding finds the nearest city in a
// small table (names end in 市, as the app expects) and answers the listener later on the main
// looper, so a listener set just after the request still gets the answer.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

public class GeoCoder {
	private static final String[] CITY_NAMES = { "北京市", "上海市", "广州市", "深圳市", "杭州市",
			"天津市", "南京市", "武汉市", "成都市", "西安市" };
	private static final double[][] CITY_POINTS = { { 39.9042, 116.4074 }, { 31.2304, 121.4737 },
			{ 23.1291, 113.2644 }, { 22.5431, 114.0579 }, { 30.2741, 120.1551 },
			{ 39.0842, 117.2009 }, { 32.0603, 118.7969 }, { 30.5928, 114.3055 },
			{ 30.5728, 104.0668 }, { 34.3416, 108.9398 } };

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** Releases the coder: answers still on their way are dropped. */
	public void destroy() {
		listener = null;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (option == null || option.getLocation() == null) {
			return false;
		}
		final LatLng point = option.getLocation();
		// Every lookup here gets a city, even far from all ten, unlike the Baidu service, which
		// can answer with an error or no result.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(point, nearestCity(point)));
				}
			}
		});
		return true;
	}

	static String nearestCity(LatLng point) {
		int best = 0;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < CITY_POINTS.length; i++) {
			double dLat = point.latitude - CITY_POINTS[i][0];
			double dLng = (point.longitude - CITY_POINTS[i][1]) * Math.cos(Math.toRadians(point.latitude));
			double distance = dLat * dLat + dLng * dLng;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return CITY_NAMES[best];
	}
}
