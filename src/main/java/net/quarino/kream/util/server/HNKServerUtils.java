package net.quarino.kream.util.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Plain HTTP calls to the app's servers. Parameters are URL-encoded in the given charset (UTF-8
 * unless one is named); the reply body comes back as a String in the same charset, without
 * trailing line breaks, so a bare token such as "1" or "result_ok" compares exactly.
 */
public class HNKServerUtils {

	private static final String DEFAULT_CHARSET = "UTF-8";
	private static final int TIMEOUT_MS = 10000;

	public static class URLParameter {

		private final String mBaseUrl;
		private final ArrayList<String[]> mParams = new ArrayList<String[]>();

		public URLParameter(String baseUrl) {
			mBaseUrl = baseUrl;
		}

		// A null value is sent as an empty one; a key may be added more than once.
		public void add(String key, String value) {
			mParams.add(new String[] { key, value == null ? "" : value });
		}

		public void add(String key, int value) {
			add(key, String.valueOf(value));
		}

		String getBaseUrl() {
			return mBaseUrl;
		}

		String getQuery(String charset) {
			StringBuilder sb = new StringBuilder();
			try {
				for (String[] p : mParams) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(p[0], charset)).append('=').append(URLEncoder.encode(p[1], charset));
				}
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
			return sb.toString();
		}

		public String getURLWithParams() {
			String query = getQuery(DEFAULT_CHARSET);
			if (query.length() == 0) {
				return mBaseUrl;
			}
			return mBaseUrl + (mBaseUrl.contains("?") ? "&" : "?") + query;
		}
	}

	public static String sendGetRequest(URLParameter params) throws IOException {
		return sendGetRequest(params, DEFAULT_CHARSET);
	}

	public static String sendGetRequest(URLParameter params, String charset) throws IOException {
		String query = params.getQuery(charset);
		String url = params.getBaseUrl();
		if (query.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = open(url, TIMEOUT_MS);
		try {
			return readReply(conn, charset);
		} finally {
			conn.disconnect();
		}
	}

	public static String sendPostRequest(URLParameter params) throws IOException {
		return sendPostRequest(params, DEFAULT_CHARSET);
	}

	public static String sendPostRequest(URLParameter params, String charset) throws IOException {
		byte[] body = params.getQuery(charset).getBytes(charset);
		HttpURLConnection conn = open(params.getBaseUrl(), TIMEOUT_MS);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return readReply(conn, charset);
		} finally {
			conn.disconnect();
		}
	}

	// True when the server at url answers at all within timeoutMs.
	public static boolean checkUrlConnection(String url, int timeoutMs) {
		try {
			HttpURLConnection conn = open(url, timeoutMs);
			try {
				conn.setRequestMethod("HEAD");
				return conn.getResponseCode() > 0;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return false;
		}
	}

	static HttpURLConnection open(String url, int timeoutMs) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeoutMs);
		conn.setReadTimeout(timeoutMs);
		return conn;
	}

	// The whole body of a successful reply; an error status throws IOException.
	static String readReply(HttpURLConnection conn, String charset) throws IOException {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		String reply = bytes.toString(charset);
		int end = reply.length();
		while (end > 0 && (reply.charAt(end - 1) == '\n' || reply.charAt(end - 1) == '\r')) {
			end--;
		}
		return reply.substring(0, end);
	}
}
