/*
 * Builds per-chat storage paths under AppConfig.cachePath and writes into them: getChatDir names
 * the folder, the two save methods create it, write a file and return its path or null, and
 * getPath turns a picked image Uri into a file path. Streams are closed through the private close
 * helper, which ignores close errors.
 */
package com.evletix.italk.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.evletix.italk.manager.UserSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件路径：聊天文件放在缓存目录下当前用户的子目录里
 */
public class UriUtils {

	public static String getBasePath() {
		return AppConfig.cachePath;
	}

	/**
	 * 聊天文件目录：type 0 为群聊（id 为群号），其他为单聊（id 为对方用户号）
	 */
	public static String getChatDir(int id, int type) {
		// The result is base + userDir + "group" or "friend" + separator + id; a null userDir adds
		// nothing, so base "/c/", null userDir, type 1, id 7 gives "/c/friend/7".
		String userDir = UserSession.getInstance().userDir;
		return getBasePath() + (userDir == null ? "" : userDir) + (type == 0 ? "group" : "friend")
				+ File.separator + id;
	}

	public static void createDir(String dir) {
		new File(dir).mkdirs();
	}

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 删除文件或整个目录
	 */
	public static void deleteFile(File file) {
		// Children are removed first because File.delete fails on a non-empty directory; listFiles
		// returns null when the directory cannot be read, and then only the final delete is
		// attempted.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * 图片存成 JPEG，返回路径；失败为 null
	 */
	public static String saveBitmap(Bitmap bitmap, String fileName, int id, int type) {
		String dir = getChatDir(id, type);
		createDir(dir);
		File file = new File(dir, fileName + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 90 on the 0–100 JPEG scale; the stream is closed in finally after both
			// success and failure.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return file.getPath();
		} catch (IOException e) {
			return null;
		} finally {
			close(out);
		}
	}

	/**
	 * 收到的语音或图片数据写到聊天目录，语音为 .amr，返回路径；失败为 null
	 */
	public static String encodeVoiceData(byte[] data, String fileName, int id, int type, int msgType) {
		String dir = getChatDir(id, type) + File.separator + "voice";
		createDir(dir);
		// Only msgType 1 gets the .amr extension; every other type is written under the bare name,
		// still inside the voice subfolder.
		File file = new File(dir, msgType == 1 ? fileName + ".amr" : fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return file.getPath();
		} catch (IOException e) {
			return null;
		} finally {
			close(out);
		}
	}

	/**
	 * 选取的图片的文件路径
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// file Uris already hold the path; others are resolved through the MediaStore DATA column,
		// giving null when the query returns no cursor or no rows.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	private static void close(FileOutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException ignored) {
			}
		}
	}
}
