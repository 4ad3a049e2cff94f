/*
 * Shows one watch wearer's latest position on an AMap map: an accuracy circle, an overlay view
 * held over the fix, a marker built from the wearer's head image, and the wearer's fences.
 * onCreateView builds the views once and registers the reverse-geocode listener. Each fix arrives
 * through onLocationUpdate, is stored in the fields and drawn by dispatchStart, whose asynchronous
 * reverse-geocode request is answered by that listener, which fills the city, address and
 * precision texts. onCameraChange keeps the overlay over the stored fix, onVisible clears and
 * redraws everything, and fence responses from SocketManager reload the fences from the cache. A
 * focus button recenters the map and starts LocationService with a repeating alarm.
 */
package com.evletix.italk.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.text.Html;
import android.text.Spanned;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evletix.italk.FWApplication;
import com.evletix.italk.activity.LbsActivity;
import com.evletix.italk.cache.CacheManager;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.data.LbsGps;
import com.evletix.italk.data.RailData;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.util.DensityUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.PreferenceHelper;
import com.evletix.italk.util.PreferenceUtil;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.service.LocationService;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.view.CenterCircleView;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.util.ArrayList;

public final class LocationFragment extends MapFragment implements
        AMap.OnCameraChangeListener, AMap.InfoWindowAdapter, LbsActivity.LocationCallback, SocketListener {
    private View rootView;
    TextView cityText;
    TextView locationText;
    private TextView timeText;
    TextView precisionText;
    /**
     * Defaults held until onLocationUpdate stores a fix; the focus button reads them even before
     * one arrives.
     */
    Double latitude = 39.909230;
    Double longitude = 116.397428;
    /**
     * Placeholder shown as the city when a reverse-geocode answer without POIs comes before any
     * answer with POIs has set the city.
     */
    String city = "地址正在搜索中";
    String district = "";
    String address = "";
    /**
     * Makes the first camera move jump to the fix; later moves animate.
     */
    private boolean firstLocation = true;
    /**
     * Accuracy in meters, used as the accuracy circle radius and as the precision text; null or 0
     * hides that text.
     */
    Integer radius;
    private Circle accuracyCircle;
    AMap map;
    private View locationPanel;
    /**
     * Created once in dispatchStart, added to mapView, and repositioned by onCameraChange so it
     * sits centered on the fix.
     */
    private CenterCircleView centerView;
    private String locationDesc;
    Marker centerMarker;
    Integer locationType;
    public Context context;
    public Integer watchUserId;
    private GeocodeSearch geocodeSearch;
    private LayoutInflater layoutInflater;
    private Point screenPoint;
    /**
     * Half the overlay's width and height in pixels (80dp each), subtracted from the projected fix
     * so the overlay's center lands on it.
     */
    private int halfHeight;
    private int halfWidth;
    CacheManager fenceDao;
    /**
     * Overlays drawn by drawFence, kept so loadFences can take them off the map before drawing the
     * current list.
     */
    private final ArrayList<Circle> fenceCircles = new ArrayList<Circle>();
    private final ArrayList<Marker> fenceMarkers = new ArrayList<Marker>();

    /**
     * Moves only if map and mapView exist and the point is not (0,0), which is treated as no fix.
     * firstLocation flips only when a move actually happens, so the first real move is an instant
     * jump and later ones animate.
     */
    private void moveMapTo(LatLng latlng) {
        if (latlng.latitude != 0 || latlng.longitude != 0) {
            if (map != null && mapView != null) {
                if (firstLocation) {
                    firstLocation = false;
                    CameraUpdate update = CameraUpdateFactory
                            .changeLatLng(latlng);
                    map.moveCamera(update);
                } else {
                    CameraUpdate update = CameraUpdateFactory
                            .changeLatLng(latlng);
                    map.animateCamera(update);
                }
            }
        }
    }

    /**
     * Redraws the stored fix. It replaces the accuracy circle, creates the overlay once, rebuilds
     * the head-image marker asynchronously, moves the camera, updates the time text and starts
     * reverse geocoding. It does nothing until initMap has set map and mapView.
     */
    private void dispatchStart() {
        if (map != null && mapView != null) {
            if (centerMarker != null) {
                centerMarker.remove();
            }
            // Captured by the image-loading listener below, so the marker uses the fix as it was
            // when this call started, even if the fields change before the image loads.
            LatLng latlng = new LatLng(latitude, longitude);
            if (accuracyCircle != null) {
                accuracyCircle.remove();
            }

            LatLng center = new LatLng(latitude, longitude);
            // The circle radius is the stored accuracy in meters; the stroke is more opaque than
            // the fill, so the edge stays visible over the map.
            CircleOptions co = new CircleOptions().center(center)
                    .radius(radius).strokeColor(0x9900AAFF)
                    .strokeWidth(2).fillColor(0x2200AAFF);
            accuracyCircle = map.addCircle(co);
            // The overlay is a child view of mapView rather than a map overlay, so map.clear in
            // onVisible leaves it in place. Example: where 80dp is 160px, halfWidth is 160 and the
            // overlay is 320 by 320px.
            if (centerView == null) {
                centerView = new CenterCircleView(context);
                halfWidth = DensityUtil.dpToPx(context, 80.0f);
                halfHeight = halfWidth;
                centerView.setMaxWidth(halfWidth);
                centerView.setCoreRadius(0);
                FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                layout.width = halfWidth * 2;
                layout.height = halfWidth * 2;
                centerView.setLayoutParams(layout);
                mapView.addView(centerView);
            }
            // layoutInflater is set in onCreateView, so no head marker is built before the view
            // exists.
            if (layoutInflater != null) {
                final View marker_child = layoutInflater.inflate(
                        R.layout.marker_child, null);
                marker_child.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                final ImageView iv_child_head = (ImageView) marker_child
                        .findViewById(R.id.iv_child_head);
                // Without watch info no new marker is added, while the old one was already removed
                // above, so the map then shows only the circle and the overlay.
                WatchInfoRsp rsp = WatchManager.getInstance().getWatchInfo(
                        watchUserId);
                if (rsp != null) {
                    ImageLoader.getInstance().displayImage(rsp.getHeadUrl(),
                            iv_child_head, ImageOptions.getDisplayOptions(),
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri,
                                        View view) {
                                }

                                // A failed load renders the same layout as a successful one, so
                                // the marker still appears, with whatever iv_child_head shows
                                // without the loaded image.
                                @Override
                                public void onLoadingFailed(String imageUri,
                                        View view, FailReason failReason) {
                                    // Renders the view off-screen: measuring with UNSPECIFIED
                                    // gives its natural size, layout applies that size, and the
                                    // drawing cache is copied into a bitmap that becomes the
                                    // marker icon.
                                    marker_child.setDrawingCacheEnabled(true);
                                    marker_child.measure(
                                            View.MeasureSpec.makeMeasureSpec(0,
                                                    View.MeasureSpec.UNSPECIFIED),
                                            View.MeasureSpec.makeMeasureSpec(0,
                                                    View.MeasureSpec.UNSPECIFIED));
                                    marker_child.layout(
                                            0,
                                            0,
                                            marker_child
                                                    .getMeasuredWidth(),
                                            marker_child
                                                    .getMeasuredHeight());
                                    marker_child.buildDrawingCache();
                                    Bitmap b = Bitmap.createBitmap(
                                            marker_child
                                                    .getDrawingCache());
                                    BitmapDescriptor markerIcon = BitmapDescriptorFactory
                                            .fromBitmap(b);
                                    // The info window is shifted by 160dp, and the flat marker
                                    // lies on the map plane.
                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .position(latlng)
                                            .icon(markerIcon)
                                            .setInfoWindowOffset(
                                                    0,
                                                    DensityUtil
                                                            .dpToPx(context,
                                                                    160.0f))
                                            .setFlat(true);
                                    // Removes the marker left by an earlier callback, so only one
                                    // head marker stays on the map.
                                    if (centerMarker != null) {
                                        centerMarker.remove();
                                    }
                                    centerMarker = map
                                            .addMarker(markerOptions);
                                    // Keeps the head marker above the fence name markers.
                                    centerMarker.setToTop();
                                }

                                // Same rendering as onLoadingFailed; ImageLoader displays the
                                // loaded image into iv_child_head before this callback, so the
                                // snapshot includes it.
                                @Override
                                public void onLoadingComplete(
                                        String imageUri, View view,
                                        Bitmap loadedImage) {
                                    marker_child.setDrawingCacheEnabled(true);
                                    marker_child.measure(
                                            View.MeasureSpec.makeMeasureSpec(0,
                                                    View.MeasureSpec.UNSPECIFIED),
                                            View.MeasureSpec.makeMeasureSpec(0,
                                                    View.MeasureSpec.UNSPECIFIED));
                                    marker_child.layout(
                                            0,
                                            0,
                                            marker_child
                                                    .getMeasuredWidth(),
                                            marker_child
                                                    .getMeasuredHeight());
                                    marker_child.buildDrawingCache();
                                    Bitmap b = Bitmap.createBitmap(
                                            marker_child
                                                    .getDrawingCache());
                                    BitmapDescriptor markerIcon = BitmapDescriptorFactory
                                            .fromBitmap(b);
                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .position(latlng)
                                            .icon(markerIcon)
                                            .setInfoWindowOffset(
                                                    0,
                                                    DensityUtil
                                                            .dpToPx(context,
                                                                    160.0f))
                                            .setFlat(true);
                                    if (centerMarker != null) {
                                        centerMarker.remove();
                                    }
                                    centerMarker = map
                                            .addMarker(markerOptions);
                                    centerMarker.setToTop();
                                }

                                @Override
                                public void onLoadingCancelled(
                                        String imageUri, View view) {

                                }
                            });
                }
            }

            moveMapTo(latlng);
            // A null or empty description hides the time text, so a fix without one shows no time
            // line.
            if (locationDesc == null || locationDesc.equals("")) {
                timeText.setVisibility(View.GONE);
            } else {
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(locationDesc);
            }
            // The answer arrives in the listener registered in onCreateView, which fills the city,
            // address and precision texts.
            LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                    GeocodeSearch.AMAP);// 第一个参数表示坐标点，第二参数表示范围多少米，第三个参数表示是火星坐标系还是GPS原生坐标系
            geocodeSearch.getFromLocationAsyn(query);// 发起异步逆地理编码请求
        }
    }

    // 围栏开关打开、存在围栏且当前位置不在任何围栏内时返回 true
    private boolean isOutOfFence() {
        // Reads the same per-user, per-watch switch as loadFences. With the switch off, a null
        // coordinate, or an empty fence list, the loop never sets true and the result is false.
        boolean isClearance = false;
        if (PreferenceUtil.getPreferences(context).getBoolean(UserSession.getInstance().userId + "-" + watchUserId, false)
                && longitude != null && latitude != null) {
            fenceDao = FWApplication.getInstance().getCacheManager();
            ArrayList<RailData> railList = fenceDao
                    .getRailList(watchUserId);
            // Stops at the first fence whose radius exceeds the distance to the fix; otherwise the
            // last fence checked leaves true. Example: radii 500 and 300 with distances 800 and
            // 200 give false at the second fence, while distances 800 and 400 give true.
            for (int i = 0; i < railList.size(); i++) {
                double mdistance = LbsGps.GetDistance(
                        railList.get(i).longitude, railList.get(i).latitude,
                        longitude, latitude);
                // The radius string must parse as an int, since Integer.parseInt throws
                // NumberFormatException otherwise.
                if (mdistance < Integer.parseInt(railList.get(i).getRadius())) {
                    isClearance = false;
                    break;
                }
                isClearance = true;
            }
        }
        return isClearance;
    }

    /**
     * Removes the fences drawn earlier, then draws the current list. onVisible clears the map
     * before calling this.
     */
    private void loadFences() {
        // Removing each overlay before clearing the lists stops a reload from stacking duplicate
        // fences on the map.
        for (int i = 0; i < fenceCircles.size(); i++) {
            fenceCircles.get(i).remove();
        }
        fenceCircles.clear();
        for (int i = 0; i < fenceMarkers.size(); i++) {
            fenceMarkers.get(i).remove();
        }
        fenceMarkers.clear();
        // 开关是否显示
        if (PreferenceUtil.getPreferences(context).getBoolean(UserSession.getInstance().userId + "-" + watchUserId, false)) {
            // The fence list is read from the application cache; socket responses in onReceive
            // only trigger this read.
            fenceDao = FWApplication.getInstance().getCacheManager();
            ArrayList<RailData> railList = fenceDao
                    .getRailList(watchUserId);
            for (int i = 0; i < railList.size(); i++) {
                drawFence(railList.get(i));
            }
        }
    }

    /**
     * Draws one fence as a filled circle of its radius in meters, plus a name marker at its
     * center, and records both for loadFences. It needs map to be set, and the radius string is
     * parsed with Integer.parseInt.
     */
    public final void drawFence(RailData rail) {
        int intsize = Integer.parseInt(rail.getRadius());

        // 画围栏
        LatLng latlng = new LatLng(rail.latitude,
                rail.longitude);

        CircleOptions opt_railCicle = new CircleOptions().center(latlng).radius(intsize)
                .strokeWidth(2)
                .strokeColor(0xFF13B377).fillColor(0x3F13B377);
        fenceCircles.add(map.addCircle(opt_railCicle));

        // 画围栏名字
        TextView btn = new TextView(context);
        btn.setText(rail.getRailName());
        btn.setTextSize(18);
        btn.setTextColor(getResources().getColor(R.color.rail_radius_color));
        btn.setBackgroundResource(R.color.transparent);
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(btn);
        MarkerOptions options = new MarkerOptions().position(latlng).icon(bitmap)
                .draggable(false).anchor(0.5f, 0.5f);
        Marker marker_railname = map.addMarker(options);
        fenceMarkers.add(marker_railname);
        // Attaches the fence id to the name marker.
        marker_railname.setObject(rail.railId);

        LogUtil.log("italk", "initRailName");
    }

    /**
     * A fix with a null coordinate hides the location panel and time text and keeps the previous
     * fields. Otherwise all five values are stored before dispatchStart redraws, and radius is
     * used directly as the circle radius.
     */
    @Override
    public void onLocationUpdate(Double latitude, Double longitude,
                                 Integer radius, String locationDesc, Integer locationType) {
        if (latitude == null || longitude == null) {
            if (locationPanel != null) {
                locationPanel.setVisibility(View.GONE);
            }
            if (timeText != null) {
                timeText.setVisibility(View.GONE);
            }
        } else {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.locationDesc = locationDesc;
            this.locationType = locationType;
            if (locationPanel != null) {
                locationPanel.setVisibility(View.VISIBLE);
            }
            if (timeText != null) {
                timeText.setVisibility(View.VISIBLE);
            }
            dispatchStart();
        }
    }

    /**
     * Redraws only when a complete fix with a description is stored and the map exists. map.clear
     * drops every overlay, including the fence circles still listed, so loadFences redraws them
     * after dispatchStart. The superclass call runs in either case.
     */
    @Override
    protected void onVisible() {
        if (latitude != null && longitude != null && radius != null
                && locationDesc != null) {
            if (map != null && mapView != null) {
                map.clear();
                locationPanel.setVisibility(View.VISIBLE);
                dispatchStart();
                loadFences();
            }
        }
        super.onVisible();
    }

    /**
     * Every marker's info window is a fresh custom_info_window layout, the same for any marker.
     */
    @Override
    public View getInfoWindow(Marker arg0) {
        return getActivity().getLayoutInflater().inflate(
                R.layout.custom_info_window, null);
    }

    /**
     * Not used while getInfoWindow returns a view.
     */
    @Override
    public View getInfoContents(Marker arg0) {
        return null;
    }

    /**
     * Projects the stored fix to screen pixels and sets the overlay's top-left margins to that
     * point minus half its size. Example: a fix at (500, 700) with halfWidth 160 gives margins
     * (340, 540), which centers the 320px overlay on the fix.
     */
    @Override
    public void onCameraChange(CameraPosition arg0) {

        if (centerView != null) {
            screenPoint = map.getProjection().toScreenLocation(
                    new LatLng(latitude, longitude));
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) centerView
                    .getLayoutParams();
            layout.setMargins(screenPoint.x - halfWidth, screenPoint.y
                    - halfHeight, 0, 0);
            centerView.setLayoutParams(layout);
        }

    }

    @Override
    public void onCameraChangeFinish(CameraPosition arg0) {

    }

    /**
     * rootView is built once and reused, so later calls only refresh context, inflater and
     * watchUserId and reattach the cached view; the geocode and camera listeners are set on the
     * first build only. watchUserId is the "watch_userid" argument, 0 if absent, and getArguments
     * must not be null.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        this.layoutInflater = inflater;
        watchUserId = getArguments().getInt("watch_userid");
        if (geocodeSearch == null) {
            geocodeSearch = new GeocodeSearch(this.context);
        }
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_location, null);
            new TitleBar(getActivity(), rootView
                    .findViewById(R.id.ll_title_root)).setTitle(getTitleId());
            locationPanel = rootView.findViewById(R.id.location_panel);
            cityText = (TextView) rootView.findViewById(R.id.txt_location_city);
            locationText = (TextView) rootView
                    .findViewById(R.id.txt_location);
            precisionText = (TextView) rootView
                    .findViewById(R.id.txt_precision);
            timeText = (TextView) rootView
                    .findViewById(R.id.txt_location_time);
            // initMap sets map and mapView and must run before loadFences and the listeners, which
            // use map.
            map = initMap(savedInstanceState, rootView);
            loadFences();
            rootView.findViewById(R.id.btn_focus).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Recenters on the stored fix, which is still the default coordinates
                            // before any fix.
                            moveMapTo(new LatLng(latitude, longitude));
                            PreferenceHelper helper = PreferenceUtil
                                    .getPreferences(LocationFragment.this.context);
                            // Refresh interval in milliseconds, 120000 (two minutes) when unset.
                            int timeout = helper.getInt("lbs_refresh_time",
                                    120000);
                            if (watchUserId != null) {
                                Intent it = new Intent(LocationFragment.this.context, LocationService.class);
                                ArrayList<Integer> watchUserIds = new ArrayList<Integer>();
                                ArrayList<WatchInfoRsp> rspList = WatchManager
                                        .getInstance().watchList;
                                // Collects the ids of every watch in WatchManager's list, sent to
                                // LocationService with the selected watch and mode 3.
                                for (int i = 0; i < rspList.size(); i++) {
                                    watchUserIds.add(rspList.get(i).getUserId());
                                }
                                it.putExtra("mode", 3);
                                it.putExtra("watchUserId", watchUserId);
                                it.putExtra("watchUserIds", watchUserIds);
                                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                                // and refreshes its extras, so repeated taps replace the alarm
                                // instead of adding another.
                                PendingIntent alarmIntent = PendingIntent.getService(LocationFragment.this.context, 0,
                                        it, PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager alarmManager = (AlarmManager) LocationFragment.this.context
                                        .getSystemService(Context.ALARM_SERVICE);
                                // Starts the service at once; the alarm repeats it inexactly every
                                // timeout ms, waking the device, with the first repeat one
                                // interval later (about two minutes after the tap at the default).
                                LocationFragment.this.context.startService(it);
                                alarmManager.setInexactRepeating(
                                        AlarmManager.RTC_WAKEUP,
                                        System.currentTimeMillis() + timeout,
                                        timeout, alarmIntent);
                            }
                        }

                    });
            geocodeSearch
                    .setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                        @Override
                        public void onRegeocodeSearched(
                                RegeocodeResult result, int rCode) {
                            // A null result or address sets city and district to the not-found
                            // text and updates only cityText, leaving the address and precision
                            // texts from the previous answer.
                            if (result != null
                                    && result.getRegeocodeAddress() != null) {
                                RegeocodeAddress addr001 = result
                                        .getRegeocodeAddress();
                                // Without POIs, city and district keep their previous values and
                                // only the address becomes the not-found text.
                                if (addr001 != null
                                        && addr001.getPois() != null
                                        && addr001.getPois().size() > 0) {
                                    city = addr001.getCity();
                                    try {
                                        // Starts an offline-map download for the geocoded city on
                                        // every answer with POIs; an AMapException is printed and
                                        // ignored.
                                        OfflineMapManager amapManager = new OfflineMapManager(getContext(), null);
                                        amapManager.downloadByCityName(city);
                                    } catch (AMapException e1) {
                                        e1.printStackTrace();
                                    }
                                    district = addr001.getDistrict();
                                    // The address is the first POI's snippet, two spaces, its
                                    // title, then the near string.
                                    address = addr001.getPois().get(0)
                                            .getSnippet()
                                            + "  "
                                            + addr001.getPois().get(0).getTitle()
                                            + getResources().getString(
                                            R.string.near);
                                } else {
                                    address = getResources().getString(
                                            R.string.find_no_location);
                                }
                                Spanned sp = null;
                                // When the fix is outside every fence, the city line is HTML: the
                                // city and district in one color, followed by a red out-of-fence
                                // tag.
                                if(isOutOfFence()){
                                    sp = Html.fromHtml("<font color=\"#596690\">"
                                            + city + "·" + district + "</font><font color=\"#ff0000\">[已出围栏]</font>");
                                    cityText.setText(sp);
                                }else {
                                    cityText.setText(city + "·" + district);
                                }
                                locationText.setText(address);
                                // Sets the accuracy text first, and the location-type step below
                                // then rewrites it; a null or zero radius leaves the text empty.
                                if (radius == null
                                        || radius == 0) {
                                    precisionText.setVisibility(View.GONE);
                                    precisionText.setText("");
                                } else {
                                    precisionText.setVisibility(View.VISIBLE);
                                    precisionText.setText(getResources().getString(
                                            R.string.accuracy)
                                            + radius
                                            + getResources().getString(R.string.mi));
                                }
                                // locationType overrides visibility, so null hides the precision
                                // text even when a radius was set. Values 0, 1 and 2 pick the
                                // wifi, GPS and LBS labels, and any other value keeps the unknow
                                // label.
                                if (locationType == null) {
                                    precisionText.setVisibility(View.GONE);

                                } else {
                                    precisionText.setVisibility(View.VISIBLE);
                                    int res = R.string.unknow;
                                    switch (locationType) {
                                        case 0:
                                            res = R.string.wifi_type;
                                            break;
                                        case 1:
                                            res = R.string.gps_type;
                                            break;
                                        case 2:
                                            res = R.string.lbs_type;
                                            break;
                                    }
                                    // Puts the accuracy text in parentheses after the type label.
                                    // Example: radius 50 and type 1 give the GPS label, then "(",
                                    // the accuracy string, 50 and the mi string, then ")"; radius
                                    // 0 gives the label alone.
                                    String title = precisionText.getText()
                                            .toString();
                                    if (StringUtil.isEmpty(title)) {
                                        precisionText.setText(getResources()
                                                .getString(res));
                                    } else {
                                        precisionText.setText(getResources()
                                                .getString(res)
                                                + "("
                                                + title
                                                + ")");
                                    }
                                }

                            } else {
                                city = getResources().getString(
                                        R.string.find_no_result);
                                district = getResources().getString(
                                        R.string.find_no_result);
                                cityText.setText(city);
                            }
                        }

                        // No forward geocoding query is made in this class, so this stays empty.
                        @Override
                        public void onGeocodeSearched(GeocodeResult result,
                                                      int rCode) {

                        }
                    });
            map.setOnCameraChangeListener(this);
        }

        // The reused rootView may still be attached to the previous container, and adding a view
        // that already has a parent throws, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Registered on each onCreateView and removed in onDestroyView, so there is one
        // registration per live view.
        SocketManager.getInstance().addListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SocketManager.getInstance().removeListener(this);
    }

    /**
     * Handles only responses with code 0, and checks opName before casting to the matching
     * response type; both fence responses reload from the cache only for the watch shown here.
     */
    @Override
    public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
        if (message.code == 0) {
            if (message.opName.equals("italk.rsp_device_fence")) {
                ITalkNetBaseStruct.DeviceFenceListRsp msg = ((ITalkNetBaseStruct.DeviceFenceListRsp) message);
                // The fence list response names its watch in result.
                if (msg != null && msg.result == watchUserId) {
                    loadFences();
                }
            }
            if (message.opName.equals("italk.rsp_device_fence_oper")) {
                ITalkNetBaseStruct.RailOperRsp msg = ((ITalkNetBaseStruct.RailOperRsp) message);
                LogUtil.log("italk", "LocationFragment RailOperRsp:" + msg.toString() + " mWatchUserId:" + watchUserId);
                // An operation response counts only when result is 1 and deviceId is the watch
                // shown here.
                if (msg != null && msg.result == 1) {
                    if (msg.deviceId == watchUserId) {
                        loadFences();
                    }
                }
            }
        }
    }
}
