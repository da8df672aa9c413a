/*
 * Builds and sends the client's requests to the theme hub server. Each public static method fills
 * a URLParameter for one server path taken from ThemeHubConfigs.getCurrent() and adds a common set
 * of identity fields: user id, a time-slot key from getKeyFromUserID, usually the app version, a
 * lowerapi flag on older API levels, and account email plus device id when logged in. It then
 * sends the request through HNKServerUtils, or through HNKMultipartPost for file uploads. Query
 * methods block the caller and turn the reply into lists, numbers or strings, several by walking
 * XML with an XmlPullParser. Action methods start their own Thread and only log failures.
 */
package net.quarino.kream.themehub.lib;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;

import net.quarino.kream.themehub.lib.data.ApprovalStatus;
import net.quarino.kream.themehub.lib.data.SearchParameter;
import net.quarino.kream.themehub.lib.data.SearchType;
import net.quarino.kream.themehub.lib.data.UserInfoContainer;
import net.quarino.kream.themehub.lib.data.UserThemeInfoContainer;
import net.quarino.kream.themehub.lib.ui.ThemeHubDetailView.Reply;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.manager.HNKAccountManager;
import net.quarino.kream.util.server.HNKMultipartPost;
import net.quarino.kream.util.server.HNKServerUtils;
import net.quarino.kream.util.server.HNKServerUtils.URLParameter;
import net.quarino.kream.util.transform.HNKTransformerWrapper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All members are static and the class keeps no state of its own. Every method reads
 * ThemeHubConfigs.getCurrent() when it builds its parameters, so a configuration change affects
 * any request not yet built. That includes background threads that were started but have not yet
 * reached their parameter code.
 */
public class ThemeHubServerIOUtils {
	/**
	 * Passed as the timeout to each HNKMultipartPost created by uploadKTM and uploadProfileImage.
	 * The GET and POST helpers used elsewhere in this class receive no timeout from here.
	 */
	public static final int CONNECTION_TIMEOUT_MS = 2000;
	/**
	 * uploadKTM and cloneKTM build their success results from this prefix. For example, a server
	 * reply of "7" becomes "success_count_7".
	 */
	public static final String UPLOAD_RESPONSE_SUCCESS_PREFIX = "success_";
	/**
	 * Returned on its own when uploadKTM gets a null path, or followed by a reason such as "file
	 * not found". The literal "error_" strings in the response branches of uploadKTM and cloneKTM
	 * carry the same text.
	 */
	public static final String UPLOAD_RESPONSE_ERROR_PREFIX = "error_";

	/**
	 * Returns false only when the server marks at least one of the given addresses as not allowed.
	 * It returns true when the server does not, and also when anything throws, including a null
	 * list or a failed request.
	 */
	public static boolean checkBlackList(ArrayList<String> mailList) {
		String mail = "";
		try {
			for (int i = 0; i < mailList.size(); i++){
				// Each address is sent only as an MD5 hash of the address plus a fixed suffix. The
				// server receives digests, not the raw addresses.
				mail += HNKUtils.getMD5Hash(mailList.get(i) + "KTMBlacklistCheckHash");
				// The separator is skipped after the last element, so three addresses give
				// "h1_h2_h3" with no trailing underscore. An empty list skips the loop entirely.
				if (i != mailList.size() - 1)
					mail += "_";
			}
			URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().BLACKLIST_CHECK_SERVER_PATH);
			params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
			params.add("key", getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID));
			params.add("emails", mail);

			// Older API levels are flagged with lowerapi=1. Every request in this class repeats
			// this check the same way.
			if (!HNKTransformerWrapper.isHigherAPI())
				params.add("lowerapi", "1");
			// When an account is logged in, its email and the device id (USER_ID) are added. A
			// signed-in user is then identified by both, an anonymous user by USER_ID alone.
			if (HNKAccountManager.isLoggedIn(false)){
				params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
				params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
			}

			String response = HNKServerUtils.sendGetRequest(params);
			// The check is a plain substring test on the whole response body. Any other reply
			// counts as allowed.
			return !response.contains("KTM_not_allowed");
		}
		catch (Exception ex){

		}
		// Reached only after an exception, which is swallowed without logging. A network or
		// parsing failure therefore reports the addresses as allowed.
		return true;
	}
	/**
	 * Fetches one page of themes matching the search parameters. The XML reply is converted into
	 * UserThemeInfoContainer objects. It returns null only for null search parameters. Otherwise
	 * it returns a list that is empty or partly filled when the request or parsing fails.
	 */
	public static ArrayList<UserThemeInfoContainer> getUserThemes(
			SearchParameter _searchParams, boolean shareMySearch, boolean showOnlyBlamed, int numResult) {
		// A null search is the only case that yields null rather than a list.
		if (_searchParams == null)
			return null;
		ArrayList<UserThemeInfoContainer> ret = new ArrayList<UserThemeInfoContainer>();
		try {
			URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().GET_THEMES_SERVER_PATH);

			params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
			{
				// The key is derived from the current five-minute slot at build time. A request
				// built just before a slot boundary carries the previous slot's key.
				String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
				params.add("key", key);
			}
			params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
			params.add("page", _searchParams.mPage);
			if (_searchParams.mOrder != null)
				params.add("order", _searchParams.mOrder.getValue());
			// mCategory is dereferenced without a null check. A null category throws here, is
			// caught below, and produces an empty list.
			params.add("cat", _searchParams.mCategory.getId());

			if (showOnlyBlamed)
				params.add("onlyblamed", "1");
			if (!shareMySearch)
				params.add("dontShareMySearch", "1");

			params.add("email", ThemeHubConfigs.getCurrent().USER_EMAIL);
			params.add("numResult", numResult);

			if (!HNKTransformerWrapper.isHigherAPI())
				params.add("lowerapi", "1");
			if (HNKAccountManager.isLoggedIn(false)){
				params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
				params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
			}

			// Search type decides the parameter name: NORMAL sends "search", and only with a
			// non-null value. THEME_INDEX and THEME_INDEX_WITH_ORDER both send "id". THEME_HASH
			// sends "hid" and USER sends "utid". Any other type adds no search parameter, so the
			// server gets only the paging, order and category filters.
			if (_searchParams.getSearchType() == SearchType.NORMAL
					&& _searchParams.getSearchValue() != null) {
				params.add("search", _searchParams.getSearchValue());
			} else if (_searchParams.getSearchType() == SearchType.THEME_INDEX) {
				params.add("id", _searchParams.getSearchValue());
			} else if (_searchParams.getSearchType() == SearchType.THEME_INDEX_WITH_ORDER) {
				params.add("id", _searchParams.getSearchValue());
			} else if (_searchParams.getSearchType() == SearchType.THEME_HASH) {
				params.add("hid", _searchParams.getSearchValue());
			} else if (_searchParams.getSearchType() == SearchType.USER) {
				params.add("utid", _searchParams.getSearchValue());
			}
			String response = HNKServerUtils.sendGetRequest(params);
			// serverThemeXmlParser catches its own exceptions. Themes read before a malformed
			// element stay in ret and are still returned.
			serverThemeXmlParser(response, ret);
        } catch (Exception e) {
        	// Exceptions from building or sending the request leave ret empty.
        	e.printStackTrace();
        }
		return ret;
	}

	/**
	 * Requests the user ranking page given by page with f=getUsers. It parses the reply into
	 * UserInfoContainer objects and returns an empty or partial list on failure.
	 */
	public static ArrayList<UserInfoContainer> getUserRanking(int page) {
		ArrayList<UserInfoContainer> ret = new ArrayList<UserInfoContainer>();
		try {
			URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().GET_USERS_SERVER_PATH);

			params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
			{
				String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
				params.add("key", key);
			}
			params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
			params.add("f", "getUsers");
			params.add("page", page);
			params.add("email", ThemeHubConfigs.getCurrent().USER_EMAIL);

			if (!HNKTransformerWrapper.isHigherAPI())
				params.add("lowerapi", "1");
			if (HNKAccountManager.isLoggedIn(false)){
				params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
				params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
			}

			String response = HNKServerUtils.sendGetRequest(params);

            // Parsing fills ret in place. A parse error midway keeps the users already read.
            serverUserXmlParser(response, ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Asks the server which ranking page contains authorId (f=getPage). A null or empty id returns
	 * 0 without any request.
	 */
	public static int getUserRankingPage(String authorId) {
		if (authorId == null || authorId.equals(""))
			return 0;
		try {
			URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().GET_USERS_SERVER_PATH);

			params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
			{
				String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
				params.add("key", key);
			}
			params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
			params.add("f", "getPage");
			params.add("authorId", authorId);
			params.add("email", ThemeHubConfigs.getCurrent().USER_EMAIL);

			if (!HNKTransformerWrapper.isHigherAPI())
				params.add("lowerapi", "1");
			if (HNKAccountManager.isLoggedIn(false)){
				params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
				params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
			}

			String response = HNKServerUtils.sendGetRequest(params);
			// The body must be a bare integer. Whitespace or any other text makes parseInt throw,
			// and the method then returns 0.
			return Integer.parseInt(response);

		} catch (Exception e) {
		}
		// 0 is returned for every failure as well as for a server answer of 0, so callers cannot
		// tell the two apart.
		return 0;
	}

	// 정보를 가져온다.
	private static void serverUserXmlParser(String _xmlString,
			ArrayList<UserInfoContainer> _container) {
		// Parses user XML into _container by appending. Existing entries are kept, and nothing
		// happens if either argument is null.
		if (_xmlString == null || _container == null)
			return;
		// 파서를 생성하고 파싱 작업을 하기 위한 파라미터를 설정한다.
		try {
            // A new factory and parser are created per call, so the method shares no parser state
            // between threads.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(_xmlString));
			// 이벤트 타입을 가져온다.
			int parserEvent = parser.getEventType();
			// 파션 종료시까지 이벤트가 있으면 반복한다.
			UserInfoContainer curContainer = new UserInfoContainer();
			// Only START_TAG events are acted on. Each field is read from the tag's "value"
			// attribute, never from text content.
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					// A user tag appends a fresh container to the list at once. Later field tags
					// then write into that last-added object. Field tags before the first user tag
					// go into the placeholder container created above, which never reaches the
					// list.
					if (tag.equals("user")) {
						curContainer = new UserInfoContainer();
						_container.add(curContainer);
						break;
					} else if (tag.compareTo("id") == 0) {
						curContainer.mId = new String(parser.getAttributeValue(
								null, "value"));
						break;
					} else if (tag.compareTo("userid") == 0) {
						curContainer.mUserId = new String(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("vote") == 0) {
						// Numeric fields go through parseInt. A non-numeric or missing value
						// throws, ends the whole parse at that point, and leaves the users already
						// added.
						curContainer.mVote = Integer.parseInt(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("down") == 0) {
						curContainer.mDown = Integer.parseInt(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("upload") == 0) {
						curContainer.mUpload = Integer.parseInt(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("score") == 0) {
						curContainer.mScore = Integer.parseInt(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("level") == 0) {
						curContainer.mLevel = Integer.parseInt(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("rank") == 0) {
						curContainer.mRank = Integer.parseInt(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("nickname") == 0) {
						// Text fields such as the nickname arrive Base64-encoded. They are decoded
						// with flag 0 (Base64.DEFAULT) and turned into a String using the
						// platform's default charset.
						curContainer.mNickname = new String(Base64.decode(parser
								.getAttributeValue(null, "value"), 0));
					} else if (tag.compareTo("nickname_image") == 0) {
						curContainer.mNicknameImgPath = new String(Base64.decode(parser
								.getAttributeValue(null, "value"), 0));
					} else if (tag.compareTo("lastupdate") == 0) {
						// The last-update time is parsed as a long, so values beyond the int range
						// are accepted here.
						curContainer.mLastUpdateTime = Long.parseLong(parser
								.getAttributeValue(null, "value"));
						break;
					}
					break;
				default:
					break;
				}
				// next() advances to the following event. Because parsing is event-driven, the
				// attribute order within a user element does not matter.
				parserEvent = parser.next();
			}
		} catch (Exception e) {
			// Any parse failure is printed and swallowed. The caller sees only the containers
			// added before the failure.
			e.printStackTrace();
		}
	}

	// 정보를 가져온다.
	private static void serverThemeXmlParser(String _xmlString,
			ArrayList<UserThemeInfoContainer> _container) {
		// Theme counterpart of serverUserXmlParser. A theme tag appends a new
		// UserThemeInfoContainer, and the following field tags fill it, each read from its "value"
		// attribute.
		if (_xmlString == null || _container == null)
			return;
		// 파서를 생성하고 파싱 작업을 하기 위한 파라미터를 설정한다.
		try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(_xmlString));
			// 이벤트 타입을 가져온다.
			int parserEvent = parser.getEventType();
			// 파션 종료시까지 이벤트가 있으면 반복한다.
			UserThemeInfoContainer curContainer = new UserThemeInfoContainer();
			// XmlPullParser.getAttributeValue returns null for a missing attribute. new
			// String(null), parseInt or equals on that value then throws, which ends parsing at
			// that tag.
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					// Appending at the opening tag means a theme is listed even if the document
					// breaks off before all of its fields are read.
					if (tag.equals("theme")) {
						curContainer = new UserThemeInfoContainer();
						_container.add(curContainer);
						break;
					} else if (tag.compareTo("id") == 0) {
						curContainer.mId = new String(parser.getAttributeValue(
								null, "value"));
						break;
					} else if (tag.compareTo("ownerid") == 0) {
						curContainer.mOwnerId = new String(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("name") == 0) {
						curContainer.mThemeName = new String(Base64.decode(parser
								.getAttributeValue(null, "value"), 0));
						break;
					} else if (tag.compareTo("date") == 0) {
						curContainer.mDate = new String(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("nickname") == 0) {
						curContainer.mOwnerNickName = new String(Base64.decode(parser
								.getAttributeValue(null, "value"), 0));
						break;
					} else if (tag.compareTo("thumb") == 0) {
						curContainer.mThumbImageUrl = new String(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("img01") == 0) {
						curContainer.mPrevImagePath01 = new String(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("img02") == 0) {
						curContainer.mPrevImagePath02 = new String(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("img03") == 0) {
						curContainer.mPrevImagePath03 = new String(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("img04") == 0) {
						curContainer.mPrevImagePath04 = new String(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("img05") == 0) {
						curContainer.mPrevImagePath05 = new String(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("img06") == 0) {
						curContainer.mPrevImagePath06 = new String(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("numvote") == 0) {
						curContainer.mNumVote = Integer.parseInt(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("numcomment") == 0) {
						curContainer.mNumComment = Integer.parseInt(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("downloads") == 0) {
						curContainer.mNumDownloads = Integer.parseInt(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("popularity") == 0) {
						curContainer.mPopularity = Integer.parseInt(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("userscore") == 0) {
						curContainer.mScore = Integer.parseInt(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("level") == 0) {
						curContainer.mLevel = Integer.parseInt(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("blamecount") == 0) {
						curContainer.mBlameCount = Integer.parseInt(parser
								.getAttributeValue(null, "value"));
						break;
					} else if (tag.compareTo("path") == 0) {
						// The stored path is a complete download URL, not the raw file key. For
						// example, filekey "abc" becomes
						// DOWNLOAD_SERVER_PATH?filekey=abc&user=<id>&key=<slot key>, with
						// &lowerapi=1 added on older APIs. The key is computed when the reply is
						// parsed, so it belongs to the five-minute slot of parse time.
						curContainer.mAPKPath = 
								(ThemeHubConfigs.getCurrent().DOWNLOAD_SERVER_PATH
                                        + "?filekey=" + parser.getAttributeValue(null, "value") + "&user="
										+ ThemeHubConfigs.getCurrent().USER_ID
										+ "&key="
                                        + getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID)
                                        + (!HNKTransformerWrapper.isHigherAPI() ? "&lowerapi=1" : ""));
						break;
					} else if (tag.compareTo("mine") == 0) {
						// Flags such as mine, private, ispro, editable, deleted and wellmade are
						// true only for the exact string "1"; any other value gives false.
						curContainer.mIsMine = parser.getAttributeValue(null, "value").equals("1");
						break;
					} else if (tag.compareTo("private") == 0) {
						curContainer.mIsPrivate = parser.getAttributeValue(null, "value").equals("1");
						break;
					} else if (tag.compareTo("ispro") == 0) {
						curContainer.mIsPro = parser.getAttributeValue(null, "value").equals("1");
						break;
					} else if (tag.compareTo("editable") == 0) {
						curContainer.mIsEditable = parser.getAttributeValue(null, "value").equals("1");
						break;
					} else if (tag.compareTo("ktmb_path") == 0) {
						String apkPath = parser.getAttributeValue(null, "value");
						// "-1" means no editable file. In that case mEditablePath is left as it
						// was, and a download URL in the same form as the "path" branch is built
						// only for real keys.
						if (!apkPath.equals("-1"))
							curContainer.mEditablePath = (ThemeHubConfigs.getCurrent().DOWNLOAD_SERVER_PATH
									+ "?filekey=" + apkPath + "&user="
									+ ThemeHubConfigs.getCurrent().USER_ID+ "&key="
									+ getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID)
									+ (!HNKTransformerWrapper.isHigherAPI() ? "&lowerapi=1" : ""));
						break;
					} else if (tag.compareTo("deleted") == 0) {
						curContainer.mIsDeleted = parser.getAttributeValue(null, "value").equals("1");
					} else if (tag.compareTo("wellmade") == 0) {
						curContainer.mIsWellmade = parser.getAttributeValue(null, "value").equals("1");
					} else if (tag.compareTo("authorcomment") == 0) {
						curContainer.mAuthorComment = new String(Base64.decode(parser
								.getAttributeValue(null, "value"), 0));
					} else if (tag.compareTo("password") == 0) {
						curContainer.mPassword = new String(parser.getAttributeValue(
								null, "value"));
					} else if (tag.compareTo("expire_date") == 0) {
						curContainer.mExpireDate = new String(parser.getAttributeValue(
								null, "value"));
					} else if (tag.compareTo("expired") == 0) {
						// Unlike the other flags, expired is true only for the exact string
						// "true", not "1".
						curContainer.mExpired = parser.getAttributeValue(
								null, "value").equals("true");
					} else if (tag.compareTo("approval_status") == 0) {
						// The status arrives as an integer code and is mapped through
						// ApprovalStatus.getStatus. A non-numeric value throws and stops the
						// parse.
						curContainer.mApprovedStatus = ApprovalStatus.getStatus(Integer.parseInt(parser.getAttributeValue(
								null, "value")));
					} else if (tag.compareTo("nickname_image") == 0) {
						curContainer.mNicknameImgPath = new String(Base64.decode(parser
								.getAttributeValue(null, "value"), 0));
					}
					break;
				default:
					break;
				}
				parserEvent = parser.next();
			}
		} catch (Exception e) {
			// Failures are printed only. Themes parsed up to this point remain in the caller's
			// list.
			e.printStackTrace();
		}
	}

	/**
	 * Wraps a stream to count the bytes written and logs a progress line after every write, with
	 * the running total and the expected size given at construction.
	 */
	static class CoutingOutputStream extends FilterOutputStream {
		/**
		 * Expected total size, supplied by the constructor and only echoed in the log lines.
		 */
		long mFullBytes = 0;
		/**
		 * Running count of bytes passed to the wrapped stream.
		 */
		long mUploadedSum = 0;

		/**
		 * out is the wrapped stream, kept by FilterOutputStream; bytes is the total the log lines
		 * compare against.
		 */
		CoutingOutputStream(OutputStream out, long bytes) { super(out); mFullBytes = bytes; }
		@Override
		public void write(int b) throws IOException {
			// Each overload forwards to out directly instead of calling super.
			// FilterOutputStream's array writes fall back to write(int) per byte, which would add
			// to the count a second time.
			out.write(b);
			mUploadedSum += 1;

			// Logged as "[PROGRESS]##sent##total". For example, 512 of 2048 bytes gives
			// "[PROGRESS]##512##2048".
			Log.d("hello", "[PROGRESS]##" + mUploadedSum + "##" + mFullBytes);
		}

		@Override
		public void write(byte[] b) throws IOException {
			out.write(b);
			// Adds the full array length, matching what out.write(b) sends.
			mUploadedSum += b.length;

			Log.d("hello", "[PROGRESS]##" + mUploadedSum + "##" + mFullBytes);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// Only len is counted, not the whole array, because only b[off..off+len) is written.
			mUploadedSum += len;

			Log.d("hello", "[PROGRESS]##" + mUploadedSum + "##" + mFullBytes);
		}
	}

    /**
     * Sends the withdrawal request (f=wd) by POST from a new thread and returns at once. The
     * request identifies the user by the configured USER_ID and its key.
     */
    public static void withdrawUser(final String userID) {
        getKeyFromUserID(userID);

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The key is computed inside the thread, so it reflects the five-minute slot
                    // at the moment the request is built, not when this method was called.
                    URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
                    params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
                    {
                        String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                        params.add("key", key);
                    }
                    params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
                    params.add("f", "wd");

                    if (!HNKTransformerWrapper.isHigherAPI())
                        params.add("lowerapi", "1");
                    if (HNKAccountManager.isLoggedIn(false)){
                        params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                        params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
                    }

                    HNKServerUtils.sendPostRequest(params);
                } catch (Exception e) {
                    // Errors never reach the caller; they are logged and printed on the worker
                    // thread.
                    HNKUtils.LOG("io error");
                    e.printStackTrace();
                }
            }
        });
        // Each call starts an unpooled thread. Repeated calls send independent requests in no
        // guaranteed order.
        t.start();
    }

	/**
	 * Reports a download of the theme identified by hash (f=down) by POST from a new thread. The
	 * request is signed with the given userID rather than the configured one.
	 */
	public static void setDownload(final String userID, final String hash) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", userID);
					{
						String key = getKeyFromUserID(userID);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("id", hash);
					params.add("f", "down");

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("download error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Same download request as setDownload, with an explicit count in value and the configured
	 * admin key. It sends the request without checking the ADMIN flag.
	 */
	public static void setDownloadTo(final String userID, final String hash, final int value) {
		getKeyFromUserID(userID);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", userID);
					{
						String key = getKeyFromUserID(userID);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("id", hash);
					params.add("f", "down");
					// value tells the server the download count to set, and adminkey carries the
					// configured admin key alongside it.
					params.add("value", value);
					params.add("adminkey", ThemeHubConfigs.getCurrent().ADMINKEY);

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("download error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Casts a vote for the theme identified by hash (f=vote) on a background thread. Failures are
	 * only logged.
	 */
	public static void setVote(final String userID, final String hash) {
		getKeyFromUserID(userID);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", userID);
					{
						String key = getKeyFromUserID(userID);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("id", hash);
					params.add("f", "vote");

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("vote error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Records a like for the theme by hash with f=fblike, asynchronously and without reporting the
	 * outcome.
	 */
	public static void setFBLike(final String userID, final String hash) {
		getKeyFromUserID(userID);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", userID);
					{
						String key = getKeyFromUserID(userID);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("id", hash);
					params.add("f", "fblike");

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("fblike error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Counterpart of setFBLike: it sends f=fblike_unset for the same theme hash.
	 */
	public static void unsetFBLike(final String userID, final String hash) {
		getKeyFromUserID(userID);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", userID);
					{
						String key = getKeyFromUserID(userID);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("id", hash);
					params.add("f", "fblike_unset");

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("fblike error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Registers a share on a background thread (f=putshare). It sends the shared theme index, the
	 * route it went through and a hash key. getUserSharedResult and setSharedItemConfirm later use
	 * that same hash key as "sharehash".
	 */
	public static void putSharedItem(final String sharerId,
			final String sharedThemeIndex, final String shareRoute, final String sharedItemHashKey) {
		getKeyFromUserID(sharerId);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", sharerId);
					{
						String key = getKeyFromUserID(sharerId);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("sharedthemeindex", sharedThemeIndex);
					params.add("sharehash", sharedItemHashKey);
					params.add("shareroute", shareRoute);
					params.add("f", "putshare");

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("put share error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Synchronous query with f=confirmshare for the share identified by sharedHashKey. It blocks
	 * the caller and returns the raw reply, or null if building or sending fails.
	 */
	public static String getUserSharedResult(String senderId, String sharedHashKey) {
		try {

			URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
			params.add("user", senderId);
			params.add("key", getKeyFromUserID(senderId));
			params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
			params.add("sharehash", sharedHashKey);
			params.add("f", "confirmshare");

			if (!HNKTransformerWrapper.isHigherAPI())
				params.add("lowerapi", "1");
			if (HNKAccountManager.isLoggedIn(false)){
				params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
				params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
			}

			// The body is returned unparsed; interpreting it is left to the caller.
			return HNKServerUtils.sendGetRequest(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the same f=confirmshare request as getUserSharedResult, but by POST on a new thread
	 * and without a result.
	 */
	public static void setSharedItemConfirm(final String senderId,
			final String sharedHashKey) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", senderId);
					{
						String key = getKeyFromUserID(senderId);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("sharehash", sharedHashKey);
					params.add("f", "confirmshare");

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("share confirmation error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Adds the theme identified by hash to the blacklist with a reason (f=putblacklist),
	 * asynchronously.
	 */
	public static void setBlackList(final String userID, final String message,
			final String hash) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", userID);
					{
						String key = getKeyFromUserID(userID);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("id", hash);
					params.add("f", "putblacklist");
					params.add("reason", message);

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("download error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Reports the theme identified by hash with a comment (f=blame) on a background thread.
	 */
	public static void setBlame(final String userID, final String hash,
			final String comment) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", userID);
					{
						String key = getKeyFromUserID(userID);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("id", hash);
					params.add("f", "blame");
					params.add("reason", comment);

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("download error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Asks for approval of the theme identified by hash (f=request_approval) on a background
	 * thread.
	 */
	public static void setRequestThemeHubApproval(final String userID,
			final String hash, final Runnable _onAfterRequest) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", userID);
					{
						String key = getKeyFromUserID(userID);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("id", hash);
					params.add("f", "request_approval");

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);

					// The callback runs on the worker thread, not the caller's thread, and only if
					// the POST returned without throwing. Code that touches views from it must
					// switch threads itself.
					if (_onAfterRequest != null)
						_onAfterRequest.run();
				} catch (Exception e) {
					HNKUtils.LOG("download error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	// ADMIN Function Below

	public static void setVoteTo(final String userID, final String hash, final int numVote) {
		// The ADMIN flag is checked on the caller's thread before any thread starts. Without it
		// the method returns silently, sending nothing and giving no error.
		if (!ThemeHubConfigs.getCurrent().ADMIN)
			return;

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", userID);
					{
						String key = getKeyFromUserID(userID);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("id", hash);
					params.add("f", "vote");
					params.add("value", numVote);
					params.add("adminkey", ThemeHubConfigs.getCurrent().ADMINKEY);

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("download error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Admin-only: sets the report count of the theme to numBlame, using the same f=blame function
	 * as setBlame plus value and adminkey. Non-admins return at once.
	 */
	public static void setBlameTo(final String userID, final String hash, final int numBlame) {
		if (!ThemeHubConfigs.getCurrent().ADMIN)
			return;

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", userID);
					{
						String key = getKeyFromUserID(userID);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("id", hash);
					params.add("f", "blame");
					params.add("value", numBlame);
					params.add("adminkey", ThemeHubConfigs.getCurrent().ADMINKEY);

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("download error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Admin-only: sets or clears the theme's wellmade mark on a background thread.
	 */
	public static void setWellmadeTo(final String userID, final String hash, final boolean wellamde) {
		if (!ThemeHubConfigs.getCurrent().ADMIN)
			return;
		getKeyFromUserID(userID);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", userID);
					{
						String key = getKeyFromUserID(userID);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("id", hash);
					params.add("f", "wellmade");
					// The boolean goes over the wire as "1" or "0", the same encoding the theme
					// parser reads back for the wellmade flag.
					params.add("value", (wellamde) ? "1" : "0");
					params.add("adminkey", ThemeHubConfigs.getCurrent().ADMINKEY);

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("download error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Deletes the theme identified by hash (f=del), sending the configured admin key along. The
	 * request runs on a new thread, and the method has no ADMIN check of its own.
	 */
	public static void setDelete(final String userID, final String hash) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
					params.add("user", userID);
					{
						String key = getKeyFromUserID(userID);
						params.add("key", key);
					}
					params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
					params.add("id", hash);
					params.add("f", "del");
					params.add("adminkey", ThemeHubConfigs.getCurrent().ADMINKEY);

					if (!HNKTransformerWrapper.isHigherAPI())
						params.add("lowerapi", "1");
					if (HNKAccountManager.isLoggedIn(false)){
						params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
						params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
					}

					HNKServerUtils.sendPostRequest(params);
				} catch (Exception e) {
					HNKUtils.LOG("download error");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

    // request key: MD5 of the user id and the current 5-minute time slot
    public static String getKeyFromUserID(String userID) {
        // A null id yields a null key. The URLParameter then receives null for "key", and how it
        // treats that is decided there.
        if (userID == null)
            return null;
        long curTime = System.currentTimeMillis();
        // Rounds down to the start of the slot. For example, 1,000,123,456 ms minus (1,000,123,456
        // mod 300,000 = 223,456) gives 999,900,000. Every call in the same five-minute window
        // produces the same key.
        long curTimeKey = curTime - (curTime % (1000 * 60 * 5));
        // The id appears twice before the fixed marker and the slot start. For id "ab" at the slot
        // above, the input is "ababKTMKey999900000", and that string is then MD5-hashed.
        String ret = userID + userID + "KTMKey" + curTimeKey;
        ret = HNKUtils.getMD5Hash(ret);
        return ret;
    }

    // 업로드
    public static String uploadKTM(String ktmPath, String title, String nick, String authorComments,
                                   String packageName, int category, boolean isPrivate, boolean isPro,
                                   String userEmail, String password, int expire_time) throws Exception {
        // Uploads a theme file as multipart POST and returns a string starting with "error_" or
        // "success_". Network exceptions are not caught and propagate to the caller.
        if (ktmPath == null)
            return UPLOAD_RESPONSE_ERROR_PREFIX;
        // 파일을 가져온다.
        File f = new File(ktmPath);
        // Checks existence only; readability and size are left to the multipart writer.
        if (!f.exists())
            return UPLOAD_RESPONSE_ERROR_PREFIX + "file not found";

        // Metadata goes in the URL query string, and only the file itself goes in the multipart
        // body.
        URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().PUSH_SERVER_PATH);
        params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
        {
            String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
            params.add("key", key);
        }
        params.add("nickname", nick);
        params.add("pname", title);
        params.add("pkgname", packageName);
        params.add("cat", category);
        // Booleans are sent as 1 or 0 integers.
        params.add("prvt", isPrivate ? 1 : 0);
        params.add("pro", isPro ? 1 : 0);
        params.add("email", userEmail);
        params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
        if (authorComments != null)
            params.add("authorcomment", authorComments);
        if (password != null)
            params.add("passwd", HNKUtils.getMD5Hash("TMPassMod" + password));
        params.add("expire", expire_time);

        if (!HNKTransformerWrapper.isHigherAPI())
            params.add("lowerapi", "1");
        if (HNKAccountManager.isLoggedIn(false)){
            params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
            params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
        }

        // The full URL with all query parameters is handed to the multipart writer, which uses
        // CONNECTION_TIMEOUT_MS and UTF-8.
        HNKMultipartPost multipart = new HNKMultipartPost(params.getURLWithParams(), "UTF-8", CONNECTION_TIMEOUT_MS);
        // The file is sent under the form field name "file".
        multipart.addFilePart("file", f);
        // finish() completes the body, waits for the server and returns the reply text.
        String response = multipart.finish();

        HNKUtils.LOG("log" + response);

        // Classification is by substring, so any reply containing "error" anywhere counts as a
        // failure. "ban" is checked before "maxtoday", so a reply containing both gives
        // "error_ban"; other errors come back as "error_" plus the whole reply.
        if (response.contains("error")) {
            if (response.contains("ban"))
                return "error_ban";
            else if (response.contains("maxtoday"))
                return "error_maxtoday";
            else
                return "error_" + response;
        } else {
            // Only an exception from this logging call leads to the bare success prefix without a
            // count.
            try {
                HNKUtils.LOG(response);
            } catch (Exception e) {
                e.printStackTrace();
                return UPLOAD_RESPONSE_SUCCESS_PREFIX;
            }
            // The reply is taken as the count. For example, "3" becomes "success_count_3".
            return UPLOAD_RESPONSE_SUCCESS_PREFIX + "count_" + response;
        }
    }

    // 업로드
    public static String uploadProfileImage(String imgPath)
            throws Exception {
        // Uploads a profile image by multipart POST (f=up_pImage). It returns the raw server
        // reply, or null for a null path or a missing file; request exceptions propagate to the
        // caller.
        if (imgPath == null)
            return null;
        // 파일을 가져온다.
        File f = new File(imgPath);
        if (!f.exists())
            return null;

        URLParameter params = new URLParameter(
                ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
        params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
        {
            String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
            params.add("key", key);
        }

        params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
        params.add("f", "up_pImage");
        params.add("id", "pImage");

        if (!HNKTransformerWrapper.isHigherAPI())
            params.add("lowerapi", "1");
        if (HNKAccountManager.isLoggedIn(false)){
            params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
            params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
        }

        // Uses the same timeout and charset as uploadKTM, but goes to FUNCTION_SERVER_PATH instead
        // of the push path.
        HNKMultipartPost multipart = new HNKMultipartPost(
                params.getURLWithParams(), "UTF-8", CONNECTION_TIMEOUT_MS);
        multipart.addFilePart("file", f);
        String response = multipart.finish();

        HNKUtils.LOG("log" + response);

        try {
            HNKUtils.LOG(response);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The reply is not checked for error text; callers must interpret it themselves.
        return response;
    }

    // 테마 복사
    public static String cloneKTM(String originHashKey, String packageName, String userEmail, int expire_time) throws Exception {
        // Asks the server to copy an existing theme, identified by originHashKey, under a new
        // package name. No file is uploaded. The reply is classified exactly like uploadKTM's, and
        // exceptions propagate.
        URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().PUSH_SERVER_PATH);
        params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
        {
            String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
            params.add("key", key);
        }
        params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
        params.add("cloneIndex", originHashKey);
        params.add("pkgname", packageName);
        params.add("email", userEmail);
        params.add("expire", expire_time);

        if (!HNKTransformerWrapper.isHigherAPI())
            params.add("lowerapi", "1");
        if (HNKAccountManager.isLoggedIn(false)){
            params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
            params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
        }

        // A plain POST carries every field, since no file part is needed for a clone.
        String response = HNKServerUtils.sendPostRequest(params);

        HNKUtils.LOG("log" + response);
        // Same order as uploadKTM: "ban" is checked first, then "maxtoday", then the generic
        // error, otherwise success with the reply as the count.
        if (response.contains("error")) {
            if (response.contains("ban"))
                return "error_ban";
            else if (response.contains("maxtoday"))
                return "error_maxtoday";
            else
                return "error_" + response;
        } else {
            try {
                HNKUtils.LOG(response);
            } catch (Exception e) {
                e.printStackTrace();
                return UPLOAD_RESPONSE_SUCCESS_PREFIX;
            }
            return UPLOAD_RESPONSE_SUCCESS_PREFIX + "count_" + response;
        }
    }

    /**
     * Checks adminKey with the server on a background thread. onSuccess runs on that worker thread
     * only when the reply is exactly "1"; every failure is silent.
     */
    public static void adminValidation(final String adminKey, final Runnable onSuccess) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().ADMIN_VALIDATION_SERVER_PATH);
                    params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
                    {
                        String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                        params.add("key", key);
                    }
                    params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
                    params.add("adminkey", adminKey);

                    if (!HNKTransformerWrapper.isHigherAPI())
                        params.add("lowerapi", "1");
                    if (HNKAccountManager.isLoggedIn(false)){
                        params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                        params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
                    }

                    String response = HNKServerUtils.sendGetRequest(params);
                    // An exact match is required, so "1" followed by a newline or spaces is not
                    // accepted.
                    if (response.equals("1") && onSuccess != null)
                        onSuccess.run();
                } catch (Exception e) {
                }
            }
        });
        thread.start();
    }

    /**
     * Posts a comment on the theme identified by parentHash, synchronously on the caller's thread.
     * Errors are printed and not reported back.
     */
    public static void pushReply(String parentHash, String nickName,
                          String content, String parentCommentIndex) {
        try {
            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
            params.add("f", "reply");
            params.add("pindex", parentHash);
            params.add("comment", content);
            params.add("nick", nickName);
            // With a parent comment index the post becomes a sub-reply to that comment, otherwise
            // a top-level reply. getReplies later groups sub-replies through the same index.
            if (parentCommentIndex != null)
                params.add("pcomment", parentCommentIndex);
            params.add("pindex", parentHash);

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            HNKServerUtils.sendPostRequest(params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Deletes the reply with the given index (f=dreply), blocking until the server answers.
     */
    public static void deleteReply(int replyIndex) {
        try {
            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
            params.add("f", "dreply");
            params.add("index", replyIndex);

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            HNKServerUtils.sendPostRequest(params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reports the reply with the given index (f=breply), also blocking the caller.
     */
    public static void blameReply(int replyIndex) {
        try {
            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
            params.add("f", "breply");
            params.add("index", replyIndex);

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");

            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            HNKServerUtils.sendPostRequest(params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the server's page count for replies to the theme identified by parentHash, or 0 when
     * the request fails or the reply is not a bare integer.
     */
    public static int getNumReplyPages(String parentHash) {
        try {

            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().REPLY_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
            params.add("func", "numpages");
            params.add("pindex", parentHash);

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            String numLines = HNKServerUtils.sendGetRequest(params);
            // The body must be only digits, with an optional sign; surrounding whitespace makes it
            // fall through to 0.
            return Integer.parseInt(numLines);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Fetches the approval status of the theme identified by parentHash and maps the integer code
     * through ApprovalStatus.getStatus.
     */
    public static ApprovalStatus getApprovalStatus(String parentHash) {
        try {

            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().GET_APPROVAL_STATUS);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
            params.add("index", parentHash);

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            String data = HNKServerUtils.sendGetRequest(params);
            return ApprovalStatus.getStatus(Integer.parseInt(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // UNKNOWN covers network errors and non-numeric replies alike.
        return ApprovalStatus.UNKNOWN;
    }

    /**
     * Downloads one page of replies and rebuilds the two-level thread. Top-level replies go into
     * the returned list, and each sub-reply is attached to its parent's mSubReplies. On failure it
     * returns what was gathered so far, possibly nothing.
     */
    public static ArrayList<Reply> getReplies(String parentHash, int page) {
        ArrayList<Reply> ret = new ArrayList<Reply>();
        String userID = ThemeHubConfigs.getCurrent().USER_ID;
        getKeyFromUserID(userID);
        try {

            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().REPLY_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
            params.add("pindex", parentHash);
            params.add("page", page);

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            // Parsing runs inline here instead of in a helper, because this reply needs END_TAG
            // handling to know when a reply is complete.
            String response = HNKServerUtils.sendGetRequest(params);

            // 파서를 생성하고 파싱 작업을 하기 위한 파라미터를 설정한다.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            // 이벤트 타입을 가져온다.
            int parserEvent = parser.getEventType();
            // 파션 종료시까지 이벤트가 있으면 반복한다.
            Reply curReply = null;
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // A new reply object replaces curReply at every opening reply or subreply
                        // tag. The object is added to the result only when its closing tag
                        // arrives.
                        if (tag.equals("reply")) {
                            curReply = new Reply();
                            break;
                        }
                        if (tag.equals("subreply")) {
                            curReply = new Reply();
                            curReply.mIsSubReply = true;
                            break;
                        } else if (tag.compareTo("ownerid") == 0) {
                            curReply.mOwnerId = new String(parser
                                    .getAttributeValue(null, "value"));
                            break;
                        } else if (tag.compareTo("index") == 0) {
                            curReply.mReplyIndex = Integer
                                    .parseInt(parser.getAttributeValue(null,
                                            "value"));
                            break;
                        } else if (tag.compareTo("level") == 0) {
                            curReply.mLevel = Integer.parseInt(parser
                                    .getAttributeValue(null, "value"));
                            break;
                        } else if (tag.compareTo("userscore") == 0) {
                            curReply.mScore = Integer.parseInt(parser
                                    .getAttributeValue(null, "value"));
                            break;
                        } else if (tag.compareTo("content") == 0) {
                            curReply.mContent = new String(Base64.decode(parser
                                    .getAttributeValue(null, "value"), 0));
                            break;
                        } else if (tag.compareTo("date") == 0) {
                            curReply.mDate = new String(parser
                                    .getAttributeValue(null, "value"));
                            break;
                        } else if (tag.compareTo("nickname") == 0) {
                            curReply.mNickname = new String(Base64.decode(parser
                                    .getAttributeValue(null, "value"), 0));
                            break;
                        } else if (tag.compareTo("mine") == 0) {
                            curReply.mIsMine = parser.getAttributeValue(null,
                                    "value").equals("1");
                            break;
                        } else if (tag.compareTo("pcomment") == 0) {
                            curReply.mParentCommentIndex = Integer.parseInt(parser
                                    .getAttributeValue(null, "value"));
                            break;
                        } else if (tag.compareTo("nickname_image") == 0) {
                            curReply.mNicknameImagePath = new String(Base64.decode(parser
                                    .getAttributeValue(null, "value"), 0));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();
                        // Top-level replies are listed in the order their closing tags appear.
                        if (tag.equals("reply")) {
                            ret.add(curReply);
                        }
                        // Sub-replies are attached at their closing tag. Because curReply has been
                        // replaced, a subreply element must come after its parent's closing reply
                        // tag, not inside it.
                        if (tag.equals("subreply")) {
                            for (int i = 0; i < ret.size(); i++){
                                // The first top-level reply whose index equals the sub-reply's
                                // parent index receives it. For example, with replies 5 and 9
                                // already listed, a sub-reply with pcomment 9 goes to reply 9.
                                // With no match it is dropped.
                                if (ret.get(i).mReplyIndex == curReply.mParentCommentIndex) {
                                    ret.get(i).mSubReplies.add(curReply);
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                parserEvent = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    // 여기부터 이미지 정보
    public static String getThemeThumbPathsFromId(int i) {
        // Returns the raw thumbnail-path reply for theme index i, or null on any exception.
        try {
            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("f", "thumbpath");
            // The "id" field carries a fixed placeholder; the theme is chosen by "index".
            params.add("id", "dummy");
            params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            params.add("index", i);
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            return HNKServerUtils.sendGetRequest(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns the profile image path reported by the server. Null means either the "no_result"
     * answer or a failure.
     */
    public static String getThemeHubNicknameImage(){
        try {
            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("f", "pImage");
            params.add("id", "pImage");

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            String response = HNKServerUtils.sendGetRequest(params);
            // Only the exact string "no_result" is treated as having no image; any other reply is
            // returned as-is.
            if (!response.equals("no_result"))
                return response;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the server to remove the profile image. It returns true only for the exact reply
     * "result_ok" and false for everything else, including exceptions.
     */
    public static boolean deleteThemeHubNicknameImage(){
        try {
            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("f", "del_pImage");
            params.add("id", "pImage");

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            String response = HNKServerUtils.sendGetRequest(params);
            return response.equals("result_ok");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Sends the check-in request (f=checkin) on the caller's thread. It then runs onSucceed on
     * that same thread if the POST did not throw; the reply body is not inspected.
     */
    public static void checkinUser(final Runnable onSucceed) {
        try {
            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("f", "checkin");

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            HNKServerUtils.sendPostRequest(params);

            // Success means only that no exception occurred; the server's answer is ignored.
            if (onSucceed != null)
                onSucceed.run();
        } catch (Exception e) {
            HNKUtils.LOG("download error");
            e.printStackTrace();
        }
    }

    /**
     * Registers the user with f=join. The call is synchronous like checkinUser, and onSucceed runs
     * on the calling thread after a POST that did not throw.
     */
    public static void joinUser(final Runnable onSucceed) {
        try {
            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("f", "join");

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            HNKServerUtils.sendPostRequest(params);

            if (onSucceed != null)
                onSucceed.run();
        } catch (Exception e) {
            HNKUtils.LOG("download error");
            e.printStackTrace();
        }
    }

    /**
     * Requests data migration (f=mig) with a GET. The call blocks the caller, and onSucceed runs
     * afterwards if no exception was thrown.
     */
    public static void migrateData(final Runnable onSucceed) {
        try {
            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("f", "mig");

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            // The reply is discarded; only whether the request threw matters to the callback.
            HNKServerUtils.sendGetRequest(params);

            if (onSucceed != null)
                onSucceed.run();
        } catch (Exception e) {
            HNKUtils.LOG("download error");
            e.printStackTrace();
        }
    }

    /**
     * Fetches the preview image paths of theme index i and cuts them out of a marker-delimited
     * reply. It returns null on any exception.
     */
    public static String[] getThemePreviewPathsFromId(int i) {
        try {
            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
            params.add("f", "previewpath");
            params.add("id", "dummy");
            params.add("index", i);

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            String response = HNKServerUtils.sendGetRequest(params);
            // Splitting on the start marker leaves any text before the first marker in ret[0],
            // which is skipped. For example,
            // "x[IMGPATH]a.png[IMGPATHEND][IMGPATH]b.png[IMGPATHEND]" splits into "x",
            // "a.png[IMGPATHEND]" and "b.png[IMGPATHEND]".
            String[] ret = response.split("\\[IMGPATH\\]");
            // One slot fewer than the pieces, because the leading piece is not a path. A reply
            // with no marker gives an empty array, not null.
            String[] ret2 = new String[ret.length - 1];
            for (int k = 1; k < ret.length; k++) {
                String[] tmp = ret[k].split("\\[IMGPATHEND\\]");
                // Only the part before the end marker is kept, so the example yields "a.png" and
                // "b.png".
                ret2[k - 1] = tmp[0];
            }

            return ret2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    // 테마 존재여부 확인
    public static boolean checkThemeExistFromId(int i) {
        // Checks whether theme index i exists on the server. Any failure returns false.
        try {
            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FUNCTION_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }

            params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
            params.add("f", "checkexist");
            params.add("id", "dummy");
            params.add("index", i);

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            String response = HNKServerUtils.sendGetRequest(params);

            // The test is case-insensitive and matches "exist" anywhere in the reply.
            if (response.toLowerCase().contains("exist"))
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns the recent search terms listed by the server, in document order. It returns an empty
     * array when the reply has no items and null when the request or parsing fails.
     */
    public static String[] getRecentSearchList() {
        try {
            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().RECENT_SEARCH_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            String response = HNKServerUtils.sendGetRequest(params);

            // 파서를 생성하고 파싱 작업을 하기 위한 파라미터를 설정한다.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            // 이벤트 타입을 가져온다.
            int parserEvent = parser.getEventType();
            // 파션 종료시까지 이벤트가 있으면 반복한다.
            ArrayList<String> ret = new ArrayList<String>();
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // Each search_item contributes its "value" attribute. A missing attribute
                        // adds a null element instead of throwing.
                        if (tag.compareTo("search_item") == 0) {
                            ret.add(parser.getAttributeValue(null, "value"));
                        }
                        break;
                    default:
                        break;
                }
                parserEvent = parser.next();
            }
            // Converts the list to a String array of exactly matching size for callers that expect
            // an array.
            String[] retArray = new String[ret.size()];
            return ret.toArray(retArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * One outcome of a report the user made, filled only by getBlameResult. The fields are
     * protected and have getters but no setters.
     */
    static public class BlameResultSet {
        /**
         * Values of mType. getBlameResult picks TYPE_COMMENT only for "comment" and TYPE_THEME for
         * anything else.
         */
        public static final int TYPE_COMMENT = 0;
        public static final int TYPE_THEME = 1;

        protected int mType;
        /**
         * Full text of the reported item; getData returns only a shortened preview of it.
         */
        protected String mData;
        protected String mResult;

        public int getType() { return mType; }
        public String getData() {
            if (mData == null) return null;
            // Anything longer than five characters is cut to its first five plus "...". For
            // example, "abcdefgh" becomes "abcde...", while "abcde" is returned unchanged.
            if (mData.length() > 5) {
                return mData.substring(0, 5) + "...";
            } else {
                return mData;
            }
        }
        public String getResult() { return mResult; }
    }

    /**
     * Downloads the results of the user's reports and turns each blame element into a
     * BlameResultSet. It returns null on failure.
     */
    public static ArrayList<BlameResultSet> getBlameResult() {
        try {
            URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().BLAME_RESULT_SERVER_PATH);
            params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
            {
                String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
                params.add("key", key);
            }
            params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);

            if (!HNKTransformerWrapper.isHigherAPI())
                params.add("lowerapi", "1");
            if (HNKAccountManager.isLoggedIn(false)){
                params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
                params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
            }

            String response = HNKServerUtils.sendGetRequest(params);

            // 파서를 생성하고 파싱 작업을 하기 위한 파라미터를 설정한다.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            // 이벤트 타입을 가져온다.
            int parserEvent = parser.getEventType();
            // 파션 종료시까지 이벤트가 있으면 반복한다.
            ArrayList<BlameResultSet> ret = new ArrayList<BlameResultSet>();
            BlameResultSet item = null;
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // A blame tag appends a new item at once, and the following fields fill
                        // that item.
                        if (tag.compareTo("blame") == 0) {
                            item = new BlameResultSet();
                            ret.add(item);
                        }
                        else if (tag.compareTo("blametype") == 0) {
                            // Field tags before the first blame element are ignored instead of
                            // throwing.
                            if (item != null) {
                                // "comment".equals(...) also handles a missing attribute: null is
                                // not "comment", so the item is typed as a theme.
                                item.mType = "comment".equals(parser.getAttributeValue(null, "value"))
                                        ? BlameResultSet.TYPE_COMMENT : BlameResultSet.TYPE_THEME;
                            }
                        }
                        else if (tag.compareTo("blamedata") == 0) {
                            if (item != null) {
                                item.mData = parser.getAttributeValue(null, "value");
                            }
                        }
                        else if (tag.compareTo("blameresult") == 0) {
                            if (item != null) {
                                item.mResult = parser.getAttributeValue(null, "value");
                            }
                        }
                        break;
                    default:
                        break;
                }
                parserEvent = parser.next();
            }
            return ret;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null signals failure; a reply without blame elements gives an empty list instead.
        return null;
    }
    /**
     * Builds the request URL for a theme's like button from its hash and the user's identity
     * fields. No request is sent here.
     */
    public static String getFaceBookLikeButtonUrl(String hash) {
        URLParameter params = new URLParameter(ThemeHubConfigs.getCurrent().FACEBOOK_LIKE_BTN_SERVER_PATH);
        params.add("user", ThemeHubConfigs.getCurrent().USER_ID);
        {
            String key = getKeyFromUserID(ThemeHubConfigs.getCurrent().USER_ID);
            params.add("key", key);
        }
        params.add("version", ThemeHubConfigs.getCurrent().APP_VERSION_NAME);
        params.add("hid", hash);
        params.add("email", ThemeHubConfigs.getCurrent().USER_EMAIL);

        if (!HNKTransformerWrapper.isHigherAPI())
            params.add("lowerapi", "1");
        if (HNKAccountManager.isLoggedIn(false)) {
            params.add("emailId", HNKAccountManager.getCurrentUser().getEmail());
            params.add("deviceId", ThemeHubConfigs.getCurrent().USER_ID);
        }

        // The URL embeds the current slot key, so it carries the key of the five-minute window in
        // which it was built.
        return params.getURLWithParams();
    }
}
