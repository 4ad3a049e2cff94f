/*
 * After the camera finishes moving to the trail center, zooms the fragment's map to the level
 * derived from the stored trail span; a cancelled move does nothing.
 */
package com.evletix.italk.fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;

final class CameraFinishCallback implements AMap.CancelableCallback {
    final TrailFragment fragment;

    CameraFinishCallback(TrailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onFinish() {
        fragment.map.animateCamera(CameraUpdateFactory.zoomTo(TrailFragment.zoomLevel(fragment.distance)));
    }
}
