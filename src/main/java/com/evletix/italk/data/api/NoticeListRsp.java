/*
 * Reply for the notice list. notices stays null when the body has no such field.
 */
package com.evletix.italk.data.api;

import com.evletix.italk.data.NoticeData;

import java.util.List;

/**
 * 资讯列表：result 为 1 时 notices 是服务器上的资讯，新的在前
 */
public class NoticeListRsp extends BaseRsp {
	private List<NoticeData> notices;

	public List<NoticeData> getNotices() {
		return notices;
	}
}
