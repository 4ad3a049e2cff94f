/*
 * Shows a watched device's location history on an AMap map. The query listeners send a trail
 * request. onReceive filters, merges and numbers the returned points on a worker thread, stores
 * them in gpsList and posts a message. The handler then redraws on the main thread: rail circles,
 * one numbered marker per point, a polyline, a camera fit, and selection of the first point. The
 * listener classes share this fragment's package-private fields. Marker order in markers matches
 * gpsList, and a tag position p maps to index size - p.
 */
package com.evletix.italk.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.evletix.italk.FWApplication;
import com.evletix.italk.activity.LbsActivity;
import com.evletix.italk.cache.CacheManager;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.data.LbsGps;
import com.evletix.italk.data.MarkerTag;
import com.evletix.italk.data.RailData;
import com.evletix.italk.util.DateUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.PreferenceUtil;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class TrailFragment extends MapFragment implements LbsActivity.LocationCallback, SocketListener {

    /**
     * Set from getActivity() on each view creation; used for pickers, preferences and rail labels.
     */
    Context context;
    /**
     * Inflated once and reused when the view is recreated, so the widget fields below stay bound
     * to it.
     */
    View rootView;

    EditText startDateEdit;
    EditText startTimeEdit;
    EditText endTimeEdit;

    TextView cityText;
    TextView locationText;
    TextView timeText;
    TextView precisionText;

    private View locationPanel;
    private View scrollView;

    /**
     * These back the date picker; month is one-based and, like day, zero-padded, e.g. "03".
     */
    String year;
    String month;
    String day;
    /**
     * yyyy-MM-dd at the first view creation; the upper bound for a picked date.
     */
    String today;

    /**
     * Obtained from the base class when the view is first inflated; it is null until then, which
     * FocusClickListener checks.
     */
    AMap map;
    private GeocodeSearch geocodeSearch;

    /**
     * Midpoint of the trail's bounding box, written by fitMapToTrail together with distance.
     */
    LatLng center;

    /**
     * Last non-null fix from onLocationUpdate; FocusClickListener falls back to it when no trail
     * is loaded.
     */
    Double latitude;
    Double longitude;

    //查询摘要是否已显示
    boolean panelShown = false;

    /**
     * Coordinates of the point being reverse-geocoded, as strings; GeocodeListener parses them for
     * the rail check.
     */
    String latText = "0";
    String lngText = "0";

    //后台存放位置信息的集合
    ArrayList<LbsGps> gpsList;

    /**
     * 经纬度之间的距离
     */
    Double distance;

    /**
     * Set in onAttach and cleared in onDetach, so users check it for null before casting to
     * LbsActivity.
     */
    Activity activity;

    /**
     * Read from the "watch_userid" argument; it keys both the rail cache and the rail preference
     * flag.
     */
    Integer watchUserId;

    //本地栅栏缓存
    private CacheManager trailStore;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity();
        // One search object per fragment instance; its listener is attached only during the first
        // inflation below.
        if (geocodeSearch == null) {
            geocodeSearch = new GeocodeSearch(context);
        }

        watchUserId = getArguments().getInt("watch_userid");

        // The inflated view is kept across view recreation. Widgets and listeners are wired only
        // on the first inflation. The socket listener is added on every view creation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_trail, null);
            TitleBar titleBar = new TitleBar(activity, rootView.findViewById(R.id.ll_title_root));
            titleBar.setTitle(getTitleId());

            startDateEdit = (EditText) rootView.findViewById(R.id.txt_startTime);
            startTimeEdit = (EditText) rootView.findViewById(R.id.et_starttime);
            endTimeEdit = (EditText) rootView.findViewById(R.id.et_endtime);
            locationPanel = rootView.findViewById(R.id.location_panel);

            cityText = (TextView) rootView.findViewById(R.id.txt_location_city);
            locationText = (TextView) rootView.findViewById(R.id.txt_location);
            timeText = (TextView) rootView.findViewById(R.id.txt_location_time);
            precisionText = (TextView) rootView.findViewById(R.id.txt_precision);
            scrollView = rootView.findViewById(R.id.scroll_location);

            // The map must exist before the marker, touch and geocode listeners below are attached
            // to it.
            map = initMap(savedInstanceState, rootView);

            // Builds today's date and the current time as zero-padded strings so date and time
            // comparisons can be done as text.
            Calendar t = Calendar.getInstance();
            int iyear = t.get(Calendar.YEAR);
            int imonth = t.get(Calendar.MONTH) + 1;
            int iday = t.get(Calendar.DAY_OF_MONTH);
            int ihour = t.get(Calendar.HOUR_OF_DAY);
            int iminute = t.get(Calendar.MINUTE);

            String smonth;
            String sday;
            String shour;
            String sminute;
            // Padding keeps comparisons correct, e.g. month 3 becomes "03", so "…-03-…" sorts
            // before "…-10-…".
            if (imonth < 10)
                smonth = "0" + Integer.toString(imonth);
            else
                smonth = Integer.toString(imonth);
            if (iday < 10)
                sday = "0" + Integer.toString(iday);
            else
                sday = Integer.toString(iday);
            if (ihour < 10)
                shour = "0" + Integer.toString(ihour);
            else
                shour = Integer.toString(ihour);
            if (iminute < 10)
                sminute = "0" + Integer.toString(iminute);
            else
                sminute = Integer.toString(iminute);
            today = (Integer.toString(iyear) + "-" + smonth + "-" + sday).trim();
            startDateEdit.setText(today);
            // The default query range runs from midnight to the current minute of today.
            startTimeEdit.setText("00:00");
            endTimeEdit.setText(shour + ":" + sminute);

            this.year = Integer.toString(iyear);
            this.month = smonth;
            this.day = sday;

            rootView.findViewById(R.id.btn_focus).setOnClickListener(new FocusClickListener(this));
            map.setOnMarkerClickListener(new MarkerClickListener(this));
            map.setOnMapTouchListener(new MapTouchListener(this));
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeListener(this));
            startDateEdit.setOnClickListener(new StartDateClickListener(this));
            rootView.findViewById(R.id.btn_showtrail).setOnClickListener(new QueryClickListener(this));
            // Both time fields share one listener, which chooses the field by view id.
            startTimeEdit.setOnClickListener(timeClickListener);
            endTimeEdit.setOnClickListener(timeClickListener);
        }

        // This runs on every view creation and is paired with removeListener in onDestroyView, so
        // replies are handled only while the view exists.
        SocketManager.getInstance().addListener(this);

        // The reused rootView may still be attached to its previous container; it must be detached
        // before it is returned, or adding it again fails.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SocketManager.getInstance().removeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that listeners and the handler skip activity-only work after detaching.
        activity = null;
    }
    /**
     * Converts degrees to radians for the distance calculation in fitMapToTrail.
     */
    private static double toRadians(double d)
    {
        return d * Math.PI/180.0d;
    }

    /**
     * 根据两点间距离判断地图缩放级别
     * */
    static float zoomLevel(Double distance) {
        // Maps a span in metres to a zoom level by bands and returns one less, e.g. 20000 falls in
        // [13000, 26000), giving 13, and 12 is returned. Spans under 6500 all give 14, and spans
        // over 650000 give 6. Exactly 325000 matches the earlier band (9, returned as 8). A null
        // distance fails on unboxing, so callers pass only a value that fitMapToTrail has set.
        float v = 0;
        if (distance<650){
            v = 15.0f;
        } else if (distance>= 650 && distance<1300) {
            v = 15.0f;
        } else if (distance>= 1300 && distance<2600) {
            v = 15.0f;
        } else if (distance>= 2600 && distance<6500) {
            v = 15.0f;
        } else if (distance>= 6500 && distance<13000) {
            v = 14.0f;
        } else if (distance>= 13000 && distance<26000) {
            v = 13.0f;
        } else if (distance>= 26000 && distance<65000) {
            v = 12.0f;
        } else if (distance>= 65000 && distance<130000) {
            v = 11.0f;
        } else if (distance>= 130000 && distance<260000) {
            v = 10.0f;
        } else if (distance>= 260000 && distance<=325000) {
            v = 9.0f;
        } else if (distance>= 325000 && distance<=650000) {
            v = 8.0f;
        }else {
            v = 7.0f;
        }
        return v-1;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private BitmapDescriptor createMarkerIcon(int type, int pos, int locationType) {
        // The normal layout serves trail markers (types 0 and 1); the "choose" layout serves the
        // selected-point overlay (types 2 and 3). Odd types show the right image, for points with
        // several recorded times. Location types 0 and 1 give a wifi or gps background (and icon
        // for type 1); other values keep the layout default. For types 2 and 3 all three branches
        // do the same thing, and any other type returns null.
        View container = activity.getLayoutInflater()
                .inflate(R.layout.marker_trail_normal, null);
        View root = container.findViewById(R.id.ll_marker);
        TextView text = (TextView) root.findViewById(R.id.tv_marker);
        View img_right = root.findViewById(R.id.img_more_trail_right);
        View img_left = root.findViewById(R.id.img_more_trail_left);

        View container2 = activity.getLayoutInflater()
                .inflate(R.layout.marker_trail_choose, null);
        View root2 = container2.findViewById(R.id.ll_marker);
        TextView text2 = (TextView) root2.findViewById(R.id.tv_marker);
        View img_right2 = root2.findViewById(R.id.img_more_trail_right);
        View img_left2 = root2.findViewById(R.id.img_more_trail_left);

        BitmapDescriptor bitmap = null;
        if(locationType == 0){//wifi 定位
            switch (type) {
                case 0:
                    img_right.setVisibility(View.GONE);
                    img_left.setVisibility(View.GONE);
                    text.setBackgroundResource(R.drawable.wifi_location);
                    text.setText(Integer.toString(pos));
                    bitmap = BitmapDescriptorFactory
                            .fromView(root);
                    break;
                case 1:
                    img_right.setVisibility(View.VISIBLE);
                    img_left.setVisibility(View.INVISIBLE);
                    ((ImageView) img_right).setImageResource(R.drawable.wifi);
                    text.setBackgroundResource(R.drawable.wifi_location);
                    text.setText(Integer.toString(pos));
                    bitmap = BitmapDescriptorFactory.fromView(root);
                    break;
                case 2:
                    img_right2.setVisibility(View.GONE);
                    img_left2.setVisibility(View.GONE);
                    text2.setText(Integer.toString(pos));
                    bitmap = BitmapDescriptorFactory
                            .fromView(root2);
                    break;
                case 3:
                    img_right2.setVisibility(View.VISIBLE);
                    img_left2.setVisibility(View.INVISIBLE);
                    text2.setText(Integer.toString(pos));
                    bitmap = BitmapDescriptorFactory
                            .fromView(root2);
                    break;
                default:
                    break;
            }
        }else if(locationType == 1){//gps 定位
            switch (type) {
                case 0:
                    img_right.setVisibility(View.GONE);
                    img_left.setVisibility(View.GONE);
                    text.setBackgroundResource(R.drawable.gps_location);
                    text.setText(Integer.toString(pos));
                    bitmap = BitmapDescriptorFactory
                            .fromView(root);
                    break;
                case 1:
                    img_right.setVisibility(View.VISIBLE);
                    img_left.setVisibility(View.INVISIBLE);
                    ((ImageView) img_right).setImageResource(R.drawable.gps);
                    text.setBackgroundResource(R.drawable.gps_location);
                    text.setText(Integer.toString(pos));
                    bitmap = BitmapDescriptorFactory.fromView(root);
                    break;
                case 2:
                    img_right2.setVisibility(View.GONE);
                    img_left2.setVisibility(View.GONE);
                    text2.setText(Integer.toString(pos));
                    bitmap = BitmapDescriptorFactory
                            .fromView(root2);
                    break;
                case 3:
                    img_right2.setVisibility(View.VISIBLE);
                    img_left2.setVisibility(View.INVISIBLE);
                    text2.setText(Integer.toString(pos));
                    bitmap = BitmapDescriptorFactory
                            .fromView(root2);
                    break;
                default:
                    break;
            }
        }else{//其他定位类型
            switch (type) {
                case 0:
                    img_right.setVisibility(View.GONE);
                    img_left.setVisibility(View.GONE);
                    text.setText(Integer.toString(pos));
                    bitmap = BitmapDescriptorFactory.fromView(root);
                    break;
                case 1:
                    img_right.setVisibility(View.VISIBLE);
                    img_left.setVisibility(View.INVISIBLE);
                    text.setText(Integer.toString(pos));
                    bitmap = BitmapDescriptorFactory.fromView(root);
                    break;
                case 2:
                    img_right2.setVisibility(View.GONE);
                    img_left2.setVisibility(View.GONE);
                    text2.setText(Integer.toString(pos));
                    bitmap = BitmapDescriptorFactory
                            .fromView(root2);
                    break;
                case 3:
                    img_right2.setVisibility(View.VISIBLE);
                    img_left2.setVisibility(View.INVISIBLE);
                    text2.setText(Integer.toString(pos));
                    bitmap = BitmapDescriptorFactory
                            .fromView(root2);
                    break;
                default:
                    break;
            }
        }
        return bitmap;
    }

    /**
     * One marker per gpsList entry in the same order; index i belongs to position size - i, so
     * position p is at index size - p.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Overlay drawn over the hidden trail marker of the selected point; its tag holds only that
     * position.
     */
    private Marker selectedMarker;

    /**
     * At most one accuracy circle exists at a time; showTrail removes the old one before adding
     * the next.
     */
    private Circle accuracyCircle = null;//精度范围圈

    /**
     * 根据地图位置最外围边界调整到最佳的zoom level
     * @param lbsGpslist
     */
    private void fitMapToTrail(ArrayList<LbsGps> lbsGpslist) {

        // Requires a non-empty list. The box is seeded with the first point, then widened to the
        // minimum and maximum latitude and longitude.
        Double leftTopLat = lbsGpslist.get(0).getLat();
        Double rightButtomLat = lbsGpslist.get(0).getLat();

        Double leftTopLng = lbsGpslist.get(0).getLng();
        Double rightButtomLng = lbsGpslist.get(0).getLng();

        for (int i = 0; i < lbsGpslist.size(); i++) {
            LbsGps gps = lbsGpslist.get(i);
            if(gps.getLat() < leftTopLat){
                leftTopLat = gps.getLat();
            }
            if(gps.getLat() > rightButtomLat){
                rightButtomLat = gps.getLat();
            }
            if(gps.getLng() < leftTopLng){
                leftTopLng = gps.getLng();
            }
            if(gps.getLng() > rightButtomLng){
                rightButtomLng = gps.getLng();
            }
        }

        double lat1 = leftTopLat;
        double lng1 = leftTopLng;
        double lat2 = rightButtomLat;
        double lng2 = rightButtomLng;

        // Haversine great-circle distance across the box diagonal, from (min lat, min lng) to (max
        // lat, max lng), scaled by the equatorial Earth radius in metres.
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = toRadians(lng1) - toRadians(lng2);

        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) +
                Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));
        s = s *6378137;//两点间距离 m，
        // Math.round gives a long and the division is by an integer, so the result is whole
        // metres, e.g. 1234.56789 becomes 12345679 / 10000 = 1234.
        s = Math.round(s * 10000) / 10000;

        distance = s;

        // The zoom is set first and the camera then moves to the box center; FocusClickListener
        // later does center-then-zoom from the stored center and distance.
        map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel(distance)));
        LatLng lng = new LatLng((leftTopLat + rightButtomLat)/2  ,(leftTopLng+rightButtomLng)/2);
        center = lng;
        //最外边界中心点 移动到地图中心
        map.animateCamera(CameraUpdateFactory.changeLatLng(center));

    }

    /**
     * 地图显示当前标签位置信息
     * @param currentPositionId
     */
    final void showTrail(int currentPositionId) {
        // Called from the handler after a redraw and from MarkerClickListener, each time with a
        // position between 1 and gpsList size.
        if (gpsList == null || gpsList.size() == 0) {
            showToast(R.string.find_no_locationdata);
            return;
        }

        LogUtil.info("italk", "showTrail 444444444");

        // The position is converted to an index, e.g. with 5 points, position 5 is index 0 and
        // position 1 is index 4.
        final LbsGps gps = gpsList.get(gpsList.size() - currentPositionId);
        final Double lat = gps.getLat();
        final Double lng = gps.getLng();
        String time;
        // Positions under 10 are zero-padded in the label, e.g. "(07)" followed by the point's
        // time.
        if(gps.getPosition() < 10){
            time = "(0" + Integer.toString(gps.getPosition())+")" + gps.getTime();
        }else{
            time = "(" + Integer.toString(gps.getPosition())+")" + gps.getTime();
        }
        Integer precision = gps.getMaxPrecision();
        Integer locationType = gps.getType();

        //显示多条位置信息
        ArrayList<LbsGps.MoreTime> list = gps.getMoreTimes();
        // Extra recorded times for the same spot are added to the time label, one per line, with
        // the same padding.
        if(list.size()>0){
            rootView.findViewById(R.id.txt_location_more_time).setVisibility(View.VISIBLE);
            for(int i = 0;i < list.size(); i++){
                if(list.get(i).getMore_position() < 10){
                    time = time + "\n(0"+Integer.toString(list.get(i).getMore_position())+")" + list.get(i).getTime();
                }else{
                    time = time + "\n("+Integer.toString(list.get(i).getMore_position())+")" + list.get(i).getTime();
                }
            }
        }else{
            View moreTime = rootView.findViewById(R.id.txt_location_more_time);
            moreTime.setVisibility(View.GONE);
        }


        timeText.setText(time);

        String precisionText = null;
        // A precision of null or zero is left out, so the label then shows only the location type.
        if (precision != null && precision != 0) {
            precisionText = "("+getResources().getString(R.string.accuracy) + precision + getResources().getString(R.string.mi)+")";
        }
        if(locationType == null){
            this.precisionText.setVisibility(View.GONE);
        }else{
            this.precisionText.setVisibility(View.VISIBLE);
            // Types 0, 1 and 2 select the wifi, gps or lbs label; any other value keeps the
            // unknown label.
            int locationTypeInt = R.string.unknow;
            switch(locationType){
                case 0 :locationTypeInt = R.string.wifi_type;break;
                case 1 :locationTypeInt = R.string.gps_type;break;
                case 2 :locationTypeInt = R.string.lbs_type;break;
            }
            if (precisionText != null) {
                this.precisionText.setText(getResources().getString(locationTypeInt) + precisionText);
            }else{
                this.precisionText.setText(getResources().getString(locationTypeInt));
            }
        }

        LatLng latLng = new LatLng(lat, lng);

        // The city is cleared and a "locating" text is shown until the asynchronous reverse
        // geocode reports to GeocodeListener.
        cityText.setText("");
        locationText.setText(R.string.location_is_get);
        // Updated before the search so GeocodeListener's rail check uses this point.
        latText = String.valueOf(lat);
        lngText = String.valueOf(lng);
        LatLonPoint point = new LatLonPoint(lat, lng);
        // The reverse lookup searches within radius 200 around the point, using AMap's own
        // coordinate system.
        RegeocodeQuery query = new RegeocodeQuery(point, 200f, "autonavi");
        geocodeSearch.getFromLocationAsyn(query);
        map.animateCamera(CameraUpdateFactory.changeLatLng(latLng));

        LogUtil.info("italk", "showTrail 555555555");

        LogUtil.info("italk", "showTrail 66666666");

        // The previous selection's normal marker is made visible again, found through the
        // overlay's tag position, before the overlay is removed.
        if (selectedMarker != null) {
            MarkerTag tag = (MarkerTag) selectedMarker.getObject();
            Marker marker = markers.get(markers.size() - tag.position);
            marker.setVisible(true);
            selectedMarker.remove();

        }


        Integer selectedNum = currentPositionId;
        // The trail marker for the new selection is hidden, and an overlay with the choose layout
        // is drawn in its place: type 3 when the point has extra times, type 2 otherwise.
        markers.get(markers.size() - selectedNum).setVisible(false);

        BitmapDescriptor marker = null;
        if(gpsList.get(gpsList.size() - selectedNum).getMoreTimes().size() > 0){
            marker = createMarkerIcon(3,gpsList.get(gpsList.size() - selectedNum).getPosition(),1);
        }else{
            marker = createMarkerIcon(2,gpsList.get(gpsList.size() - selectedNum).getPosition(),1);
        }
        MarkerOptions options = new MarkerOptions()
                .position(latLng)
                .icon(marker);

        selectedMarker = map.addMarker(options);


        Bundle bundle = new Bundle();
        bundle.putSerializable("position", selectedNum);
        MarkerTag tag = new MarkerTag();
        tag.position = selectedNum;
        selectedMarker.setObject(tag);

        LogUtil.info("italk", "showTrail 777777777");

        //清除之前的精度圈
        if (accuracyCircle != null) {
            accuracyCircle.remove();
        }

        //绘制当前位置的精度圈
        int rad = gpsList.get(gpsList.size() - selectedNum).getMaxPrecision();
        int strokeColor = 0x9900aaff;
        int fillColor = 0x2200aaff;
        CircleOptions options1 = new CircleOptions().center(latLng)
                .radius(rad).strokeColor(strokeColor).strokeWidth(2)
                .fillColor(fillColor);
        accuracyCircle = map.addCircle(options1);
    }

    /**
     * Rail circles and labels drawn by dispatchStart are tracked here so onVisible can remove them
     * before redrawing.
     */
    private ArrayList<Circle> circles = new ArrayList<Circle>();
    private ArrayList<com.amap.api.maps.model.Marker> labelMarkers = new ArrayList<com.amap.api.maps.model.Marker>();

    /**
     * 显示围栏
     *
     */
    private void dispatchStart() {
        // Rails are drawn only when the per-user/watch preference flag is set; each cached rail
        // becomes a circle with its radius parsed as an integer, plus a centered text label
        // marker.
        if (PreferenceUtil.getPreferences(context).getBoolean(UserSession.getInstance().userId + "-" +  watchUserId, false)) {
            // 画出被监护人栅栏区域
            trailStore = FWApplication.getInstance().getCacheManager();
            ArrayList<RailData> rails = trailStore.getRailList(watchUserId);
            for (int i = 0; i < rails.size(); i++) {
                RailData rail = rails.get(i);
                // Instance of circle
                int rad = Integer.parseInt(rail.getRadius());
                int strokeColor = 0xff13b377;
                int fillColor = 0x3f13b377;
                LatLng latLng = new LatLng(rail.latitude, rail.longitude);
                CircleOptions options = new CircleOptions().center(latLng)
                        .radius(rad).strokeWidth(2).strokeColor(strokeColor)
                        .fillColor(fillColor);
                Circle circle = map.addCircle(options);
                circles.add(circle);

                String labelText = rail.getRailName();
                // The label needs resources, so it is drawn only while the fragment is added; the
                // circle is drawn regardless.
                if (isAdded()) {
                    TextView tv = new TextView(context);
                    tv.setText(labelText);
                    tv.setTextSize(18);
                    tv.setTextColor(getResources().getColor(R.color.rail_radius_color));
                    tv.setBackgroundResource(R.color.transparent);
                    BitmapDescriptor bitmap = BitmapDescriptorFactory
                            .fromView(tv);
                    MarkerOptions labelOptions = new MarkerOptions()
                            .position(latLng).icon(bitmap).draggable(false).anchor(0.5f, 0.5f);
                    Marker labelMarker = map.addMarker(labelOptions);
                    labelMarkers.add(labelMarker);
                }
            }
        }
    }

    static String toFullTime(String text) {
        // Adds seconds to an HH:mm time, e.g. "08:30" becomes "08:30:00".
        return text + ":00";
    }

    static String toTimestamp(String text) {
        // Parses the text in the default time zone and keeps the first ten digits of the
        // millisecond value, which is epoch seconds for current-era times; returns null if parsing
        // fails.
        SimpleDateFormat simp = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        Date date = null;
        String tamp = null;
        try {
            date = simp.parse(text);
            tamp = String.valueOf(date.getTime()).substring(0, 10);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return tamp;
    }

    @Override
    public void onLocationUpdate(Double latitude, Double longitude, Integer provider, String addr, Integer precision) {
        // Fixes with a missing coordinate are ignored, so the stored location is only ever a
        // complete pair.
        if (latitude == null || longitude == null) {
            return;
        }

        this.latitude = latitude;
        this.longitude = longitude;

        // The camera follows only the first fix that arrives once the map exists; later fixes only
        // update the stored location.
        if (firstFix && map != null) {
            firstFix = false;
            map.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(this.latitude, this.longitude)));
        }
    }

    private View.OnClickListener timeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String filtertime;
            TimePickerDialog dialog;
            switch (v.getId()) {
                case R.id.et_starttime:
                    // The current text is parsed as "HH:mm", hour from characters 0–2 and minute
                    // from 3–5, e.g. "08:30" gives 8 and 30; onCreateView and onTimeSet always
                    // write that layout.
                    filtertime = startTimeEdit.getText().toString().trim();
                    dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay,
                                              int minute) {
                            String hour;
                            String minuteString;
                            if (hourOfDay < 10)
                                hour = "0" + Integer.toString(hourOfDay);
                            else
                                hour = Integer.toString(hourOfDay);
                            if (minute < 10)
                                minuteString = "0" + Integer.toString(minute);
                            else
                                minuteString = Integer.toString(minute);
                            // The picker runs in 24-hour mode; values are zero-padded so the field
                            // keeps its HH:mm layout, e.g. 9 and 5 become "09:05".
                            String pickedTime = hour + ":" + minuteString;
                            startTimeEdit.setText(pickedTime);
                        }
                    }, Integer.parseInt(filtertime.substring(0, 2)),
                            Integer.parseInt(filtertime.substring(3, 5)), true);
                    dialog.show();
                    break;
                case R.id.et_endtime:
                    filtertime = endTimeEdit.getText().toString().trim();
                    dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay,
                                              int minute) {
                            String hour;
                            String minuteString;
                            if (hourOfDay < 10)
                                hour = "0" + Integer.toString(hourOfDay);
                            else
                                hour = Integer.toString(hourOfDay);
                            if (minute < 10)
                                minuteString = "0" + Integer.toString(minute);
                            else
                                minuteString = Integer.toString(minute);
                            String pickedTime = hour + ":" + minuteString;
                            endTimeEdit.setText(pickedTime);
                        }
                    }, Integer.parseInt(filtertime.substring(0, 2)),
                            Integer.parseInt(filtertime.substring(3, 5)), true);
                    dialog.show();
                    break;
            }

        }
    };
    /**
     * Created on the thread that builds the fragment, so handleMessage runs there; the worker
     * thread in onReceive sends what=0 after it stores gpsList.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                LogUtil.info("italk", "showTrail 11111111");

                if (gpsList == null || gpsList.size() == 0) {
                    showToast(R.string.find_no_locationdata);
                } else {

                    if (map != null && mapView != null) {
                        // Clearing removes all overlays, including rails and the old selection, so
                        // dispatchStart redraws the rails next.
                        map.clear();//清除地图原有覆盖物
                    }

                    dispatchStart();

                    // 将原先的选中的marker置为空
                    if (selectedMarker != null) {
                        // Cleared so that showTrail doesn't try to restore a marker from the
                        // discarded list.
                        selectedMarker.remove();
                        selectedMarker = null;
                    }

                    // Rebuilt in gpsList order so that index i matches tag position size - i.
                    markers = new ArrayList<>();

                    LogUtil.info("italk", "showTrail 22222222");

                    // 绘制历史轨迹
                    PolylineOptions polylineOptions = new PolylineOptions();

                    for (int i = 0; i < gpsList.size(); i++) {
                        LbsGps gps = gpsList.get(i);

                        //定位类型(0:wifi; 1:gps; 2:lbs)
                        Integer type = gps.getType();
                        Double lat = gps.getLat();
                        Double lng = gps.getLng();

                        LatLng latlng = new LatLng(lat, lng);
                        polylineOptions.add(latlng);

                        BitmapDescriptor marker = null;
                        if(gps.getMoreTimes().size() > 0){//多条位置信息
                            marker = createMarkerIcon(1,gps.getPosition(),type);
                        }else{
                            marker = createMarkerIcon(0,gps.getPosition(),type);
                        }

                        MarkerOptions options = new MarkerOptions()
                                .position(latlng)
                                .icon(marker);

                        Marker marker2 = map.addMarker(options);
                        markers.add(marker2);

                        MarkerTag tag = new MarkerTag();
                        // Gives positions size down to 1, the same numbers onReceive assigned,
                        // e.g. 3 points get 3, 2, 1.
                        tag.position = gpsList.size() - i;
                        tag.time = gpsList.get(i).getTime();
                        tag.lat = lat.toString();
                        tag.lng = lng.toString();
                        marker2.setObject(tag);

                    }
                    polylineOptions.width(10);
                    polylineOptions.color(Color.BLUE);
                    //绘制轨迹
                    map.addPolyline(polylineOptions);

                    if (gpsList != null && gpsList.size() > 0) {
                        fitMapToTrail(gpsList);
                    } else {
                        // 没有位置数据的提示
                        if (((LbsActivity) activity).showTimeHint) {
                            showToast(R.string.find_no_time_data);
                        }
                    }

                    // Selects position size, which is index 0, the first point in the list.
                    showTrail(gpsList.size());
                }
                // The progress dialog is hidden whether or not points were found.
                if (TrailFragment.this.activity != null
                        && TrailFragment.this.activity instanceof LbsActivity) {
                    ((LbsActivity) TrailFragment.this.activity)
                            .hideProgressDialog();
                }
            }
        }
    };
    /**
     * Cleared by the first usable location fix so that later fixes don't move the camera.
     */
    private boolean firstFix = true;

    @Override
    protected void onVisible() {
        // Old rail overlays are removed and the rails are redrawn from the cache, so rail changes
        // appear each time the fragment becomes visible.
        for (Circle circle : circles) {
            circle.remove();
        }
        for (com.amap.api.maps.model.Marker marker : labelMarkers) {
            marker.remove();
        }
        circles.clear();
        labelMarkers.clear();
        dispatchStart();

        super.onVisible();
    }

    @Override
    public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
        //设备历史轨迹查询
        if (message.code == 0 && message.opName.equals("italk.rsp_device_path")) {
            // Only the device-path reply with code 0 reaches this point; other messages are
            // ignored.
            final ITalkNetBaseStruct.LbsGpsListRsp response = (ITalkNetBaseStruct.LbsGpsListRsp) message;
            if (response != null){
                // The location details panel is shown as soon as a reply arrives, before the
                // points are processed.
                locationPanel.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
                final ArrayList<LbsGps> positions = response.positions;
                if(positions ==null && positions.size()==0){
                    if (activity != null && activity instanceof LbsActivity) {
                        ((LbsActivity) activity).hideProgressDialog();
                    }
                }else{
                    // The points are prepared off the main thread, and the result goes to the
                    // handler, which does all map work.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            if(positions!=null){
                                //删除时间不合法的位置数据
                                for (int i = 0; i < positions.size(); i++) {
                                    // Entries with an invalid time are dropped; i-- rechecks the
                                    // entry that moved into the freed slot. Each kept entry gets
                                    // its time as its start time.
                                    if(StringUtil.isInvalidTime(positions.get(i).getTime())){
                                        positions.remove(i);
                                        i--;
                                    }else{
                                        //设置开始时间
                                        positions.get(i).setStart_time(positions.get(i).getTime());
                                    }
                                }

                                //合并相邻的相同位置
                                for (int i = positions.size()-1; i > 0; i--) {
                                    //处理截取相邻的经纬度位置信息
                                    if(positions.get(i-1).getLat().equals(positions.get(i).getLat()) && positions.get(i-1).getLng().equals(positions.get(i).getLng())){
                                        //结束时间
                                        positions.get(i).setEnd_time(positions.get(i-1).getTime());
                                        // Walks backward: when entry i-1 has the same coordinates
                                        // as entry i, entry i takes i-1's time as its end and i-1
                                        // is dropped, so repeated spots collapse. E.g. A,A,B: at
                                        // i=2, B ends at A's time; at i=1, index 0 is removed,
                                        // leaving A,B.
                                        positions.remove(i - 1);
                                    }else{
                                        //结束时间
                                        positions.get(i).setEnd_time(positions.get(i-1).getTime().substring(0,19));
                                    }
                                }

                                // The first entry has no neighbour to end at, so it ends at the
                                // query end time, capped at DateUtil.now(). The two are compared
                                // as strings, so both must share one date-time layout.
                                if(positions!=null && positions.size()>0){
                                    positions.get(0).setStart_time(positions.get(0).getTime().substring(0,19));
                                    String time = toFullTime(endTimeEdit.getText().toString().trim());
                                    String endTime = (startDateEdit.getText().toString().trim())+" "+time;
                                    String nowTime = DateUtil.now();
                                    if(endTime.compareTo(nowTime)>0){
                                        positions.get(0).setEnd_time(nowTime);
                                    }else{
                                        positions.get(0).setEnd_time(endTime);
                                    }

                                }


                                //设置标签的序号
                                for(int i = 0;i < positions.size();i++){
                                    // Numbers run from size down to 1 and match the marker tag
                                    // positions the handler assigns.
                                    positions.get(i).setPosition(positions.size()-i);
                                }

                                //处理时间字符长度大于19的数据
                                for(int i = 0;i < positions.size();i++){
                                    // A time longer than 19 characters (one yyyy-MM-dd HH:mm:ss
                                    // stamp) holds two stamps; the first 19 characters become the
                                    // start time and the last 19 the end time.
                                    int length = positions.get(i).getTime().length();
                                    if(length>19){
                                        String start_time = positions.get(i).getTime().substring(0, 19);
                                        String end_time = positions.get(i).getTime().substring(length-19, length);
                                        positions.get(i).setStart_time(start_time);
                                        positions.get(i).setEnd_time(end_time);
                                    }
                                }

                                //处理多条时间的精度圈取大值
                                int size = positions.size();
                                // maxPrecision becomes the largest of the entry's own precision
                                // and its extra times' precisions; showTrail uses it as the
                                // accuracy circle radius.
                                for (int i = 0; i < positions.size(); i++) {
                                    LbsGps gps = positions.get(i);
                                    gps.setMaxPrecision(gps.getPrecision());
                                    if(gps.getMoreTimes().size() > 0){
                                        ArrayList<LbsGps.MoreTime> list = gps.getMoreTimes();
                                        for(int j = 0; j<list.size();j++){
                                            if(list.get(j).getPrecision() > gps.getMaxPrecision()){
                                                gps.setMaxPrecision(list.get(j).getPrecision());
                                            }
                                        }
                                    }
                                }

                            }

                            // gpsList is set on the worker thread before the message is sent, so
                            // the handler reads the processed list.
                            gpsList = positions;
                            Message msg = new Message();
                            msg.what = 0;
                            handler.sendMessage(msg);

                        }
                    }.start();
                }
            }
        }

    }
}
