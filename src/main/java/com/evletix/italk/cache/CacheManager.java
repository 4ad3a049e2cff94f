/*
 * Stores geofence rails per watch in a local SQLite file. init opens cache.db once and keeps the
 * handle in the static db field, which every other method uses, so init must run first or db is
 * still null. The table is created on first open at version 1, and the upgrade hook does nothing.
 * Rows map field for field to RailData through the values helper, both when reading and when
 * writing.
 */
package com.evletix.italk.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evletix.italk.data.RailData;

import java.util.ArrayList;

/**
 * 本地缓存库 cache.db：按手表保存电子围栏（表 rail）
 */
public class CacheManager {
	/**
	 * init 打开后供各处直接增删改
	 */
	public static SQLiteDatabase db;

	public Context context;

	public CacheManager(Context context) {
		this.context = context;
	}

	/**
	 * 打开缓存库，已打开时不做事
	 */
	public synchronized void init() {
		// db is static, so all CacheManager instances share one open handle, and a second init
		// returns here without reopening.
		if (db != null && db.isOpen()) {
			return;
		}
		// getWritableDatabase creates the file and runs onCreate when cache.db does not exist yet.
		db = new SQLiteOpenHelper(context, "cache.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase database) {
				// lat and lng are real columns, while radius is stored as text to match RailData's
				// String radius.
				database.execSQL("create table rail (_id integer primary key autoincrement, railid text,"
						+ " watch_userid integer, app_userid integer, rail_name text, radius text,"
						+ " address text, lat real, lng real)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/**
	 * Example: 180.0 degrees gives Math.PI. A null argument throws when it is unboxed.
	 */
	public static double toRadians(Double degrees) {
		return degrees * Math.PI / 180.0;
	}

	/**
	 * 手表的全部围栏，按保存先后排列
	 */
	public ArrayList<RailData> getRailList(Integer watchUserId) {
		ArrayList<RailData> rails = new ArrayList<RailData>();
		// A null watchUserId becomes the text null, which matches no integer id, so the list comes
		// back empty.
		Cursor c = db.query("rail", null, "watch_userid=?", new String[] { String.valueOf(watchUserId) },
				null, null, "_id");
		while (c.moveToNext()) {
			RailData rail = new RailData();
			rail.railId = c.getString(c.getColumnIndex("railid"));
			rail.watchUserId = c.getInt(c.getColumnIndex("watch_userid"));
			rail.railAppUserId = c.getInt(c.getColumnIndex("app_userid"));
			rail.railName = c.getString(c.getColumnIndex("rail_name"));
			rail.radius = c.getString(c.getColumnIndex("radius"));
			rail.address = c.getString(c.getColumnIndex("address"));
			rail.latitude = c.getDouble(c.getColumnIndex("lat"));
			rail.longitude = c.getDouble(c.getColumnIndex("lng"));
			rails.add(rail);
		}
		c.close();
		return rails;
	}

	/**
	 * watch_userid is taken from the argument, not from rail.watchUserId, so the caller decides
	 * which watch the row belongs to.
	 */
	private static ContentValues values(RailData rail, Integer watchUserId) {
		ContentValues values = new ContentValues();
		values.put("railid", rail.railId);
		values.put("watch_userid", watchUserId);
		values.put("app_userid", rail.railAppUserId);
		values.put("rail_name", rail.railName);
		values.put("radius", rail.radius);
		values.put("address", rail.address);
		values.put("lat", rail.latitude);
		values.put("lng", rail.longitude);
		return values;
	}

	/**
	 * This is a plain insert with no duplicate check, so saving the same rail twice gives two
	 * rows.
	 */
	public void saveRail(RailData rail, Integer watchUserId) {
		db.insert("rail", null, values(rail, watchUserId));
	}

	/**
	 * 按围栏编号改写这块手表的围栏，没有时新加一行；写成功返回 true
	 */
	public boolean updateRail(RailData rail, Integer watchUserId) {
		String[] args = { rail.railId, String.valueOf(watchUserId) };
		// update returns the number of rows it changed, and zero means no row has this railid for
		// this watch.
		if (db.update("rail", values(rail, watchUserId), "railid=? and watch_userid=?", args) > 0) {
			return true;
		}
		// insert returns -1 when it fails, which gives false.
		return db.insert("rail", null, values(rail, watchUserId)) != -1;
	}
}
