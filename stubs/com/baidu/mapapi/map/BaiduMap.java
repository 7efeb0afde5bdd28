// Stand-in for the Baidu map SDK's BaiduMap: keeps the map status and the overlays it is given
// and has its MapView redraw them.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMarkerDragListener {
		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);

		void onMarkerDragStart(Marker marker);
	}

	private final MapView view;
	final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	final List<Marker> markers = new ArrayList<Marker>();
	float zoom = 12f;
	LatLng center;
	OnMarkerDragListener markerDragListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.zoom != null) {
			zoom = update.zoom.floatValue();
		}
		if (update.target != null) {
			center = update.target;
		}
		view.postInvalidate();
	}

	/** No animation here: the new status applies at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	/** Keeps the overlay; a MarkerOptions gives a Marker, other options give null. */
	public Marker addOverlay(OverlayOptions options) {
		overlays.add(options);
		Marker marker = null;
		if (options instanceof MarkerOptions) {
			marker = new Marker((MarkerOptions) options);
			markers.add(marker);
		}
		view.postInvalidate();
		return marker;
	}

	/**
	 * Never called in this stub; the map SDK calls it while a draggable marker is dragged.
	 */
	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}
}
