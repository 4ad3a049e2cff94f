/*
 * Static helpers that read unsigned values, raw bytes and UTF-8 text at absolute offsets in a
 * ByteBuffer.
 */
package com.evletix.italk.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 帧的字节读写，一律大端；读取用绝对下标，不动缓冲区的 position
 */
public class ByteUtil {

	/**
	 * 值的低 8 位，一个字节：操作名后面那个 0x00 就是 toBytes(0)
	 */
	public static byte[] toBytes(int value) {
		// The cast keeps only the low 8 bits, so 0x1234 becomes 0x34.
		return new byte[] { (byte) value };
	}

	/**
	 * [u16 n][n 字节] 开头的 n；没有数据时为 -1
	 */
	public static int dataLength(byte[] data) {
		if (data == null || data.length < 2) {
			return -1;
		}
		// Masking with 0xff stops sign extension: bytes 0x01 0xFF give 256 + 255 = 511 rather than
		// -1.
		return ((data[0] & 0xff) << 8) | (data[1] & 0xff);
	}

	/**
	 * 第一个等于 value 的字节的下标，没有则为 -1
	 */
	public static int indexOf(ByteBuffer buffer, int value) {
		// Scans from 0 to limit, whatever the position is. Comparing as a byte lets values 0x80 to
		// 0xFF match.
		for (int i = 0; i < buffer.limit(); i++) {
			if (buffer.get(i) == (byte) value) {
				return i;
			}
		}
		return -1;
	}

	public static int readByte(ByteBuffer buffer, int index) {
		return buffer.get(index) & 0xff;
	}

	/**
	 * 无符号 16 位
	 */
	public static int readShort(ByteBuffer buffer, int index) {
		// Uses the buffer's byte order. The mask turns bytes FF FE into 65534 instead of -2.
		return buffer.getShort(index) & 0xffff;
	}

	public static int readInt(ByteBuffer buffer, int index) {
		return buffer.getInt(index);
	}

	public static byte[] readBytes(ByteBuffer buffer, int index, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = buffer.get(index + i);
		}
		return bytes;
	}

	/**
	 * UTF-8 文本；长度不为正时为空串
	 */
	public static String readString(ByteBuffer buffer, int index, int length) {
		// Checked before allocating, so zero or negative lengths never reach readBytes. Malformed
		// UTF-8 decodes to replacement characters.
		if (length <= 0) {
			return "";
		}
		return new String(readBytes(buffer, index, length), StandardCharsets.UTF_8);
	}
}
