package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.Places;

/**
 * Stand-in for the AMap search module's geocoder, whose servers can't be had here: a reverse
 * query is answered from the local table in core.Places and handed to the listener on the main
 * thread, with code 1000 (success).
 */
public class GeocodeSearch {
	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(Places.area(query.point),
				Places.near(query.point, query.radius)));
		final OnGeocodeSearchListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (l != null) {
					l.onRegeocodeSearched(result, 1000);
				}
			}
		});
	}
}
