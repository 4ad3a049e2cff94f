/*
 * Only declares MusicCallback, an interface with no methods.
 */
package com.evletix.italk.util;

/**
 * 音乐播放的回调
 */
public class MusicUtil {

	public interface MusicCallback {
	}
}
