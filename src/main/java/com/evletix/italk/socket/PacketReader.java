/*
 * Parses a frame body in the constructor into a map from tag to value, and later reads come from
 * that map. Any parse error marks the whole reader invalid. Reads return 0 or null for absent
 * tags, so isValid is the only error signal.
 */
package com.evletix.italk.socket;

import com.evletix.italk.util.ByteUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 读命令 0 以外的帧体：一串 [u8 标签][值]。值的宽度由标签定：0、1、2、7 为 i32，5、17、18 为 i16，
 * 4、6、13、19 为 [u16 n][n 字节]。遇到别的标签或越界，整个帧体无效。
 */
public final class PacketReader {
	private final Map<Integer, Object> fields = new HashMap<Integer, Object>();
	private boolean valid = true;

	public PacketReader(ByteBuffer buffer, int length) {
		int pos = 0;
		// Fields are read by index starting at 0, so a length beyond the limit is rejected before
		// any read.
		if (length > buffer.limit()) {
			valid = false;
		}
		while (valid && pos < length) {
			int tag = ByteUtil.readByte(buffer, pos++);
			boolean data = tag == 4 || tag == 6 || tag == 13 || tag == 19;
			int size;
			if (data) {
				// The stored size counts the 2-byte prefix, so the kept bytes include it. For
				// example, n = 5 gives size 7, and readString later skips the first 2.
				size = pos + 2 <= length ? 2 + ByteUtil.readShort(buffer, pos) : -1;
			} else if (tag == 0 || tag == 1 || tag == 2 || tag == 7) {
				size = 4;
			} else if (tag == 5 || tag == 17 || tag == 18) {
				size = 2;
			} else {
				size = -1;
			}
			// A truncated value or an unknown tag stops the loop; fields read before it stay in
			// the map.
			if (size < 0 || pos + size > length) {
				valid = false;
			} else if (data) {
				fields.put(tag, ByteUtil.readBytes(buffer, pos, size));
			} else if (size == 4) {
				fields.put(tag, ByteUtil.readInt(buffer, pos));
			} else {
				fields.put(tag, (int) buffer.getShort(pos));
			}
			pos += size;
		}
	}

	public boolean isValid() {
		return valid;
	}

	public int readInt(short tag) {
		Object value = fields.get((int) tag);
		return value instanceof Integer ? (Integer) value : 0;
	}

	/**
	 * 有符号 16 位
	 */
	public int readShort(short tag) {
		// 16-bit values are already stored as Integer, so this is the same lookup.
		return readInt(tag);
	}

	/**
	 * 原样的 [u16 n][n 字节]，没有这个标签时为 null
	 */
	public byte[] readBytes(int tag) {
		Object value = fields.get(tag);
		return value instanceof byte[] ? (byte[]) value : null;
	}

	/**
	 * UTF-8 文本，没有这个标签时为空串
	 */
	public String readString(short tag) {
		byte[] data = readBytes(tag);
		return data == null ? "" : new String(data, 2, data.length - 2, StandardCharsets.UTF_8);
	}
}
