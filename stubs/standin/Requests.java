// Stand-in back end (the app's socket and HTTP server, which can't be had here): the named socket requests.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import proto.DeviceProto;
import proto.FriendProtos;
import proto.GroupProtos;
import proto.ItalkProtos;
import proto.LoginProtos;
import proto.MessageProto;
import proto.MessageProtos;
import proto.MemberProto;
import proto.PresenceProto;
import proto.PresenceProtos;
import proto.UserProto;
import proto.UserProtos;

/**
 * Answers each italk.req_X with italk.rsp_X, computed from BackEnd's state, and sends the notices
 * that a change means to the other users concerned. Replies put success where the app's reader
 * looks for it (result, or user_id, group_id or device_id set to 1, as each reply's reader does).
 */
final class Requests {
	/** rsp_group_msg flags. */
	static final int NEW_GROUP = 1, REMOVED = 2, RENAMED = 3, LEFT = 4, CHANGED = 5, TEXT = 6, ENDED = 8;

	private final BackEnd b;
	private final SocketSide side;
	private final SocketSide.Conn c;
	private final BackEnd.User me;

	/** The requests of the user of connection c (or of user me, c null, for a call over HTTP). */
	Requests(BackEnd b, SocketSide side, SocketSide.Conn c, BackEnd.User me) {
		this.b = b;
		this.side = side;
		this.c = c;
		this.me = me;
	}

	static void answer(BackEnd b, SocketSide side, SocketSide.Conn c, String op, byte[] pb) {
		try {
			if ("italk.req_presence".equals(op)) {
				presence(b, side, c, PresenceProto.PresenceRequest.parseFrom(pb));
			} else if (c.userId != 0 && op.startsWith("italk.req_")) {
				new Requests(b, side, c, b.users.get(c.userId)).answer(op.substring("italk.req_".length()), pb);
			}
		} catch (InvalidProtocolBufferException e) {
			BackEnd.log(op + ": bad body " + e);
		}
	}

	// ---- building blocks

	private void reply(String name, MessageLite m) {
		c.send(Frames.named("italk.rsp_" + name, m.toByteArray()));
	}

	/** Sends a reply or notice to a user now, or keeps it for their next connection. */
	static void deliver(BackEnd b, SocketSide side, int userId, String name, MessageLite m) {
		byte[] frame = Frames.named("italk.rsp_" + name, m.toByteArray());
		if (!side.push(userId, frame)) {
			keep(b, userId, frame);
		}
	}

	/** Keeps a whole frame for a user's next connection (a message-list item of type 3). */
	static void keep(BackEnd b, int userId, byte[] frame) {
		BackEnd.User u = b.users.get(userId);
		if (u != null && u.type == 0) {
			u.pending.add(item(3, ByteString.copyFrom(frame)));
		}
	}

	private static MessageProtos.MessageItem item(int type, ByteString content) {
		return MessageProtos.MessageItem.newBuilder().setMsgType(type).setMsgId(0).setContent(content).build();
	}

	/** Sends a user all that was kept for them, as one rsp_messagelist. */
	static void sync(BackEnd.User u, SocketSide.Conn c) {
		MessageProtos.SyncDataMsg.Builder m = MessageProtos.SyncDataMsg.newBuilder();
		int id = 1;
		for (Object o : u.pending) {
			m.addMessages(((MessageProtos.MessageItem) o).toBuilder().setMsgId(id++));
		}
		u.pending.clear();
		c.send(Frames.named("italk.rsp_messagelist", m.build().toByteArray()));
	}

	/**
	 * A group notice (rsp_group_msg) to one user; content, when not empty, shows as a chat line, with
	 * the invite link (extra 1) unless it is a text said in the group.
	 */
	static void notice(BackEnd b, SocketSide side, int userId, BackEnd.Group g, int about, int flag, String content) {
		notice(b, side, userId, g, about, flag, content, content.isEmpty() || flag == TEXT ? 0 : 1);
	}

	static void notice(BackEnd b, SocketSide side, int userId, BackEnd.Group g, int about, int flag, String content,
			int extra) {
		if (b.users.get(userId).type != 0) {
			return;
		}
		GroupProtos.GroupMessageMsg.Builder m = GroupProtos.GroupMessageMsg.newBuilder().setMsgId(about)
				.setContent(content).setFlag(flag).setExtra(extra);
		if (g != null) {
			m.setGroup(groupItem(b, g)).setCount(watchOf(b, g)).addAllMemberIds(g.members);
		}
		deliver(b, side, userId, "group_msg", m.build());
	}

	/** The same notice to every member of a group but one. */
	private void noticeAll(BackEnd.Group g, int except, int about, int flag, String content) {
		for (int id : new ArrayList<Integer>(g.members)) {
			if (id != except) {
				notice(b, side, id, g, about, flag, content);
			}
		}
	}

	/** The watch whose family group this is, or 0. */
	private static int watchOf(BackEnd b, BackEnd.Group g) {
		for (int id : g.members) {
			if (b.users.get(id).type == 1) {
				return id;
			}
		}
		return 0;
	}

	static GroupProtos.GroupItem groupItem(BackEnd b, BackEnd.Group g) {
		return GroupProtos.GroupItem.newBuilder().setGroupId(g.id).setGroupType(g.type).setName(g.name)
				.setMasterId(g.master).setEndTime(g.endTime.isEmpty() ? 0 : seconds(g.endTime))
				.setEndFlag(BackEnd.expired(g) ? 1 : 0).build();
	}

	/** A yyyyMMdd day as the app reads an end time: seconds at the day's start (an int32, so before 2038). */
	private static int seconds(String day) {
		try {
			return (int) (new SimpleDateFormat("yyyyMMdd").parse(day).getTime() / 1000L);
		} catch (ParseException e) {
			return 0;
		}
	}

	/** A user as another sees them: their mark name for it, and for a watch its family group. */
	private FriendProtos.FriendItem friendItem(BackEnd.User u) {
		String mark = me.friends.get(u.id);
		FriendProtos.FriendItem.Builder f = FriendProtos.FriendItem.newBuilder().setUserId(u.id).setNickname(u.nickname)
				.setMarkName(mark == null ? "" : mark).setIconUrl(u.headUrl).setPhone(u.phone == null ? "" : u.phone)
				.setType(u.type);
		if (u.type == 1) {
			f.setGroupId(u.homeGroup).setHomeGroupId(u.homeGroup).setAdminGroupId(u.homeGroup).setBindUserId(u.master)
					.setBindType(bindType(u));
		}
		return f.build();
	}

	/** 0 for a watch whose admin this user is (its service can be moved, to or from it), else 1. */
	private int bindType(BackEnd.User watch) {
		return watch.master == me.id ? 0 : 1;
	}

	private BackEnd.Group group(int id) {
		BackEnd.Group g = b.groups.get(id);
		return g != null && g.members.contains(me.id) ? g : null;
	}

	/** A watch that this user has bound, or null. */
	private BackEnd.User myWatch(long id) {
		BackEnd.User w = b.watch((int) id);
		return side.boundTo(me.id, w) ? w : null;
	}

	// ---- presence

	private static void presence(BackEnd b, SocketSide side, SocketSide.Conn c, PresenceProto.PresenceRequest in) {
		BackEnd.User u = b.users.get(in.getUserId());
		boolean ok = u != null && u.type == 0 && !u.sessionKey.isEmpty()
				&& (in.getSession().equals(u.sessionKey) || in.getSession().equals(u.token));
		PresenceProtos.PresenceMsg.Builder m = PresenceProtos.PresenceMsg.newBuilder()
				.setLastTime((int) (System.currentTimeMillis() / 1000L));
		if (!ok) {
			c.send(Frames.named("italk.rsp_presence", m.setUserId(0).setStatus("session invalid, log in again").build()
					.toByteArray()));
			return;
		}
		SocketSide.Conn old = side.online.get(u.id);
		if (old != null && old != c) {
			old.send(Frames.named("italk.rsp_user_relogin", LoginProtos.ReloginMsg.newBuilder().setResult(1).build()
					.toByteArray()));
		}
		c.userId = u.id;
		side.online.put(u.id, c);
		BackEnd.log("user " + u.id + " online");
		c.send(Frames.named("italk.rsp_presence", m.setUserId(1).setStatus("").setToken(u.token)
				.setSecret(BackEnd.newKey()).setLoginType(0).build().toByteArray()));
		Requests r = new Requests(b, side, c, u);
		// the reader turns the notice's time from epoch seconds into yyyyMMddHHmmss
		String now = String.valueOf(System.currentTimeMillis() / 1000L);
		for (int id : u.friends.keySet()) {
			BackEnd.User w = r.myWatch(id);
			if (w != null && serviceState(w) > 0 && b.renewNoticed.add(u.id + ":" + w.id + ":" + BackEnd.today())) {
				u.pending.add(item(2, MessageProtos.RenewNoticeMsg.newBuilder().setTitle("Service renewal")
						.setDesc(w.nickname + (serviceState(w) == 2 ? "'s service ended on " : "'s service ends on ")
								+ until(w)).setData("").setTime(now).setDeviceUserId(w.id).build().toByteString()));
			}
		}
		sync(u, c);
		for (int id : u.friends.keySet()) {
			BackEnd.User w = r.myWatch(id);
			if (w != null) {
				r.reply("device_fence", r.fences(w));
			}
		}
	}

	// ---- the requests of a logged-in user

	private void answer(String op, byte[] pb) throws InvalidProtocolBufferException {
		switch (op) {
		case "heart":
		case "presence_group":
			break;
		case "messagelist":
			MessageProto.MessageListRequest.parseFrom(pb);
			sync(me, c);
			break;
		case "contacts":
			contacts();
			break;
		case "searchuser":
			searchUser(UserProto.SearchUserRequest.parseFrom(pb).getSearchName());
			break;
		case "addfriend":
			UserProto.AddFriendRequest add = UserProto.AddFriendRequest.parseFrom(pb);
			addFriend(add.getDestUserId(), add.getValidateInfo());
			break;
		case "agreeaddfriend":
			agreeFriend(UserProto.AgreeAddFriendRequest.parseFrom(pb).getDestUserId());
			break;
		case "delfriend":
			delFriend(UserProto.DelFriendRequest.parseFrom(pb).getDestUserId());
			break;
		case "updatefriend":
			UserProto.UpdateFriendRequest mark = UserProto.UpdateFriendRequest.parseFrom(pb);
			boolean isFriend = me.friends.containsKey(mark.getDestUserId());
			if (isFriend) {
				me.friends.put(mark.getDestUserId(), mark.getNoteName());
			}
			reply(op, UserProtos.SessionMsg.newBuilder().setUserId(isFriend ? 1 : 0).setToken(me.token).build());
			break;
		case "updateuser":
			me.nickname = UserProto.UpdateUserRequest.parseFrom(pb).getNickname();
			reply(op, UserProtos.UpdateUserMsg.newBuilder().setResult(1).setMsg("").build());
			break;
		case "searchnearuser":
			searchNear(UserProto.SearchNearUserRequest.parseFrom(pb).getScope());
			break;
		case "upload_appgps":
			UserProto.UploadAppGpsRequest gps = UserProto.UploadAppGpsRequest.parseFrom(pb);
			me.lat = gps.getLatitude();
			me.lng = gps.getLongitude();
			break;
		case "creategroup":
			UserProto.CreateGroupRequest create = UserProto.CreateGroupRequest.parseFrom(pb);
			createGroup(create.getGroupName(), create.getMemberIdsList());
			break;
		case "addgroupmember":
			UserProto.AddGroupMemberRequest more = UserProto.AddGroupMemberRequest.parseFrom(pb);
			addMembers(group(more.getGroupId()), more.getMemberIdsList());
			break;
		case "groupmember":
			groupMembers(UserProto.GroupMemberRequest.parseFrom(pb).getGroupId());
			break;
		case "exitgroup":
			BackEnd.Group left = group(UserProto.ExitGroupRequest.parseFrom(pb).getGroupId());
			List<Integer> watches = left == null ? new ArrayList<Integer>() : leave(left, me.id, LEFT);
			reply(op, UserProtos.ExitGroupMsg.newBuilder().setResult(left == null ? 0 : 1)
					.setMsg(left == null ? "not a member" : "").addAllMemberIds(watches).setGroupId(left == null ? 0 : 1)
					.build());
			break;
		case "delgroupmember":
			UserProto.DelGroupMemberRequest del = UserProto.DelGroupMemberRequest.parseFrom(pb);
			delMember(group(del.getGroupId()), del.getUserId());
			break;
		case "updategroupname":
			UserProto.UpdateGroupNameRequest rename = UserProto.UpdateGroupNameRequest.parseFrom(pb);
			BackEnd.Group named = group(rename.getGroupId());
			if (named != null) {
				named.name = rename.getGroupName();
				noticeAll(named, me.id, me.id, RENAMED, me.nickname + " renamed the group to " + named.name);
			}
			reply(op, UserProtos.GroupNameMsg.newBuilder().setGroupId(named == null ? 0 : 1)
					.setGroupName(rename.getGroupName()).build());
			break;
		case "update_membernotename":
			MemberProto.UpdateMemberNoteNameRequest note = MemberProto.UpdateMemberNoteNameRequest.parseFrom(pb);
			BackEnd.Group in = group(note.getGroupId());
			if (in != null) {
				in.notes.put(me.id, note.getNickname());
			}
			reply(op, GroupProtos.MemberNoteMsg.newBuilder().setUserId(in == null ? 0 : 1).setNote("").build());
			break;
		case "upload_headimg":
			UserProto.UploadHeadImgRequest head = UserProto.UploadHeadImgRequest.parseFrom(pb);
			BackEnd.User owner = head.getDeviceId() == me.id ? me : myWatch(head.getDeviceId());
			String oldUrl = owner == null ? "" : owner.headUrl;
			if (owner != null) {
				String file = owner.id + "-" + b.images.size() + ".jpg";
				b.images.put(file, head.getHeadImg().toByteArray());
				owner.headUrl = "http://" + b.host + ":9039/dev_manage/head/" + file;
			}
			reply(op, UserProtos.ModifyNameMsg.newBuilder().setUserId(owner == null ? 0 : 1).setOldName(oldUrl)
					.setNewName(owner == null ? "" : owner.headUrl).build());
			break;
		case "shoppage":
			reply(op, UserProtos.ShopPageMsg.newBuilder().setId(b.shop.type).setName(b.shop.name)
					.setDescription(b.shop.description).build());
			break;
		default:
			watchRequest(op, pb);
		}
	}

	private void contacts() {
		UserProtos.ContactsMsg.Builder m = UserProtos.ContactsMsg.newBuilder().setResult(1).setMsg("").setUserId(me.id);
		for (int id : me.friends.keySet()) {
			m.addFriends(friendItem(b.users.get(id)));
		}
		for (BackEnd.Group g : b.groups.values()) {
			if (g.members.contains(me.id)) {
				m.addGroups(groupItem(b, g));
			}
		}
		reply("contacts", m.build());
	}

	/** By phone number or user number. */
	private void searchUser(String name) {
		BackEnd.User found = b.accounts.get(name);
		if (found == null && name.matches("\\d{1,9}")) {
			found = b.users.get(Integer.parseInt(name));
		}
		UserProtos.UserDetailMsg.Builder m = UserProtos.UserDetailMsg.newBuilder().setResult(found == null ? 0 : 1)
				.setMsg(found == null ? "no such user" : "");
		if (found != null) {
			m.setDetail(friendItem(found));
		}
		reply("searchuser", m.build());
	}

	/** The request reaches the other user as a message-list item of type 0. */
	private void addFriend(int to, String text) {
		BackEnd.User u = b.users.get(to);
		String why = u == null ? "no such user" : u.type != 0 ? "a watch is added by binding it"
				: to == me.id || me.friends.containsKey(to) ? "already friends" : null;
		if (why == null) {
			u.pending.add(item(0, MessageProtos.FriendVerifyMsg.newBuilder().setFriend(friendItem(me))
					.setVerifyMessage(text).build().toByteString()));
			if (side.online.containsKey(to)) {
				sync(u, side.online.get(to));
			}
			b.friendRequests.add(me.id + ">" + to);
		}
		reply("addfriend", UserProtos.AddFriendMsg.newBuilder().setResult(why == null ? 1 : 0)
				.setMsg(why == null ? "" : why).build());
	}

	/** Accepts a request that the other user sent; type and status name the request accepted. */
	private void agreeFriend(int from) {
		boolean asked = b.friendRequests.remove(from + ">" + me.id);
		BackEnd.User u = b.users.get(from);
		if (asked) {
			me.friends.put(from, "");
			u.friends.put(me.id, "");
			deliver(b, side, from, "msg_friend", FriendProtos.SendResultMsg.newBuilder().setResult(1).build());
		}
		reply("agreeaddfriend", UserProtos.FriendInfoMsg.newBuilder().setUserId(asked ? 1 : 0)
				.setNickname(asked ? u.nickname : "no such request").setType(from).setStatus(me.id).build());
	}

	private void delFriend(int id) {
		BackEnd.User u = b.users.get(id);
		boolean was = u != null && u.type == 0 && me.friends.remove(id) != null;
		if (was) {
			u.friends.remove(me.id);
			deliver(b, side, id, "msg_friend", FriendProtos.SendResultMsg.newBuilder().setResult(1).build());
		}
		reply("delfriend", UserProtos.UserNoteMsg.newBuilder().setUserId(was ? 1 : 0).setNote("").build());
	}

	/**
	 * Within 5 km of this user's last reported position: app users at their last reported
	 * position (scope 0), else watches at theirs now.
	 */
	private void searchNear(long scope) {
		UserProtos.UserSearchMsg.Builder m = UserProtos.UserSearchMsg.newBuilder().setResult(1).setMsg("");
		for (BackEnd.User u : b.users.values()) {
			BackEnd.Point at = u.type == 1 ? BackEnd.position(u) : null;
			double lat = at == null ? u.lat : at.lat;
			double lng = at == null ? u.lng : at.lng;
			if (u != me && u.type == (scope == 0 ? 0 : 1) && (lat != 0 || lng != 0)
					&& Math.hypot(lat - me.lat, (lng - me.lng) * Math.cos(Math.toRadians(me.lat))) * 111.2 < 5) {
				m.addUsers(friendItem(u));
			}
		}
		reply("searchnearuser", m.build());
	}

	private void createGroup(String name, List<Integer> memberIds) {
		BackEnd.Group g = b.newGroup(1, name, me.id);
		g.members.add(me.id);
		for (int id : memberIds) {
			if (b.users.containsKey(id) && !g.members.contains(id)) {
				g.members.add(id);
			}
		}
		noticeAll(g, -1, me.id, NEW_GROUP, me.nickname + " created the group " + name);
		reply("creategroup", UserProtos.CreateGroupMsg.newBuilder().setResult(1).setMsg("").setGroupId(g.id)
				.setEndTime(0).build());
	}

	private void addMembers(BackEnd.Group g, List<Integer> ids) {
		List<Integer> added = new ArrayList<Integer>();
		if (g != null && !BackEnd.expired(g)) {
			for (int id : ids) {
				BackEnd.User u = b.users.get(id);
				if (u != null && u.type == 0 && !g.members.contains(id)) {
					g.members.add(id);
					added.add(id);
					if (g.type == 0) {
						bindMember(u, b.users.get(watchOf(b, g)));
					}
				}
			}
		}
		for (int id : added) {
			String text = b.users.get(id).nickname + " joined";
			for (int member : g.members) {
				notice(b, side, member, g, id, added.contains(member) ? NEW_GROUP : CHANGED, text);
			}
		}
		reply("addgroupmember", UserProtos.UserNickMsg.newBuilder().setUserId(added.isEmpty() ? 0 : 1)
				.setNickname(added.isEmpty() ? "nobody added" : "").build());
	}

	/** Friends both ways with the watch of a family group the user joined. */
	private static void bindMember(BackEnd.User u, BackEnd.User watch) {
		u.friends.put(watch.id, "");
		watch.friends.put(u.id, "");
	}

	private void groupMembers(int id) {
		BackEnd.Group g = group(id);
		UserProtos.GroupMembersMsg.Builder m = UserProtos.GroupMembersMsg.newBuilder().setResult(g == null ? 0 : 1)
				.setMsg(g == null ? "not a member" : "").setGroupId(id).setPageIndex(id);
		if (g != null) {
			for (int member : g.members) {
				FriendProtos.FriendItem f = friendItem(b.users.get(member));
				String note = g.notes.get(member);
				m.addMembers(note == null ? f : f.toBuilder().setMarkName(note).build());
			}
		}
		reply("groupmember", m.build());
	}

	/**
	 * A member leaves a group (flag 4) or is removed from it (flag 2), and the others are told so.
	 * The admin's role passes to the next member; a group left with no app user ends, and a watch
	 * whose family group ends is unbound. Returns the watches the user is no longer bound to.
	 */
	List<Integer> leave(BackEnd.Group g, int id, int flag) {
		List<Integer> watches = new ArrayList<Integer>();
		g.members.remove(Integer.valueOf(id));
		g.notes.remove(id);
		int watch = g.type == 0 ? watchOf(b, g) : 0;
		if (watch != 0) {
			watches.add(watch);
			b.users.get(id).friends.remove(watch);
			b.users.get(watch).friends.remove(id);
		}
		boolean users = false;
		for (int member : g.members) {
			users |= b.users.get(member).type == 0;
		}
		if (!users) {
			b.groups.remove(g.id);
			if (watch != 0) {
				BackEnd.User w = b.users.get(watch);
				w.homeGroup = 0;
				w.master = 0;
			}
			return watches;
		}
		if (g.master == id) {
			for (int member : g.members) {
				if (b.users.get(member).type == 0) {
					g.master = member;
					break;
				}
			}
			if (watch != 0) {
				b.users.get(watch).master = g.master;
			}
		}
		noticeAll(g, id, id, flag, b.users.get(id).nickname + (flag == LEFT ? " left" : " was removed"));
		return watches;
	}

	/** The admin removes a member; the removed user is told with flag 2. */
	private void delMember(BackEnd.Group g, int id) {
		boolean ok = g != null && g.master == me.id && id != me.id && g.members.contains(id)
				&& b.users.get(id).type == 0;
		if (ok) {
			notice(b, side, id, g, id, REMOVED, "");
			leave(g, id, REMOVED);
		}
		reply("delgroupmember", UserProtos.DelGroupMemberMsg.newBuilder().setResult(ok ? 1 : 0)
				.setMsg(ok ? "" : "only the admin removes members").build());
	}

	// ---- watches

	/** Binds this user to a watch: the first becomes its admin and gets its family group. */
	void bind(BackEnd.User watch) {
		BackEnd.User user = me;
		BackEnd.Group g = b.groups.get(watch.homeGroup);
		if (g == null) {
			g = b.newGroup(0, watch.nickname, user.id);
			g.endTime = watch.watch.expire;
			g.members.add(watch.id);
			watch.homeGroup = g.id;
			watch.master = user.id;
		}
		if (!g.members.contains(user.id)) {
			g.members.add(user.id);
			bindMember(user, watch);
			noticeAll(g, user.id, user.id, CHANGED, user.nickname + " joined");
			BackEnd.log("user " + user.id + " bound to watch " + watch.id);
		}
	}


	private void watchRequest(String op, byte[] pb) throws InvalidProtocolBufferException {
		switch (op) {
		case "deviceitem_list":
			DeviceProto.DeviceItemListRequest.parseFrom(pb);
			deviceItems();
			return;
		case "bind_device":
			bindDevice(DeviceProto.BindDeviceRequest.parseFrom(pb).getDeviceId());
			return;
		case "bind_check":
			DeviceProto.BindCheckRequest check = DeviceProto.BindCheckRequest.parseFrom(pb);
			BackEnd.User known = b.watch((int) check.getDeviceId());
			for (BackEnd.User u : b.users.values()) {
				if (u.type == 1 && u.watch.number.equals(check.getDeviceKey())) {
					known = u;
				}
			}
			reply(op, ItalkProtos.BindCheckMsg.newBuilder().setResult(known == null ? 0 : known.id)
					.setMsg(known == null ? "no such watch" : known.homeGroup == 0 ? "unbound" : "bound").build());
			return;
		default:
			break;
		}
		long id = deviceId(op, pb);
		BackEnd.User w = myWatch(id);
		if (w == null) {
			BackEnd.log(op + ": watch " + id + " is not bound to user " + me.id);
			reply(op, notYours(op, (int) id));
			return;
		}
		BackEnd.Group home = b.groups.get(w.homeGroup);
		switch (op) {
		case "device_qrcode":
			// the code a family member scans to ask to bind the watch: "italk##" and its number, as an app user's own code ends
			reply(op, ItalkProtos.QrcodeMsg.newBuilder().setDeviceId(w.id).setQrcode("italk##" + w.id).build());
			break;
		case "update_deviceinfo":
			DeviceProto.DeviceInfo info = DeviceProto.UpdateDeviceInfoRequest.parseFrom(pb).getDeviceInfo();
			w.masterPhones = new String[] { info.getMasterPhoneOne(), info.getMasterPhoneTwo(), info.getMasterPhoneThree() };
			w.sex = info.getSexy();
			w.birthday = info.getBirthday();
			w.grade = info.getGrade();
			w.height = info.getHeight();
			w.weight = info.getWeight();
			if (!info.getNickname().isEmpty() && !info.getNickname().equals(w.nickname)) {
				w.nickname = info.getNickname();
				home.name = w.nickname;
				noticeAll(home, me.id, me.id, RENAMED, "");
			}
			reply(op, ItalkProtos.GroupCountMsg.newBuilder().setResult(1).addGroups(groupItem(b, home)).setDeviceId(w.id)
					.setMsg("").build());
			break;
		case "deviceinfo":
			reply(op, ItalkProtos.DeviceInfoMsg.newBuilder().setResult(1).setMsg("").setInfo(ItalkProtos.DeviceInfoDetail
					.newBuilder().setUserId(w.id).setNickname(w.nickname).setSexy(w.sex).setBirthday(w.birthday)
					.setGrade(w.grade).setHeight(w.height).setWeight(w.weight).setExtra(until(w))
					.setStatus(w.watch.online ? 1 : 0).setFlags(bindType(w))).build());
			break;
		case "online":
			reply(op, ItalkProtos.OnlineMsg.newBuilder().setUserId(w.id).setOnline(w.watch.online).build());
			break;
		case "device_renewflag":
			// the reader takes renew_flag as the watch and device_id as the flag (2: service ended)
			reply(op, ItalkProtos.RenewMsg.newBuilder().setRenewFlag(w.id).setDeviceId(BackEnd.expired(w) ? 2 : 1).build());
			break;
		case "device_setup":
			int type = DeviceProto.DeviceSetupRequest.parseFrom(pb).getSetupType();
			reply(op, ItalkProtos.SetupMsg.newBuilder().setDeviceId(w.id).setSetupType(type).setSetupValue(setup(w, type))
					.build());
			break;
		case "device_setup_oper":
			DeviceProto.DeviceSetupOperRequest set = DeviceProto.DeviceSetupOperRequest.parseFrom(pb);
			w.setups.put(set.getOperType(), set.getOperContent());
			reply(op, ItalkProtos.SetupOperMsg.newBuilder().setResult(1).setMsg("").setDeviceId(w.id)
					.setSetupType(set.getOperType()).setSetupValue(setup(w, set.getOperType())).build());
			break;
		case "nodisturb_list":
			ItalkProtos.NoDisturbListMsg.Builder list = ItalkProtos.NoDisturbListMsg.newBuilder().setResult(1);
			for (Object o : w.noDisturb) {
				list.addInfos((ItalkProtos.NoDisturbItem) o);
			}
			reply(op, list.build());
			break;
		case "nodisturb_oper":
			noDisturb(w, DeviceProto.NodisturbOperRequest.parseFrom(pb));
			break;
		case "timetable_list":
			reply(op, ItalkProtos.TimetableRsp.newBuilder().setResult(1).setTimetableJson(w.timetable).build());
			break;
		case "update_daytimetable":
			w.timetable = week(DeviceProto.UpdateDayTimetableRequest.parseFrom(pb).getTimetableInfo());
			reply(op, ItalkProtos.DayTimetable.newBuilder().setDeviceId(1).setTimetable(w.timetable).build());
			break;
		case "reset_devicemaster":
			resetMaster(w, home, DeviceProto.ResetDeviceMasterRequest.parseFrom(pb));
			break;
		case "device_exitgroup":
			leave(home, me.id, LEFT);
			reply(op, UserProtos.GroupExitMsg.newBuilder().setResult(1).setMsg("").setGroupId(home.id).setDeviceId(w.id)
					.setGroupType(home.type).build());
			break;
		case "device_transfer":
			transfer(w, myWatch(DeviceProto.DeviceTransferRequest.parseFrom(pb).getDeviceGroupId()));
			break;
		case "device_path":
			DeviceProto.DevicePathRequest path = DeviceProto.DevicePathRequest.parseFrom(pb);
			reply(op, path(w, path.getBeginTime(), path.getEndTime()));
			break;
		case "device_fence":
			reply(op, fences(w));
			break;
		case "device_fence_oper":
			fenceOper(w, DeviceProto.DeviceFenceOperRequest.parseFrom(pb));
			break;
		case "device_flash":
			reply(op, ItalkProtos.FlashInfoMsg.newBuilder().setDeviceId(w.id).setFlashMode(w.flashMode).build());
			break;
		case "device_flash_setup":
			w.flashMode = DeviceProto.DeviceFlashSetupRequest.parseFrom(pb).getFlag();
			reply(op, ItalkProtos.FlashSetupMsg.newBuilder().setDeviceId(w.id).setName(w.nickname)
					.setFlashMode(w.flashMode).setFlashValue(w.flashMode).build());
			break;
		case "devicegrouplist":
			ItalkProtos.DeviceGroupListMsg.Builder groups = ItalkProtos.DeviceGroupListMsg.newBuilder().setResult(1);
			for (BackEnd.Group g : b.groups.values()) {
				// where the watch can talk: its family group and the user's chat groups
				if (g.members.contains(me.id) && (g.id == w.homeGroup || g.type == 1)) {
					groups.addGroups(groupItem(b, g));
				}
			}
			reply(op, groups.build());
			break;
		case "devicegroup_join":
			BackEnd.Group join = group((int) UserProto.DeviceGroupJoinRequest.parseFrom(pb).getDeviceGroupId());
			if (join != null && !join.members.contains(w.id)) {
				join.members.add(w.id);
				noticeAll(join, -1, w.id, CHANGED, w.nickname + " joined");
			}
			reply(op, UserProtos.GroupJoinMsg.newBuilder().setResult(join == null ? 0 : 1)
					.setMsg(join == null ? "not a member" : "").build());
			break;
		case "devicecharge_ext":
			DeviceProto.DeviceChargeExtRequest charge = DeviceProto.DeviceChargeExtRequest.parseFrom(pb);
			// an order to pay through the pay services; the renewal follows only a paid order
			reply(op, ItalkProtos.DeviceChargeMsg.newBuilder().setSettingName("order")
					.setSettingValue(String.valueOf(me.id))
					.setSettingExtra(w.id + ":" + charge.getOrgSn() + ":" + charge.getExpId()).setDeviceId(1).build());
			break;
		default:
			BackEnd.log("not handled: " + op);
		}
	}

	/** The watch a watch request names. */
	private static long deviceId(String op, byte[] pb) throws InvalidProtocolBufferException {
		switch (op) {
		case "device_qrcode": return DeviceProto.DeviceQrcodeRequest.parseFrom(pb).getDeviceId();
		case "update_deviceinfo": return DeviceProto.UpdateDeviceInfoRequest.parseFrom(pb).getDeviceInfo().getDeviceId();
		case "deviceinfo": return DeviceProto.DeviceInfoRequest.parseFrom(pb).getDeviceId();
		case "online": return DeviceProto.OnlineRequest.parseFrom(pb).getDeviceId();
		case "device_renewflag": return DeviceProto.DeviceRenewFlagRequest.parseFrom(pb).getDeviceId();
		case "device_setup": return DeviceProto.DeviceSetupRequest.parseFrom(pb).getDeviceId();
		case "device_setup_oper": return DeviceProto.DeviceSetupOperRequest.parseFrom(pb).getDeviceId();
		case "nodisturb_list": return DeviceProto.NodisturbListRequest.parseFrom(pb).getDeviceId();
		case "nodisturb_oper": return DeviceProto.NodisturbOperRequest.parseFrom(pb).getDeviceId();
		case "timetable_list": return DeviceProto.TimetableListRequest.parseFrom(pb).getDeviceId();
		case "update_daytimetable": return DeviceProto.UpdateDayTimetableRequest.parseFrom(pb).getDeviceId();
		case "reset_devicemaster": return DeviceProto.ResetDeviceMasterRequest.parseFrom(pb).getDeviceId();
		case "device_exitgroup": return UserProto.DeviceExitGroupRequest.parseFrom(pb).getDeviceId();
		case "device_transfer": return DeviceProto.DeviceTransferRequest.parseFrom(pb).getDeviceId();
		case "device_path": return DeviceProto.DevicePathRequest.parseFrom(pb).getDeviceId();
		case "device_fence": return DeviceProto.DeviceFenceRequest.parseFrom(pb).getDeviceId();
		case "device_fence_oper": return DeviceProto.DeviceFenceOperRequest.parseFrom(pb).getDeviceId();
		case "device_flash": return DeviceProto.DeviceFlashRequest.parseFrom(pb).getDeviceId();
		case "device_flash_setup": return DeviceProto.DeviceFlashSetupRequest.parseFrom(pb).getDeviceId();
		case "devicegrouplist": return DeviceProto.DeviceGroupListRequest.parseFrom(pb).getDeviceId();
		case "devicegroup_join": return UserProto.DeviceGroupJoinRequest.parseFrom(pb).getDeviceId();
		case "devicecharge_ext": return DeviceProto.DeviceChargeExtRequest.parseFrom(pb).getDeviceId();
		default: return 0;
		}
	}

	/** The failure reply of a watch request about a watch the user has not bound. */
	private static MessageLite notYours(String op, int id) {
		String why = "not your watch";
		switch (op) {
		case "device_qrcode": return ItalkProtos.QrcodeMsg.newBuilder().setDeviceId(0).setQrcode("").build();
		case "update_deviceinfo": return ItalkProtos.GroupCountMsg.newBuilder().setResult(0).setMsg(why).build();
		case "deviceinfo": return ItalkProtos.DeviceInfoMsg.newBuilder().setResult(0).setMsg(why).build();
		case "online": return ItalkProtos.OnlineMsg.newBuilder().setUserId(id).setOnline(false).build();
		case "device_renewflag": return ItalkProtos.RenewMsg.newBuilder().setRenewFlag(id).setDeviceId(0).build();
		case "device_setup": return ItalkProtos.SetupMsg.newBuilder().setDeviceId(0).build();
		case "device_setup_oper": return ItalkProtos.SetupOperMsg.newBuilder().setResult(0).setMsg(why).build();
		case "nodisturb_list": return ItalkProtos.NoDisturbListMsg.newBuilder().setResult(0).build();
		case "nodisturb_oper": return ItalkProtos.NoDisturbSetMsg.newBuilder().setResult(0).setMsg(why).build();
		case "timetable_list": return ItalkProtos.TimetableRsp.newBuilder().setResult(0).build();
		case "update_daytimetable": return ItalkProtos.DayTimetable.newBuilder().setDeviceId(0).build();
		case "reset_devicemaster": return ItalkProtos.ResetMasterMsg.newBuilder().setDeviceId(0).setMasterName(why).build();
		case "device_exitgroup": return UserProtos.GroupExitMsg.newBuilder().setResult(0).setMsg(why).build();
		case "device_transfer": return ItalkProtos.TransferMsg.newBuilder().setResult(0).setMsg(why).build();
		case "device_path": return ItalkProtos.DevicePathMsg.newBuilder().setResult(0).build();
		case "device_fence": return ItalkProtos.RailListMsg.newBuilder().setResult(id).setTotal(0).build();
		case "device_fence_oper": return ItalkProtos.RailOperMsg.newBuilder().setResult(0).setMsg(why).build();
		case "device_flash": return ItalkProtos.FlashInfoMsg.newBuilder().setDeviceId(0).build();
		case "device_flash_setup": return ItalkProtos.FlashSetupMsg.newBuilder().setDeviceId(0).build();
		case "devicegrouplist": return ItalkProtos.DeviceGroupListMsg.newBuilder().setResult(0).build();
		case "devicegroup_join": return UserProtos.GroupJoinMsg.newBuilder().setResult(0).setMsg(why).build();
		default: return ItalkProtos.DeviceChargeMsg.newBuilder().setDeviceId(0).build();
		}
	}

	/** The timetable as it is kept and read back: every day sent, each with a morning and an afternoon list. */
	private static String week(String json) {
		JsonArray days = JsonParser.parseString(json).getAsJsonArray();
		for (JsonElement day : days) {
			for (String half : new String[] { "morning", "afternoon" }) {
				if (!day.getAsJsonObject().has(half)) {
					day.getAsJsonObject().add(half, new JsonArray());
				}
			}
		}
		return days.toString();
	}

	private static String until(BackEnd.User w) {
		String e = w.watch.expire;
		return e.substring(0, 4) + "-" + e.substring(4, 6) + "-" + e.substring(6, 8);
	}

	private static int setup(BackEnd.User w, int type) {
		String v = w.setups.get(type);
		return v == null || !v.matches("-?\\d{1,9}") ? 0 : Integer.parseInt(v);
	}

	/**
	 * Asks to bind a watch: an unbound watch is bound at once (result 2, with its group); for a
	 * bound one its admin is asked in the family group (result 1) and adds the user from there.
	 */
	private void bindDevice(long id) {
		// the watch's number, or its phone number (the nearby list asks by phone)
		BackEnd.User w = id <= Integer.MAX_VALUE ? b.watch((int) id) : null;
		for (BackEnd.User u : b.users.values()) {
			w = w == null && u.type == 1 && String.valueOf(id).equals(u.phone) ? u : w;
		}
		ItalkProtos.GroupCountMsg.Builder m = ItalkProtos.GroupCountMsg.newBuilder();
		if (w == null || side.boundTo(me.id, w)) {
			m.setResult(0).setMsg(w == null ? "no such watch" : "already bound");
		} else if (w.homeGroup == 0) {
			bind(w);
			m.setResult(2).addGroups(groupItem(b, b.groups.get(w.homeGroup))).setDeviceId(w.id).setMsg("bound");
		} else {
			notice(b, side, w.master, b.groups.get(w.homeGroup), me.id, TEXT,
					me.nickname + " (" + me.phone + ") asks to join " + w.nickname + "'s family", 1);
			m.setResult(1).setMsg("");
		}
		reply("bind_device", m.build());
	}

	/** The admin hands the role to another member, named by user_id (device_key names the admin now). */
	private void resetMaster(BackEnd.User w, BackEnd.Group home, DeviceProto.ResetDeviceMasterRequest in) {
		int to = in.getUserId();
		boolean ok = home.master == me.id && to != me.id && home.members.contains(to) && b.users.get(to).type == 0;
		if (ok) {
			home.master = to;
			w.master = to;
			noticeAll(home, -1, to, CHANGED, b.users.get(to).nickname + " is the admin now");
		}
		reply("reset_devicemaster", ItalkProtos.ResetMasterMsg.newBuilder().setDeviceId(ok ? 1 : 0)
				.setMasterName(ok ? b.users.get(to).nickname : "only the admin hands the role over").build());
	}

	/** Moves the rest of one watch's service to another; the first one's service ends today. */
	private void transfer(BackEnd.User from, BackEnd.User to) {
		String why = to == null || to == from ? "no watch to move the service to"
				: bindType(from) + bindType(to) > 0 ? "only the admin of both watches moves the service"
				: BackEnd.expired(from) ? "the service has ended already" : null;
		if (why == null) {
			if (from.watch.expire.compareTo(to.watch.expire) > 0) {
				to.watch.expire = from.watch.expire;
			}
			java.util.Calendar day = java.util.Calendar.getInstance();
			day.add(java.util.Calendar.DAY_OF_MONTH, -1);
			from.watch.expire = String.format("%1$tY%1$tm%1$td", day);
			BackEnd.Group ended = b.groups.get(from.homeGroup);
			BackEnd.Group extended = b.groups.get(to.homeGroup);
			ended.endTime = from.watch.expire;
			extended.endTime = to.watch.expire;
			noticeAll(ended, -1, from.id, ENDED, "");
			noticeAll(extended, -1, to.id, RENAMED, "");
		}
		reply("device_transfer", ItalkProtos.TransferMsg.newBuilder().setResult(why == null ? 1 : 0)
				.setMsg(why == null ? to.nickname + " is served until " + until(to) : why).setDeviceId(from.id).build());
	}

	private void noDisturb(BackEnd.User w, DeviceProto.NodisturbOperRequest in) {
		DeviceProto.NodisturbInfo i = in.getNodisturbInfo();
		int seq = i.getSeqid();
		if (in.getOperType() == 0) {
			for (Object o : w.noDisturb) {
				seq = Math.max(seq, ((ItalkProtos.NoDisturbItem) o).getSeqId() + 1);
			}
			seq = Math.max(seq, 1);
		}
		ItalkProtos.NoDisturbItem item = ItalkProtos.NoDisturbItem.newBuilder().setSeqId(seq).setOpen(i.getOpen())
				.setBeginHour(i.getBeginHour()).setBeginMinute(i.getBeginMinute()).setEndHour(i.getEndHour())
				.setEndMinute(i.getEndMinute()).setWeek(i.getWeek()).build();
		int at = -1;
		for (int k = 0; k < w.noDisturb.size(); k++) {
			if (((ItalkProtos.NoDisturbItem) w.noDisturb.get(k)).getSeqId() == seq) {
				at = k;
			}
		}
		boolean ok = in.getOperType() == 0 || at >= 0;
		if (in.getOperType() == 0) {
			w.noDisturb.add(item);
		} else if (ok && in.getOperType() == 1) {
			w.noDisturb.set(at, item);
		} else if (ok) {
			w.noDisturb.remove(at);
		}
		reply("nodisturb_oper", ItalkProtos.NoDisturbSetMsg.newBuilder().setResult(ok ? 1 : 0)
				.setMsg(ok ? "" : "no such period").setUserId(in.getOperType()).setInfo(item).build());
	}

	/** The points the watch passed between two times (epoch seconds), up to now, the latest first. */
	private static ItalkProtos.DevicePathMsg path(BackEnd.User w, long begin, long end) {
		ItalkProtos.DevicePathMsg.Builder m = ItalkProtos.DevicePathMsg.newBuilder().setResult(1);
		long now = System.currentTimeMillis() / 1000L;
		for (long day = begin; day < end + 86400L; day += 86400L) {
			for (BackEnd.Point p : w.watch.points) {
				long t = BackEnd.pointTime(p, day);
				if (t >= begin && t <= end && t <= now) {
					m.addPoints(0, ItalkProtos.LocationPoint.newBuilder().setLat(p.lat).setLng(p.lng)
							.setPrecision(p.precision).setTime(t).setType(source(p)));
				}
			}
		}
		return m.build();
	}

	/** Location type as the app's reader numbers it: 1 gps, 2 lbs, 0 wifi. */
	static int source(BackEnd.Point p) {
		return "gps".equals(p.source) ? 1 : "lbs".equals(p.source) ? 2 : 0;
	}

	/** The watch's fences and whether they are on; the reader takes result as the watch they belong to. */
	ItalkProtos.RailListMsg fences(BackEnd.User w) {
		ItalkProtos.RailListMsg.Builder m = ItalkProtos.RailListMsg.newBuilder().setResult(w.id).setHasMore(w.fencesOn);
		for (Object o : w.fences) {
			m.addRails((ItalkProtos.RailItem) o);
		}
		return m.setTotal(m.getRailsCount()).build();
	}

	/** 0 add, 1 modify, 2 delete, 3 and 4 turn the fences on and off; then the list is sent again. */
	private void fenceOper(BackEnd.User w, DeviceProto.DeviceFenceOperRequest in) {
		DeviceProto.FenceInfo f = in.getFenceInfo();
		int op = in.getOperType();
		int at = -1;
		int next = 1;
		for (int k = 0; k < w.fences.size(); k++) {
			int id = ((ItalkProtos.RailItem) w.fences.get(k)).getId();
			next = Math.max(next, id + 1);
			if (id == f.getSeqid()) {
				at = k;
			}
		}
		ItalkProtos.RailItem rail = ItalkProtos.RailItem.newBuilder().setId(op == 0 ? next : f.getSeqid())
				.setName(f.getName()).setLatitude(f.getLatitude()).setLongitude(f.getLongitude()).setType(f.getRadius())
				.build();
		boolean ok = op == 0 || op >= 3 || at >= 0;
		if (op == 0) {
			w.fences.add(gps(rail));
		} else if (ok && op == 1) {
			w.fences.set(at, gps(rail));
		} else if (ok && op == 2) {
			rail = (ItalkProtos.RailItem) w.fences.remove(at);
		} else if (op >= 3) {
			w.fencesOn = op == 3;
		}
		ItalkProtos.RailOperMsg.Builder m = ItalkProtos.RailOperMsg.newBuilder().setResult(ok ? 1 : 0)
				.setMsg(ok ? "" : "no such fence").setOpType(op).setDeviceId(w.id);
		if (op < 3) {
			m.setRailItem(rail);
		}
		reply("device_fence_oper", m.build());
		reply("device_fence", fences(w));
	}

	/**
	 * The app sends a fence in map coordinates (GCJ-02) and reads the fence list as GPS (WGS-84),
	 * which it converts for the map; the list keeps the GPS point whose map point is the one sent.
	 */
	private static ItalkProtos.RailItem gps(ItalkProtos.RailItem rail) {
		if (rail.getLatitude().isEmpty() || rail.getLongitude().isEmpty()) {
			return rail;
		}
		double lat = Double.parseDouble(rail.getLatitude());
		double lng = Double.parseDouble(rail.getLongitude());
		double wgsLat = lat;
		double wgsLng = lng;
		for (int i = 0; i < 10; i++) {
			double[] map = toMap(wgsLat, wgsLng);
			wgsLat -= map[0] - lat;
			wgsLng -= map[1] - lng;
		}
		return rail.toBuilder().setLatitude(String.valueOf(wgsLat)).setLongitude(String.valueOf(wgsLng)).build();
	}

	/** WGS-84 to GCJ-02, the published formula the map's converter applies inside China. */
	private static double[] toMap(double lat, double lng) {
		double a = 6378245.0;
		double ee = 0.00669342162296594323;
		double x = lng - 105.0;
		double y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lng + dLng };
	}

	/** The user's watches with their service state (0 running, 1 ending within 30 days, 2 ended) and the offers. */
	private void deviceItems() {
		ItalkProtos.DeviceItemListMsg.Builder m = ItalkProtos.DeviceItemListMsg.newBuilder();
		for (int id : me.friends.keySet()) {
			BackEnd.User w = myWatch(id);
			if (w != null) {
				m.addItems(ItalkProtos.DeviceItemMsg.newBuilder().setDeviceId(w.id).setName(w.nickname)
						.setStatus(serviceState(w)).setType(w.type).setAlias(until(w)).setIcon(w.headUrl)
						.setExtra(String.valueOf(w.master)));
			}
		}
		for (BackEnd.Fee f : b.fees) {
			m.addFees(ItalkProtos.FeeMsg.newBuilder().setFee(f.fee).setPointId(f.pointId).setPointType(f.pointType)
					.setAddress(f.address).setStatus(1));
		}
		reply("deviceitem_list", m.build());
	}

	static int serviceState(BackEnd.User w) {
		java.util.Calendar soon = java.util.Calendar.getInstance();
		soon.add(java.util.Calendar.DAY_OF_MONTH, 30);
		return BackEnd.expired(w) ? 2 : w.watch.expire.compareTo(String.format("%1$tY%1$tm%1$td", soon)) < 0 ? 1 : 0;
	}
}
