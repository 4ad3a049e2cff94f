/*
 * Clears directories, reads file sizes, and counts AMR-NB frames to estimate voice length.
 */
package com.evletix.italk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
	/**
	 * AMR-NB 各模式每帧的字节数（含帧头），每帧 20 毫秒
	 */
	private static final int[] AMR_FRAME_SIZES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
	private static final String AMR_HEADER = "#!AMR\n";

	/**
	 * 删除目录下的所有内容，目录本身保留
	 */
	public static void clearDir(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Emptied first, because File.delete only removes an empty directory.
				clearDir(f);
			}
			f.delete();
		}
	}

	/**
	 * 文件大小，文件不存在时为 0
	 */
	public static long getFileSize(String path) {
		if (path == null) {
			return 0;
		}
		File file = new File(path);
		return file.isFile() ? file.length() : 0;
	}

	/**
	 * AMR 语音的时长，按帧数计算，不足一秒按一秒；读不出为 0
	 */
	public static int getVoiceDuration(String path) {
		if (getFileSize(path) <= AMR_HEADER.length()) {
			return 0;
		}
		int frames = 0;
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] header = new byte[AMR_HEADER.length()];
			// Decoded as ISO-8859-1 so each byte maps to one char for the exact header match.
			if (in.read(header) != header.length || !AMR_HEADER.equals(new String(header, "ISO-8859-1"))) {
				return 0;
			}
			int toc;
			while ((toc = in.read()) >= 0) {
				int size = AMR_FRAME_SIZES[(toc >> 3) & 0x0f];
				// For example, a first byte of 0x3C gives type 7, a 32-byte frame, so 31 more
				// bytes are skipped.
				in.skip(size - 1);
				frames++;
			}
		} catch (IOException e) {
			return 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
		// Rounds up: 51 frames are 1020 ms and give 2 s, while 50 frames give exactly 1 s.
		return (frames * 20 + 999) / 1000;
	}
}
