/*
 * Recenters the map when tapped. With a loaded trail it moves to the trail's center and then
 * applies the distance-based zoom; with no trail it moves to the last reported device location.
 */
package com.evletix.italk.fragment;

import android.view.View;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;

final class FocusClickListener implements View.OnClickListener {
    final TrailFragment fragment;

    FocusClickListener(TrailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Nothing happens until both the map and its view exist.
        if (fragment.map == null || fragment.mapView == null) {
            return;
        }

        if (fragment.gpsList != null && fragment.gpsList.size() > 0) {

            // 移动到轨迹中心后再调整缩放级别
            if(fragment.distance!=null){
                // fitMapToTrail sets distance and center together, so a non-null distance means
                // center is also set.
                fragment.map.animateCamera(CameraUpdateFactory.changeLatLng(fragment.center), new CameraFinishCallback(fragment));
            }

        } else if (fragment.latitude != null && fragment.longitude != null) {
            LatLng latLng = new LatLng(fragment.latitude, fragment.longitude);
            fragment.map.animateCamera(CameraUpdateFactory.changeLatLng(latLng));

        }
    }
}
