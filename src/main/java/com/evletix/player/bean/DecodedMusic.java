/*
 * Holds one decoded song's paths. release deletes the cover only when decoding extracted it, so an
 * image file beside the music is never deleted, and it clears the path so a second call does
 * nothing.
 */
package com.evletix.player.bean;

import java.io.File;

/**
 * 解码好的一首歌：可播放的文件、歌词和封面的路径（没有时为 null）。release 删掉解码时取出的封面文件
 */
public class DecodedMusic {
	public String title;
	public String musicPath;
	public String lrcPath;
	public String coverPath;
	/** 从音乐文件里取出、只属于这次解码的封面 */
	public boolean extractedCover;

	public void release() {
		if (extractedCover && coverPath != null) {
			new File(coverPath).delete();
			coverPath = null;
		}
	}
}
