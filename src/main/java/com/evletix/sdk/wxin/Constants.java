/*
 * Holds the WeChat notify URL on port 8989 of the configured host, built when the class loads, and
 * four negative error codes from -10000 to -10003.
 */
package com.evletix.sdk.wxin;

import com.evletix.italk.util.AppConfig;

public class Constants {

	public static final String NOTIFYURL	 = "http://" + AppConfig.serverHost + ":8989/imorder/weixin";
	
	public static final int ERROR_CODE_WXAPPID_NULL= -10000;
	public static final int ERROR_CODE_WXMCH_ID_NULL= -10001;
	public static final int ERROR_CODE_API_KEY_NULL= -10002;
	public static final int ERROR_CODE_WXIN_UNINSTALL= -10003;

}
