package net.quarino.kream.util.server;

/**
 * Shortens share links. The shortening service this was written for (reached with the given API
 * key) can't be had, so the long URL is given back as it is: every caller shows or sends the
 * result unchanged, and the long URL works there just the same.
 */
public class HNKUrlShortener {

	public static String shorten(String longUrl, String apiKey) {
		return longUrl;
	}
}
