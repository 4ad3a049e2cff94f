/*
 * Selects a trail point when its marker is tapped: copies the tag's coordinates to the fragment
 * and asks it to show that point.
 */
package com.evletix.italk.fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.evletix.italk.data.MarkerTag;

final class MarkerClickListener implements AMap.OnMarkerClickListener {
    final TrailFragment fragment;

    MarkerClickListener(TrailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // 点击选中位置点，显示该点位置信息
        MarkerTag tag = (MarkerTag) marker.getObject();

        // Only trail markers carry lat and time in their tags; the selected-point overlay's tag
        // has only a position and rail labels have no tag, so taps on those are ignored.
        if (tag != null && tag.lat != null && tag.time != null) {
            Integer position = tag.position;

            fragment.latText = tag.lat;
            fragment.lngText = tag.lng;
            fragment.showTrail(position);
        }

        // Returning false leaves the click unconsumed, so the map's default marker handling still
        // runs.
        return false;
    }
}
