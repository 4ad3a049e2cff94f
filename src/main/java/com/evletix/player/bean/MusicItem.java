/*
 * Pairs a song's file path and display title with its decoding result.
 */
package com.evletix.player.bean;

/**
 * 播放列表里的一首歌：文件路径、标题和已解码的结果（未解码时为 null，由播放服务解码）
 */
public class MusicItem {
	public String path;
	public String title;
	public DecodedMusic decoded;

	public MusicItem(String path, String title) {
		this.path = path;
		this.title = title;
	}
}
