// Stand-in for lite-http (com.litesuits.http), which no registry serves: only what this app calls.
package com.litesuits.http.request.content;

/**
 * The body of a request: its bytes and their content type.
 */
public abstract class HttpBody {
	private final String contentType;

	protected HttpBody(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public abstract byte[] getBytes();
}
