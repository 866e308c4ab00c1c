/*
 * Holds one HTTP request or response: the request line or status fields, headers in a
 * case-sensitive table, and a body kept either as a byte array or as a stream with a stated
 * length, never both at once.
 */
package app.remote.http;

import java.io.InputStream;
import java.util.Hashtable;

public class HttpMessage {
	public String method;
	public String uri;
	public int statusCode;
	public String reasonPhrase;
	/**
	 * Hashtable rejects null keys and values, so setHeader throws NullPointerException on either.
	 */
	public Hashtable<String, String> headers = new Hashtable<String, String>();

	private byte[] body;
	private InputStream bodyStream;
	private long bodyLength;

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public void setBody(byte[] body) {
		this.body = body;
		this.bodyStream = null;
		// A null array gives a length of 0.
		this.bodyLength = (body != null ? body.length : 0);
	}

	public void setBody(InputStream stream, long length) {
		this.bodyStream = stream;
		this.body = null;
		this.bodyLength = length;
	}

	public byte[] getBody() {
		return body;
	}

	public InputStream getBodyStream() {
		return bodyStream;
	}

	public long getBodyLength() {
		return bodyLength;
	}
}
