/*
 * Adds one head_url string to BaseRsp, read and written through getHeadUrl and setHeadUrl.
 */
package com.evletix.italk.data;

import com.evletix.italk.data.api.BaseRsp;

/**
 *  功能描述：设置头像返回
 */
public class SetHeadIconRsp extends BaseRsp
{
	private String head_url;

	public String getHeadUrl()
	{
		return head_url;
	}

	public void setHeadUrl(String headUrl)
	{
		this.head_url = headUrl;
	}

	
}
