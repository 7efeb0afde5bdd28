// Stand-in for the Baidu map SDK's MapView: a plain View with no map tiles. It draws a blank
// background and its BaiduMap's markers around the map centre (Mercator scale of the zoom level).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
	private final BaiduMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The options are ignored in this stub, which draws no zoom or scale controls; the Baidu SDK's
	 * MapView applies the options it is given.
	 */
	public MapView(Context context, BaiduMapOptions options) {
		super(context);
		map = new BaiduMap(this);
	}

	public BaiduMap getMap() {
		return map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
		if (map.markers.isEmpty()) {
			return;
		}
		LatLng center = map.center != null ? map.center : map.markers.get(0).position;
		double pixelsPerDegree = 256 * Math.pow(2, map.zoom) / 360 * getResources().getDisplayMetrics().density;
		double latitudeStretch = 1 / Math.cos(Math.toRadians(center.latitude));
		for (Marker marker : map.markers) {
			if (marker.position == null) {
				continue;
			}
			float x = (float) (getWidth() / 2 + (marker.position.longitude - center.longitude) * pixelsPerDegree);
			float y = (float) (getHeight() / 2 - (marker.position.latitude - center.latitude) * pixelsPerDegree * latitudeStretch);
			Bitmap icon = marker.icon == null ? null : BitmapFactory.decodeResource(getResources(), marker.icon.resourceId);
			if (icon != null) {
				canvas.drawBitmap(icon, x - icon.getWidth() / 2, y - icon.getHeight(), paint);
			} else {
				paint.setColor(Color.RED);
				canvas.drawCircle(x, y, 12 * getResources().getDisplayMetrics().density, paint);
			}
		}
	}
}
