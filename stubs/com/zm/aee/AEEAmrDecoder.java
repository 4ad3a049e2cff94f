package com.zm.aee;

/**
 * Stand-in for the native AMR-NB decoder, which cannot run here. It takes one frame (its header
 * byte, then the frame's bytes) and gives the 20 ms of 8 kHz 16-bit PCM that the frame stands
 * for; no speech is decoded, so that PCM is silence.
 */
public class AEEAmrDecoder {
	/** Frame size, header included, of each AMR-NB mode (the header's bits 3 to 6). */
	private static final int[] FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32 };
	private static final int PCM_BYTES = 320;

	/**
	 * Decodes the frame of length bytes in data into out; returns the PCM bytes written, 0 for a
	 * frame whose header and length disagree or that out cannot hold.
	 */
	public int decode(byte[] data, int length, byte[] out) {
		int mode = (data[0] >> 3) & 0x0f;
		if (mode >= FRAME_SIZES.length || FRAME_SIZES[mode] != length || out.length < PCM_BYTES) {
			return 0;
		}
		java.util.Arrays.fill(out, 0, PCM_BYTES, (byte) 0);
		return PCM_BYTES;
	}

	public void release() {
	}
}
