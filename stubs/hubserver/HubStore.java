package hubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the ThemeHub server's database (part of the replacement in stubs/hubserver, see
 * ThemeHubServer): themes, replies, users, shares, reports, recent searches and pending
 * notifications. Held in memory and written to state.ser in the data folder after every change;
 * the theme files themselves lie in themes/&lt;index&gt;/ beside it.
 */
public class HubStore implements Serializable {
	private static final long serialVersionUID = 1L;

	static final long DAY_MS = 24L * 60 * 60 * 1000;
	/** A theme with this many reports leaves the public lists. */
	static final int THEME_BLAME_LIMIT = 5;
	/** A reply with this many reports is hidden. */
	static final int REPLY_BLAME_LIMIT = 3;
	static final int REPLIES_PER_PAGE = 10;
	static final int USERS_PER_PAGE = 20;
	static final int RECENT_SEARCHES = 10;

	static class Theme implements Serializable {
		private static final long serialVersionUID = 1L;
		int id, cat, approval;
		String owner, nickname, name, comment, email, passwd, uid, tid;
		boolean prvt, pro, editable, deleted, hidden;
		long created, expires;
		Map<String, Long> votes = new LinkedHashMap<String, Long>();
		Map<String, Long> downloads = new LinkedHashMap<String, Long>();
		Set<String> likers = new HashSet<String>();
		Map<String, String> blames = new LinkedHashMap<String, String>();

		boolean isExpired(long now) {
			return expires > 0 && now > expires;
		}

		boolean isPublic() {
			return !prvt && !deleted && !hidden;
		}

		int recent(Map<String, Long> m, long now) {
			int n = 0;
			for (long t : m.values())
				if (t > now - 7 * DAY_MS)
					n++;
			return n;
		}
	}

	static class Reply implements Serializable {
		private static final long serialVersionUID = 1L;
		int index, theme, parent;
		String owner, nick, content;
		long date;
		boolean deleted, hidden;
		Set<String> reporters = new HashSet<String>();
	}

	static class Share implements Serializable {
		private static final long serialVersionUID = 1L;
		String sharer, hash, route;
		int theme;
		long date;
		Set<String> receivers = new HashSet<String>();
	}

	int mNextTheme = 1, mNextReply = 1;
	Map<Integer, Theme> mThemes = new TreeMap<Integer, Theme>();
	List<Reply> mReplies = new ArrayList<Reply>();
	List<Share> mShares = new ArrayList<Share>();
	Map<String, String> mNicknames = new TreeMap<String, String>();
	Set<String> mJoined = new HashSet<String>();
	LinkedList<String> mRecentSearches = new LinkedList<String>();
	/** user -> blame results not yet delivered, each {type, data, result} */
	Map<String, List<String[]>> mBlameResults = new TreeMap<String, List<String[]>>();
	/** user -> notification entries not yet polled */
	Map<String, List<String>> mNotifications = new TreeMap<String, List<String>>();

	transient File mDir;

	static HubStore open(File dir) {
		HubStore s = null;
		File f = new File(dir, "state.ser");
		if (f.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
				s = (HubStore) in.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (s == null)
			s = new HubStore();
		s.mDir = dir;
		dir.mkdirs();
		return s;
	}

	synchronized void save() {
		try {
			File tmp = new File(mDir, "state.ser.tmp");
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
				out.writeObject(this);
			}
			tmp.renameTo(new File(mDir, "state.ser"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	File themeDir(int id) {
		return new File(mDir, "themes/" + id);
	}

	synchronized Theme theme(String id) {
		try {
			return mThemes.get(Integer.parseInt(id.trim()));
		} catch (Exception e) {
			return null;
		}
	}

	synchronized void setNickname(String user, String nick) {
		if (user != null && nick != null && !nick.equals(""))
			mNicknames.put(user, nick);
	}

	synchronized String nickname(String user) {
		String n = mNicknames.get(user);
		return n == null ? "" : n;
	}

	/** Score: 10 per public theme, 5 per vote and 1 per download the user's themes received. */
	synchronized int score(String user) {
		int s = 0;
		for (Theme t : mThemes.values()) {
			if (t.owner.equals(user) && !t.deleted) {
				if (!t.prvt)
					s += 10;
				s += 5 * t.votes.size() + t.downloads.size();
			}
		}
		return s;
	}

	/** Levels 0 to 10: the square root of a tenth of the score. */
	static int level(int score) {
		return Math.min(10, (int) Math.sqrt(score / 10.0));
	}

	/** Users with at least one theme, best score first. */
	synchronized List<String> ranking() {
		Set<String> owners = new HashSet<String>();
		for (Theme t : mThemes.values())
			if (!t.deleted)
				owners.add(t.owner);
		List<String> users = new ArrayList<String>(owners);
		final Map<String, Integer> scores = new TreeMap<String, Integer>();
		for (String u : users)
			scores.put(u, score(u));
		Collections.sort(users, new Comparator<String>() {
			public int compare(String a, String b) {
				int c = scores.get(b) - scores.get(a);
				return c != 0 ? c : a.compareTo(b);
			}
		});
		return users;
	}

	synchronized Theme addTheme(Theme t) {
		t.id = mNextTheme++;
		t.created = System.currentTimeMillis();
		mThemes.put(t.id, t);
		return t;
	}

	/** Themes for one getdata.php call, in the asked order, before paging. */
	synchronized List<Theme> select(String user, String order, int cat, String search, boolean shareSearch, String id,
			String hid, String utid, String hashSuffix) {
		final long now = System.currentTimeMillis();
		List<Theme> ret = new ArrayList<Theme>();
		if (id != null) {
			Theme t = theme(id);
			if (t != null && (!t.deleted || t.owner.equals(user)))
				ret.add(t);
			return ret;
		}
		if (hid != null) {
			for (Theme t : mThemes.values())
				if (!t.deleted && sameHash(ThemeHubServer.md5(t.id + hashSuffix), hid))
					ret.add(t);
			return ret;
		}
		String s = search == null ? null : search.trim().toLowerCase();
		for (Theme t : mThemes.values()) {
			if (utid != null) {
				if (!t.owner.equals(utid) || (!t.isPublic() && !utid.equals(user)))
					continue;
			} else if (!t.isPublic())
				continue;
			if (cat == -1 && !t.pro || cat == -2 && !t.editable || cat > 0 && t.cat != cat)
				continue;
			if (s != null && !s.equals("") && !(t.name + "\n" + t.nickname + "\n" + t.comment).toLowerCase().contains(s))
				continue;
			ret.add(t);
		}
		if (s != null && !s.equals("") && utid == null && shareSearch)
			addRecentSearch(search.trim());

		if ("random_best".equals(order)) {
			Collections.shuffle(ret, new Random((user + "/" + now / DAY_MS).hashCode()));
			Collections.sort(ret, new Comparator<Theme>() {
				public int compare(Theme a, Theme b) {
					return (b.votes.isEmpty() ? 0 : 1) - (a.votes.isEmpty() ? 0 : 1);
				}
			});
			return ret;
		}
		final String o = order == null ? "index" : order;
		Collections.sort(ret, new Comparator<Theme>() {
			public int compare(Theme a, Theme b) {
				int c = 0;
				if (o.equals("time"))
					c = Long.compare(b.created, a.created);
				else if (o.equals("vote"))
					c = b.votes.size() - a.votes.size();
				else if (o.equals("down"))
					c = b.downloads.size() - a.downloads.size();
				else if (o.equals("vote_recent"))
					c = b.recent(b.votes, now) - a.recent(a.votes, now);
				else if (o.equals("down_recent"))
					c = b.recent(b.downloads, now) - a.recent(a.downloads, now);
				else if (o.equals("facebook_like"))
					c = b.likers.size() - a.likers.size();
				return c != 0 ? c : b.id - a.id;
			}
		});
		return ret;
	}

	/** Compares two MD5 hex strings, ignoring case and dropped leading zeros. */
	static boolean sameHash(String a, String b) {
		return a.replaceFirst("^0+", "").equalsIgnoreCase(b.trim().replaceFirst("^0+", ""));
	}

	synchronized void addRecentSearch(String text) {
		mRecentSearches.remove(text);
		mRecentSearches.addFirst(text);
		while (mRecentSearches.size() > RECENT_SEARCHES)
			mRecentSearches.removeLast();
	}

	synchronized void blameTheme(Theme t, String user, String reason) {
		t.blames.put(user, reason == null ? "" : reason);
		if (t.blames.size() >= THEME_BLAME_LIMIT && !t.hidden) {
			t.hidden = true;
			for (String u : t.blames.keySet())
				addBlameResult(u, "theme", t.name, "The theme was taken off ThemeHub.");
		}
	}

	synchronized void blameReply(Reply r, String user) {
		r.reporters.add(user);
		if (r.reporters.size() >= REPLY_BLAME_LIMIT && !r.hidden) {
			r.hidden = true;
			for (String u : r.reporters)
				addBlameResult(u, "comment", r.content, "The comment was hidden.");
		}
	}

	void addBlameResult(String user, String type, String data, String result) {
		List<String[]> l = mBlameResults.get(user);
		if (l == null)
			mBlameResults.put(user, l = new ArrayList<String[]>());
		l.add(new String[] { type, data, result });
	}

	/** Results not yet delivered to the user; each is delivered once. */
	synchronized List<String[]> takeBlameResults(String user) {
		List<String[]> l = mBlameResults.remove(user);
		return l == null ? new ArrayList<String[]>() : l;
	}

	synchronized void notify(String user, String entry) {
		List<String> l = mNotifications.get(user);
		if (l == null)
			mNotifications.put(user, l = new ArrayList<String>());
		l.add(entry);
	}

	synchronized List<String> takeNotifications(String user) {
		List<String> l = mNotifications.remove(user);
		return l == null ? new ArrayList<String>() : l;
	}

	synchronized Reply reply(String index) {
		try {
			int i = Integer.parseInt(index.trim());
			for (Reply r : mReplies)
				if (r.index == i)
					return r;
		} catch (Exception e) {
		}
		return null;
	}

	/** Posts a reply; the theme's owner and, for a sub-reply, the parent's owner are notified. */
	synchronized Reply addReply(Theme t, String user, String nick, String content, String parent) {
		Reply r = new Reply();
		r.index = mNextReply++;
		r.theme = t.id;
		r.owner = user;
		r.nick = nick == null ? nickname(user) : nick;
		r.content = content;
		r.date = System.currentTimeMillis();
		Reply p = parent == null ? null : reply(parent);
		r.parent = p != null && p.theme == t.id ? p.index : 0;
		mReplies.add(r);
		setNickname(user, nick);
		String text = content.replaceAll("[/#\\r\\n]+", " ");
		if (!t.owner.equals(user))
			notify(t.owner, "[REPLY]/" + t.id + "/" + text);
		if (p != null && !p.owner.equals(user) && !p.owner.equals(t.owner))
			notify(p.owner, "[REPLY]/" + t.id + "/" + text);
		return r;
	}

	/** Top-level replies of a theme still shown, oldest first. */
	synchronized List<Reply> topReplies(int theme) {
		List<Reply> l = new ArrayList<Reply>();
		for (Reply r : mReplies)
			if (r.theme == theme && r.parent == 0 && !r.deleted && !r.hidden)
				l.add(r);
		return l;
	}

	synchronized List<Reply> subReplies(Reply parent) {
		List<Reply> l = new ArrayList<Reply>();
		for (Reply r : mReplies)
			if (r.parent == parent.index && !r.deleted && !r.hidden)
				l.add(r);
		return l;
	}

	synchronized int numComments(int theme) {
		int n = 0;
		for (Reply r : topReplies(theme))
			n += 1 + subReplies(r).size();
		return n;
	}

	synchronized int replyPages(int theme) {
		return Math.max(1, (topReplies(theme).size() + REPLIES_PER_PAGE - 1) / REPLIES_PER_PAGE);
	}
}
