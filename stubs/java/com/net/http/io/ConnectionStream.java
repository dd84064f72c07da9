/*
 * Stand-in for com.net.http.io.ConnectionStream, which no registry serves. A small working
 * replacement written from its caller (NewsFeedFetcher): an InputStream over a URLConnection's
 * input stream, which it opens on first read and closes with the stream.
 */
package com.net.http.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class ConnectionStream extends InputStream {

	private final URLConnection connection;
	private InputStream in;

	public ConnectionStream(URLConnection connection) {
		this.connection = connection;
	}

	private InputStream stream() throws IOException {
		if (in == null) {
			in = connection.getInputStream();
		}
		return in;
	}

	@Override
	public int read() throws IOException {
		return stream().read();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return stream().read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		if (in != null) {
			in.close();
		}
	}
}
