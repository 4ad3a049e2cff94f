/*
 * Base class for replies. Subclasses add fields, and values arrive only by parsing because there
 * are no setters.
 */
package com.evletix.italk.data.api;

import com.litesuits.http.request.param.HttpParamModel;

/**
 * HTTP 接口返回的公共部分：result 为结果码，errMsg 为出错说明
 */
public class BaseRsp implements HttpParamModel {
	private int result;
	private String errMsg;

	public int getResult() {
		return result;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
