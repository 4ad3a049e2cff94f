/*
 * Android screen for adding or editing one circular geofence ("rail") for a watched user on an
 * AMap map. onCreate builds the shared `rail` object from the launching intent, or starts a blank
 * one, and wires the address field, name field, radius buttons, map taps and place suggestions so
 * that each change updates `rail` and redraws its circle and marker through refreshOverlay. Saving
 * a new rail first checks it against the cached rails of the same user for a repeated name or an
 * overlap. It then sends an add (0) or modify (1) request over the socket. onReceive stores the
 * confirmed rail in the local cache and closes the screen.
 */
package com.evletix.italk.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.evletix.italk.FWApplication;
import com.evletix.italk.data.RailData;
import com.evletix.italk.cache.CacheManager;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.util.ToastUtil;
import com.evletix.italk.view.LengthLimitWatcher;
import com.evletix.italk.view.InputFilterWatcher;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.List;

/*
 * 设置围栏
 */
public class SetRailActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PoiSearch.OnPoiSearchListener,
		SocketListener {
	private TextView saveText;
	private RadioGroup radiusGroup;
	EditText addressEdit;
	EditText nameEdit;
	MapView mapView;
	AMap aMap;
	private Context context;
	/**
	 * Launch coordinates from the intent, defaulting to 0 when absent; the focus button treats 0,0
	 * as no position.
	 */
	Double lat;
	Double lng;
	/**
	 * Null means a new rail: save chooses the add operation by testing rail.railId.
	 */
	private String railId;
	
	
	/**
	 * The single marker at the edited rail's centre: a pin when the name field is empty, otherwise
	 * a text label; refreshOverlay replaces it on every redraw.
	 */
	private Marker nameMarker;
	/**
	 * 输入点提示
	 */
	PoiSearch poiSearch;
	/**
	 * Results of the last place search; its indices match those of suggestions, and onItemClick
	 * relies on that.
	 */
	private List<PoiItem> poiItems;
	ListView suggestionList;
	ArrayAdapter<String> suggestionAdapter;
	/**
	 * Backing list of suggestionAdapter, changed in place and followed by notifyDataSetChanged.
	 */
	private List<String> suggestions = new ArrayList<String>();
	/**
	 * Circle of the rail being edited; refreshOverlay removes it before drawing a new one, so at
	 * most one exists.
	 */
	private Circle radiusCircle;
	private String radius = "1000";
	private Integer railAppUserId;
	private String railAddr;
	private String railName;
	Integer watchUserId;
	ArrayList<RailData> rails;
	CacheManager database;
	RailData rail;
	
	/**
	 * City that limits place searches; it starts as a string resource and the first reverse
	 * geocode in onCreate replaces it.
	 */
	String city;
	/**
	 * While true, address edits start no place search, so an address set by onCreate does not
	 * search; the focus button also uses it to choose a jump over an animation.
	 */
	boolean firstCameraMove= true;
	
	/**
	 * Set by onItemClick so the text it writes starts no search; cleared after every address
	 * change.
	 */
	boolean skipSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // no title bar
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_set_rail);
	    Intent intent = getIntent() ;
		// Missing int and double extras become 0 and missing strings become null; a non-empty
		// rail_name later selects edit mode.
		if(intent !=null ){
			watchUserId=intent.getIntExtra("watch_userid", 0);
			railName=intent.getStringExtra("rail_name");
			lat=intent.getDoubleExtra("lat", 0);
			lng=intent.getDoubleExtra("lng", 0);
			railId=intent.getStringExtra("railid");
			radius=intent.getStringExtra("radius");
			railAppUserId=intent.getIntExtra("railappuserid", 0);
			railAddr=intent.getStringExtra("railaddr");
		}
		context = this;
		city=getResources().getString(R.string.hangzhou);
		// title bar
		TitleBar bar=new TitleBar(this);
		bar.setTitle(R.string.e_rail);
		bar.addRightView(R.layout.layout_btn_text);
		saveText = (TextView) findViewById(R.id.btn_text);
		saveText.setText(getResources().getString(R.string.save));
		addressEdit = (EditText) findViewById(R.id.et_address);
		nameEdit = (EditText) findViewById(R.id.et_rail_name);
		radiusGroup = (RadioGroup) findViewById(R.id.radioGroup);
		suggestionList = (ListView) findViewById(R.id.listview_suggestions);
		poiItems = new ArrayList<PoiItem>();
		suggestionAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, suggestions);
		
		mapView = (MapView) findViewById(R.id.mapView);
	    mapView.onCreate(savedInstanceState);
	    aMap = mapView.getMap();
	    aMap.moveCamera(CameraUpdateFactory.zoomTo(14f));
	    UiSettings uiSettings = aMap.getUiSettings();
	    uiSettings.setTiltGesturesEnabled(false);      // 禁止倾斜手势
	    uiSettings.setRotateGesturesEnabled(false);    // 禁止旋转手势
	    
	    TextWatcher addrWatch = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String newText = s.toString();
				// A search runs only for non-empty text, after the first camera move, not just
				// after a suggestion was picked, and not equal to the placeholder string. Each
				// accepted edit starts a new async query of up to 10 places, page 0, limited to
				// city; results arrive in onPoiSearched.
				if (newText != null && !newText.equals("") && !firstCameraMove && !skipSearch && !newText.equals(getResources().getString(R.string.remark_location))) {
					suggestionList.setVisibility(View.VISIBLE);
					PoiSearch.Query query = new PoiSearch.Query(newText, "",
							city);
					query.setPageSize(10);// 设置每页最多返回多少条poiitem
					query.setPageNum(0);// 设置查询页码
					query.setCityLimit(true);

					poiSearch = new PoiSearch(SetRailActivity.this, query);
					poiSearch.setOnPoiSearchListener(SetRailActivity.this);
					poiSearch.searchPOIAsyn();

					suggestionList.setAdapter(suggestionAdapter);
					suggestionList.setOnItemClickListener(SetRailActivity.this);
				} else {
					suggestionList.setVisibility(View.GONE);
				}
				// Clearing the address turns searching back on for later edits.
				if (newText.equals("")) {
					firstCameraMove = false;
				}
				skipSearch = false;
				// The typed text becomes the rail's address as is; this reads `rail`, so the field
				// must not change before `rail` is assigned.
				rail.address = newText;
				refreshOverlay();
			}
	    };
	    
	    // Edits pass through the two wrapper watchers before reaching addrWatch; only the outer
	    // one is registered on the field.
	    InputFilterWatcher addrWatch2 = new InputFilterWatcher(addressEdit, addrWatch, 255);
		LengthLimitWatcher addrWatcher = new LengthLimitWatcher(
				addressEdit, addrWatch2, getResources().getInteger(
						R.integer.rail_addr_limit));
		addressEdit.addTextChangedListener(addrWatcher);
		
		TextWatcher nameWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// The name is copied into `rail` on every edit, so the label marker follows the
				// typing.
				rail.railName = nameEdit.getText().toString();
				refreshOverlay();
			}
		};
		InputFilterWatcher nameWatcher2 = new InputFilterWatcher(nameEdit, nameWatcher, 255);
		LengthLimitWatcher nameLimitWatcher = new LengthLimitWatcher(
				nameEdit, nameWatcher2, getResources().getInteger(
						R.integer.rail_name_limit));
		nameEdit.addTextChangedListener(nameLimitWatcher);
		
		radiusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Radius is kept as a string of metres and parsed later; any unknown button id
				// falls back to 1000.
				switch (checkedId) {
				case R.id.radioButton1:
					rail.radius = "1000";
					break;
				case R.id.radioButton2:
					rail.radius = "1500";
					break;
				case R.id.radioButton3:
					rail.radius = "2000";
					break;
				default:
					rail.radius = "1000";
					break;
				}
				refreshOverlay();
			}
		});
		
		saveText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// An empty name stops the save with a toast, and no request is sent.
				if (rail.getRailName() == null || rail.getRailName().equals("")) {
					showToast(null, "围栏名不能为空。");
				} else {
					// Only a new rail, with no railId, is checked against the cached list; an edit
					// goes straight to the modify request.
					if (rail.railId == null){
						rails = database
								.getRailList(watchUserId);
						
						for (int i = 0; i < rails.size(); i++) {

							Double lng2 = rails.get(i).longitude;
							Double lat2 = rails.get(i).latitude;
							Double lng1 = rail.longitude;
							Double lat1 = rail.latitude;

							// Haversine formula with an Earth radius of 6378137 m, so s ends as
							// the great-circle distance in metres. Example: two points 0.01° of
							// latitude apart give an angle of about 0.0001745 rad and a distance
							// of about 1113 m.
							double er = 6378137.000;
							double radlat1 = CacheManager.toRadians(lat1);
							double radlat2 = CacheManager.toRadians(lat2);
							double a = radlat1 - radlat2;
							double b = CacheManager.toRadians(lng1) - CacheManager
									.toRadians(lng2);
							double s = 2 * Math.asin(Math.sqrt(Math.pow(
									Math.sin(a / 2), 2)
									+ Math.cos(radlat1)
									* Math.cos(radlat2)
									* Math.pow(Math.sin(b / 2), 2)));
							s = s * er;
							// Math.round gives a long and the division by the int 10000 truncates,
							// so s becomes whole metres: 1113.19 becomes 11131900 / 10000 = 1113.
							s = Math.round(s * 10000) / 10000;
							int distance = (int) s;
	
							int r1 = Integer.parseInt(rails.get(i).getRadius());
							int r2 = Integer.parseInt(rail.getRadius());
							// Two circles overlap when their centres are closer than the sum of
							// their radii: with 1000 + 1000 = 2000 and a distance of 1113, the new
							// rail is refused.
							int sumR = r1 + r2;
	
							// Per cached rail the name test comes first; the first match shows a
							// toast and returns, so nothing is sent.
							if (rail.getRailName().equals(
									rails.get(i).getRailName())) {
								showToast(null, "围栏名字重复，无法添加。");
								return;
							} else if (distance < sumR) {
								showToast(null, "围栏存在重叠，无法添加。");
								return;
							}
	
						}
						// OpType 0:添加 1:修改
						
						if (SocketSender.sendRecordData(
								UserSession.getInstance().userId,
								watchUserId, 0, rail)){
							// The progress dialog appears only when the send reports success;
							// onReceive hides it when the reply arrives.
							showProgressDialog();
						}
					}else{
						// Operation 1 modifies the rail identified by rail.railId, with no
						// duplicate or overlap check.
						if (SocketSender.sendRecordData(
								UserSession.getInstance().userId,
								watchUserId, 1, rail)){
							showProgressDialog();
						}
					}
				}

			}
		});
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {
				// A tap moves the rail centre, clears the address and then refills it
				// asynchronously from the reverse geocoder.
				firstCameraMove = true;
				rail.latitude = latLng.latitude;
				rail.longitude = latLng.longitude;
				addressEdit.setText("");
				refreshOverlay();
				reverseGeocode(latLng);
			}
		});
		
		findViewById(R.id.btn_focus).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both coordinates 0 mean no launch position, so the button does nothing. The
				// first press jumps the camera and later presses animate it.
				if (lat != null && lng != null && (lat.doubleValue() != 0 || lng.doubleValue() != 0)
						&& aMap != null
						&& mapView != null) {

					LatLng latLng = new LatLng(lat.doubleValue(), lng.doubleValue());
					if (firstCameraMove) {
						firstCameraMove = false;
						aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
					} else {
						aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
					}
				}
			}
		});
		
		database = FWApplication.getInstance().getCacheManager();
		
		// These cached rails of the watched user feed drawRailCircles here and the save checks.
		rails = database
				.getRailList(watchUserId);
		
		if (railName != null && !railName.equals("")) {
			rail = new RailData();
			rail.watchUserId=watchUserId;
			rail.railAppUserId=railAppUserId;
			rail.railName=railName;
			rail.radius=radius;
			rail.railId = railId;
			rail.latitude=lat;
			rail.longitude=lng;
			rail.address=railAddr;
			// `rail` is already assigned, because this setText runs the address watcher.
			// firstCameraMove is still true, so the preset address starts no search.
			addressEdit.setText(rail.getAddress());
			firstCameraMove = false;
			nameEdit.setText(rail.getRailName());
			// A radius other than 1000, 1500 or 2000 leaves every button unclicked, and the stored
			// value is kept.
			if (rail.getRadius().equals("1000")) {
				findViewById(R.id.radioButton1).performClick();
			} else if (rail.getRadius().equals("1500")) {
				findViewById(R.id.radioButton2).performClick();
			} else if (rail.getRadius().equals("2000")) {
				findViewById(R.id.radioButton3).performClick();
			}
		}else{
			//添加新围栏
			rail = new RailData();
			rail.railName= "";
			rail.latitude=lat;
			rail.longitude=lng;
			// A new rail belongs to the signed-in user, unlike an edited one, which keeps the user
			// id from the intent.
			rail.railAppUserId = UserSession.getInstance().userId;
			rail.watchUserId = watchUserId;
			findViewById(R.id.radioButton1).performClick();
			addressEdit.setText("");
			// Set directly as well, because clicking an already checked radio button fires no
			// change listener.
			rail.radius = "1000";
		}
		
		// Without coordinate extras this centres on 0,0.
		LatLng latLng = new LatLng(rail.latitude.doubleValue(), rail.longitude.doubleValue());
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
		
		drawRailCircles();
		// This lookup only replaces the default city used to limit POI searches; reverseGeocode
		// below fills an empty address field.
		GeocodeSearch regeocodeSearch = new GeocodeSearch(this);
		regeocodeSearch
				.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
					@Override
					public void onRegeocodeSearched(RegeocodeResult result,int rCode) {
						if (result != null && result.getRegeocodeAddress() != null) {
							city = result.getRegeocodeAddress().getCity();
						}
					}

					@Override
					public void onGeocodeSearched(GeocodeResult result, int rCode) {}
		});
		// 按经纬度搜索
		LatLonPoint latlonPoint = new LatLonPoint(rail.latitude,
				rail.longitude);
		RegeocodeQuery mRegeocodeQuery = new RegeocodeQuery(
				latlonPoint, 200f, GeocodeSearch.AMAP);
		regeocodeSearch.getFromLocationAsyn(mRegeocodeQuery);
		// Only an empty address is filled from the geocoder; lat and lng still equal the rail
		// centre here.
		if (StringUtil.isEmpty(rail.getAddress())) {
			reverseGeocode(new LatLng(lat.doubleValue(), lng.doubleValue()));
		}
		// Socket replies reach onReceive from here on; onDestroy unregisters the listener.
		SocketManager.getInstance().addListener(this);
	}
	
	/**
	 * Draws every other cached rail as a green circle with a centred name label, skipping any rail
	 * whose name equals the edited rail's name, so in edit mode the edited rail is drawn only by
	 * refreshOverlay. These overlays are never removed, and the method ends by drawing the edited
	 * rail.
	 */
	private void drawRailCircles() {
		/* 在其他围栏的位置添加区域标记 */
		for (int i = 0; i < rails.size(); i++) {
			if (!rails.get(i).getRailName().equals(rail.getRailName())) {
				RailData rdata = rails.get(i);
				int radius = Integer.parseInt(rdata.getRadius());
				LatLng latLng = new LatLng(rdata.latitude.doubleValue(), rdata.longitude.doubleValue());
				CircleOptions circleOption = new CircleOptions()
						.center(latLng).radius(radius).strokeWidth(2)
						.strokeColor(0xff13b377).fillColor(0x3f13b377);
				aMap.addCircle(circleOption);
				String name = rdata.getRailName();
				/* 在圆心绘制围栏名 */
				TextView ctv = new TextView(this);
				ctv.setText(name);
				ctv.setTextSize(18);
				ctv.setTextColor(getResources().getColor(
						R.color.rail_radius_color));
				ctv.setBackgroundResource(R.color.transparent);
				BitmapDescriptor des2 = BitmapDescriptorFactory.fromView(ctv);
				MarkerOptions ops2 = new MarkerOptions().position(latLng)
						.icon(des2).draggable(false).anchor(0.5f, 0.5f);
				aMap.addMarker(ops2);
			}
		}
		refreshOverlay();
	}
	
	/**
	 * Looks up the address within 200 m of the point asynchronously, then writes the city followed
	 * by the formatted address minus its first nine characters into the address field. A
	 * 9-character address leaves only the city, and a shorter one is kept whole. The write runs
	 * the address watcher, which stores it in rail.address.
	 */
	final void reverseGeocode(LatLng point) {
		LatLonPoint latlonPoint = new LatLonPoint(point.latitude,
				point.longitude);
		RegeocodeQuery mRegeocodeQuery = new RegeocodeQuery(
				latlonPoint, 200f, GeocodeSearch.AMAP);
		
		GeocodeSearch regeocodeSearch = new GeocodeSearch(this);
		regeocodeSearch
				.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
					@Override
					public void onRegeocodeSearched(RegeocodeResult result,
							int rCode) {
						if (result == null || result.getRegeocodeAddress() == null
								|| result.getRegeocodeAddress().getFormatAddress() == null) {
							return;
						}
						String addr = result.getRegeocodeAddress()
								.getFormatAddress();
						// This local city shadows the field, so the search city does not change
						// here.
						String city = result.getRegeocodeAddress().getCity();

						String ranStr = addr.length() >= 9 ? addr.substring(9) : addr;
						addressEdit.setText(city + ranStr);
						LogUtil.info("italk","regeocodeResult regeocodeResult: " + ranStr);
					}

					@Override
					public void onGeocodeSearched(GeocodeResult result, int rCode) {}
				});

		regeocodeSearch.getFromLocationAsyn(mRegeocodeQuery);
	}
	
	/**
	 * Redraws the edited rail from `rail`: the old circle is removed and a blue one is drawn at
	 * the current radius, then the marker is replaced. A pin anchored at its bottom centre is used
	 * while the name field is empty, otherwise a label centred on the point. rail.radius must hold
	 * a parseable integer string.
	 */
	final void refreshOverlay() {
		if (radiusCircle != null) {
			radiusCircle.remove();
		}
		int radius = Integer.parseInt(rail.getRadius());
		final LatLng latLng = new LatLng(rail.latitude.doubleValue(),rail.longitude.doubleValue());
		CircleOptions circleOption = new CircleOptions().center(latLng)
				.radius(radius).strokeWidth(2).strokeColor(0xff00aaff)
				.fillColor(0x3f00aaff);
		radiusCircle = aMap.addCircle(circleOption);
		
		if (StringUtil.isEmpty(nameEdit.getText().toString())) {
			if (nameMarker != null) {
				nameMarker.remove();
			}
			BitmapDescriptor des = BitmapDescriptorFactory
					.fromResource(R.drawable.location);

			MarkerOptions ops = new MarkerOptions().position(latLng)
					.icon(des).draggable(false).anchor(0.5f, 1);
			nameMarker = aMap.addMarker(ops);
		} else {
			if (nameMarker != null) {
				nameMarker.remove();
			}
			// The name field is tested above but rail.railName here; when it is empty no marker is
			// drawn, because the old one was already removed.
			if (rail.getRailName() != null
					&& !rail.getRailName().equals("")) {
				
				TextView ctv = new TextView(this);
				ctv.setText(rail.getRailName());
				ctv.setTextSize(18);
				ctv.setTextColor(getResources().getColor(
						R.color.rail_radius_color2));
				ctv.setBackgroundResource(R.color.transparent);
				BitmapDescriptor des2 = BitmapDescriptorFactory.fromView(ctv);
				MarkerOptions ops2 = new MarkerOptions().position(latLng)
						.icon(des2).draggable(false).anchor(0.5f, 0.5f);
				nameMarker = aMap.addMarker(ops2);
			}
		}
	}

	/**
	 * The lifecycle calls here and below are forwarded to the MapView, which needs them to manage
	 * its map.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Unregisters so socket replies stop reaching this screen.
		SocketManager.getInstance().removeListener(this);
	}

	@Override
	public void onPoiItemSearched(PoiItem item, int rCode) {

	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Each search's places replace the previous ones, one place or none included.
		if (result != null && result.getPois() != null) {
			poiItems = result.getPois();
		}
		if (suggestions != null && suggestions.size() > 0) {
			suggestions.clear();
			suggestionAdapter.notifyDataSetChanged();
		}
		if (poiItems != null && poiItems.size() > 0) {
			for (int i = 0; i < poiItems.size(); i++) {
				// Each suggestion reads "city  district  title", in the same order as poiItems.
				suggestions.add(poiItems.get(i).getCityName() + "  " + poiItems.get(i).getAdName() + "  " + poiItems.get(i).getTitle());
			}
			suggestionAdapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes poiItems and suggestions in parallel; a place without coordinates is
		// refused with a toast.
		if (poiItems.get(position).getLatLonPoint() == null) {
			showToast(R.string.location_no_message);
		} else {
			// Set before setText so the chosen text starts no new search.
			skipSearch = true;
			addressEdit.setText(suggestions.get(position));
			addressEdit.setSelection(addressEdit.getText().length());
			suggestionList.setVisibility(View.GONE);
			rail.latitude = poiItems.get(position).getLatLonPoint().getLatitude();
			rail.longitude = poiItems.get(position).getLatLonPoint().getLongitude();
			LatLng latLng= new LatLng(poiItems.get(position).getLatLonPoint().getLatitude(),poiItems.get(position).getLatLonPoint().getLongitude());
			aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
			refreshOverlay();
			// Cleared after use; poiItems keeps the old places until the next search replaces
			// them.
			suggestions.clear();
			suggestionAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
		// result 为 1 表示操作成功
		if (message.code != 0){
			return ;
		}
		if (message.opName.equals("italk.rsp_device_fence_oper")) {
			// The dialog is hidden for every fence reply, whether or not it succeeded.
			hideProgressDialog();
			boolean result = false;
			ITalkNetBaseStruct.RailOperRsp railOperRsp = (ITalkNetBaseStruct.RailOperRsp) message;
			if (railOperRsp != null && railOperRsp.result == 1) {
				
				LogUtil.info("italk","SetRail deviceId:" + railOperRsp.deviceId + " mWatchUserId:" + watchUserId);
				// Only replies for this screen's watched user are applied.
				if (railOperRsp.deviceId == watchUserId.intValue()) {
					// An add goes through CacheManager.updateRail; a modify writes the rail row
					// directly.
					if (railOperRsp.opType == 0){
						if (railOperRsp.railInfo != null){
							result = database.updateRail(railOperRsp.railInfo, watchUserId);
						}
					}else if (railOperRsp.opType == 1 && railOperRsp.railInfo != null){
						RailData railInfo = railOperRsp.railInfo;
						if (railInfo.getRailName() != null && !railInfo.getRailName().equals("")) {
							// A null address is stored as an empty string.
							if (railInfo.getAddress() == null) {
								railInfo.address = "";
							}
							ContentValues values = new ContentValues();
							values.put("watch_userid", railInfo.watchUserId);
							values.put("app_userid", railInfo.railAppUserId);
							values.put("rail_name", railInfo.getRailName());
							values.put("radius", railInfo.getRadius());
							values.put("address", railInfo.getAddress());
							values.put("lat", railInfo.latitude);
							values.put("lng", railInfo.longitude);
							// The cached row is matched by railid; the reply's id must equal the
							// stored one.
							CacheManager.db.update("rail", values, "railid = ?", new String[]{railInfo.railId});
							result = true;
						} else {
							ToastUtil.show(database.context, "围栏名不能为空。");
							result = false;
						}
					}
					// The screen closes only after the cache was updated, and stays open on
					// failure.
					if (result){
						finish();
					}
				}
				
			}
		}

	}
}
