/*
 * Groups four request types for a watch's contact list; each extends BaseMessage and only carries
 * public fields for the caller to fill.
 */
package com.evletix.italk.socket;

import java.util.ArrayList;
import java.util.List;

/**
 * 手表通讯录的请求。MessageEncoder 没有它们的编码，发出时什么也不写。
 */
public final class WatchChatNetBaseStruct {

	public final static class ControlWatchAddAppFriendReq extends ITalkNetBaseStruct.BaseMessage {
		public int appUserId;
		public int wacthUserId;
		public int friendUserId;
		public String markname;
		public String phoneNum;
		public String verifyMsg;
		public String friendPinYin;
		public String watchPinYin;
	}

	public final static class ControlWatchAddPhoneFriendReq extends ITalkNetBaseStruct.BaseMessage {
		public int appUserId;
		public int wacthUserId;
		/**
		 * Starts empty rather than null, so callers can add applicants directly.
		 */
		public List<ITalkNetBaseStruct.ApplicantMessage> applicants = new ArrayList<ITalkNetBaseStruct.ApplicantMessage>();
	}

	public final static class DelWatchFriendReq extends ITalkNetBaseStruct.BaseMessage {
		public int appUserId;
		public int wacthUserId;
		public int friendUserId;
		public String phonenum;
	}

	public final static class GetWatchFriendListReq extends ITalkNetBaseStruct.BaseMessage {
		public int appUserId;
		public int wacthUserId;
		public int version;
	}
}
