/*
 * Version-check reply. It does not extend BaseRsp, and its result is a boxed Integer, so a reply
 * without a result leaves it null.
 */
package com.evletix.italk.data.api;

import com.litesuits.http.request.param.HttpParamModel;

/**
 * 版本检查结果：result 为空表示没有结果，0 不需更新，1 有新版，2 须强制更新；url 为新版安装包地址
 */
public class CheckVersionRsp implements HttpParamModel {
	private Integer result;
	private String version;
	private String update_tips;
	private String url;

	public Integer getResult() {
		return result;
	}

	public String getVersion() {
		return version;
	}

	public String getUpdateTips() {
		return update_tips;
	}

	public String getUrl() {
		return url;
	}
}
