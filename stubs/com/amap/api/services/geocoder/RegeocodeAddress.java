package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

/**
 * Stand-in for the AMap search module's address of a point (see core.Places): the area of the
 * nearest known place and the places around the point. Far from every known place, the area is
 * empty.
 */
public class RegeocodeAddress {
	private final PoiItem area;
	private final List<PoiItem> pois;

	RegeocodeAddress(PoiItem area, List<PoiItem> pois) {
		this.area = area;
		this.pois = pois;
	}

	public String getCity() {
		return area == null ? "" : area.getCityName();
	}

	public String getDistrict() {
		return area == null ? "" : area.getAdName();
	}

	public String getFormatAddress() {
		return area == null ? "" : com.amap.api.services.core.Places.formatAddress(area);
	}

	public List<PoiItem> getPois() {
		return pois;
	}
}
