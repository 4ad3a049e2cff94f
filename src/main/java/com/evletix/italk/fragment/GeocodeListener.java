/*
 * Handles reverse-geocode results for the selected trail point. It fills the "city·district" label
 * and the nearby-address label. Then, if rails are enabled for this user/watch pair, it checks the
 * point against the cached rails and tags the city label red when the point lies outside every
 * rail. The point comes from the fragment's latText/lngText, which showTrail sets before it starts
 * the search.
 */
package com.evletix.italk.fragment;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.evletix.italk.FWApplication;
import com.evletix.italk.cache.CacheManager;
import com.evletix.italk.data.LbsGps;
import com.evletix.italk.data.RailData;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.PreferenceUtil;
import com.elnolin.italk.R;

import java.util.ArrayList;

final class GeocodeListener implements GeocodeSearch.OnGeocodeSearchListener {
    final TrailFragment fragment;

    GeocodeListener(TrailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int code) {
        LogUtil.info("italk", "onRegeocodeSearched code:" + code);

        String cityText = "";
        String districtText = "";
        String addressText = "";

        // A null result or address gives "no result" texts; the city text set here is replaced
        // below by the combined city·district label.
        if (result == null || result.getRegeocodeAddress() == null) {
            cityText = fragment.getResources().getString(R.string.find_no_result);
            districtText = "";
            addressText = fragment.getResources().getString(R.string.find_no_result);
            fragment.cityText.setText(cityText);
        }else if(result.getRegeocodeAddress() != null ){
            RegeocodeAddress regeocode = result.getRegeocodeAddress();
            // City and district are taken only when points of interest exist, and the first POI's
            // snippet and title make up the address; otherwise both stay empty and the label reads
            // just "·".
            if(regeocode != null && regeocode.getPois() != null && regeocode.getPois().size() > 0){
                cityText = regeocode.getCity();
                districtText = regeocode.getDistrict();
                addressText = regeocode.getPois().get(0).getSnippet() + "  " + regeocode.getPois().get(0).getTitle() + fragment.getResources().getString(R.string.near);
            }else{
                addressText = fragment.getResources().getString(R.string.find_no_location);
            }
        }

        //如果地址信息为空
        if (TextUtils.isEmpty(addressText)) {
            addressText = fragment.getResources().getString(R.string.find_no_location);
        }

        fragment.cityText.setText(cityText + "·" + districtText);
        fragment.locationText.setText(addressText);
        boolean isOut = false;
        // The preference key is "<userId>-<watchUserId>", the same flag dispatchStart uses to
        // decide whether to draw rails.
        if (PreferenceUtil.getPreferences(fragment.context).getBoolean(UserSession.getInstance().userId + "-" +  fragment.watchUserId, false) && fragment.latText != null && fragment.lngText != null) {
            // 加载缓存中的电子栅栏数据
            CacheManager store = FWApplication.getInstance().getCacheManager();
            ArrayList<RailData> trails = store.getRailList(fragment.watchUserId);

            //判断当前位置是否出围栏区域
            for (int j = 0; j < trails.size(); j++) {
                // The loop stops at the first rail that contains the point; isOut becomes true
                // only when the last rail is also missed, so an empty rail list leaves it false.
                // The radius is parsed as an integer, e.g. a distance of 350.2 against radius
                // "300" misses that rail.
                if (LbsGps.GetDistance(trails.get(j).longitude, trails.get(j).latitude, Double.parseDouble(fragment.lngText), Double.parseDouble(fragment.latText)) < Integer.parseInt(trails.get(j).getRadius())) {
                    break;
                } else {
                    if (j == trails.size() - 1) {
                        isOut = true;
                    }
                }
            }
        }

        LogUtil.info("italk", "isOut:" + isOut);

        // The plain label is replaced by an HTML span so the outside-rail tag can have its own
        // color.
        if (isOut) {
            Spanned span = Html.fromHtml("<font color=\"#596690\">" + cityText + "·" + districtText + "</font>" +
                    "<font color=\"#ff0000\">[已出围栏]</font>");
            fragment.cityText.setText(span);
        }
    }

    /**
     * The fragment issues only reverse lookups, so forward geocode results are ignored.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int code) {
    }
}
