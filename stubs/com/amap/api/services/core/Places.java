package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in for the AMap search module, whose servers can't be had here: a small local
 * table of places that reverse geocoding and POI search answer from. Its points are in the map's
 * coordinates (what LbsGps.convert makes of a watch's GPS fix): around the stand-in watches'
 * walks in stubs/standin/watches.json, and the app's default city.
 */
public final class Places {
	private static final String BJ = "北京市";
	private static final String SH = "上海市";

	static final PoiItem[] TABLE = {
		new PoiItem("天安门广场", "东长安街", BJ, BJ, "东城区", "东华门街道", 39.9055, 116.3976),
		new PoiItem("东长安街口", "东长安街", BJ, BJ, "东城区", "东华门街道", 39.9054, 116.4133),
		new PoiItem("王府井步行街", "王府井大街", BJ, BJ, "东城区", "王府井街道", 39.9113, 116.4182),
		new PoiItem("南河沿大街", "南河沿大街", BJ, BJ, "东城区", "东华门街道", 39.9100, 116.4092),
		new PoiItem("北池子大街", "北池子大街", BJ, BJ, "东城区", "东华门街道", 39.9176, 116.4036),
		new PoiItem("东华门", "东华门大街", BJ, BJ, "东城区", "东华门街道", 39.9150, 116.4036),
		new PoiItem("故宫博物院", "景山前街4号", BJ, BJ, "东城区", "景山街道", 39.9163, 116.3972),
		new PoiItem("景山公园", "景山西街44号", BJ, BJ, "西城区", "景山街道", 39.9243, 116.3970),
		new PoiItem("中山公园", "中华路4号", BJ, BJ, "东城区", "东华门街道", 39.9097, 116.3943),
		new PoiItem("人民广场", "人民大道", SH, SH, "黄浦区", "南京东路街道", 31.2286, 121.4780),
		new PoiItem("南京路步行街", "南京东路", SH, SH, "黄浦区", "南京东路街道", 31.2355, 121.4800),
		new PoiItem("西湖风景区", "北山街", "浙江省", "杭州市", "西湖区", "北山街道", 30.2590, 120.1490),
		new PoiItem("武林广场", "武林广场1号", "浙江省", "杭州市", "拱墅区", "武林街道", 30.2745, 120.1632),
	};

	private Places() {
	}

	/** Metres between two points (haversine on a 6378137 m sphere). */
	static double distance(LatLonPoint a, LatLonPoint b) {
		double la1 = Math.toRadians(a.getLatitude());
		double la2 = Math.toRadians(b.getLatitude());
		double dLat = la1 - la2;
		double dLng = Math.toRadians(a.getLongitude() - b.getLongitude());
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * Math.asin(Math.sqrt(h)) * 6378137.0;
	}

	/** The places within radius metres of p, nearest first. */
	public static List<PoiItem> near(final LatLonPoint p, double radius) {
		List<PoiItem> out = new ArrayList<PoiItem>();
		for (PoiItem item : TABLE) {
			if (distance(p, item.point) <= radius) {
				out.add(item);
			}
		}
		Collections.sort(out, new Comparator<PoiItem>() {
			@Override
			public int compare(PoiItem a, PoiItem b) {
				return Double.compare(distance(p, a.point), distance(p, b.point));
			}
		});
		return out;
	}

	/** The nearest place within 50 km of p, whose area p is taken to lie in; null if none. */
	public static PoiItem area(LatLonPoint p) {
		List<PoiItem> around = near(p, 50000);
		return around.isEmpty() ? null : around.get(0);
	}

	/** Province, city, district, township and street, run together as one address line. */
	public static String formatAddress(PoiItem item) {
		return item.province + item.city + item.district + item.township + item.snippet;
	}

	/**
	 * The places whose name, street or district holds the keyword, in the city when cityLimit is
	 * set (a city matches by its name with or without the trailing 市), one page of them.
	 */
	public static ArrayList<PoiItem> search(String keyword, String city, boolean cityLimit, int pageSize, int pageNum) {
		ArrayList<PoiItem> found = new ArrayList<PoiItem>();
		String c = city == null ? "" : city.replace("市", "");
		for (PoiItem item : TABLE) {
			boolean inCity = !cityLimit || c.isEmpty() || item.city.startsWith(c);
			if (inCity && (item.title.contains(keyword) || item.snippet.contains(keyword)
					|| item.district.contains(keyword))) {
				found.add(item);
			}
		}
		int from = Math.min(found.size(), pageSize * pageNum);
		return new ArrayList<PoiItem>(found.subList(from, Math.min(found.size(), from + pageSize)));
	}
}
