/*
 * Builds outgoing frames: an 8-byte header for any command, and a full chat-message frame for
 * command 1. The chat body is written first so that the header can carry the exact total length.
 */
package com.evletix.italk.socket;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.talk.ChatMsg;
import com.evletix.italk.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 帧头 [u16 总长（含帧头）][u32 版本 0][u8 序号 0][u8 命令号]，以及命令 1 的聊天帧
 */
public final class PacketUtil {

	public static byte[] makeHead(int totalLength, int cmdId) {
		// Example: total 20 with command 1 gives the bytes 00 14 00 00 00 00 00 01.
		return ByteBuffer.allocate(8).putShort((short) totalLength).putInt(0).put((byte) 0)
				.put((byte) cmdId).array();
	}

	/**
	 * 命令 0（带名字的 protobuf 消息）的帧头
	 */
	public static byte[] encodeLength(int totalLength) {
		return makeHead(totalLength, 0);
	}

	/**
	 * 命令 1：0 本人，1 群号，2 对方，7 消息号，13 时间，5 消息类型，然后 6 文字或 4 文件内容（data 为文件路径；一帧放不下的图片缩小后发出）。
	 * 文件读不出时返回 null，什么也不发。
	 */
	public static byte[] makeSendMsgPackage(ITalkNetBaseStruct.ChatMsgNotify notify) {
		ChatMsg msg = notify.msg;
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			out.writeByte(0);
			out.writeInt(UserSession.getInstance().userId);
			out.writeByte(1);
			out.writeInt(msg.getGrounpId());
			out.writeByte(2);
			out.writeInt(msg.getUserId());
			out.writeByte(7);
			out.writeInt(msg.getMsgId());
			writeData(out, 13, msg.getMsgSendDate().getBytes(StandardCharsets.UTF_8));
			out.writeByte(5);
			out.writeShort(msg.getMsgType());
			if (msg.getMsgType() == ChatMsg.MSG_TYPE_TEXT) {
				writeData(out, 6, msg.getData().getBytes(StandardCharsets.UTF_8));
			} else if (msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {
				// Room left for the picture is 65535 minus the 8-byte header, the body so far, and
				// 3 bytes for the tag and length. For example, a 40-byte body leaves 65484.
				writeData(out, 4, fitPicture(readFile(msg.getData()), 0xffff - 8 - body.size() - 3));
			} else {
				// Files other than pictures are sent without shrinking.
				writeData(out, 4, readFile(msg.getData()));
			}
			byte[] data = body.toByteArray();
			// Example: a 60-byte body becomes a 68-byte frame whose header says 68.
			return ByteBuffer.allocate(8 + data.length).put(makeHead(8 + data.length, 1)).put(data).array();
		} catch (IOException e) {
			LogUtil.log("italk", "makeSendMsgPackage " + e);
			return null;
		}
	}

	/**
	 * 一帧最长 65535 字节（总长是 u16）：放不下的图片每次再缩小一半、存成 JPEG，直到放得下；读不出的图片原样返回
	 */
	private static byte[] fitPicture(byte[] picture, int room) {
		byte[] fitted = picture;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Each pass decodes the original, not the last result, at twice the previous sample size,
		// so pass k scales each side by 1/2^k.
		options.inSampleSize = 1;
		while (fitted.length > room) {
			options.inSampleSize *= 2;
			Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
			if (bitmap == null) {
				return picture;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The output is quality-80 JPEG whatever the source format.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			fitted = out.toByteArray();
		}
		return fitted;
	}

	private static void writeData(DataOutputStream out, int tag, byte[] data) throws IOException {
		out.writeByte(tag);
		// The length goes as an unsigned 16-bit count ahead of the bytes, which is what
		// PacketReader expects for tags 4, 6, 13 and 19.
		out.writeShort(data.length);
		out.write(data);
	}

	private static byte[] readFile(String path) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(path);
		try {
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of file, which ends the loop. The stream is closed in finally
			// even when reading throws.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
