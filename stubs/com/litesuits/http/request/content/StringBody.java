// Stand-in for lite-http (com.litesuits.http), which no registry serves: only what this app calls.
package com.litesuits.http.request.content;

import java.nio.charset.StandardCharsets;

/**
 * A text body, sent as UTF-8.
 */
public class StringBody extends HttpBody {
	private final String string;

	public StringBody(String string) {
		this(string, "text/plain; charset=UTF-8");
	}

	protected StringBody(String string, String contentType) {
		super(contentType);
		this.string = string;
	}

	@Override
	public byte[] getBytes() {
		return string.getBytes(StandardCharsets.UTF_8);
	}
}
