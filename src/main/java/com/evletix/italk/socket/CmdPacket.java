/*
 * Builds a tagged command frame in a caller-sized buffer whose capacity becomes the header's total
 * length. The capacity must therefore equal the final size: one int and one short field need 8 + 5
 * + 3 = 16.
 */
package com.evletix.italk.socket;

import java.nio.ByteBuffer;

/**
 * 带标签字段的帧：构造时写下 8 字节帧头（总长取缓冲区容量），之后每个字段为 [u8 标签][值]
 */
public final class CmdPacket {
	private final ByteBuffer buffer;

	public CmdPacket(ByteBuffer buffer, int code) {
		this.buffer = buffer;
		buffer.put(PacketUtil.makeHead(buffer.capacity(), code));
	}

	public void putInt(short tag, int value) {
		buffer.put((byte) tag).putInt(value);
	}

	public void putShort(short tag, short value) {
		buffer.put((byte) tag).putShort(value);
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}
}
