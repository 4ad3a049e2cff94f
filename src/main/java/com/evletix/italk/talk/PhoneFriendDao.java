/*
 * Only carries the SQLiteDatabase passed in; nothing here opens, queries or closes it.
 */
package com.evletix.italk.talk;

import android.database.sqlite.SQLiteDatabase;

/**
 * 手表号码本（表 twatchphonefriends）所在的库，与聊天库是同一个
 */
public class PhoneFriendDao {
	public final SQLiteDatabase database;

	public PhoneFriendDao(SQLiteDatabase database) {
		this.database = database;
	}
}
