/*
 * Holds the AMap MapView for map screens and forwards the fragment's lifecycle calls to it. A
 * subclass must call initMap from onCreateView before onResume, onPause, onSaveInstanceState or
 * onDestroyView run, since each of them dereferences mapView.
 */
package com.evletix.italk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.evletix.italk.util.AppConfig;
import com.elnolin.italk.R;

import java.io.File;

public class MapFragment extends BaseFragment {
	protected MapView mapView;

	protected final AMap initMap(Bundle savedInstanceState, View root) {
		MapsInitializer.sdcardDir = AppConfig.rootDir + "map"+File.separator;//设置离线地图的路径
		mapView = (MapView) root.findViewById(R.id.mapView);
		mapView.onCreate(savedInstanceState);
		AMap map = mapView.getMap();
		// Starts at zoom level 14 and turns off tilt and rotate gestures.
		map.moveCamera(CameraUpdateFactory.zoomTo(14));
		UiSettings settings = map.getUiSettings();
		settings.setTiltGesturesEnabled(false);
		settings.setRotateGesturesEnabled(false);
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		mapView.onDestroy();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		mapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

}
