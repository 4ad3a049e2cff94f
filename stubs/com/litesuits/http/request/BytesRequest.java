// Stand-in for lite-http (com.litesuits.http), which no registry serves: only what this app calls.
package com.litesuits.http.request;

/**
 * A request whose result is the reply body as it came.
 */
public class BytesRequest extends AbstractRequest<byte[]> {

	public BytesRequest(String url) {
		super(url);
	}

	@Override
	public byte[] parse(byte[] body) {
		return body;
	}
}
