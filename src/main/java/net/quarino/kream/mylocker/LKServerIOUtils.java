/*
 * Sends this app's requests to its server over HTTP and parses the XML or plain-text replies.
 * Almost every request carries the user ID and a key from getKeyFromUserID, and adds "lowerapi=1"
 * when HNKTransformerWrapper reports a lower API level. One shared static ServerConfigurations
 * holds every endpoint URL, all derived from a single root. receiveServerConfigs downloads a
 * command document on a worker thread, resets that configuration, then fills it and sets flags and
 * IDs held by other classes. Later calls read the endpoint fields when they run, so they use
 * whatever root the last parse left. Other methods check pro and master-key status, report errors,
 * fetch font and recommended-app lists, upload a theme file as multipart, and fetch a lock-screen
 * notice, cache its image and render it into a view.
 */
package net.quarino.kream.mylocker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Vector;

import net.quarino.kream.themehub.lib.ThemeHubConfigs;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.ad.HNKAdManager;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.server.HNKMultipartPost;
import net.quarino.kream.util.server.HNKServerUtils;
import net.quarino.kream.util.server.HNKServerUtils.URLParameter;
import net.quarino.kream.util.transform.HNKTransformerWrapper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LKServerIOUtils {
	/**
	 * Starts at 10 so the first prepareLockScreenNoti call fetches at once. After each fetch it is
	 * reset to 0 and counts up again, so a fetch happens on every 11th call.
	 */
	public static int mLockSendCount = 10;
	/**
	 * Notice currently chosen for display. prepareLockScreenNoti replaces or clears it and calls
	 * destroy on the old one so its bitmap is recycled.
	 */
	public static LockNotiInfo mLockNotiInfo = null;

	/**
	 * Two seconds, passed to the multipart upload in uploadMLK.
	 */
	public static final int CONNECTION_TIMEOUT_MS = 2 * 1000;

	/**
	 * uploadMLK returns these prefixes instead of throwing, so callers test the start of the
	 * returned string to tell success from failure.
	 */
	public static final String UPLOAD_RESPONSE_SUCCESS_PREFIX = "success_";
	public static final String UPLOAD_RESPONSE_ERROR_PREFIX = "error_";

	/**
	 * Created when the class loads. Its constructor reads the SERVER_ROOT preference, and
	 * getRootSetting returns null if no context is available yet, which leaves the built-in root
	 * in place.
	 */
	private static final ServerConfigurations mServerConfig = new ServerConfigurations();

	/**
	 * Returns null for a null ID without hashing, and that null is then added as the "key"
	 * parameter.
	 */
	public static String getKeyFromUserID(String id) {
		if (id == null)
			return null;

		// 5분 단위로 내림한 시간값으로 키를 만든다.
		long curTime = System.currentTimeMillis();
		// Rounds the clock down to a five-minute bucket of 300,000 ms, so the key changes once
		// every five minutes. For example, 1,000,123,456 % 300,000 = 223,456, so the bucket is
		// 999,900,000.
		long curTimeKey = (curTime - (curTime % (1000 * 60 * 5)));
		// The hash input is the ID twice, then a fixed literal, then the bucket digits. The server
		// has to build the same string to check the key.
		return HNKUtils.getMD5Hash(id + id + "MLKKey" + curTimeKey);
	}

	// 서버에서 탈퇴시키기
	public static void withdrawUser(String userId) {
		final String userID = userId;
		// The key is computed on the calling thread before the worker starts, so its time bucket
		// is fixed when withdrawUser is called.
		final String key = getKeyFromUserID(userID);

		// Fire-and-forget: the reply is ignored and any exception is only logged, so the caller
		// never learns whether the withdrawal happened.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// 성공/실패 여부와 관련없다.
					URLParameter params = new URLParameter(
							getServerConfig().FUNCTION_SERVER_PATH);
					params.add("user", userID);
					params.add("key", key);
					// The shared functions endpoint picks its action from "f"; "wd" is the value
					// sent here.
					params.add("f", "wd");
					// 하위 API에서만 추가
					if (!HNKTransformerWrapper.isHigherAPI()) {
						params.add("lowerapi", "1");
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("io error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	// Pro 버전 업그레이드 체크
	public static boolean checkProVersion() throws Exception {
		// Runs synchronously on the calling thread, and network exceptions propagate to the
		// caller.
		String ret;
		URLParameter params = new URLParameter(
				getServerConfig().PROUPDATECHECKER_SERVER_PATH);
		params.add("user", LKAppManager.USER_ID);
		params.add("key", getKeyFromUserID(LKAppManager.USER_ID));

		params.add("email", LKAppManager.USER_EMAIL);
		params.add("vcode", LKAppManager.getVersionCode());
		params.add("pvcode", LKAppManager.getProVersionCode());
		params.add("ppkg", LKAppManager.getProPackageName());
		// 하위 API에서만 추가
		if (!HNKTransformerWrapper.isHigherAPI()) {
			params.add("lowerapi", "1");
		}

		ret = HNKServerUtils.sendGetRequest(params);
		HNKUtils.LOG("log" + ret);

		// Only a reply containing "KTM_error" counts as failure. Any other body, including an
		// empty one, returns true.
		if (ret.contains("KTM_error"))
			return false;

		return true;
	}

	/**
	 * 
	 * @param account
	 * @return true when succeed, false when fail to validate the user
	 * @throws Exception
	 */
	public static boolean checkProValidation(String account) throws Exception {
		// Failure is marked by "MLK_error" here, a different marker from the one checkProVersion
		// looks for. Every other reply returns true.
		boolean ret = true;

		String retStr;
		URLParameter params = new URLParameter(
				getServerConfig().PROCHECKER_SERVER_PATH);
		params.add("user", LKAppManager.USER_ID);
		params.add("key", getKeyFromUserID(LKAppManager.USER_ID));

		params.add("account", account);
		params.add("email", LKAppManager.USER_EMAIL);
		params.add("vcode", LKAppManager.getVersionCode());
		params.add("pvcode", LKAppManager.getProVersionCode());
		// 하위 API에서만 추가
		if (!HNKTransformerWrapper.isHigherAPI()) {
			params.add("lowerapi", "1");
		}

		retStr = HNKServerUtils.sendGetRequest(params);
		HNKUtils.LOG("log" + retStr);

		// check failed.
		if (retStr.contains("MLK_error"))
			ret = false;

		return ret;
	}

	public static boolean checkPasswordMasterKey(String masterKey)
			throws Exception {
		// Returns true only if the reply contains "MLK_VALID_KEY". If the reply also carries
		// "__EMAIL__", the email after it must match one of the device's accounts.
		boolean ret = true;

		String retStr;
		URLParameter params = new URLParameter(
				getServerConfig().CHECK_MASTER_KEY_SERVER_PATH);
		params.add("user", LKAppManager.USER_ID);
		params.add("key", getKeyFromUserID(LKAppManager.USER_ID));

		params.add("mkey", masterKey);
		params.add("email", LKAppManager.USER_EMAIL);
		params.add("vcode", LKAppManager.getVersionCode());
		params.add("pvcode", LKAppManager.getProVersionCode());
		params.add("ppkg", LKAppManager.getProPackageName());
		// 하위 API에서만 추가
		if (!HNKTransformerWrapper.isHigherAPI()) {
			params.add("lowerapi", "1");
		}

		retStr = HNKServerUtils.sendGetRequest(params);
		HNKUtils.LOG("log" + retStr);

		// 유효한 키인지 확인한다.
		if (retStr.contains("MLK_VALID_KEY")) {
			// A valid reply with no email marker is accepted without checking accounts.
			if (retStr.contains("__EMAIL__") == false)
				return ret;

			// 가입 이메일 존재 여부 확인.
			try {
				String serverEmail = retStr.split("__EMAIL__")[1];
				if (serverEmail == null)
					return ret;
				// With no context or no accounts, the key is still accepted.
				if (LKAppManager.getContext() == null)
					return ret;

				AccountManager mAccountManager = AccountManager
						.get(LKAppManager.getContext());
				Account[] mAccountList = mAccountManager.getAccounts();

				if (mAccountList == null || mAccountList.length == 0)
					return ret;

				for (int i = 0; i < mAccountList.length; i++) {
					String email = mAccountList[i].name;
					// Skips account names that lack "@" or ".", since only email-like names are
					// compared.
					if (email.contains("@") == false
							|| email.contains(".") == false)
						continue;

					if (email.equals(serverEmail))
						return ret;
				}

				// An email was sent but no account matched it, so the key is rejected.
				return false;
			} catch (Exception e) {
			}
		} else {
			return false;
		}

		// Reached only when the account check above threw.
		return false;
	}

	public static boolean requestMasterKey(String userEmail) throws Exception {
		// A null or empty email returns false before any request is made.
		if (userEmail == null || userEmail.equals(""))
			return false;

		String retStr;
		URLParameter params = new URLParameter(
				getServerConfig().MASTERKEY_REQUEST_SERVER_PATH);
		params.add("user", LKAppManager.USER_ID);
		params.add("key", getKeyFromUserID(LKAppManager.USER_ID));

		// 요청자 기기의 언어.
		String lang = Locale.getDefault().getLanguage().toLowerCase();
		params.add("lan", lang);

		params.add("email", LKAppManager.USER_EMAIL);
		params.add("vcode", LKAppManager.getVersionCode());
		params.add("pvcode", LKAppManager.getProVersionCode());
		params.add("ppkg", LKAppManager.getProPackageName());
		// 하위 API에서만 추가
		if (!HNKTransformerWrapper.isHigherAPI()) {
			params.add("lowerapi", "1");
		}

		retStr = HNKServerUtils.sendGetRequest(params);
		HNKUtils.LOG("log" + retStr);

		// Success needs a body that is exactly "sent", so any extra text or whitespace returns
		// false.
		if (retStr.equals("sent"))
			return true;
		else
			return false;
	}

	// msg와 call stack을 서버에 전송한다.
	public static void reportError(final String type, final String comment,
			final Exception exception) {
		try {
			// Reporting is on unless the REPORT_ERROR_ENABLED preference is false. It also needs
			// Wi-Fi to be connected or connecting. Any exception while checking, such as a missing
			// context, silently skips the report.
			boolean enabled = HNKPreferences.getPreferences().getBoolean(
					"REPORT_ERROR_ENABLED", true);
			if (enabled == false)
				return;

			// 와이파이 연결 상태가 아니면 전송하지 않는다.
			ConnectivityManager manager = (ConnectivityManager) LKAppManager
					.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = manager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi == null || wifi.isConnectedOrConnecting() == false) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		// The report text is built on the calling thread and captured by the worker, so the memory
		// figures describe the moment of the call.
		final StringBuffer stacktrace = new StringBuffer();
		stacktrace.append("IntMem: "
				+ HNKUtils.getAvailableInternalMemorySize() + " / "
				+ HNKUtils.getTotalInternalMemorySize() + "\n");
		stacktrace.append("ExtMem: "
				+ HNKUtils.getAvailableExternalMemorySize() + " / "
				+ HNKUtils.getTotalExternalMemorySize() + "\n");

		stacktrace.append("CallStack:\n");
		// exception이 들어오지 않았으면 강제로 로그를 생성한다.
		if (exception == null) {
			// With no exception given, a new Exception supplies the current stack. Element 0 is
			// reportError itself, so the loop starts at 1 and the first line shown is the caller.
			StackTraceElement[] el = new Exception().getStackTrace();
			for (int i = 1; i < el.length; i++) {
				stacktrace.append("[" + i + "]: " + el[i].toString() + "\n");
			}
		} else {
			// With an exception, its toString() comes first, then every frame from index 0.
			StackTraceElement[] el = exception.getStackTrace();
			stacktrace.append(exception.toString() + "\n");
			for (int i = 0; i < el.length; i++) {
				stacktrace.append("[" + i + "]: " + el[i].toString() + "\n");
			}
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String retStr;
					URLParameter params = new URLParameter(
							getServerConfig().ERROR_REPORT_SERVER_PATH);
					params.add("user", LKAppManager.USER_ID);
					params.add("key", getKeyFromUserID(LKAppManager.USER_ID));
					params.add("type", type);
					params.add("vcode", LKAppManager.getVersionCode());
					// is pro version
					params.add("pvcode", LKAppManager.getProVersionCode());
					params.add("ppkg", LKAppManager.getProPackageName());
					params.add("android", Build.VERSION.SDK_INT);
					params.add("device", Build.BRAND + " " + Build.MODEL + " ("
							+ Build.DEVICE + ")");
					params.add("email", LKAppManager.USER_EMAIL);
					params.add("comment", comment);
					params.add("callstack", stacktrace.toString());
					// action stack
					String actionstack = HNKActionTracker
							.getTrackingItemsString();
					params.add("actionstack", actionstack);

					// 하위 API에서만 추가
					if (!HNKTransformerWrapper.isHigherAPI()) {
						params.add("lowerapi", "1");
					}

					// Posted rather than sent as GET, since the call stack and action stack can be
					// long.
					retStr = HNKServerUtils.sendPostRequest(params);
					LKAppManager.LOGD("log" + retStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		t.start();
	}

	public static void receiveServerConfigs(final Runnable onfinish) {
		// Returns at once. The work runs on the worker thread started by getCommandFromServer.
		ServerConfigurationManager configManager = new ServerConfigurationManager();
		configManager.getCommandFromServer(onfinish);
	}

	public static class ServerConfigurationManager {
		/**
		 * Tried in order until one reply parses completely. These are used only when no
		 * SERVER_ROOT preference is set.
		 */
		static final String[] ADCOMMAND_URL = {
				"http://server-a.example/mlk/adcommand_v2.php",
				"http://server-b.example/mlk/adcommand_v2.php",
				"http://server-c.example/MLKThemeHub/adcommand_v2.php",
				"http://server-d.example/MLKThemeHub/adcommand_v2.php" };

		public void getCommandFromServer(final Runnable onfinish) {
			Thread adReceiverThread = new Thread(new Runnable() {
				public void run() {
					// The loop stops at the first URL whose reply processCommand parses to the
					// end.
					boolean isReceived = false;
					// the SERVER_ROOT setting replaces the built-in addresses
					String root = ServerConfigurations.getRootSetting();
					String[] urls = root != null ? new String[] { root + "adcommand_v2.php" } : ADCOMMAND_URL;
					for (int i = 0; isReceived == false
							&& i < urls.length; i++) {

						try {
							String url = urls[i];

							// 기기 언어 가져오기
							String lang = Locale.getDefault().getLanguage();
							// Any language code containing "ko" or "ja" is sent as that code, and
							// every other language is sent as "en".
							if (lang.contains("ko"))
								lang = "ko";
							else if (lang.contains("ja"))
								lang = "ja";
							else
								lang = "en";

							URLParameter params = new URLParameter(url);
							params.add("user", LKAppManager.USER_ID);
							params.add("key",
									getKeyFromUserID(LKAppManager.USER_ID));
							// Marks a first launch so the server can tell new installs apart.
							if (LKAppManager.FIRST_LAUNCH)
								params.add("new", "1");
							params.add("version", LKAppManager.getVersionName());
							// Pro version
							params.add("ispro",
									LKAppManager.getProjectType() == 0 ? 0
											: 1);
							params.add("store", 0);
							params.add("lang", lang);
							// sdk 버젼 정보 추가
							params.add("sdk", Build.VERSION.SDK_INT);
							// 하위 API에서만 추가
							if (!HNKTransformerWrapper.isHigherAPI()) {
								params.add("lowerapi", "1");
							}

							// The reply is decoded as EUC-KR before it is parsed.
							String xmlString = HNKServerUtils.sendPostRequest(
									params, "euc-kr");
							// If the request throws, isReceived stays false and the loop moves on
							// to the next URL.
							isReceived = processCommand(xmlString);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Runs on this worker thread, not the UI thread, after every attempt, whether
					// or not any reply was parsed.
					if (onfinish != null)
						onfinish.run();
				}
			});

			adReceiverThread.start();
		}

		private boolean processCommand(String xmlString) {
			// Returns true only when parsing reaches END_DOCUMENT without an exception.
			boolean ret = false;

			try {
				// Resets before parsing, so values from an earlier reply are dropped. If parsing
				// stops partway, the fields set before the failure stay. Values written into
				// HNKAdManager and LKAppManager are not reset.
				mServerConfig.reset();

				XmlPullParserFactory parserCreator = XmlPullParserFactory
						.newInstance();
				XmlPullParser parser = parserCreator.newPullParser();
				parser.setInput(new StringReader(xmlString));
				int parserEvent = parser.getEventType();

				// Only START_TAG events are handled. Each tag is matched by its exact name and
				// read from its "value" attribute unless noted.
				while (parserEvent != XmlPullParser.END_DOCUMENT) {
					switch (parserEvent) {
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						if (name.compareTo("server_path") == 0) {
							String serverpath = parser.getAttributeValue(null,
									"value");
							// Recomputes every endpoint from the new root, so the tags that
							// follow, and all later calls, use the new server.
							mServerConfig.updateServerProgramRootPath(serverpath);
							HNKUtils.LOG("mServerConfig.SERVER_PROGRAM_ROOT : "
									+ mServerConfig.SERVER_PROGRAM_ROOT);
						} else if (name.compareTo("alert_notice") == 0) {
							// The regex "\\\\n" matches a literal backslash followed by n and
							// replaces it with a real newline. For example, the attribute text
							// Line1\nLine2 becomes two lines.
							mServerConfig.mAlertDialogNoti = parser
									.getAttributeValue(null, "value").replaceAll(
											"\\\\n", "\n");
							HNKUtils.LOG("mServerConfig.mAlertDialogNoti : "
									+ mServerConfig.mAlertDialogNoti);
						} else if (name.compareTo("alert_exit") == 0) {
							mServerConfig.mAlertExitDialogNoti = parser
									.getAttributeValue(null, "value").replaceAll(
											"\\\\n", "\n");
							HNKUtils.LOG("mServerConfig.mAlertExitDialogNoti : "
									+ mServerConfig.mAlertExitDialogNoti);
						} else if (name.compareTo("banned") == 0) {
							// A tag with no "value" attribute makes toLowerCase throw. That ends
							// the parse, processCommand returns false, and the next URL is tried.
							mServerConfig.mBanned = parser
									.getAttributeValue(null, "value")
									.toLowerCase().equals("true");
							HNKUtils.LOG("mServerConfig.mBanned : "
									+ mServerConfig.mBanned);
						} else if (name.compareTo("toast") == 0) {
							mServerConfig.mToastNoti = parser
									.getAttributeValue(null, "value");
							HNKUtils.LOG("mServerConfig.mToastNoti : "
									+ mServerConfig.mToastNoti);
						} else if (name.compareTo("enable_editor_ad") == 0) {
							// Uses contains, so any value containing "true" enables editor ads,
							// while the other flags need the lowercased value to equal "true".
							mServerConfig.mEditAdEnabled = parser
									.getAttributeValue(null, "value")
									.toLowerCase().contains("true");
							HNKUtils.LOG("mServerConfig.mEditAdEnabled : "
									+ mServerConfig.mEditAdEnabled);
						} else if (name.compareTo("enable_launch_interstitial") == 0) {
							mServerConfig.mLaunchInterstitialEnabled = parser
									.getAttributeValue(null, "value")
									.toLowerCase().equals("true");
							HNKUtils.LOG("mServerConfig.mLaunchInterstitialEnabled : "
									+ mServerConfig.mLaunchInterstitialEnabled);
						} else if (name.compareTo("enable_install_interstitial") == 0) {
							mServerConfig.mInstallInterstitialEnabled = parser
									.getAttributeValue(null, "value")
									.toLowerCase().equals("true");
							HNKUtils.LOG("mServerConfig.mInstallInterstitialEnabled : "
									+ mServerConfig.mInstallInterstitialEnabled);
						} else if (name.compareTo("update") == 0) {
							// "force" and "package" change the config only when present, but
							// "value" is required for the message.
							if (parser.getAttributeValue(null, "force") != null)
								mServerConfig.mUpdateForce = parser
										.getAttributeValue(null, "force")
										.toLowerCase().equals("true");
							if (parser.getAttributeValue(null, "package") != null)
								mServerConfig.mUpdatePackage = parser
										.getAttributeValue(null, "package");
							mServerConfig.mUpdateMessage = parser
									.getAttributeValue(null, "value").replaceAll(
											"\\\\n", "\n");
						} else if (name.compareTo("bitly") == 0) {
							// Either field is set to null if its attribute is missing.
							LKAppManager.BITLY_USER = parser
									.getAttributeValue(null, "user");
							LKAppManager.BITLY_KEY = parser
									.getAttributeValue(null, "key");
						} else if (name.compareTo("enable_tstore_purchase") == 0) {
							LKAppManager.USE_TSTORE_PURCHASE = parser
									.getAttributeValue(null, "value")
									.toLowerCase().equals("true");
						} else if (name.compareTo("ad_id") == 0) {
							String type = parser
									.getAttributeValue(null, "type");
							String id = parser.getAttributeValue(null, "value");

							// Ignored when the type or id is null or empty. An unknown type is
							// still logged, but nothing is stored.
							if (type != null && !type.equals("") && id != null
									&& !id.equals("")) {
								if (type.equals("admob")) {
									HNKAdManager.ID_ADMOB_BANNER = id;
								} else if (type.equals("admob_interstitial")) {
									HNKAdManager.ID_ADMOB_INTERSTITIAL = id;
								} else if (type.equals("adam")) {
									HNKAdManager.ID_ADAM_BANNER = id;
								} else if (type.equals("adam_interstitial")) {
									HNKAdManager.ID_ADAM_INTERSTITIAL = id;
								} else if (type.equals("cauly")) {
									HNKAdManager.ID_CAULY_BANNER = id;
								} else if (type.equals("igaworks_banner")) {
									HNKAdManager.ID_IGAWORKS_BANNER = id;
								} else if (type.equals("igaworks_interstitial")) {
									HNKAdManager.ID_IGAWORKS_INTERSTITIAL = id;
								} else if (type.equals("igaworks_native")) {
									HNKAdManager.ID_IGAWORKS_NATIVE = id;
								}
							}

							HNKUtils.LOG("ad_id type: " + type + ", id: " + id);
						} else if (name
								.compareTo("enable_ad_banner_old_style") == 0) {
							HNKAdManager.OLD_BANNER_STYLE = parser
									.getAttributeValue(null, "value")
									.toLowerCase().equals("true");
						} else if (name
								.compareTo("enable_ad_banner_igaworks") == 0) {
							HNKAdManager.USE_IGAWORKS_BANNER = parser
									.getAttributeValue(null, "value")
									.toLowerCase().equals("true");
						} else if (name
								.compareTo("enable_ad_interstitial_igaworks") == 0) {
							HNKAdManager.USE_IGAWORKS_INTERSTITIAL = parser
									.getAttributeValue(null, "value")
									.toLowerCase().equals("true");
						} else if (name.compareTo("ad_code") == 0) {
							String type = parser
									.getAttributeValue(null, "type");
							String code = parser.getAttributeValue(null,
									"value");

							// Same guard as ad_id. Unlike the other types, "detailview" is stored
							// in this config rather than in HNKAdManager.
							if (type != null && !type.equals("") && code != null && !code.equals(""))
							{								
								if (type.equals("banner")) {
									HNKAdManager.setBannerCode(code);
								} else if (type.equals("close")) {
									HNKAdManager.setCloseCode(code);
								} else if (type.equals("interstitial")) {
									HNKAdManager.setInterstitialCode(code);
								}
								else if (type.equals("detailview")) {
									mServerConfig.mDetailViewAdcode = code;
								}
							}
							

							HNKUtils.LOG("ad_code type: " + type + ", code: "
									+ code);
						} else if (name.compareTo("url_link") == 0) {
							// Builds a new two-element array, [message, link]. Either element is
							// null if its attribute is missing.
							mServerConfig.mAlertLinkDialogNoti = new String[2];
							mServerConfig.mAlertLinkDialogNoti[0] = parser
									.getAttributeValue(null, "message");
							mServerConfig.mAlertLinkDialogNoti[1] = parser
									.getAttributeValue(null, "link");
						} else if (name.compareTo("themehub_connectable") == 0) {
							mServerConfig.mThemeHubConnectable = parser
									.getAttributeValue(null, "value")
									.toLowerCase().equals("true");
							HNKUtils.LOG("mServerConfig.mThemeHubConnectable : "
									+ mServerConfig.mThemeHubConnectable);
						} else if (name.compareTo("themehub_notice") == 0) {
							mServerConfig.mThemeHubNotice = parser
									.getAttributeValue(null, "value").replaceAll(
											"\\\\n", "\n");
							HNKUtils.LOG("mServerConfig.mThemeHubNotice : "
									+ mServerConfig.mThemeHubNotice);
						} else if (name.compareTo("themehub_marquee_notice") == 0) {
							mServerConfig.mThemeHubMarqueeNotice = parser
									.getAttributeValue(null, "value");
							HNKUtils.LOG("mServerConfig.mThemeHubMarqueeNotice : "
									+ mServerConfig.mThemeHubMarqueeNotice);
						} else if (name.compareTo("themehub_custom_notice") == 0) {
						}

						break;
					}

					parserEvent = parser.next();
				}

				// Set only after the loop ends at END_DOCUMENT, so any thrown exception leaves
				// false.
				ret = true;
			} catch (Exception e) {
			}

			return ret;
		}
	}

	/**
	 * Passes every write to the wrapped stream and adds up the bytes written. After each write it
	 * reports the integer percentage of mFullBytes to the counter, if one is set.
	 */
	static class CoutingOutputStream extends FilterOutputStream {
		long mFullBytes = 0;
		long mUploadedSum = 0;

		ProgressCounter mProgressCounter;

		CoutingOutputStream(final OutputStream out, long fullbytes,
				ProgressCounter counter) {
			super(out);
			mFullBytes = fullbytes;
			mProgressCounter = counter;
		}

		@Override
		public void write(int oneByte) throws IOException {
			// Writes to out directly, so the byte count is kept only here.
			out.write(oneByte);

			mUploadedSum += 1;

			if (mProgressCounter != null) {
				// Divides in float, then multiplies by 100 and truncates. For example, 512 of 2048
				// bytes gives 25, and 1 of 3 gives 33. Writing past mFullBytes reports more than
				// 100.
				int percent = (int) (((float) mUploadedSum)
						/ ((float) mFullBytes) * 100);
				mProgressCounter.onProgressChanged(percent);
			}

			Log.d("hello", "[PROGRESS]##" + mUploadedSum + "##" + mFullBytes);
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			// Writes the array to out directly instead of through FilterOutputStream's own array
			// methods, so these bytes are counted only once.
			out.write(buffer);

			mUploadedSum += buffer.length;

			if (mProgressCounter != null) {
				int percent = (int) (((float) mUploadedSum)
						/ ((float) mFullBytes) * 100);
				mProgressCounter.onProgressChanged(percent);
			}

			Log.d("hello", "[PROGRESS]##" + mUploadedSum + "##" + mFullBytes);
		}

		@Override
		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			out.write(buffer, offset, length);

			// Counts only the requested length, not the whole buffer.
			mUploadedSum += length;

			if (mProgressCounter != null) {
				int percent = (int) (((float) mUploadedSum)
						/ ((float) mFullBytes) * 100);
				mProgressCounter.onProgressChanged(percent);
			}

			Log.d("hello", "[PROGRESS]##" + mUploadedSum + "##" + mFullBytes);
		}
	}

	public static ServerConfigurations getServerConfig() {
		// Returns the shared instance itself. processCommand changes its fields on the worker
		// thread, so values read from it can change between calls.
		return mServerConfig;
	}

	/**
	 * 광고, 서버 txt 등의 정보를 받기위한 설정 값들
	 * 
	 */
	public static class ServerConfigurations {
		/**
		 * The field initializers run in order, so each path below is built from this default
		 * before the constructor body can change the root.
		 */
		public String SERVER_PROGRAM_ROOT = "http://server-d.example/MLKThemeHub/";

		/**
		 * This list repeats the one in updateServerProgramRootPath. A new endpoint has to be added
		 * in both places, or it will keep the old root after a change.
		 */
		public String PUSH_SERVER_PATH = SERVER_PROGRAM_ROOT + "pushTheme.php";
		public String DOWNLOAD_SERVER_PATH = SERVER_PROGRAM_ROOT + "download.php";
		public String WEB_ACCESS_SERVER_PATH = SERVER_PROGRAM_ROOT + "theme.php";
		public String GET_THEMES_SERVER_PATH = SERVER_PROGRAM_ROOT + "getdata.php";
		public String GET_USERS_SERVER_PATH = SERVER_PROGRAM_ROOT + "getuserdata.php";
		public String FUNCTION_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "functions.php";
		public String PROCHECKER_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "prochecker.php";
		public String PROUPDATECHECKER_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "proupdatechecker.php";
		public String BLACKLIST_CHECK_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "blacklistChecker.php";
		public String REPLY_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "getreplies.php";
		public String FONT_SERVER_PATH = SERVER_PROGRAM_ROOT + "fontlist.php";
		public String ADMIN_VALIDATION_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "adminvalidation.php";
		public String WEB_PROGRAM_SERVER_PATH = SERVER_PROGRAM_ROOT + "web.php";
		public String ERROR_REPORT_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "errorReport.php";
		public String RECENT_SEARCH_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "getrecentsearch.php";
		public String BLAME_RESULT_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "getblameresult.php";
		public String FACEBOOK_LIKE_BTN_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "themehub_item_facebook_like_button.php";
		public String GUIDE_SERVER_PATH = SERVER_PROGRAM_ROOT + "guide.php";
		public String USER_RANK_INFO_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "userRankInfo.php";

		public String KAKAO_LINK_APP_INSTALL_PATH = SERVER_PROGRAM_ROOT
				+ "appInstall.php";
		public String NOTI_MANAGER_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "notimanager.php";
		public String WEATHER_ICONS_DIRECTORY_PATH = SERVER_PROGRAM_ROOT
				+ "WeatherIcons/";

		public String APP_RECOMMEND_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "recommendAppList.php";

		public String CHECK_MASTER_KEY_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "passMasterkeyChecker.php";

		public String MASTERKEY_REQUEST_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "requestMasterkey.php";

		public String LOCK_NOTI_CHECKER_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "lockscreen_noti.php";

		public String GET_APPROVAL_STATUS_PATH = SERVER_PROGRAM_ROOT
				+ "getApprovalStatus.php";

		public String PRIVACY_POLISH_SERVER_PATH = SERVER_PROGRAM_ROOT
				+ "privacyPolish.php";
		
		/**
		 * These defaults are repeated in reset, and the two must match.
		 */
		public boolean mEditAdEnabled = true;
		public boolean mLaunchInterstitialEnabled = true;
		public boolean mInstallInterstitialEnabled = true;
		public String mAlertDialogNoti = null;
		public String[] mAlertLinkDialogNoti = null;
		public String mAlertExitDialogNoti = null;
		public String mToastNoti = null;
		public boolean mBanned = false;
		public boolean mUpdateForce = false;
		public String mUpdateMessage = null;
		public String mUpdatePackage = null;
		public String mThemeHubMarqueeNotice = null;
		public String mThemeHubNotice = null;
		public boolean mThemeHubConnectable = true;
		public String mDetailViewAdcode = "admob";
		
		public ServerConfigurations() {
			// Applies a stored SERVER_ROOT over the built-in default at construction time.
			if (getRootSetting() != null)
				updateServerProgramRootPath(getRootSetting());
		}

		/** The preference SERVER_ROOT (in "pref") points the app at another server root, e.g. the local replacement; null when unset. */
		public static String getRootSetting() {
			try {
				// A missing context or any other exception returns null, which callers treat as
				// "not set".
				return LKAppManager.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("SERVER_ROOT", null);
			} catch (Exception e) {
				return null;
			}
		}

		public void reset() {
			// Restores the root from the preference, or the built-in address when none is set, and
			// returns every flag and message to its initial value.
			String root = getRootSetting();
			updateServerProgramRootPath(root != null ? root : "http://server-d.example/MLKThemeHub/");
			mEditAdEnabled = true;
			mLaunchInterstitialEnabled = true;
			mInstallInterstitialEnabled = true;
			mAlertDialogNoti = null;
			mAlertLinkDialogNoti = null;
			mAlertExitDialogNoti = null;
			mToastNoti = null;
			mBanned = false;
			mUpdateForce = false;
			mUpdateMessage = null;
			mUpdatePackage = null;
			mThemeHubMarqueeNotice = null;
			mThemeHubNotice = null;
			mThemeHubConnectable = true;
			mDetailViewAdcode = "admob";
		}

		public void updateServerProgramRootPath(String newRoot) {
			SERVER_PROGRAM_ROOT = newRoot;

			PUSH_SERVER_PATH = SERVER_PROGRAM_ROOT + "pushTheme.php";
			DOWNLOAD_SERVER_PATH = SERVER_PROGRAM_ROOT + "download.php";
			WEB_ACCESS_SERVER_PATH = SERVER_PROGRAM_ROOT + "theme.php";
			GET_THEMES_SERVER_PATH = SERVER_PROGRAM_ROOT + "getdata.php";
			GET_USERS_SERVER_PATH = SERVER_PROGRAM_ROOT + "getuserdata.php";
			FUNCTION_SERVER_PATH = SERVER_PROGRAM_ROOT + "functions.php";
			PROCHECKER_SERVER_PATH = SERVER_PROGRAM_ROOT + "prochecker.php";
			PROUPDATECHECKER_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "proupdatechecker.php";
			BLACKLIST_CHECK_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "blacklistChecker.php";
			REPLY_SERVER_PATH = SERVER_PROGRAM_ROOT + "getreplies.php";
			FONT_SERVER_PATH = SERVER_PROGRAM_ROOT + "fontlist.php";
			ADMIN_VALIDATION_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "adminvalidation.php";
			WEB_PROGRAM_SERVER_PATH = SERVER_PROGRAM_ROOT + "web.php";
			ERROR_REPORT_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "errorReport.php";
			RECENT_SEARCH_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "getrecentsearch.php";
			BLAME_RESULT_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "getblameresult.php";
			FACEBOOK_LIKE_BTN_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "themehub_item_facebook_like_button.php";
			GUIDE_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "guide.php";
			USER_RANK_INFO_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "userRankInfo.php";

			KAKAO_LINK_APP_INSTALL_PATH = SERVER_PROGRAM_ROOT
					+ "appInstall.php";
			NOTI_MANAGER_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "notimanager.php";

			WEATHER_ICONS_DIRECTORY_PATH = SERVER_PROGRAM_ROOT
					+ "WeatherIcons/";
			APP_RECOMMEND_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "recommendAppList.php";
			CHECK_MASTER_KEY_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "passMasterkeyChecker.php";
			MASTERKEY_REQUEST_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "requestMasterkey.php";
			LOCK_NOTI_CHECKER_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "lockscreen_noti.php";
			GET_APPROVAL_STATUS_PATH = SERVER_PROGRAM_ROOT
					+ "getApprovalStatus.php";
			PRIVACY_POLISH_SERVER_PATH = SERVER_PROGRAM_ROOT
					+ "privacyPolish.php";
		}
	}

	/**
	 * 서버에서 받은 폰트 정보 목록을 읽어서 반환한다.
	 */
	public static Vector<FontInfo> getServerFontList() {
		// Blocks the caller with join until a worker thread has fetched and parsed the list.
		// Returns null if the request or parse fails or the wait is interrupted.
		Vector<FontInfo> ret = new Vector<FontInfo>();

		final String userID = LKAppManager.USER_ID;
		getKeyFromUserID(userID);

		try {
			final Vector<FontInfo> fontinfos = ret;
			// A one-element array lets the Runnable report failure to this method, since a
			// captured local must be final.
			final boolean[] failed = new boolean[1];

			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// 기기 언어 가져오기
						String lang = Locale.getDefault().getLanguage();
						// Reduces the device language to ko, ja or en, as the command request
						// does.
						if (lang.contains("ko"))
							lang = "ko";
						else if (lang.contains("ja"))
							lang = "ja";
						else
							lang = "en";

						URLParameter params = new URLParameter(
								mServerConfig.FONT_SERVER_PATH);
						params.add("user", LKAppManager.USER_ID);
						params.add("key",
								getKeyFromUserID(LKAppManager.USER_ID));
						params.add("lang", lang);
						// 하위 API에서만 추가
						if (!HNKTransformerWrapper.isHigherAPI()) {
							params.add("lowerapi", "1");
						}

						String xmlString = HNKServerUtils.sendGetRequest(params);

						XmlPullParserFactory parserCreator = XmlPullParserFactory
								.newInstance();
						XmlPullParser parser = parserCreator.newPullParser();
						parser.setInput(new StringReader(xmlString));
						int parserEvent = parser.getEventType();
						FontInfo fontInfo = null;

						while (parserEvent != XmlPullParser.END_DOCUMENT) {
							switch (parserEvent) {
							case XmlPullParser.START_DOCUMENT:
								break;
							case XmlPullParser.END_DOCUMENT:
								break;
							case XmlPullParser.END_TAG:
								break;
							case XmlPullParser.START_TAG:
								String name = parser.getName();
								// Each "name" tag starts a new FontInfo, and the tags after it
								// fill that object.
								if (name.equals("name")) {
									fontInfo = new FontInfo();
									fontInfo.mFontName = parser
											.getAttributeValue(null, "value");
								} else if (name.compareTo("fontfile") == 0) {
									fontInfo.mFontFileName = parser
											.getAttributeValue(null, "value");
								} else if (name.compareTo("downloadpath") == 0) {
									// The font is added to the list here. A font with no
									// "downloadpath" is never listed, and tags after this one
									// still change the object already in the list.
									fontInfo.mFontDownloadPath = mServerConfig.SERVER_PROGRAM_ROOT
											+ parser.getAttributeValue(null,
													"value");
									fontinfos.add(fontInfo);
								} else if (name.compareTo("author") == 0) {
									fontInfo.mFontAuthor = parser
											.getAttributeValue(null, "value");
								} else if (name.compareTo("link") == 0) {
									fontInfo.mFontLink = parser
											.getAttributeValue(null, "value");
								} else if (name.compareTo("previewpath") == 0) {
									// Download and preview paths are relative to the current
									// server root.
									fontInfo.mFontPreviewPath = mServerConfig.SERVER_PROGRAM_ROOT
											+ parser.getAttributeValue(null,
													"value");
								} else if (name.compareTo("fontsize") == 0) {
									// A size that is not a number throws, and the whole list
									// becomes null.
									fontInfo.mFontSize = Long.parseLong(parser
											.getAttributeValue(null, "value"));
								} else if (name.compareTo("enabled") == 0) {
									// Any nonzero integer counts as enabled.
									fontInfo.mEnabled = (Integer.parseInt(parser
											.getAttributeValue(null, "value")) != 0);
								}
								break;
							}

							parserEvent = parser.next();
						}
					} catch (Exception e) {
						failed[0] = true;
					}
				}
			});

			t.start();
			// The caller waits here. An InterruptedException is caught below and makes the result
			// null.
			t.join();
			if (failed[0])
				ret = null;
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}

	public static class FontInfo {
		/**
		 * One font entry from the server's font list. Fields left unset by the reply keep these
		 * defaults.
		 */
		public String mFontName = null;
		public String mFontDownloadPath = null;
		public String mFontPreviewPath = null;
		public String mFontFileName = null;
		public String mFontAuthor = null;
		public String mFontLink = null;
		public boolean mEnabled = false;
		public long mFontSize = 0;
	}

	static interface ProgressCounter {
		/**
		 * Receives an integer percentage of the bytes written so far.
		 */
		void onProgressChanged(int percent);
	}

	public static String uploadMLK(final String mlkPath,
			final String themeName, final String uniqueID,
			final String threadID, final String nickName,
			final String dialogText, final String password,
			final int timeLimit, int categoryId, final boolean privateTheme,
			final boolean proTheme, final boolean editable,
			final String authorEmail, final ProgressCounter counter)
			throws Exception {
		// Does not throw for a bad path. A null path returns the bare error prefix, and a missing
		// file returns "error_file not found".
		String response = null;

		if (mlkPath == null)
			return UPLOAD_RESPONSE_ERROR_PREFIX;

		File file = new File(mlkPath);

		if (file.exists() == false) {
			return UPLOAD_RESPONSE_ERROR_PREFIX + "file not found";
		}

		// The upload endpoint and user ID come from ThemeHubConfigs.getCurrent(), not from this
		// class's ServerConfigurations.
		URLParameter params = new URLParameter(
				ThemeHubConfigs.getCurrent().PUSH_SERVER_PATH);
		params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
		params.add("key", getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID));
		params.add("nickname", nickName);
		params.add("pname", themeName);
		params.add("cat", categoryId);
		params.add("prvt", privateTheme ? 1 : 0);
		params.add("pro", proTheme ? 1 : 0);
		params.add("email", authorEmail);
		params.add("version", LKAppManager.getVersionName());
		// The unique ID and thread ID are sent only when non-null.
		if (uniqueID != null)
			params.add("uid", uniqueID);
		if (threadID != null)
			params.add("tid", threadID);
		params.add("eid", editable ? 1 : 0);
		// dialogText가 있을 때에만 전송한다.
		if (dialogText != null)
			params.add("authorcomment", dialogText);

		// 패스워드가 있으면 변경한다.
		if (password != null)
			params.add("passwd",
					HNKUtils.getMD5Hash("TMPassMod" + password));

		params.add("expire", timeLimit);
		// 하위 API에서만 추가
		if (!HNKTransformerWrapper.isHigherAPI()) {
			params.add("lowerapi", "1");
		}

		// All fields travel in the URL's query string, and the request body carries only the file
		// part, with a two-second timeout.
		HNKMultipartPost multipart = new HNKMultipartPost(
				params.getURLWithParams(), "UTF-8",
				LKServerIOUtils.CONNECTION_TIMEOUT_MS);
		// Add path parameters
		multipart.addFilePart("file", file);
		response = multipart.finish();
		HNKUtils.LOG("log" + response);

		// 올바르게 업로드되지 않았다면.
		if (response.contains("error")) {
			// 밴 됐을 때의 에러
			if (response.contains("ban"))
				return UPLOAD_RESPONSE_ERROR_PREFIX + "ban";
			else if (response.contains("maxtoday"))
				return UPLOAD_RESPONSE_ERROR_PREFIX + "maxtoday";
			else
				return UPLOAD_RESPONSE_ERROR_PREFIX + response;
		} else {
			try {
				HNKUtils.LOG(response);
				// do nothing, just success.
				response = UPLOAD_RESPONSE_SUCCESS_PREFIX + "count_"
						+ response;
			} catch (Exception e) {
				e.printStackTrace();
				// do nothing, just success.
				response = UPLOAD_RESPONSE_SUCCESS_PREFIX;
			}
		}

		return response;
	}

	// 추천 앱 정보 담는 구조체
	public static class RecommendAppInfo {
		/**
		 * Entries are filled by getRecommendAppInfoList from the children of each appinfo element.
		 */
		public String mId;
		public String mPackage;
		public String mAppInfo;
		public String mName;
		public String mIconPath;

		/**
		 * Set from the "tstore" and "nstore" tags, which hold IDs for two app stores.
		 */
		public String mTstoreId;
		public String mNstoreId;
	}

	public static boolean getRecommendAppInfoList(Context context,
			Vector<RecommendAppInfo> appinfos) {
		// Runs synchronously on the calling thread. Returns true only when the whole reply parses.
		boolean ret = false;

		if (appinfos == null) {
			HNKUtils.LOG("LKServerIOManager::getRecommendAppInfoList null appinfos");
			return ret;
		}
		// Cleared first, so the vector holds only this reply's apps. If parsing fails partway,
		// entries added before the failure stay.
		appinfos.clear();

		try {
			// 문서 파싱
			String xmlString;
			// 기기 언어 가져오기
			String lang = Locale.getDefault().getLanguage();
			// Reduces the device language to ko, ja or en.
			if (lang.contains("ko"))
				lang = "ko";
			else if (lang.contains("ja"))
				lang = "ja";
			else
				lang = "en";
			URLParameter params = new URLParameter(
					getServerConfig().APP_RECOMMEND_SERVER_PATH);
			params.add("user", LKAppManager.USER_ID);
			params.add("key", getKeyFromUserID(LKAppManager.USER_ID));
			params.add("pro", LKAppManager.isPro() ? 1 : 0);
			params.add("lang", lang);
			// 현재 단말의 sdk버젼과 마켓apk을 매치해 주기위해.
			params.add("sdk", Build.VERSION.SDK_INT);
			// 하위 API에서만 추가
			if (!HNKTransformerWrapper.isHigherAPI()) {
				params.add("lowerapi", "1");
			}

			// encoding: euc-kr
			xmlString = HNKServerUtils.sendGetRequest(params, "euc-kr");

			XmlPullParserFactory parserCreator = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			parser.setInput(new StringReader(xmlString));
			int parserEvent = parser.getEventType();
			RecommendAppInfo appInfo = null;

			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.END_TAG:
					String name = parser.getName();
					// An app is added only when its closing tag is reached and its package is not
					// installed, so installed apps never appear.
					if (name.equals("appinfo")) {
						// 이미 설치되어 있으면 리스트에 넣지 않을 것이다.
						if (appInfo != null
								&& HNKUtils.isPackageExists(context,
										appInfo.mPackage) == false)
							appinfos.add(appInfo);
					}
					break;
				case XmlPullParser.START_TAG:
					// Reuses the name variable declared in the END_TAG case, since all cases of a
					// switch share one scope.
					name = parser.getName();
					if (name.equals("appinfo")) {
						// A child tag that comes before any appinfo finds appInfo null and throws,
						// which ends the parse and returns false.
						appInfo = new RecommendAppInfo();
					} else if (name.compareTo("name") == 0) {
						appInfo.mName = parser.getAttributeValue(null, "value");
					} else if (name.compareTo("pkgname") == 0) {
						appInfo.mPackage = parser.getAttributeValue(null,
								"value");
					} else if (name.compareTo("message") == 0) {
						// Turns a literal backslash-n into a newline, as the config parser does
						// for its messages.
						appInfo.mAppInfo = parser
								.getAttributeValue(null, "value").replaceAll(
										"\\\\n", "\n");
					} else if (name.compareTo("tstore") == 0) {
						appInfo.mTstoreId = parser
								.getAttributeValue(null, "value");
					} else if (name.compareTo("nstore") == 0) {
						appInfo.mNstoreId = parser
								.getAttributeValue(null, "value");
					} else if (name.compareTo("icon") == 0) {
						appInfo.mIconPath = parser.getAttributeValue(null,
								"value");
					}

					break;
				}

				parserEvent = parser.next();
			}

			ret = true;
		} catch (Exception e) {
			HNKUtils.LOG("LKServerIOManager::getRecommendAppInfoList exception "
					+ e.toString());
		}

		return ret;
	}

	public static void prepareLockScreenNoti(final Activity activity,
			final View notiView) {
		// Works in two phases: a server refresh that runs only on every 11th call, then rendering
		// into notiView. The refresh runs synchronously on the calling thread.
		if (activity == null)
			return;

		// 너무 자주 refresh되는 것을 막기위해 x번에 한번씩만 갱신된다.
		if (mLockSendCount < 10) {
			// Calls made while the counter is below 10 skip the network entirely and go straight
			// to rendering the current notice.
			++mLockSendCount;
		} else {
			mLockSendCount = 0;

			// 서버에서 정보를 받아와서 mLockNotiInfo 를 갱신한다.
			try {
				final String userID = LKAppManager.USER_ID;
				getKeyFromUserID(userID);

				// 기기 언어 가져오기
				String lang = Locale.getDefault().getLanguage();
				if (lang.contains("ko"))
					lang = "ko";
				else if (lang.contains("ja"))
					lang = "ja";
				else
					lang = "en";

				// Any failure in building the request, fetching or parsing is swallowed, and the
				// previous notice stays in place.
				URLParameter params = new URLParameter(
						getServerConfig().LOCK_NOTI_CHECKER_SERVER_PATH);
				params.add("user", LKAppManager.USER_ID);
				params.add("key", getKeyFromUserID(LKAppManager.USER_ID));
				params.add("pro", LKAppManager.isPro() ? 1 : 0);
				params.add("email", LKAppManager.USER_EMAIL);
				params.add("lang", lang);
				params.add("vcode", LKAppManager.getVersionCode());
				// is pro version
				params.add("pvcode", LKAppManager.getProVersionCode());
				params.add("ppkg", LKAppManager.getProPackageName());
				// 하위 API에서만 추가
				if (!HNKTransformerWrapper.isHigherAPI()) {
					params.add("lowerapi", "1");
				}

				String response = HNKServerUtils.sendGetRequest(params,
						"euc-kr");

				XmlPullParserFactory parserCreator = XmlPullParserFactory
						.newInstance();
				XmlPullParser parser = parserCreator.newPullParser();
				parser.setInput(new StringReader(response));
				int parserEvent = parser.getEventType();
				// One object collects the fields of every tag in the reply. It is published when a
				// closing "noti" tag is reached.
				LockNotiInfo notiInfo = new LockNotiInfo();

				while (parserEvent != XmlPullParser.END_DOCUMENT) {
					switch (parserEvent) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					case XmlPullParser.END_TAG:
						String name = parser.getName();
						if (name.equals("noti")) {
							// The number of times this notice has been shown is kept under "NOTI_"
							// + id. Because mNotiCount defaults to 0, a notice with no "count" tag
							// is always dropped here, since 0 >= 0.
							int showCount = HNKPreferences.getPreferences(
									"LockNotiCount").getInt(
									"NOTI_" + notiInfo.mNotiId, 0);
							if (showCount >= notiInfo.mNotiCount) {
								// 표시해야 할 카운트가 다 됐으면 취소한다.
								if (mLockNotiInfo != null) {
									mLockNotiInfo.destroy();
								}
								mLockNotiInfo = null;
								// Leaves only the switch, so parsing goes on to the next event.
								break;
							}

							// 이미지 가져와서 비트맵 생성하기
							if (notiInfo.mNotiImgPath != null) {
								try {
									// URL 디코딩을 생각해야 함
									String url = URLDecoder.decode(
											notiInfo.mNotiImgPath, "utf-8");

									File folder = new File(
											LKAppManager.APP_DATA_PATH,
											"noticache/");
									if (folder.exists() == false)
										folder.mkdirs();
									File imgfile = new File(folder,
											HNKUtils.getMD5Hash(url) + ".png");

									// 캐시가 있는지 확인하고 없다면 새로 요청
									// 요청 링크가 달라지면 새 이미지로 간주하고 무조건 호출
									// 캐시도 폴더 클린다.
									if (imgfile == null
											|| imgfile.exists() == false) {
										// 폴더안을 비우고 다시 만든다.
										HNKUtils.delete(folder);
										folder.mkdirs();

										// 서버에서 이미지 다운로드
										URL notiImgUrl = new URL(url);
										HttpURLConnection conn = (HttpURLConnection) notiImgUrl
												.openConnection();
										InputStream inputStream = null;
										FileOutputStream fos = null;
										boolean done = false;
										try {
											conn.setDoInput(true);
											conn.connect();
											inputStream = conn
													.getInputStream();
											fos = new FileOutputStream(
													imgfile);
											byte[] byteBuffer = new byte[1024];
											int byteRead = -1;
											// Copies in 1 KB chunks until read returns -1 at the
											// end of the stream.
											while ((byteRead = inputStream
													.read(byteBuffer)) > 0) {
												fos.write(byteBuffer, 0, byteRead);
											}
											fos.close();
											// Closed and nulled before done is set, so the finally
											// block does not close it again.
											fos = null;
											done = true;
										} finally {
											if (fos != null) {
												try {
													fos.close();
												} catch (IOException ex) {
												}
											}
											if (inputStream != null) {
												try {
													inputStream.close();
												} catch (IOException ex) {
												}
											}
											conn.disconnect();
											// A failed download deletes the partial file, so a
											// later call downloads it again instead of decoding a
											// truncated image.
											if (!done)
												imgfile.delete();
										}
									}

									// If decoding throws, the catch below leaves mNotiImgBitmap
									// null, and rendering then hides the image view.
									notiInfo.mNotiImgBitmap = HNKBitmapManager
											.decodeFile(imgfile.getPath(),
													90000);
								} catch (Exception e) {
								}
							}

							// The previous notice is destroyed before it is replaced, so its
							// bitmap is recycled.
							if (mLockNotiInfo != null) {
								mLockNotiInfo.destroy();
							}

							mLockNotiInfo = notiInfo;
						}

						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						if (name.compareTo("noti") == 0) {
							notiInfo.mNotiId = parser.getAttributeValue(null,
									"value");
						} else if (name.compareTo("img") == 0) {
							notiInfo.mNotiImgPath = parser.getAttributeValue(
									null, "value");
						} else if (name.compareTo("message") == 0) {
							notiInfo.mNotiMessage = parser.getAttributeValue(
									null, "value");
						} else if (name.compareTo("title") == 0) {
							notiInfo.mNotiTitle = parser.getAttributeValue(
									null, "value");
						} else if (name.compareTo("url_link") == 0) {
							notiInfo.mUrlLink = parser.getAttributeValue(null,
									"value");
						} else if (name.compareTo("market_link") == 0) {
							notiInfo.mMarketLink = parser.getAttributeValue(
									null, "value");
						} else if (name.compareTo("market_search") == 0) {
							notiInfo.mMarketSearch = parser.getAttributeValue(
									null, "value");
						} else if (name.compareTo("duration") == 0) {
							// A value that is not a number throws, which stops the parse and
							// leaves the current notice unchanged.
							notiInfo.mNotiDuration = Long.parseLong(parser
									.getAttributeValue(null, "value"));
						} else if (name.compareTo("count") == 0) {
							notiInfo.mNotiCount = Integer.parseInt(parser
									.getAttributeValue(null, "value"));
						} else if (name.compareTo("bgcolor") == 0) {
							notiInfo.mBgColor = parser.getAttributeValue(null,
									"value");
						} else if (name.compareTo("textcolor") == 0) {
							notiInfo.mFontColor = parser.getAttributeValue(
									null, "value");
						}

						break;
					}

					parserEvent = parser.next();
				}
			} catch (Exception e) {
			}
		}

		// 준비된 리소스로 UI를 갱신한다.
		if (notiView != null) {
			// Marked not ready first. It becomes true only at the end of the posted Runnable, so
			// anyone reading the tag can tell when the view is filled in.
			notiView.setTag(R.id.noti_ready, false);

			if (mLockNotiInfo != null) {
				// 표시가능 카운트를 +1시킨다.
				HNKPreferences pref = HNKPreferences
						.getPreferences("LockNotiCount");
				// Each render adds one to the stored count. With mNotiCount 3, the notice renders
				// at counts 0, 1 and 2; at 3 this returns early and noti_ready stays false.
				int count = pref.getInt("NOTI_" + mLockNotiInfo.mNotiId, 0);
				// 표시가능 카운트 이상이면 추가정보를 입력하지 않는다.
				if (count >= mLockNotiInfo.mNotiCount)
					return;

				pref.putInt("NOTI_" + mLockNotiInfo.mNotiId, count + 1);
				// Copied into finals before posting, so later replacement of mLockNotiInfo does
				// not change these values. The bitmap is still the same object, which is why it is
				// checked for recycling before use.
				final String notiId = mLockNotiInfo.mNotiId;
				final String bgColor = mLockNotiInfo.mBgColor;
				final String fontColor = mLockNotiInfo.mFontColor;
				final Bitmap notiImageBitmap = mLockNotiInfo.mNotiImgBitmap;
				final String urlLink = mLockNotiInfo.mUrlLink;
				final String marketLink = mLockNotiInfo.mMarketLink;
				final String marketSearch = mLockNotiInfo.mMarketSearch;
				final String notiMessage = mLockNotiInfo.mNotiMessage;
				final long duration = mLockNotiInfo.mNotiDuration;

				// Runs on the view's UI thread, where view changes must be made.
				notiView.post(new Runnable() {
					@Override
					public void run() {
						// notiId 값을 태그에 넣자.
						if (notiId != null)
							notiView.setTag(R.id.noti_id, notiId);

						// duration 값도 넣는다.
						notiView.setTag(R.id.noti_duration, duration);

						ImageView notiImgV = (ImageView) notiView
								.findViewById(R.id.noti_img);
						TextView notiTxt = (TextView) notiView
								.findViewById(R.id.noti_txt);

						// 먼저 색상부터 바꾼다.
						if (bgColor != null) {
							try {
								// Parsed as a long because an ARGB value such as "FF000000"
								// (4278190080) is too large for parseInt. The int cast turns it
								// into -16777216, opaque black. A six-digit value such as "FF0000"
								// has alpha 0 and so is transparent.
								long color = Long.parseLong(bgColor, 16);
								notiView.setBackgroundColor((int) color);
							} catch (Exception e) {
							}
						}

						if (fontColor != null) {
							try {
								long color = Long.parseLong(fontColor, 16);
								notiTxt.setTextColor((int) color);
							} catch (Exception e) {
							}
						}

						// 이미지를 넣을 필요가 있으면 넣는다.
						if (notiImageBitmap != null
								&& notiImageBitmap.isRecycled() == false)
							notiImgV.setImageBitmap(notiImageBitmap);
						else
							notiImgV.setVisibility(View.GONE);

						// 메시지를 넣자.
						if (notiMessage != null) {
							try {
								// Messages arrive URL-encoded and are decoded as UTF-8 before they
								// are shown.
								String msg = URLDecoder.decode(notiMessage,
										"utf-8");
								notiTxt.setText(msg);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						} else
							notiTxt.setVisibility(View.GONE);

						notiView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// 이벤트 리스너 부여 여기서부터
								try {
									// Link priority: a URL link opens in a browser, else a market
									// details page opens for the package, else a market search
									// runs. With none set, nothing opens.
									if (activity != null) {
										// 우선순위. 우리 서버가 최우선.
										if (urlLink != null
												&& urlLink.equals("") == false) {
											String urlString = URLDecoder
													.decode(urlLink, "utf-8");
											Intent browserIntent = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(urlString));
											activity.startActivity(browserIntent);
										} else if (marketLink != null
												&& marketLink.equals("") == false) {
											// Google Play
											Intent marketLaunch = new Intent(
													Intent.ACTION_VIEW);
											marketLaunch
													.setData(Uri
															.parse("market://details?id="
																	+ marketLink));
											activity.startActivity(marketLaunch);
										} else if (marketSearch != null
												&& marketSearch.equals("") == false) {
											Intent marketLaunch = new Intent(
													Intent.ACTION_VIEW);
											marketLaunch
													.setData(Uri
															.parse("market://search?q="
																	+ marketSearch));
											activity.startActivity(marketLaunch);
										}

										// 이동하고 나서 이미지를 감춘다.
										notiImgV.setImageBitmap(null);
									}
								} catch (Exception e) {
								}
								// 리스너 부여 여기까지
							}
						});

						notiView.setTag(R.id.noti_ready, true);
					}
				});
			}
		}
	}

	public static class LockNotiInfo {
		/**
		 * A notice parsed from the lock-screen reply together with its decoded image. Whoever
		 * replaces it must call destroy.
		 */
		public String mNotiId = null;
		public String mBgColor = null;
		public String mFontColor = null;
		public String mNotiImgPath = null;
		public Bitmap mNotiImgBitmap = null;
		public String mUrlLink = null;
		public String mMarketLink = null;
		public String mMarketSearch = null;

		public String mNotiTitle = null;
		public String mNotiMessage = null;
		/**
		 * Default used when the reply has no "duration" tag. It is stored in the view's
		 * noti_duration tag.
		 */
		public long mNotiDuration = 5000;
		/**
		 * Default 0 means the notice is never shown unless the reply supplies a positive count.
		 */
		public int mNotiCount = 0;

		public void destroy() {
			// dispose bitmap
			if (mNotiImgBitmap != null && mNotiImgBitmap.isRecycled() == false) {
				HNKBitmapManager.recycle(mNotiImgBitmap);
				mNotiImgBitmap = null;
			}
		}
	}
}
