/*
 * Sends the request body as it is built. The constructor already opens the output stream, so calls
 * must go in this order: construction, any number of addFilePart calls, then finish once. finish
 * writes the closing boundary and disconnects in every case, even when reading the reply fails.
 */
package net.quarino.kream.util.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * A multipart/form-data POST: the other values ride in the URL's query, each addFilePart adds a
 * file, and finish() sends the request and returns the reply. The timeout given is the connect
 * timeout.
 */
public class HNKMultipartPost {

	private static final String LINE_END = "\r\n";

	/**
	 * This same string goes into the Content-Type header and into every part delimiter.
	 */
	private final String mBoundary = "----HNKBoundary" + System.currentTimeMillis();
	private final String mCharset;
	private final HttpURLConnection mConn;
	private final OutputStream mOut;

	public HNKMultipartPost(String urlWithQuery, String charset, int timeoutMs) throws IOException {
		mCharset = charset;
		// open sets both timeouts to 0, which means no limit; only the connect timeout is replaced
		// after that.
		mConn = HNKServerUtils.open(urlWithQuery, 0);
		mConn.setConnectTimeout(timeoutMs);
		mConn.setRequestMethod("POST");
		mConn.setDoOutput(true);
		mConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
		mOut = mConn.getOutputStream();
	}

	public void addFilePart(String fieldName, File file) throws IOException {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		write("--" + mBoundary + LINE_END
				+ "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE_END
				+ "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE_END + LINE_END);
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				mOut.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		// A CRLF ends the file's bytes before the next delimiter or the closing one.
		write(LINE_END);
	}

	public String finish() throws IOException {
		try {
			// The trailing "--" marks the end of the last part.
			write("--" + mBoundary + "--" + LINE_END);
			mOut.close();
			return HNKServerUtils.readReply(mConn, mCharset);
		} finally {
			mConn.disconnect();
		}
	}

	private void write(String s) throws IOException {
		mOut.write(s.getBytes(mCharset));
	}
}
