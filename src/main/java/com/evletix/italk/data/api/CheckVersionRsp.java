package com.evletix.italk.data.api;

import com.litesuits.http.request.param.HttpParamModel;

/**
 * 版本检查结果：result 为空表示没有结果，0 不需更新，1 有新版，2 须强制更新
 */
public class CheckVersionRsp implements HttpParamModel {
	private Integer result;
	private String version;
	private int update_tips;

	public Integer getResult() {
		return result;
	}

	public String getVersion() {
		return version;
	}

	public int getUpdateTips() {
		return update_tips;
	}
}
