/*
 * Coordinates and time are kept as strings, and position is a boxed Integer that can be null.
 */
package com.evletix.italk.data;

/**
 * 轨迹图上一个标记点的附加数据：坐标、定位时间和它在轨迹中的序号
 */
public class MarkerTag {
	public String lat;
	public String lng;
	public String time;
	public Integer position;
}
