/*
 * Queues AMR packets and plays them on a thread of its own through an AudioTrack at 8000 Hz, mono
 * 16-bit. Callers add packets with append under mLock, while the playback thread pulls frames out
 * of them with readFrame, decodes each to 320 bytes of PCM in decodeAndWrite and writes the
 * batches to the track. Playback ends when stop clears mPlaying or when no frame is left, and
 * listeners are told only in the second case, both through the JNI bridge and by a broadcast.
 */
package com.zm.aee;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.evletix.italk.FWApplication;

import java.util.Vector;

class SoundItem implements Runnable {

	final static int frequency = 16000;

	private Object mLock = new Object();
	private Vector<byte[]> mBufVector = new Vector<byte[]>();
	/**
	 * Offset of the next frame in the head packet; it is read and written only under mLock.
	 */
	private int mReadPos = 0;

	private AEEAmrDecoder mDecoder = null;

	/**
	 * Volatile because stop and play run on threads other than the playback loop.
	 */
	private volatile boolean mPlaying = false;
	private int mLoop = 0;

	private AudioTrack mAudioTrack = null;
	private Thread mThread = null;
	private int mStreamId = 0;

	public static boolean chkNewDev() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public SoundItem(byte[] buf, int off, int len, int loop, int streamId) {
		byte[] dat = new byte[len];
		System.arraycopy(buf, off, dat, 0, len);
		mBufVector.add(dat);
		mLoop = loop;
		mStreamId = streamId;
	}

	public int append(byte[] buf, int off, int len) {
		// The bytes are copied so the caller can reuse its buffer.
		byte[] dat = new byte[len];
		System.arraycopy(buf, off, dat, 0, len);
		synchronized (mLock) {
			mBufVector.add(dat);
		}
		return len;
	}

	public int getBufVectorSize() {
		return mBufVector.size();
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	private int decodeAndWrite(byte[] buffer, int size) {
		if (mDecoder == null) {
			mDecoder = new AEEAmrDecoder();
		}
		int ret = 0;
		int FRAME_NUM = 320;
		byte[] out = new byte[FRAME_NUM];
		byte[] data = new byte[14];
		// A frame is added only while it fits strictly below size, so a 640-byte buffer takes just
		// one 320-byte frame.
		while (ret + FRAME_NUM < size) {
			int dataLen = readFrame(data);
			// readFrame returns 0 once the queue is empty, or a looping packet holds no whole frame,
			// which ends playback.
			if (dataLen == 0) {
				return ret;
			}
			int len = mDecoder.decode(data, dataLen, out);
			if (len > 0) {
				System.arraycopy(out, 0, buffer, ret, FRAME_NUM);
				ret += FRAME_NUM;
			}
		}
		return ret;
	}

	private int readFrame(byte[] buf) {
		byte[] pkg;
		int dataLen = 0;
		int packetSize = 0;
		int wraps = 0;
		synchronized (mLock) {
			while (mBufVector.size() > 0) {
				pkg = mBufVector.get(0);
				// At the end of the head packet, that packet is dropped unless looping; when
				// looping, the same packet restarts from 0, and a second wrap in one call returns
				// 0.
				if (pkg.length <= mReadPos) {
					mReadPos = 0;
					if (mLoop == 0) {
						mBufVector.remove(0);
					} else if (++wraps > 1) {
						break;
					}
					continue;
				}
				// 根据AMR帧头字节确定帧长度（含帧头）
				switch (pkg[mReadPos]) {
				case 4:
					dataLen = 13;
					break;
				case 12:
					dataLen = 14;
					break;
				case 20:
					dataLen = 16;
					break;
				case 28:
					dataLen = 18;
					break;
				case 36:
					dataLen = 20;
					break;
				case 44:
					dataLen = 21;
					break;
				case 52:
					dataLen = 27;
					break;
				case 60:
					dataLen = 32;
					break;

				default:
					dataLen = 0;
				}
				// syncFrame
				if (dataLen == 0) {
					mReadPos++;
					continue;
				}

				if (mReadPos + dataLen <= pkg.length) {
					System.arraycopy(pkg, mReadPos, buf, 0, dataLen);
					packetSize = dataLen;
					mReadPos += dataLen;
					break;
				} else {
					// A frame cut off by the packet's end is skipped; the next pass sees the read
					// position past the end and moves on.
					packetSize = 0;
					mReadPos += dataLen;
					continue;
				}
			}
		}
		return packetSize;
	}

	public void play() {
		mPlaying = true;
		if (mThread == null || !mThread.isAlive()) {
			mThread = new Thread(this);
			mThread.start();
		}
	}

	@Override
	public void run() {
		int bufSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Log.i("aee", "bufSize=" + bufSize);

		if (mAudioTrack == null) {
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufSize * 2,
					AudioTrack.MODE_STREAM);
		}

		mAudioTrack.play();
		int readSize = 0;
		byte[] tmpBuf = new byte[bufSize * 2];

		while (mPlaying
				&& (readSize = decodeAndWrite(tmpBuf, bufSize * 2)) != 0) {
			mAudioTrack.write(tmpBuf, 0, readSize);
		}
		if (mDecoder != null) {
			mDecoder.release();
		}
		mDecoder = null;
		// notify
		if (mPlaying) {
			AEEJNIBridge.sendMessage(13, mStreamId, null);
			{
				Context context = FWApplication.getAppContext();
				Intent brast = new Intent();
				brast.setPackage(context.getPackageName());
				brast.setAction("MSG_RECONNECT_BUF_OVER");
				brast.putExtra("streamId", mStreamId);
				context.sendBroadcast(brast);
			}
		}
		mPlaying = false;
		Log.i("aee", "real play finished");
		mAudioTrack.stop();
		mAudioTrack.release();
		mAudioTrack = null;

	}

	public void stop() {
		Log.i("aee", "real play stop()");
		mPlaying = false;
	}
}
