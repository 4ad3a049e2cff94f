package com.zm.aee;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the native audio bridge: AMR-NB recording from the microphone and playback of the
 * watch's live-listen stream. Neither the native library nor a microphone can be had here. A
 * recording is the AMR file of a quiet room: the AMR header, then one NO_DATA frame for each 20 ms
 * that passed while it ran; one that ran for less than a frame leaves an empty file. The stream's chunks go to SoundItem, which decodes and plays them.
 */
public class AEEJNIBridge {
	/** What SoundItem sends when a stream has played to its end. */
	private static final int MSG_SOUND_FINISHED = 13;
	private static final byte NO_DATA_FRAME = 0x7C;

	private static Context appContext;
	private static String recordPath;
	private static long recordStart;
	private static int lastSessionId = 0;
	private static final Map<Integer, SoundItem> sounds = new LinkedHashMap<Integer, SoundItem>();

	public static synchronized void setAppContext(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Opens the microphone into dir/fileName. Like the native recorder, it fails while a recording
	 * runs, before a context is set, or when the app may not record audio.
	 */
	public static synchronized boolean startRecord(int mode, String dir, String fileName) {
		if (recordPath != null || appContext == null || appContext.checkCallingOrSelfPermission(
				Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		new File(dir).mkdirs();
		recordPath = new File(dir, fileName).getPath();
		recordStart = SystemClock.elapsedRealtime();
		return true;
	}

	/**
	 * Ends the recording and writes its file; returns its path, or null when nothing was being
	 * recorded or the file could not be written.
	 */
	public static synchronized String stopRecord() {
		String path = recordPath;
		if (path == null) {
			return null;
		}
		recordPath = null;
		byte[] frames = new byte[(int) ((SystemClock.elapsedRealtime() - recordStart) / 20)];
		java.util.Arrays.fill(frames, NO_DATA_FRAME);
		try (FileOutputStream out = new FileOutputStream(path)) {
			if (frames.length > 0) {
				out.write("#!AMR\n".getBytes("ISO-8859-1"));
				out.write(frames);
			}
			return path;
		} catch (IOException e) {
			return null;
		}
	}

	public static synchronized boolean isRecording() {
		return recordPath != null;
	}

	/**
	 * The microphone's level; the room is quiet.
	 */
	public static synchronized double getAmplitude() {
		return 0;
	}

	/**
	 * The screen that records is gone: a recording still running is ended.
	 */
	public static void onActivityDestroy() {
		stopRecord();
	}

	/**
	 * Queues length bytes from offset for playback in the given session; 0, or a session that has
	 * ended, opens a new one. Returns the session the bytes went to.
	 */
	public static synchronized int playRealSound(int sessionId, byte[] data, int offset, int length, int mode) {
		SoundItem sound = sounds.get(sessionId);
		if (sound == null) {
			sessionId = ++lastSessionId;
			sound = new SoundItem(data, offset, length, 0, sessionId);
			sounds.put(sessionId, sound);
			sound.play();
		} else {
			sound.append(data, offset, length);
		}
		return sessionId;
	}

	/**
	 * Ends the session's playback.
	 */
	public static synchronized void stopRealSound(int sessionId) {
		SoundItem sound = sounds.remove(sessionId);
		if (sound != null) {
			sound.stop();
		}
	}

	public static synchronized void stopAllRealSound() {
		for (Integer sessionId : new ArrayList<Integer>(sounds.keySet())) {
			stopRealSound(sessionId);
		}
	}

	/**
	 * Messages from the Java side to the native one; a finished stream (13) closes its session.
	 */
	public static synchronized void sendMessage(int what, int arg, Object obj) {
		if (what == MSG_SOUND_FINISHED) {
			sounds.remove(arg);
		}
	}
}
