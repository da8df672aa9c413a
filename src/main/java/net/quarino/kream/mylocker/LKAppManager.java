package net.quarino.kream.mylocker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.UUID;

import net.quarino.kream.mylocker.widget.LKLockScreenView;
import net.quarino.kream.themehub.lib.ThemeHubConfigs;
import net.quarino.kream.util.HNKAppManager;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;

/**
 * MyLocker's app-wide state on top of HNKAppManager: the locker's folders, the user id, the
 * persisted locker settings and passwords, the pro state and the switches that reach LKService.
 * initialize, then lockerInitialize, must run before any other method (LKApplication does both).
 */
public class LKAppManager extends HNKAppManager {

	public static String USER_ID = null;
	public static String USER_EMAIL = "";
	public static boolean FIRST_LAUNCH = true;
	public static boolean USE_TSTORE_PURCHASE = false;
	public static String BITLY_USER = null;
	public static String BITLY_KEY = null;

	public static String APP_PROJECT_ROOT_PATH;
	public static final String APP_PROJECT_EXTENSION = ".mlk";
	public static final String APP_PROJECT_SIGN_KEY = "MyLockerProject";
	public static final long MKEY = 0x4D4C4B4C6F636BL;
	public static String APP_APPLIED_LOCKER_PATH;
	public static String APP_EDITING_LOCKER_PATH;
	public static String APP_EXTERNAL_TEMP_PATH;
	public static String APP_SAVED_WIDGET_DATA_PATH;
	public static String APP_SPLASH_PATH;

	private static final String ACTION_LOCK_SCREEN = "net.quarino.kream.mylocker.lock_screen";
	private static final String ACTION_ENABLE_LOCKER = "net.quarino.kream.mylocker.enable_locker";
	private static final String ACTION_DISABLE_LOCKER = "net.quarino.kream.mylocker.disable_locker";

	// The pro unlocker app: the store build first, the one-store build second.
	private static final String[] PRO_PACKAGE_NAMES = {
		"net.quarino.kream.mylocker.pro", "net.quarino.kream.mylocker.pro.tstore" };

	private static final String PREF_LOCKER_ENABLED = "LOCKER_ENABLED";
	private static final String PREF_LOCK_DELAY_TIME = "LOCK_DELAY_TIME";
	private static final String PREF_SECURITY_MODE = "SECURITY_MODE";
	private static final String PREF_NUMBER_PASSWORD = "NUMBER_LOCK_PASSWORD";
	private static final String PREF_PATTERN_PASSWORD = "PATTERN_LOCK_PASSWORD";
	private static final String PREF_WRONG_PASSWORD_COUNT = "WRONG_PASSWORD_COUNT";
	private static final String PREF_SHOW_LOCKER_NOTIBAR = "SHOW_LOCKER_NOTIBAR";
	private static final String PREF_STATUS_ON_NOTIBAR = "STATUS_ON_NOTIBAR";
	private static final String PREF_TRANSPARENT_BG = "TRANSPARENT_BG";
	private static final String PREF_POWER_SAVING_MODE = "POWER_SAVING_MODE";

	private static LKLockScreenView mLockScreenView = null;
	private static boolean mNeedToReloadLockscreen = false;
	private static boolean mPasswordLocked = false;

	public static void lockerInitialize() {
		try {
			APP_PROJECT_ROOT_PATH = APP_SDCARD_PATH + "/MyLocker";
			APP_EXTERNAL_TEMP_PATH = APP_MAVE_PATH + "/MyLockerTemp";
			APP_APPLIED_LOCKER_PATH = APP_DATA_PATH + "/applied" + APP_PROJECT_EXTENSION;
			APP_EDITING_LOCKER_PATH = APP_DATA_PATH + "/editing";
			APP_SAVED_WIDGET_DATA_PATH = APP_DATA_PATH + "/SavedWidgets";
			APP_SPLASH_PATH = APP_DATA_PATH + "/splash.jpg";
			new File(APP_PROJECT_ROOT_PATH).mkdirs();
			new File(APP_EXTERNAL_TEMP_PATH).mkdirs();
			new File(APP_EDITING_LOCKER_PATH).mkdirs();
			new File(APP_SAVED_WIDGET_DATA_PATH).mkdirs();
		} catch (Exception e) { e.printStackTrace(); }

		HNKPreferences pref = HNKPreferences.getPreferences();
		// The id is made on the first start and kept from then on.
		USER_ID = pref.getString("USER_ID", null);
		if (USER_ID == null || USER_ID.equals("")) {
			USER_ID = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			pref.putString("USER_ID", USER_ID);
		}
		USER_EMAIL = pref.getString("USER_EMAIL", "");
		if (USER_EMAIL == null || USER_EMAIL.equals("")) {
			USER_EMAIL = getDeviceEmail();
		}
		FIRST_LAUNCH = pref.getBoolean("ISFIRSTLAUNCH", true);
		updateProjectType();
	}

	public static void lockerTerminate() {
		mLockScreenView = null;
	}

	private static String getDeviceEmail() {
		try {
			for (Account account : AccountManager.get(getContext()).getAccounts()) {
				if (account.name.contains("@") && account.name.contains(".")) {
					return account.name;
				}
			}
		} catch (Exception e) { }
		return "";
	}

	private static HNKPreferences getPref() {
		return HNKPreferences.getPreferences();
	}

	public static void LOGD(String log) {
		HNKUtils.LOG(log);
	}

	/**
	 * Whether the app's data folder and the shared storage can be used.
	 */
	public static boolean checkAccessAppData() {
		if (APP_DATA_PATH == null || APP_PROJECT_ROOT_PATH == null) {
			return false;
		}
		File data = new File(APP_DATA_PATH);
		return data.isDirectory() && data.canWrite()
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Wipes the user's data and settings and withdraws the user from the server.
	 */
	public static void initApplication(Activity activity, String reason) {
		LOGD(reason);
		setEnableLocker(false);
		LKServerIOUtils.withdrawUser(USER_ID);
		getPref().clear();
		String[] paths = { APP_PROJECT_ROOT_PATH, APP_EXTERNAL_TEMP_PATH, APP_APPLIED_LOCKER_PATH,
				APP_EDITING_LOCKER_PATH, APP_SAVED_WIDGET_DATA_PATH, APP_SPLASH_PATH };
		for (String path : paths) {
			HNKUtils.delete(new File(path));
		}
		mLockScreenView = null;
		USER_ID = null;
		USER_EMAIL = "";
	}

	/**
	 * Fills ThemeHub's settings from the server configuration (null keeps the server values).
	 */
	public static void updateThemeHubConfigs(LKServerIOUtils.ServerConfigurations config) {
		ThemeHubConfigs c = ThemeHubConfigs.getCurrent();
		if (config == null) config = LKServerIOUtils.getServerConfig();
		c.USER_ID = USER_ID;
		c.USER_EMAIL = USER_EMAIL;
		c.APP_VERSION_NAME = getVersionName();
		c.APP_PACKAGE_NAME = getPackageName();
		c.APP_TEMP_APK_PATH = APP_DATA_PATH + "/themehub_download.tmp";

		c.FUNCTION_SERVER_PATH = config.FUNCTION_SERVER_PATH;
		c.GET_THEMES_SERVER_PATH = config.GET_THEMES_SERVER_PATH;
		c.GET_USERS_SERVER_PATH = config.GET_USERS_SERVER_PATH;
		c.REPLY_SERVER_PATH = config.REPLY_SERVER_PATH;
		c.DOWNLOAD_SERVER_PATH = config.DOWNLOAD_SERVER_PATH;
		c.PUSH_SERVER_PATH = config.PUSH_SERVER_PATH;
		c.WEB_PROGRAM_SERVER_PATH = config.WEB_PROGRAM_SERVER_PATH;
		c.USER_RANK_INFO_SERVER_PATH = config.USER_RANK_INFO_SERVER_PATH;
		c.RECENT_SEARCH_SERVER_PATH = config.RECENT_SEARCH_SERVER_PATH;
		c.BLAME_RESULT_SERVER_PATH = config.BLAME_RESULT_SERVER_PATH;
		c.BLACKLIST_CHECK_SERVER_PATH = config.BLACKLIST_CHECK_SERVER_PATH;
		c.ADMIN_VALIDATION_SERVER_PATH = config.ADMIN_VALIDATION_SERVER_PATH;
		c.FACEBOOK_LIKE_BTN_SERVER_PATH = config.FACEBOOK_LIKE_BTN_SERVER_PATH;
		c.GET_APPROVAL_STATUS = config.GET_APPROVAL_STATUS_PATH;
		c.THEMEHUB_CONNECTABLE = config.mThemeHubConnectable;
		c.THEMEHUB_NOTICE = config.mThemeHubNotice;
		c.THEMEHUB_MARQUEE_NOTICE = config.mThemeHubMarqueeNotice;
		c.INSTALL_INTERSTITIAL_AD_ENABLED = config.mInstallInterstitialEnabled;
		c.DEATAILVIEW_ADCODE = config.mDetailViewAdcode;

		// A downloaded theme joins the user's projects; its ThemeHub index is kept under the
		// project's name (getOriginalThemeIndex), so sharing it again reuses that index.
		c.mOnThemeDownloaded = new ThemeHubConfigs.OnThemeDownloaded() {
			@Override
			public void onThemeDownloaded(Activity activity, String themeName, String themeId, boolean editable, File file) {
				String name = LKProjectManager.copyProjectFromFile(themeName, file);
				if (name != null) {
					getPref().putString(name, themeId);
					showToast(R.string.download_completed);
				}
				file.delete();
			}
		};

		// "New theme" goes back to the project list, which asks for the new theme's name.
		c.mOnNewThemeBtnClicked = new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent().setClassName(getContext(), "net.quarino.kream.mylocker.ui.LKProjectListActivity");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("NEW_THEME", true);
				getContext().startActivity(i);
			}
		};
	}

	/******************************************************
	 * Pro
	 *******************************************************/
	public static String getProPackageName() {
		for (String name : PRO_PACKAGE_NAMES) {
			if (checkAppInstalled(name)) {
				return name;
			}
		}
		return PRO_PACKAGE_NAMES[0];
	}

	private static PackageInfo getProPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getProPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isProInstalled() {
		return getProPackageInfo() != null;
	}

	public static int getProVersionCode() {
		PackageInfo info = getProPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	public static String getProVersionName() {
		PackageInfo info = getProPackageInfo();
		return info == null ? null : info.versionName;
	}

	public static String getProAppName() {
		PackageInfo info = getProPackageInfo();
		return info == null ? null : info.applicationInfo.loadLabel(getPackageManager()).toString();
	}

	/**
	 * Pro only when the pro app is installed and LKSplashActivity stored its validation for this
	 * pair of versions.
	 */
	public static void updateProjectType() {
		int unlockerState = getPref().getInt("UnlockerState", 0);
		if (isProInstalled() && unlockerState != 0
				&& unlockerState == getProVersionCode() * 0x100 + getVersionCode() - 0x5320000) {
			mProjectType = TYPE_PRO_BY_APP;
		} else {
			mProjectType = TYPE_LITE;
		}
	}

	/**
	 * The key of the project files; null when the native library can't be had.
	 */
	public static String getAKey(String apkPath, long value) {
		try {
			return LKJniFunctions.getAKey(apkPath, value);
		} catch (Throwable t) {
			LOGD("getAKey: " + t);
			return null;
		}
	}

	/**
	 * The answer the pro unlocker must give; null (matching no answer) without the native library.
	 */
	public static String getPKey(String reqKey, String deviceId) {
		try {
			return LKJniFunctions.getPKey(reqKey, deviceId);
		} catch (Throwable t) {
			LOGD("getPKey: " + t);
			return null;
		}
	}

	public static void openReviewPageLink() {
		openPlayStoreLink(getPackageName());
	}

	/******************************************************
	 * Locker service
	 *******************************************************/
	public static void startLockerService() {
		getContext().startService(new Intent(getContext(), LKService.class));
	}

	private static void sendLockerBroadcast(String action) {
		Intent i = new Intent(action);
		i.setPackage(getPackageName());
		getContext().sendBroadcast(i);
	}

	public static void activateLockScreen() {
		sendLockerBroadcast(ACTION_LOCK_SCREEN);
	}

	public static boolean isLockerEnabled() {
		return getPref().getBoolean(PREF_LOCKER_ENABLED, false);
	}

	public static void setEnableLocker(boolean enable) {
		getPref().putBoolean(PREF_LOCKER_ENABLED, enable);
		if (enable) {
			startLockerService();
		}
		sendLockerBroadcast(enable ? ACTION_ENABLE_LOCKER : ACTION_DISABLE_LOCKER);
	}

	public static boolean isStatusOnNotibarEnabled() {
		return getPref().getBoolean(PREF_STATUS_ON_NOTIBAR, true);
	}

	public static void setEnableStatusOnNotibar(boolean enable) {
		getPref().putBoolean(PREF_STATUS_ON_NOTIBAR, enable);
		// The service shows its notification on enable_locker and drops it on disable_locker.
		if (isLockerEnabled()) {
			if (!enable) {
				sendLockerBroadcast(ACTION_DISABLE_LOCKER);
			}
			sendLockerBroadcast(ACTION_ENABLE_LOCKER);
		}
	}

	/**
	 * The lock screen kept from the last lock screen activity, or null; it is handed out once.
	 */
	public static LKLockScreenView popLockScreenView() {
		LKLockScreenView view = mLockScreenView;
		mLockScreenView = null;
		return view;
	}

	public static void pushLockScreenView(LKLockScreenView view) {
		mLockScreenView = view;
	}

	public static boolean isNeedToReloadLockscreen() {
		return mNeedToReloadLockscreen;
	}

	public static void setNeedToReloadLockscreen(boolean need) {
		mNeedToReloadLockscreen = need;
	}

	/******************************************************
	 * Settings
	 *******************************************************/
	public static long getLockDelayTime() {
		return getPref().getLong(PREF_LOCK_DELAY_TIME, 0);
	}

	public static void setLockDelayTime(long delayMillis) {
		getPref().putLong(PREF_LOCK_DELAY_TIME, delayMillis);
	}

	/**
	 * 0 never keeps the lock screen in front, 1 only with a password, 2 always.
	 */
	public static int getSecurityMode() {
		return getPref().getInt(PREF_SECURITY_MODE, 1);
	}

	public static void setSecurityMode(int mode) {
		getPref().putInt(PREF_SECURITY_MODE, mode);
	}

	public static boolean isShowLockerNotibar() {
		return getPref().getBoolean(PREF_SHOW_LOCKER_NOTIBAR, true);
	}

	public static void setShowLockerNotibar(boolean show) {
		getPref().putBoolean(PREF_SHOW_LOCKER_NOTIBAR, show);
	}

	/**
	 * Whether the lock screen lays its content under a see-through status bar.
	 */
	public static boolean isTransparentLockerNotibar() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
				&& HNKUtils.getTransparentStatusBarFlag(getContext()) != 0;
	}

	public static boolean isTransparentBgEnabled() {
		return getPref().getBoolean(PREF_TRANSPARENT_BG, false);
	}

	public static void setEnableTransparentBg(boolean enable) {
		getPref().putBoolean(PREF_TRANSPARENT_BG, enable);
	}

	public static boolean isPowerSavingModeEnabled() {
		return getPref().getBoolean(PREF_POWER_SAVING_MODE, false);
	}

	public static void setEnablePowerSavingMode(boolean enable) {
		getPref().putBoolean(PREF_POWER_SAVING_MODE, enable);
	}

	/******************************************************
	 * Passwords
	 *******************************************************/
	public static boolean isPasswordLocked() {
		return mPasswordLocked;
	}

	public static void setPasswordLocked(boolean locked) {
		mPasswordLocked = locked;
	}

	/**
	 * Digits separated by '#'; null when none is set.
	 */
	public static String getNumberLockPassword() {
		return getPref().getString(PREF_NUMBER_PASSWORD, null);
	}

	public static void setNumberLockPassword(String password) {
		getPref().putString(PREF_NUMBER_PASSWORD, password);
	}

	/**
	 * Pattern nodes separated by '#'; null when none is set.
	 */
	public static String getPatternLockPassword() {
		return getPref().getString(PREF_PATTERN_PASSWORD, null);
	}

	public static void setPatternLockPassword(String password) {
		getPref().putString(PREF_PATTERN_PASSWORD, password);
	}

	/**
	 * Counts one more wrong password and returns the count so far.
	 */
	public static int tryWrongPassword() {
		int count = getPref().getInt(PREF_WRONG_PASSWORD_COUNT, 0) + 1;
		getPref().putInt(PREF_WRONG_PASSWORD_COUNT, count);
		return count;
	}

	public static void clearWrongPasswordCount() {
		getPref().putInt(PREF_WRONG_PASSWORD_COUNT, 0);
	}

	/******************************************************
	 * Home
	 *******************************************************/
	public static boolean isDefaultHome() {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
		return info != null && info.activityInfo != null
				&& getPackageName().equals(info.activityInfo.packageName);
	}

	/**
	 * Clears the chosen home app by switching a second home activity on and off, and shows the
	 * home chooser.
	 */
	public static void resetDefaultHome(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		ComponentName dummy = new ComponentName(activity, LKDummyHomeActivity.class);
		pm.setComponentEnabledSetting(dummy, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(home);
		pm.setComponentEnabledSetting(dummy, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
}
