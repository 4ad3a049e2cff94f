/*
 * Holds one location fix (latitude, longitude, precision, time and location type), plus start and
 * end times and a list of extra MoreTime points. Coordinates are stored as given and converted
 * from GPS with the AMap CoordinateConverter each time getLat or getLng is read. GetDistance gives
 * the great-circle distance in metres between two points, and getType and getPrecision return
 * defaults when their fields were never set.
 */
package com.evletix.italk.data;

import android.content.Context;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.CoordinateConverter.CoordType;
import com.amap.api.maps.model.LatLng;
import com.litesuits.http.request.param.HttpParamModel;
import com.evletix.italk.FWApplication;

import java.util.ArrayList;

public class LbsGps implements HttpParamModel {
	/**
	 * The source system that getLat and getLng pass to convert, so the stored lat and lgp are read
	 * as GPS coordinates.
	 */
	public static final CoordType COORD_TYPE = CoordType.GPS;
	public static final int LBS_TYPE_GPS = 1;
	/**
	 * Equatorial radius in metres; GetDistance multiplies the central angle by it to get metres.
	 */
	private static final double EARTH_RADIUS = 6378137.0;
	public static final int LBS_TYPE_BS = 2;
	public static final int LBS_TYPE_UNKNOWN = 3;
	/**
	 * 位置类型 格式：Integer 0:wifi定位 1:GPS定位 2:基站定位 3:未知
	 */
	public static final int LBS_TYPE_WIFI = 0;
	public static final int MAP_TYPE = 1;
	/**
	 * Holds the longitude: getLng and setLng read and write this field.
	 */
	private Double lgp;
	private Double lat;
	private String start_time;
	private String end_time;
	private int position;
	/**
	 * 多位置点
	 */
	private ArrayList<MoreTime> more_times;

	/**
	 * @see LbsGps#LBS_TYPE_BS,{@link #LBS_TYPE_GPS},{@link #LBS_TYPE_UNKNOWN},
	 *      {@link #LBS_TYPE_WIFI}
	 */
	private Integer type;
	/**
	 * 实际位置与地图中的位置距离，单位：米
	 */
	private Integer precision;
	/**
	 * 最高位置精度
	 */
	private Integer max_precision;
	/**
	 * 定位时间
	 */
	private String loc_time;

	/**
	 * Integer.valueOf throws NumberFormatException for a null or non-numeric precision string;
	 * type stays null here, so getType reports LBS_TYPE_UNKNOWN.
	 */
	public LbsGps(Double lat, Double lgp, String precision, String time) {
		this.lat = lat;
		this.lgp = lgp;
		this.precision = Integer.valueOf(precision);
		this.loc_time = time;
	}

	public LbsGps(Double lat, Double lgp, String precision, String time,
			int type) {
		this.lat = lat;
		this.lgp = lgp;
		this.precision = Integer.valueOf(precision);
		this.loc_time = time;
		this.type = type;
	}

	/**
	 * 计算两点间的距离
	 * 
	 * @param lng1 第一个点的经度
	 * @param lat1 第一个点的纬度
	 * @param lng2 第二个点的经度
	 * @param lat2 第二个点的纬度
	 * @return 点1至点2的距离(保留四位小数)
	 */
	public static double GetDistance(double lng1, double lat1, double lng2,
			double lat2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		// 两点的纬度之差
		double a = radLat1 - radLat2;
		// 两点的经度之差
		double b = rad(lng1) - rad(lng2);
		// Haversine formula giving the central angle in radians; note the longitude comes first in
		// the parameters. Example: two points one degree of latitude apart on the same meridian
		// give a = 0.0174533 and b = 0, so s = 0.0174533, which becomes 111319.4908 metres after
		// multiplying and rounding.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 10000) / 10000.0; // 四舍五入
		return s;
	}

	public static LatLng convert(LatLng p, CoordType t) {
		Context con = FWApplication.getAppContext();
		// Builds a new converter on each call with the Context from FWApplication.getAppContext,
		// so that context must already be available.
		CoordinateConverter converter = new CoordinateConverter(con);
		converter.from(t);
		converter.coord(p);
		// 执行转换操作
		LatLng desLatLng = converter.convert();
		return desLatLng;
	}

	/**
	 * 
	 * @param d 角度
	 * @return 返回弧度值
	 */
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	public String getEnd_time() {
		return end_time;
	}

	public Double getLat() {
		// Runs a full conversion on each call, so reading both getLat and getLng converts twice;
		// lat and lgp must both be set, since unboxing a null Double throws NullPointerException.
		return convert(new LatLng(lat, lgp), COORD_TYPE).latitude;
	}

	public Double getLng() {
		return convert(new LatLng(lat, lgp), COORD_TYPE).longitude;
	}

	public Integer getMaxPrecision() {
		return max_precision;
	}

	public ArrayList<MoreTime> getMoreTimes() {
		// Creates and stores an empty list on first use, so points added to the returned list stay
		// on this object.
		if (more_times == null)
			more_times = new ArrayList<MoreTime>();
		return more_times;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * @return 返回精度，单位米
	 */
	public Integer getPrecision() {
		return precision == null ? 0 : precision;
	}

	public String getStart_time() {
		return start_time;
	}

	public String getTime() {
		return loc_time;
	}

	/**
	 * 位置类型 格式：Integer 0:wifi定位 1:GPS定位 2:基站定位 3:未知
	 */
	public Integer getType() {
		return type == null ? LBS_TYPE_UNKNOWN : type;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public void setLat(String lat) {
		// Double.valueOf throws NumberFormatException for text that is not a number and
		// NullPointerException for null.
		this.lat = Double.valueOf(lat);
	}

	public void setLng(String lng) {
		this.lgp = Double.valueOf(lng);
	}

	public void setMaxPrecision(Integer prec2) {
		this.max_precision = prec2;
	}

	public void setMoreTime(ArrayList<MoreTime> more_times) {
		this.more_times = more_times;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setStart_time(String mTrace) {
		this.start_time = mTrace;
	}

	public void setTime(String mTrace) {
		this.loc_time = mTrace;
	}

	@Override
	public String toString() {
		// Prints the stored lat and lgp, not the converted values that getLat and getLng return.
		return "LbsGps{" + "type=" + type + ", loc_time='" + loc_time + '\''
				+ ", lgp=" + lgp + ", lat=" + lat + ", precision=" + precision
				+ '}';
	}

	/**
	 * An extra location point with its own start and end times, position, precision and time; its
	 * getters return the fields with no defaults.
	 */
	public static class MoreTime implements HttpParamModel {
		private String more_start_time;
		private String more_end_time;

		private int more_position;
		private Integer precision;
		private String time;

		public String getMore_end_time() {
			return more_end_time;
		}

		public int getMore_position() {
			return more_position;
		}

		public String getMore_start_time() {
			return more_start_time;
		}

		public Integer getPrecision() {
			return precision;
		}

		public String getTime() {
			return time;
		}

		public void setMore_end_time(String more_end_time) {
			this.more_end_time = more_end_time;
		}

		public void setMore_position(int more_position) {
			this.more_position = more_position;
		}

		public void setMore_start_time(String more_start_time) {
			this.more_start_time = more_start_time;
		}

		public void setPrecision(Integer precision) {
			this.precision = precision;
		}

		public void setTime(String time) {
			this.time = time;
		}
	}
}
