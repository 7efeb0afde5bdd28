/*
 * Shows one point on a map and lets the user leave with the back button. It reads two double
 * extras, builds a map view in code with zoom and scale controls, and fills a layout container
 * with it. It then zooms to level 17, centres on the point and puts a fixed marker there.
 */
package com.rentaren.beacon;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.rentaren.listener.ITabButtonOnClickListener;

/**
 * Shows a shop on the map, centred on the extras "latitude" and "longitude" (doubles), with a
 * marker there.
 */
public class ShopMapActivity extends BaseActivity implements ITabButtonOnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.shop_map_view);
		super.onCreate(savedInstanceState);
		mTabView.mTvTitle.setText(R.string.text_shop_map);
		mTabView.setmITabButtonOnClickListener(this);

		// A missing extra reads as 0, so without both extras the map centres on latitude 0,
		// longitude 0.
		LatLng shop = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
		BaiduMapOptions options = new BaiduMapOptions();
		options.zoomControlsEnabled(true);
		options.scaleControlEnabled(true);
		// The view is built in code so that these options apply when it is created.
		MapView mapView = new MapView(this, options);
		LinearLayout linearMap = (LinearLayout) findViewById(R.id.linearMap);
		linearMap.addView(mapView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		BaiduMap map = mapView.getMap();
		// Zoom and centre are set as two separate status updates, one after the other.
		map.setMapStatus(MapStatusUpdateFactory.zoomTo(17.0f));
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(shop));
		OverlayOptions marker = new MarkerOptions().position(shop)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marka)).zIndex(9).draggable(false);
		map.addOverlay(marker);
	}

	@Override
	public void onLeftTabButtonClick() {
		finish();
	}

	@Override
	public void onRightTabButtonClick() {
	}

	@Override
	public void onTitleClick() {
	}
}
