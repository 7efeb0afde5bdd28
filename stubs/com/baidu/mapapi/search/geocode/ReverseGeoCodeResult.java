// Stand-in for the Baidu search SDK's ReverseGeoCodeResult: the point and its city.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeResult {
	/**
	 * Only city is filled in here; the Baidu result also carries province, district and street.
	 */
	public static class AddressComponent {
		public String city;
	}

	private final LatLng location;
	private final AddressComponent addressDetail;

	public ReverseGeoCodeResult(LatLng location, String city) {
		this.location = location;
		this.addressDetail = new AddressComponent();
		this.addressDetail.city = city;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}
}
