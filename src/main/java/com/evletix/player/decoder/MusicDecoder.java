/*
 * Checks that the path is a readable file, then looks for lyric and cover files sharing its base
 * name and, if no cover was found, the embedded cover. MediaMetadataRetriever is what confirms the
 * file is audio: a runtime failure there makes decode return null. A failure writing the cover
 * only leaves the cover out.
 */
package com.evletix.player.decoder;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.evletix.player.bean.DecodedMusic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 音乐文件解码
 */
public class MusicDecoder {
	private static final String TAG = "MusicDecoder";
	/**
	 * 打开时输出解码日志，应用启动时按 AppConfig.mediaDebug 设置
	 */
	public static boolean debug;

	/**
	 * 读出一首歌：文件须是可读的音频。歌词是同名的 .lrc，封面是同名的 .jpg/.png，没有时取文件里内嵌的封面。
	 * 不是可读的音频时返回 null
	 */
	public static DecodedMusic decode(Context context, String title, String path) {
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile() || !file.canRead()) {
			log("no such file: " + path);
			return null;
		}
		DecodedMusic music = new DecodedMusic();
		music.title = title;
		music.musicPath = path;
		int dot = path.lastIndexOf('.');
		// The dot counts only when it is in the last path segment. /m/song.mp3 gives /m/song, but
		// /m/a.b/song keeps the whole path.
		String base = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
		if (new File(base + ".lrc").isFile()) {
			music.lrcPath = base + ".lrc";
		}
		// .jpg is checked first and wins when both files exist.
		for (String ext : new String[] { ".jpg", ".png" }) {
			if (music.coverPath == null && new File(base + ext).isFile()) {
				music.coverPath = base + ext;
			}
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			byte[] picture = music.coverPath == null ? retriever.getEmbeddedPicture() : null;
			if (picture != null) {
				// The temporary file in the cache directory belongs to this DecodedMusic, and its
				// release deletes it.
				File cover = File.createTempFile("cover", ".img", context.getCacheDir());
				FileOutputStream out = new FileOutputStream(cover);
				try {
					out.write(picture);
					out.close();
				} catch (IOException e) {
					try {
						out.close();
					} catch (IOException ignored) {
					}
					cover.delete();
					throw e;
				}
				music.coverPath = cover.getPath();
				music.extractedCover = true;
			}
		} catch (RuntimeException e) {
			log("not audio: " + path + " " + e);
			return null;
		} catch (IOException e) {
			log("cover not kept: " + e);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				log("release: " + e);
			}
		}
		log("decoded " + path + " lrc=" + music.lrcPath + " cover=" + music.coverPath);
		return music;
	}

	private static void log(String text) {
		if (debug) {
			Log.d(TAG, text);
		}
	}
}
