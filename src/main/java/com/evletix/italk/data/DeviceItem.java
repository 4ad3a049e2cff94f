package com.evletix.italk.data;

/**
 * 续费列表里的一台设备：编号、名称、图标、到期日和它可选的计费类别
 */
public class DeviceItem {
	public int deviceId;
	public int ownerId;
	public String name;
	/**
	 * 到期日的文字
	 */
	public String alias;
	public String icon;
	/**
	 * 这台设备可用的计费点类别，对应 FeePoint.pointType
	 */
	public int type;
	/**
	 * 到期状态：2 已到期，1 即将到期，其他为正常
	 */
	public int status;
	public String extra;
}
