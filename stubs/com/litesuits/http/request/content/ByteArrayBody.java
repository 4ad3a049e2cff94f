// Stand-in for lite-http (com.litesuits.http), which no registry serves: only what this app calls.
package com.litesuits.http.request.content;

public class ByteArrayBody extends HttpBody {
	private final byte[] bytes;

	public ByteArrayBody(byte[] bytes) {
		super("application/octet-stream");
		this.bytes = bytes;
	}

	@Override
	public byte[] getBytes() {
		return bytes;
	}
}
