/*
 * Wraps an HTTP response body stream together with its connection, so that closing the stream also
 * disconnects. It also exposes the connection's content length and read timeout. Every override
 * forwards to the wrapped stream. A null stream behaves as an empty one: reads give -1, and
 * available and skip give 0.
 */
package net.zenvalin.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpInputStream extends InputStream {

	final HttpClient owner;

	private InputStream stream = null;
	private HttpURLConnection connection = null;

	/**
	 * Package-private, so only code in this package can build it.
	 */
	HttpInputStream(HttpClient owner, InputStream stream, HttpURLConnection connection) {
		super();
		this.owner = owner;
		this.stream = stream;
		this.connection = connection;
	}

	public int getContentLength() {
		// -1 without a connection, the same value HttpURLConnection gives for an unknown length.
		return connection != null ? connection.getContentLength() : -1;
	}

	public void setReadTimeout(int readTimeout) {
		// Negative timeouts are skipped because HttpURLConnection.setReadTimeout rejects them. 0
		// is passed on and means no timeout.
		if (connection != null && readTimeout >= 0) {
			connection.setReadTimeout(readTimeout);
		}
	}

	@Override
	public int available() throws IOException {
		return stream != null ? stream.available() : 0;
	}

	@Override
	public void close() throws IOException {
		super.close();
		try {
			if (stream != null) {
				stream.close();
			}
		} finally {
			// Placed in finally so the connection is disconnected even when closing the stream
			// throws.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void mark(int readlimit) {
		if (stream != null) {
			stream.mark(readlimit);
		}
	}

	@Override
	public boolean markSupported() {
		return stream != null ? stream.markSupported() : false;
	}

	@Override
	public int read() throws IOException {
		return stream != null ? stream.read() : -1;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return stream != null ? stream.read(buffer) : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		return stream != null ? stream.read(buffer, offset, count) : -1;
	}

	@Override
	public synchronized void reset() throws IOException {
		if (stream != null) {
			stream.reset();
		}
	}

	@Override
	public long skip(long count) throws IOException {
		return stream != null ? stream.skip(count) : 0;
	}

}
