package net.quarino.kream.themehub.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Share helpers: the key that tells one share from another, and the KakaoStory post.
 */
public class ThemeHubShareManager {
	private static final String KAKAO_STORY_PACKAGE = "com.kakao.story";

	/**
	 * A new key for each share (32 hex digits), safe to put into a query string or a path unencoded.
	 */
	public static String getShareHashKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Hands a post with the link url to KakaoStory; the linked page shows the theme's images.
	 * Throws NameNotFoundException when KakaoStory is not installed.
	 */
	public static void sendAppDataWithStoryLink(Activity activity, String[] imageUrls, String url) throws PackageManager.NameNotFoundException {
		activity.getPackageManager().getPackageInfo(KAKAO_STORY_PACKAGE, 0);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(KAKAO_STORY_PACKAGE);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		activity.startActivity(intent);
	}
}
