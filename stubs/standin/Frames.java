// Stand-in back end (the app's socket and HTTP server, which can't be had here): the socket frame format.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Frames, both directions, big-endian: an 8-byte head [u16 total][u32 version 0][u8 sequence 0][u8 cmd],
 * then for cmd 0 [op name][0x00][protobuf], for every other cmd tagged fields [u8 tag][value], the
 * value's width fixed by the tag: i32 tags 0, 1, 2, 7; i16 tags 5, 17, 18; [u16 n][n bytes] tags 4, 6, 13, 19.
 */
final class Frames {

	/** One frame as read: its cmd and, for cmd 0, the op name and protobuf bytes, else the tagged fields. */
	static final class Frame {
		int cmd;
		String op;
		byte[] pb;
		Map<Integer, Object> tags = new LinkedHashMap<Integer, Object>();

		int i(int tag) {
			Object v = tags.get(tag);
			return v == null ? 0 : (Integer) v;
		}

		byte[] bytes(int tag) {
			return (byte[]) tags.get(tag);
		}

		String str(int tag) {
			byte[] v = bytes(tag);
			return v == null ? null : new String(v, StandardCharsets.UTF_8);
		}
	}

	private Frames() {
	}

	static int width(int tag) {
		switch (tag) {
		case 0: case 1: case 2: case 7:
			return 4;
		case 5: case 17: case 18:
			return 2;
		case 4: case 6: case 13: case 19:
			return -1;
		default:
			throw new IllegalArgumentException("unknown tag " + tag);
		}
	}

	/** Reads one whole frame; null at the end of the stream. */
	static Frame read(DataInputStream in) throws IOException {
		int total;
		try {
			total = in.readUnsignedShort();
		} catch (java.io.EOFException e) {
			return null;
		}
		if (total < 8) {
			throw new IOException("frame length " + total);
		}
		byte[] rest = new byte[total - 2];
		in.readFully(rest);
		ByteBuffer buf = ByteBuffer.wrap(rest);
		buf.position(5);
		Frame f = new Frame();
		f.cmd = buf.get() & 0xff;
		if (f.cmd == 0) {
			int start = buf.position();
			int end = start;
			while (end < rest.length && rest[end] != 0) {
				end++;
			}
			f.op = new String(rest, start, end - start, StandardCharsets.US_ASCII);
			f.pb = new byte[Math.max(0, rest.length - end - 1)];
			System.arraycopy(rest, Math.min(end + 1, rest.length), f.pb, 0, f.pb.length);
			return f;
		}
		while (buf.remaining() > 0) {
			int tag = buf.get() & 0xff;
			int w = width(tag);
			if (w == 4) {
				f.tags.put(tag, buf.getInt());
			} else if (w == 2) {
				f.tags.put(tag, (int) buf.getShort());
			} else {
				byte[] v = new byte[buf.getShort() & 0xffff];
				buf.get(v);
				f.tags.put(tag, v);
			}
		}
		return f;
	}

	private static byte[] frame(int cmd, byte[] body) {
		int total = 8 + body.length;
		if (total > 0xffff) {
			throw new IllegalArgumentException("frame of " + total + " bytes");
		}
		return ByteBuffer.allocate(total).putShort((short) total).putInt(0).put((byte) 0).put((byte) cmd).put(body).array();
	}

	/** A cmd-0 frame: op name, 0x00, protobuf bytes. */
	static byte[] named(String op, byte[] pb) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes(op.getBytes(StandardCharsets.US_ASCII));
		body.write(0);
		body.writeBytes(pb);
		return frame(0, body.toByteArray());
	}

	/** A tagged frame from pairs tag, value (Integer, String or byte[]). */
	static byte[] tagged(int cmd, Object... pairs) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < pairs.length; i += 2) {
			int tag = (Integer) pairs[i];
			Object v = pairs[i + 1];
			int w = width(tag);
			ByteBuffer b;
			if (w == 4) {
				b = ByteBuffer.allocate(5).put((byte) tag).putInt((Integer) v);
			} else if (w == 2) {
				b = ByteBuffer.allocate(3).put((byte) tag).putShort((short) (int) (Integer) v);
			} else {
				byte[] data = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
				b = ByteBuffer.allocate(3 + data.length).put((byte) tag).putShort((short) data.length).put(data);
			}
			body.writeBytes(b.array());
		}
		return frame(cmd, body.toByteArray());
	}
}
