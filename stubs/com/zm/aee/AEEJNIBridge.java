package com.zm.aee;

/**
 * Stand-in for the native audio bridge (AMR-NB playback of the watch's live-listen stream). The
 * native library cannot run here: this keeps the playback sessions and the bytes queued to them,
 * and plays no sound.
 */
public class AEEJNIBridge {
	private static int lastSessionId = 0;
	private static int playingSessionId = 0;
	private static long queuedBytes = 0;

	/**
	 * Queues length bytes from offset for playback in the given session; 0 opens a new session.
	 * Returns the session the bytes went to.
	 */
	public static synchronized int playRealSound(int sessionId, byte[] data, int offset, int length, int mode) {
		if (sessionId == 0 || sessionId != playingSessionId) {
			sessionId = ++lastSessionId;
			playingSessionId = sessionId;
		}
		queuedBytes += Math.max(0, Math.min(length, data.length - offset));
		return sessionId;
	}

	/**
	 * Ends the session's playback.
	 */
	public static synchronized void stopRealSound(int sessionId) {
		if (sessionId == playingSessionId) {
			playingSessionId = 0;
		}
	}
}
