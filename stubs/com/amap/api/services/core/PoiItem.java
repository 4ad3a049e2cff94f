package com.amap.api.services.core;

/**
 * Stand-in for the AMap search module's point of interest: one row of the local table in Places
 * (name, street address, city, district and where it is).
 */
public class PoiItem {
	final String title;
	final String snippet;
	final String province;
	final String city;
	final String district;
	final String township;
	final LatLonPoint point;

	PoiItem(String title, String snippet, String province, String city, String district, String township,
			double lat, double lng) {
		this.title = title;
		this.snippet = snippet;
		this.province = province;
		this.city = city;
		this.district = district;
		this.township = township;
		this.point = new LatLonPoint(lat, lng);
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getCityName() {
		return city;
	}

	public String getAdName() {
		return district;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}
}
