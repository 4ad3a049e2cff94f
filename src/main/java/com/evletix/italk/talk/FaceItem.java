package com.evletix.italk.talk;

/**
 * 一个表情：key 是发送的文字代码如 "[微笑]"，value 是图片的 drawable 名如 "face01"
 */
public class FaceItem {
	public String key;
	public String value;
	/**
	 * 0 为内置表情（图片取 drawable value + "_p"）
	 */
	public int type;
}
