/*
 * Robolectric tests of HNKServerUtils and HNKMultipartPost against a local HttpServer bound to a
 * free port on 127.0.0.1. The handler records the method, raw query, Content-Type and body of each
 * request in volatile fields, then answers with the status and reply the test set beforehand. Each
 * test sets reply before calling and inspects the fields after the call returns. params builds the
 * same parameters for every test, with reserved characters, Korean text, an int and a null value,
 * and decode turns a form or query back into a map.
 */
package net.quarino.kream.util.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HNKServerUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;
	// what the last request brought, and what the server answers
	private volatile String method, query, contentType;
	private volatile byte[] body;
	private volatile byte[] reply;
	/**
	 * Back to 200 for each test, since every test gets a new instance; errorStatusThrows sets 500.
	 */
	private volatile int status = 200;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			query = exchange.getRequestURI().getRawQuery();
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			body = readAll(exchange.getRequestBody());
			// reply must be set before any request, or reply.length throws inside the handler.
			exchange.sendResponseHeaders(status, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		// The "/" context catches this path as well, so the file name only has to appear in the
		// URL.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/functions.php";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static Map<String, String> decode(String form, String charset) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			// A limit of -1 keeps an empty value, so "email=" gives an empty kv[1] and does not
			// throw.
			String[] kv = pair.split("=", -1);
			m.put(URLDecoder.decode(kv[0], charset), URLDecoder.decode(kv[1], charset));
		}
		return m;
	}

	private HNKServerUtils.URLParameter params() {
		HNKServerUtils.URLParameter p = new HNKServerUtils.URLParameter(base);
		p.add("f", "reply");
		p.add("content", "a b&c=d 테마");
		p.add("page", 3);
		// The cast selects the String overload; the GET test expects the null to arrive as an
		// empty value.
		p.add("email", (String) null);
		return p;
	}

	@Test
	public void getSendsDecodableQueryAndReturnsReplyWithoutLineBreak() throws Exception {
		// The assertion expects the trailing CRLF to be stripped from the returned text.
		reply = "result_ok\r\n".getBytes(StandardCharsets.UTF_8);

		assertEquals("result_ok", HNKServerUtils.sendGetRequest(params()));

		assertEquals("GET", method);
		Map<String, String> got = decode(query, "UTF-8");
		assertEquals("reply", got.get("f"));
		assertEquals("a b&c=d 테마", got.get("content"));
		assertEquals("3", got.get("page"));
		assertEquals("", got.get("email"));
	}

	@Test
	public void postSendsFormBodyInTheGivenCharset() throws Exception {
		// The reply is encoded in euc-kr, so it reads back as 서버 only if sendPostRequest decodes
		// with the charset it is given.
		reply = "<result><server_path value=\"서버\"/></result>\n".getBytes("euc-kr");

		String got = HNKServerUtils.sendPostRequest(params(), "euc-kr");

		assertEquals("<result><server_path value=\"서버\"/></result>", got);
		assertEquals("POST", method);
		// POST carries the parameters in the body, so the URL has no query and getRawQuery gives
		// null.
		assertEquals(null, query);
		assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
		// The percent escapes of 테마 match only if the client encoded them in euc-kr, the same
		// charset used here to decode.
		Map<String, String> form = decode(new String(body, "euc-kr"), "euc-kr");
		assertEquals("a b&c=d 테마", form.get("content"));
		assertEquals("3", form.get("page"));
	}

	@Test
	public void errorStatusThrows() throws Exception {
		status = 500;
		reply = "oops".getBytes(StandardCharsets.UTF_8);
		try {
			// The one-argument overload: any IOException passes, and a normal return reaches fail.
			HNKServerUtils.sendPostRequest(params());
			fail("an error status must throw");
		} catch (IOException expected) {
		}
	}

	@Test
	public void multipartDeliversFileAndQuery() throws Exception {
		reply = "12".getBytes(StandardCharsets.UTF_8);
		File f = tmp.newFile("theme.zip");
		// The zero byte, 0xff and the CRLF show that the file goes through byte for byte, with no
		// text conversion or line-ending change.
		byte[] data = new byte[] { 'P', 'K', 0, 1, 2, (byte) 0xff, '\r', '\n' };
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}

		// Parameters travel in the URL query while the file travels in the multipart body.
		HNKMultipartPost post = new HNKMultipartPost(params().getURLWithParams(), "UTF-8", 2000);
		post.addFilePart("file", f);
		assertEquals("12", post.finish());

		assertEquals("POST", method);
		assertEquals("a b&c=d 테마", decode(query, "UTF-8").get("content"));
		// Everything after "boundary=" (9 characters) is taken, so the test assumes the boundary
		// is the last parameter of the header.
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		// ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets and binary
		// data survives.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int head = text.indexOf("--" + boundary + "\r\n");
		// The part's headers run from its boundary line to the first blank line, and its data ends
		// at the CRLF before the closing boundary.
		int start = text.indexOf("\r\n\r\n", head) + 4;
		int end = text.indexOf("\r\n--" + boundary + "--", start);
		assertTrue(text.substring(head, start).contains("name=\"file\"; filename=\"theme.zip\""));
		assertEquals(new String(data, StandardCharsets.ISO_8859_1), text.substring(start, end));
	}
}
