package com.evletix.player.decoder;

/**
 * 音乐文件解码
 */
public class MusicDecoder {
	/**
	 * 打开时输出解码日志，应用启动时按 AppConfig.mediaDebug 设置
	 */
	public static boolean debug;
}
