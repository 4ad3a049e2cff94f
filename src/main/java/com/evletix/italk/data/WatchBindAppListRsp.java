/*
 * Adds a list of WatchAppInfo entries to BaseRsp; each entry is a set of public fields, and
 * WatchAppInfo is also a Comparator that puts the current session user first.
 */
package com.evletix.italk.data;

import com.litesuits.http.request.param.HttpParamModel;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.data.api.BaseRsp;

import java.util.ArrayList;
import java.util.Comparator;

/**
 *  功能描述：app列表
 */
public class WatchBindAppListRsp extends BaseRsp
{
	private ArrayList<WatchAppInfo>	bind_list;
	
	public ArrayList<WatchAppInfo> getBindList()
	{
		return bind_list;
	}

	public void setBindList(ArrayList<WatchAppInfo> wdApplist)
	{
		this.bind_list = wdApplist;
	}

	public static class WatchAppInfo implements HttpParamModel, Comparator<WatchAppInfo>
	{
		public String app_mobile;
		public Integer app_userid;
		public String beizhu;
		public boolean creator;
		public String head_url;
		public String nickname;
		@Override
		public int compare(WatchAppInfo lhs, WatchAppInfo rhs)
		{
			// Puts the entry whose app_userid equals UserSession's userId ahead of the other; any
			// other pair compares as 0, so a stable sort keeps their order. app_userid is unboxed,
			// so a null value throws NullPointerException.
			int userID=UserSession.getInstance().userId;
			if(lhs.app_userid==userID) return -1;
			if(rhs.app_userid==userID) return 1;
			return 0;
		}
	}

}
