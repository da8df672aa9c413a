package hubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the ThemeHub server (the PHP endpoints under .../MLKThemeHub/ and the start-up
 * config adcommand_v2.php), written from the protocol as the app's client code uses it. It
 * listens on 127.0.0.1 only and keeps its content in a data folder (see HubStore): uploaded
 * themes, clones, lists and searches, downloads, images, replies, votes, download counts,
 * reports and their results, deletes by the owner, approval requests, share records, the user
 * ranking, recent searches, the font list (fonts/*.ttf|otf of the data folder, zipped on
 * request), weather icons (WeatherIcons/*.png, or a one-shape placeholder), reply
 * notifications and error reports. It always refuses the pro checks, the master key check and
 * request, admin calls and the account server. Start:
 * java -cp target/classes hubserver.ThemeHubServer [port] [data folder]
 * <p>The operator's start-up config, recommended apps and lock-screen notices are served from
 * adcommand.xml, recommendAppList.xml and lockscreen_noti.xml of the data folder, and the images
 * they name from its images/.
 */
public class ThemeHubServer implements HttpHandler {
	public static final String BASE = "/MLKThemeHub/";
	/** The suffix of a share link's hid = MD5(index + suffix), as the project list writes it. */
	public static final String INDEX_HASH_SUFFIX = "YOUR_INDEX_HASH_KEY";
	static final String REFUSED = "error_not_allowed";

	final HttpServer mServer;
	final HubStore mStore;
	final String mRoot;

	public ThemeHubServer(int port, File dataDir) throws IOException {
		mStore = HubStore.open(dataDir);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mRoot = "http://127.0.0.1:" + mServer.getAddress().getPort() + BASE;
	}

	public ThemeHubServer start() {
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The server root the app is pointed at, e.g. http://127.0.0.1:8580/MLKThemeHub/ */
	public String getRoot() {
		return mRoot;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8580;
		File dir = new File(args.length > 1 ? args[1] : "hubserver-data");
		ThemeHubServer s = new ThemeHubServer(port, dir).start();
		System.out.println("ThemeHub replacement at " + s.getRoot() + " (data in " + dir.getAbsolutePath() + ")");
	}

	/** One reply: status, content type and body. */
	static class Out {
		int code = 200;
		String type = "text/plain; charset=utf-8";
		byte[] body;

		Out(String text) {
			body = text.getBytes(StandardCharsets.UTF_8);
		}

		Out(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	static Out notFound() {
		return new Out(404, "text/plain", "not found".getBytes());
	}

	static Out html(String body) {
		return new Out(200, "text/html; charset=utf-8",
				("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Out out;
		try {
			Map<String, String> p = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] file = null;
			if (ct != null && ct.toLowerCase().startsWith("multipart/form-data"))
				file = multipartFile(body, ct);
			else if (body.length > 0)
				parse(new String(body, StandardCharsets.UTF_8), p);
			String path = ex.getRequestURI().getPath();
			out = path.startsWith(BASE) ? route(path.substring(BASE.length()), p, file)
					: path.equals(WeatherService.PATH) ? WeatherService.find(mStore.mDir, p.get("q")) : notFound();
		} catch (Exception e) {
			e.printStackTrace();
			out = new Out(500, "text/plain", "error_server".getBytes());
		}
		ex.getResponseHeaders().set("Content-Type", out.type);
		ex.sendResponseHeaders(out.code, out.body.length == 0 ? -1 : out.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out.body);
		}
	}

	static void parse(String s, Map<String, String> into) throws Exception {
		if (s == null)
			return;
		for (String pair : s.split("&")) {
			if (pair.equals(""))
				continue;
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
			if (!into.containsKey(k))
				into.put(k, v);
		}
	}

	/** The bytes of the part named "file" of a multipart/form-data body, or null. */
	static byte[] multipartFile(byte[] body, String contentType) {
		String b = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int headStart = pos + delim.length + 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(), headStart);
			if (headEnd < 0)
				return null;
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
			int next = indexOf(body, ("\r\n--" + b).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
			if (next < 0)
				return null;
			if (head.matches("(?is).*name=\"file\".*"))
				return Arrays.copyOfRange(body, headEnd + 4, next);
			pos = next + 2;
		}
		return null;
	}

	static int indexOf(byte[] a, byte[] key, int from) {
		outer: for (int i = Math.max(0, from); i <= a.length - key.length; i++) {
			for (int j = 0; j < key.length; j++)
				if (a[i + j] != key[j])
					continue outer;
			return i;
		}
		return -1;
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte x : d)
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String s) {
		return (s == null ? "" : s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void tag(StringBuilder sb, String name, Object value) {
		sb.append('<').append(name).append(" value=\"").append(esc(String.valueOf(value))).append("\"/>");
	}

	static int intOf(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static String date(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t));
	}

	Out route(String name, Map<String, String> p, byte[] file) throws Exception {
		// the account server: every call is refused
		if ("loginkey".equals(p.get("key")))
			return new Out("<accountinfo value=\"no_user\"/>");
		String user = p.get("user");
		switch (name) {
		case "adcommand_v2.php":
			// the operator's start-up config, its server_path always this replacement
			return operatorFile("<config>", "adcommand.xml", "<themehub_connectable value=\"true\"/>",
					"<server_path value=\"" + mRoot + "\"/></config>");
		case "prochecker.php":
			return new Out("MLK_error");
		case "proupdatechecker.php":
			return new Out("KTM_error");
		case "passMasterkeyChecker.php":
		case "requestMasterkey.php":
			return new Out("MLK_error");
		case "adminvalidation.php":
			return new Out("0");
		case "blacklistChecker.php":
			return new Out("ok");
		case "getdata.php":
			return getThemes(user, p);
		case "getuserdata.php":
			return getUsers(user, p);
		case "getreplies.php":
			return getReplies(user, p);
		case "getApprovalStatus.php": {
			HubStore.Theme t = mStore.theme(String.valueOf(p.get("index")));
			return new Out(t == null ? "-1" : String.valueOf(t.approval));
		}
		case "getrecentsearch.php": {
			StringBuilder sb = new StringBuilder("<result>");
			synchronized (mStore) {
				for (String s : mStore.mRecentSearches)
					tag(sb, "search_item", s);
			}
			return new Out(sb.append("</result>").toString());
		}
		case "getblameresult.php": {
			StringBuilder sb = new StringBuilder("<result>");
			List<String[]> l = user == null ? null : mStore.takeBlameResults(user);
			if (l != null && !l.isEmpty()) {
				for (String[] r : l) {
					sb.append("<blame>");
					tag(sb, "blametype", r[0]);
					tag(sb, "blamedata", r[1]);
					tag(sb, "blameresult", r[2]);
					sb.append("</blame>");
				}
				mStore.save();
			}
			return new Out(sb.append("</result>").toString());
		}
		case "functions.php":
			return function(user, p);
		case "pushTheme.php":
			return p.containsKey("cloneIndex") ? cloneTheme(user, p) : upload(user, p, file);
		case "download.php": {
			HubStore.Theme t = mStore.theme(String.valueOf(p.get("filekey")));
			if (t == null || t.deleted || t.isExpired(System.currentTimeMillis()))
				return notFound();
			return fileOut(new File(mStore.themeDir(t.id), "project.mlk"), "application/octet-stream");
		}
		case "fontlist.php":
			return fontList();
		case "notimanager.php": {
			List<String> l = user == null ? null : mStore.takeNotifications(user);
			if (l == null || l.isEmpty())
				return new Out("");
			mStore.save();
			return new Out(String.join("##", l));
		}
		case "lockscreen_noti.php":
			return operatorFile("<result>", "lockscreen_noti.xml", "", "</result>");
		case "recommendAppList.php":
			return operatorFile("<result>", "recommendAppList.xml", "", "</result>");
		case "errorReport.php":
			synchronized (mStore) {
				try (FileOutputStream fos = new FileOutputStream(new File(mStore.mDir, "errors.log"), true)) {
					fos.write((date(System.currentTimeMillis()) + " " + p + "\n").getBytes(StandardCharsets.UTF_8));
				}
			}
			return new Out("ok");
		case "guide.php":
			return html("<h2>Guide</h2><p>Make a lock screen from widgets in the editor, apply it, and share it on ThemeHub.</p>");
		case "privacyPolish.php":
			return html("<h2>Privacy</h2><p>This local server keeps the themes, replies and reports sent to it in its data folder and nothing else.</p>");
		case "userRankInfo.php":
			return html("<h2>Ranking</h2><p>Score: 10 per public theme, 5 per vote and 1 per download your themes get. "
					+ "Level: the square root of a tenth of the score, at most 10.</p>");
		case "web.php":
			return webPage(p);
		}
		if (name.startsWith("files/")) {
			String[] s = name.split("/");
			if (s.length == 3 && s[2].matches("(preview|thumb)\\.jpg") && s[1].matches("\\d+"))
				return fileOut(new File(mStore.themeDir(Integer.parseInt(s[1])), s[2]), "image/jpeg");
		} else if (name.startsWith("fonts/")) {
			return fontFile(name.substring(6));
		} else if (name.matches("images/[\\w-]+\\.(png|jpe?g|gif)")) {
			return fileOut(new File(mStore.mDir, name), URLConnection.guessContentTypeFromName(name));
		} else if (name.startsWith("WeatherIcons/")) {
			return weatherIcon(name.substring(13));
		}
		return notFound();
	}

	static Out fileOut(File f, String type) throws IOException {
		return f.isFile() ? new Out(200, type, Files.readAllBytes(f.toPath())) : notFound();
	}

	/** open + the operator's file of the data folder (UTF-8), or def without one, + close; in EUC-KR, as the app reads it. */
	Out operatorFile(String open, String name, String def, String close) throws IOException {
		File f = new File(mStore.mDir, name);
		String s = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : def;
		return new Out(200, "text/xml; charset=euc-kr", (open + s + close).getBytes("EUC-KR"));
	}

	String themeXml(HubStore.Theme t, String user) {
		long now = System.currentTimeMillis();
		int score = mStore.score(t.owner);
		StringBuilder sb = new StringBuilder("<theme>");
		tag(sb, "id", t.id);
		tag(sb, "ownerid", t.owner);
		tag(sb, "name", b64(t.name));
		tag(sb, "nickname", b64(t.nickname));
		tag(sb, "authorcomment", b64(t.comment));
		tag(sb, "date", date(t.created));
		tag(sb, "expire_date", t.expires > 0 ? date(t.expires) : "");
		String files = mRoot + "files/" + t.id + "/";
		tag(sb, "thumb", files + "thumb.jpg");
		tag(sb, "img01", files + "preview.jpg");
		for (int i = 2; i <= 6; i++)
			tag(sb, "img0" + i, "");
		tag(sb, "numvote", t.votes.size());
		tag(sb, "numcomment", mStore.numComments(t.id));
		tag(sb, "downloads", t.downloads.size());
		tag(sb, "popularity", t.votes.size());
		tag(sb, "userscore", score);
		tag(sb, "level", HubStore.level(score));
		tag(sb, "blamecount", t.blames.size());
		tag(sb, "approval_status", t.approval);
		tag(sb, "path", t.id);
		tag(sb, "ktmb_path", t.editable ? String.valueOf(t.id) : "-1");
		tag(sb, "mine", t.owner.equals(user) ? 1 : 0);
		tag(sb, "private", t.prvt ? 1 : 0);
		tag(sb, "ispro", t.pro ? 1 : 0);
		tag(sb, "editable", t.editable ? 1 : 0);
		tag(sb, "deleted", t.deleted ? 1 : 0);
		tag(sb, "wellmade", 0);
		tag(sb, "expired", t.isExpired(now) ? "true" : "false");
		if (t.passwd != null && !t.passwd.equals(""))
			tag(sb, "password", t.passwd);
		return sb.append("</theme>").toString();
	}

	Out getThemes(String user, Map<String, String> p) {
		int page = Math.max(0, intOf(p.get("page"), 0));
		int num = Math.max(1, intOf(p.get("numResult"), 15));
		String search = p.get("search");
		boolean share = !"1".equals(p.get("dontShareMySearch"));
		List<HubStore.Theme> l = mStore.select(user, p.get("order"), intOf(p.get("cat"), 0), search, share, p.get("id"),
				p.get("hid"), p.get("utid"), INDEX_HASH_SUFFIX);
		if (search != null && !search.trim().equals("") && share)
			mStore.save();
		StringBuilder sb = new StringBuilder("<result>");
		for (int i = page * num; i < l.size() && i < (page + 1) * num; i++)
			sb.append(themeXml(l.get(i), user));
		return new Out(sb.append("</result>").toString());
	}

	Out getUsers(String user, Map<String, String> p) {
		List<String> rank = mStore.ranking();
		if ("getPage".equals(p.get("f"))) {
			int i = rank.indexOf(p.get("authorId"));
			return new Out(String.valueOf(Math.max(0, i) / HubStore.USERS_PER_PAGE));
		}
		int page = Math.max(0, intOf(p.get("page"), 0));
		long now = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder("<result>");
		for (int i = page * HubStore.USERS_PER_PAGE; i < rank.size() && i < (page + 1) * HubStore.USERS_PER_PAGE; i++) {
			String u = rank.get(i);
			int votes = 0, downs = 0, uploads = 0;
			synchronized (mStore) {
				for (HubStore.Theme t : mStore.mThemes.values()) {
					if (t.owner.equals(u) && !t.deleted) {
						votes += t.votes.size();
						downs += t.downloads.size();
						uploads += t.prvt ? 0 : 1;
					}
				}
			}
			int score = mStore.score(u);
			sb.append("<user>");
			tag(sb, "id", i + 1);
			tag(sb, "userid", u);
			tag(sb, "vote", votes);
			tag(sb, "down", downs);
			tag(sb, "upload", uploads);
			tag(sb, "score", score);
			tag(sb, "level", HubStore.level(score));
			tag(sb, "rank", i + 1);
			tag(sb, "nickname", b64(mStore.nickname(u)));
				tag(sb, "lastupdate", now);
			sb.append("</user>");
		}
		return new Out(sb.append("</result>").toString());
	}

	void replyXml(StringBuilder sb, String tag, HubStore.Reply r, String user) {
		int score = mStore.score(r.owner);
		sb.append('<').append(tag).append('>');
		tag(sb, "ownerid", r.owner);
		tag(sb, "index", r.index);
		tag(sb, "level", HubStore.level(score));
		tag(sb, "userscore", score);
		tag(sb, "content", b64(r.content));
		tag(sb, "date", date(r.date));
		tag(sb, "nickname", b64(r.nick));
		tag(sb, "mine", r.owner.equals(user) ? 1 : 0);
		tag(sb, "pcomment", r.parent);
		sb.append("</").append(tag).append('>');
	}

	Out getReplies(String user, Map<String, String> p) {
		HubStore.Theme t = mStore.theme(String.valueOf(p.get("pindex")));
		if ("numpages".equals(p.get("func")))
			return new Out(String.valueOf(t == null ? 0 : mStore.replyPages(t.id)));
		StringBuilder sb = new StringBuilder("<result>");
		if (t != null) {
			synchronized (mStore) {
				List<HubStore.Reply> top = mStore.topReplies(t.id);
				int page = intOf(p.get("page"), 0);
				if (page < 0)
					page = mStore.replyPages(t.id) - 1;
				int from = page * HubStore.REPLIES_PER_PAGE;
				for (int i = from; i < top.size() && i < from + HubStore.REPLIES_PER_PAGE; i++)
					replyXml(sb, "reply", top.get(i), user);
				for (int i = from; i < top.size() && i < from + HubStore.REPLIES_PER_PAGE; i++)
					for (HubStore.Reply s : mStore.subReplies(top.get(i)))
						replyXml(sb, "subreply", s, user);
			}
		}
		return new Out(sb.append("</result>").toString());
	}

	Out function(String user, Map<String, String> p) {
		String f = String.valueOf(p.get("f"));
		String admin = p.get("adminkey");
		// admin calls: always refused (an owner's delete carries an adminkey too and is judged by owner)
		if (f.equals("wellmade") || f.equals("putblacklist") || p.containsKey("value")
				|| (admin != null && !admin.equals("") && !admin.equals("null") && !f.equals("del")))
			return new Out(REFUSED);
		if (user == null || user.equals(""))
			return new Out("error_no_user");
		HubStore.Theme t = mStore.theme(String.valueOf(p.containsKey("index") && !f.endsWith("reply") ? p.get("index") : p.get("id")));
		long now = System.currentTimeMillis();
		String ret = "1";
		synchronized (mStore) {
			switch (f) {
			case "down":
				if (t == null)
					return new Out("error_not_found");
				if (!t.downloads.containsKey(user))
					t.downloads.put(user, now);
				break;
			case "vote":
				if (t == null)
					return new Out("error_not_found");
				if (!t.votes.containsKey(user))
					t.votes.put(user, now);
				break;
			case "fblike":
			case "fblike_unset":
				if (t == null)
					return new Out("error_not_found");
				if (f.equals("fblike"))
					t.likers.add(user);
				else
					t.likers.remove(user);
				break;
			case "blame":
				if (t == null)
					return new Out("error_not_found");
				mStore.blameTheme(t, user, p.get("reason"));
				break;
			case "del":
				if (t == null || !t.owner.equals(user))
					return new Out(REFUSED);
				t.deleted = true;
				break;
			case "request_approval":
				if (t == null || !t.owner.equals(user))
					return new Out(REFUSED);
				if (t.approval != 2)
					t.approval = 1;
				break;
			case "reply": {
				HubStore.Theme pt = mStore.theme(String.valueOf(p.get("pindex")));
				String c = p.get("comment");
				if (pt == null || pt.deleted || c == null || c.trim().equals(""))
					return new Out("error_invalid");
				mStore.addReply(pt, user, p.get("nick"), c, p.get("pcomment"));
				break;
			}
			case "dreply": {
				HubStore.Reply r = mStore.reply(String.valueOf(p.get("index")));
				if (r == null || !r.owner.equals(user))
					return new Out(REFUSED);
				r.deleted = true;
				break;
			}
			case "breply": {
				HubStore.Reply r = mStore.reply(String.valueOf(p.get("index")));
				if (r == null)
					return new Out("error_not_found");
				mStore.blameReply(r, user);
				break;
			}
			case "putshare": {
				HubStore.Share s = new HubStore.Share();
				s.sharer = user;
				s.theme = intOf(p.get("sharedthemeindex"), 0);
				s.hash = String.valueOf(p.get("sharehash"));
				s.route = p.get("shareroute");
				s.date = now;
				mStore.mShares.add(s);
				break;
			}
			case "confirmshare": {
				int n = 0;
				for (HubStore.Share s : mStore.mShares) {
					if (!s.hash.equals("") && s.hash.equals(p.get("sharehash"))) {
						if (!s.sharer.equals(user))
							s.receivers.add(user);
						n += s.receivers.size();
					}
				}
				ret = String.valueOf(n);
				break;
			}
			case "thumbpath":
				return new Out(t == null ? "" : mRoot + "files/" + t.id + "/thumb.jpg");
			case "previewpath":
				return new Out(t == null ? "" : "[IMGPATH]" + mRoot + "files/" + t.id + "/preview.jpg[IMGPATHEND]");
			case "checkexist":
				return new Out(t != null && !t.deleted ? "exist" : "none");
			case "pImage":
				return new Out("no_result");
			case "join":
			case "checkin":
				mStore.mJoined.add(user);
				break;
			case "mig":
				break;
			default:
				return new Out("error_unknown_function");
			}
		}
		mStore.save();
		return new Out(ret);
	}

	Out upload(String user, Map<String, String> p, byte[] file) throws IOException {
		if (user == null || user.equals("") || file == null)
			return new Out("error_no_file");
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(file))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				String n = new File(e.getName()).getName();
				if (!e.isDirectory() && n.matches("preview\\.jpg|thumb\\.jpg|project\\.mlk"))
					parts.put(n, zin.readAllBytes());
			}
		} catch (IOException e) {
			return new Out("error_invalid_file");
		}
		if (parts.size() != 3)
			return new Out("error_invalid_file");
		HubStore.Theme t = new HubStore.Theme();
		t.owner = user;
		t.nickname = p.get("nickname");
		t.name = p.get("pname");
		t.comment = p.get("authorcomment");
		t.email = p.get("email");
		t.passwd = p.get("passwd");
		t.uid = p.get("uid");
		t.tid = p.get("tid");
		t.cat = intOf(p.get("cat"), 0);
		t.prvt = "1".equals(p.get("prvt"));
		t.pro = "1".equals(p.get("pro"));
		t.editable = "1".equals(p.get("eid"));
		mStore.addTheme(t);
		int expire = intOf(p.get("expire"), 0);
		if (expire > 0)
			t.expires = t.created + expire * HubStore.DAY_MS;
		File dir = mStore.themeDir(t.id);
		dir.mkdirs();
		for (Map.Entry<String, byte[]> e : parts.entrySet())
			Files.write(new File(dir, e.getKey()).toPath(), e.getValue());
		mStore.setNickname(user, t.nickname);
		mStore.save();
		return new Out(String.valueOf(t.id));
	}

	/** A private copy of a theme (for sharing), valid for expire days. */
	Out cloneTheme(String user, Map<String, String> p) throws IOException {
		HubStore.Theme src = mStore.theme(String.valueOf(p.get("cloneIndex")));
		if (user == null || user.equals("") || src == null || src.deleted)
			return new Out("error_not_found");
		HubStore.Theme t = new HubStore.Theme();
		t.owner = user;
		t.nickname = src.nickname;
		t.name = src.name;
		t.comment = src.comment;
		t.email = p.get("email");
		t.passwd = src.passwd;
		t.cat = src.cat;
		t.pro = src.pro;
		t.editable = src.editable;
		t.prvt = true;
		t.approval = src.approval;
		mStore.addTheme(t);
		int expire = intOf(p.get("expire"), 3);
		if (expire > 0)
			t.expires = t.created + expire * HubStore.DAY_MS;
		File dir = mStore.themeDir(t.id);
		dir.mkdirs();
		for (String n : new String[] { "preview.jpg", "thumb.jpg", "project.mlk" })
			Files.copy(new File(mStore.themeDir(src.id), n).toPath(), new File(dir, n).toPath());
		mStore.save();
		return new Out(String.valueOf(t.id));
	}

	Out webPage(Map<String, String> p) {
		String hid = String.valueOf(p.get("hid"));
		String share = p.get("sharehash") == null ? "" : p.get("sharehash");
		synchronized (mStore) {
			for (HubStore.Theme t : mStore.mThemes.values()) {
				if (!t.deleted && HubStore.sameHash(md5(t.id + INDEX_HASH_SUFFIX), hid)) {
					String link = "mlk://theme/" + t.id + (share.equals("") ? "" : "/" + esc(share));
					return html("<h2>" + esc(t.name) + "</h2><p>" + esc(t.nickname) + "</p><p><img src=\"" + mRoot + "files/" + t.id
							+ "/preview.jpg\" width=\"240\"></p><p><a href=\"" + link + "\">Open in the app</a></p>");
				}
			}
		}
		return html("<p>This theme is no longer available.</p>");
	}

	File[] fonts() {
		File[] l = new File(mStore.mDir, "fonts").listFiles((d, n) -> n.toLowerCase().matches(".*\\.(ttf|otf)"));
		if (l == null)
			return new File[0];
		Arrays.sort(l);
		return l;
	}

	Out fontList() {
		StringBuilder sb = new StringBuilder("<result>");
		for (File f : fonts()) {
			String n = f.getName();
			sb.append("<font>");
			tag(sb, "name", n.substring(0, n.lastIndexOf('.')));
			tag(sb, "fontfile", n);
			tag(sb, "author", "");
			tag(sb, "link", "");
			tag(sb, "previewpath", "fonts/" + n + ".png");
			tag(sb, "fontsize", f.length());
			tag(sb, "enabled", 1);
			tag(sb, "downloadpath", "fonts/" + n + ".zip");
			sb.append("</font>");
		}
		return new Out(sb.append("</result>").toString());
	}

	/** fonts/NAME.zip: the font file zipped; fonts/NAME.png: its preview, if the folder has one. */
	Out fontFile(String name) throws IOException {
		for (File f : fonts()) {
			if (name.equals(f.getName() + ".zip")) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try (ZipOutputStream zos = new ZipOutputStream(bos)) {
					zos.putNextEntry(new ZipEntry(f.getName()));
					zos.write(Files.readAllBytes(f.toPath()));
					zos.closeEntry();
				}
				return new Out(200, "application/zip", bos.toByteArray());
			} else if (name.equals(f.getName() + ".png")) {
				return fileOut(new File(f.getParentFile(), name), "image/png");
			}
		}
		return notFound();
	}

	/** WeatherIcons/CODE.png from the data folder, or a placeholder: one disc coloured by weather. */
	Out weatherIcon(String name) throws IOException {
		if (!name.matches("[\\w-]+\\.png"))
			return notFound();
		File f = new File(mStore.mDir, "WeatherIcons/" + name);
		if (f.isFile())
			return fileOut(f, "image/png");
		Color c;
		switch (name.length() >= 2 ? name.substring(0, 2) : "") {
		case "01": c = new Color(0xFFC107); break;
		case "02": case "03": case "04": c = new Color(0x9E9E9E); break;
		case "09": case "10": c = new Color(0x2196F3); break;
		case "11": c = new Color(0x7B1FA2); break;
		case "13": c = new Color(0xB3E5FC); break;
		default: c = new Color(0xCFD8DC);
		}
		if (name.matches("\\d\\dn.*"))
			c = c.darker();
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillOval(4, 4, 56, 56);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return new Out(200, "image/png", bos.toByteArray());
	}
}
