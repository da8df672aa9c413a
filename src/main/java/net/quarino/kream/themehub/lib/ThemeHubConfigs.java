package net.quarino.kream.themehub.lib;

import android.app.Activity;

import java.io.File;

import net.quarino.kream.themehub.lib.data.OrderType;

/**
 * The settings the ThemeHub screens and server calls read: who the user is, where the server's
 * programs are, and what the host app does with a downloaded theme. The host app fills the one
 * instance (getCurrent()) from its own server configuration before ThemeHub opens.
 */
public class ThemeHubConfigs {
	/** Whether comments, shares and "my themes" need a logged-in account. */
	public static boolean LOGIN_MODE = false;

	private static final ThemeHubConfigs CURRENT = new ThemeHubConfigs();

	public static ThemeHubConfigs getCurrent() {
		return CURRENT;
	}

	/** Called when a theme file has been downloaded to file; editable is true for the editable copy. */
	public interface OnThemeDownloaded {
		void onThemeDownloaded(Activity activity, String themeName, String themeId, boolean editable, File file);
	}

	public String USER_ID = null;
	public String USER_EMAIL = null;
	public String APP_VERSION_NAME = null;
	public String APP_PACKAGE_NAME = null;
	/** The file a download is saved to. */
	public String APP_TEMP_APK_PATH = null;
	public String GOOGLE_API_KEY = null;

	public boolean ADMIN = false;
	public String ADMINKEY = null;

	public boolean THEMEHUB_CONNECTABLE = true;
	public String THEMEHUB_NOTICE = null;
	public String THEMEHUB_MARQUEE_NOTICE = null;
	public boolean CLOSED_MODE = false;
	public OrderType THEMEHUB_DEFAULT_ORDER_TYPE = OrderType.INDEX;
	/** Appended to a theme index before hashing it for a share link (hid). */
	public String THEMEHUB_INDEX_HASH_POSTFIX = "YOUR_INDEX_HASH_KEY";
	public boolean INSTALL_INTERSTITIAL_AD_ENABLED = true;
	public String DEATAILVIEW_ADCODE = "admob";

	public String FUNCTION_SERVER_PATH = null;
	public String GET_THEMES_SERVER_PATH = null;
	public String GET_USERS_SERVER_PATH = null;
	public String REPLY_SERVER_PATH = null;
	public String DOWNLOAD_SERVER_PATH = null;
	public String PUSH_SERVER_PATH = null;
	public String WEB_PROGRAM_SERVER_PATH = null;
	public String USER_RANK_INFO_SERVER_PATH = null;
	public String RECENT_SEARCH_SERVER_PATH = null;
	public String BLAME_RESULT_SERVER_PATH = null;
	public String BLACKLIST_CHECK_SERVER_PATH = null;
	public String ADMIN_VALIDATION_SERVER_PATH = null;
	public String FACEBOOK_LIKE_BTN_SERVER_PATH = null;
	public String GET_APPROVAL_STATUS = null;

	public OnThemeDownloaded mOnThemeDownloaded = null;
	/** Runs when the "new theme" button is pressed; the button is hidden while this is null. */
	public Runnable mOnNewThemeBtnClicked = null;
}
