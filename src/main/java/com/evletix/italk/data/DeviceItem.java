package com.evletix.italk.data;

/**
 * 续费列表里的一台设备：编号、名称、图标、到期状态和它可选的计费类别
 */
public class DeviceItem {
	public int deviceId;
	public int ownerId;
	public String name;
	public String title;
	public String alias;
	public String icon;
	public String iconUrl;
	public int type;
	public int status;
	public String extra;
	/**
	 * 到期状态：2 已到期，1 即将到期，其他为正常
	 */
	public int expireState;
	public String expireText;
	/**
	 * 这台设备可用的计费点类别，对应 FeePoint.categoryId
	 */
	public int feePointId;
}
