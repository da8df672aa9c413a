/*
 * Keeps one shared signed-in account in CURRENT_USER and signs it in either with an email and
 * password or through a Google API client. It talks to an account server by posting named commands
 * and reading the XML reply. The login paths build a manager, call command, and on success store
 * the manager, queue follow-up dialogs, and post callbacks to the UI thread. command runs the
 * request on its own thread, waits up to TIMEOUT_MILLIS, and fills a CommandResult from the
 * accountinfo tag; for two function keys it also replaces mUserData, which getData decrypts with
 * mKey. session, logout, withdraw and pushData all act on CURRENT_USER, and init must have set the
 * email and key before encoded data is sent or read.
 */
package net.quarino.kream.util.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.quarino.kream.common.HNKJniUtils;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKAppManager;
import net.quarino.kream.util.HNKAsyncImageLoader;
import net.quarino.kream.util.HNKAsyncLoader;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.R;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.dialog.HNKDialogQueue;
import net.quarino.kream.util.dialog.HNKProgressDialogTask;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.server.HNKServerUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HNKAccountManager {

	public static final boolean MODE_GOOGLE = true;

	/**
	 * Base server address that getProgramUrl extends with a user id and key query.
	 */
	public static final String PROGRAM_URL = HNKJniUtils.getMCryptParams(19);

	/**
	 * Result codes stored in CommandResult.mResult; command maps the accountinfo value
	 * passwd_error to 1, no_user to 2, loggedin or result_ok to 3, and anything else to 0.
	 */
	public static final int RESULT_ERROR_NO_USER = 2;
	public static final int RESULT_ERROR_INCORRECT_PASS = 1;
	public static final int RESULT_ERROR = 0;

	public static final int RESULT_OK = 3;

	/**
	 * command waits this long for its worker thread, then returns whatever the result holds and
	 * discards any later reply.
	 */
	private static final long TIMEOUT_MILLIS = 10000;

	private static final boolean TOAST_DEBUG = false;

	/**
	 * Starts as RESULT_ERROR with an empty message, so a null function, a timeout or a parse
	 * failure reports an error. mServerMessage is only ever replaced by a non-null attribute
	 * string, so callers compare it with equals without a null check.
	 */
	public static class CommandResult {
		public int mResult = RESULT_ERROR;
		public String mServerMessage = "";
	}

	/**
	 * Email/password manager: init derives the encoded password and the 16-character key from
	 * these values right away.
	 */
	protected HNKAccountManager(String programUrl, String email, String passwd) {
		mServerProgramUrl = programUrl;
		init(email, passwd);
	}

	/**
	 * Device-id manager used by the Google path: email, password and key stay unset until login
	 * calls init with the Google account name after the client connects.
	 */
	protected HNKAccountManager(String deviceId) {
		mUserDeviceId = deviceId;
		mServerProgramUrl = getProgramUrl(mUserDeviceId);
	}

	/**
	 * With doSession true, session() runs first; it blocks for up to the command timeout and may
	 * log out and clear CURRENT_USER, so the null check must come after it.
	 */
	public static boolean isLoggedIn(boolean doSession) {

		if (doSession) {
			session();
		}

		return CURRENT_USER != null && CURRENT_USER.isLoggedOn();
	}

	public static HNKAccountManager getCurrentUser() {
		return CURRENT_USER;
	}

	/**
	 * Shared account that both login paths set. logout, a connection failure without handleError,
	 * and onActivityResult clear it.
	 */
	private static HNKAccountManager CURRENT_USER = null;

	/**
	 * Only RESULT_OK here lets getData and isLoggedOn succeed; command resets it when the login
	 * function key is sent and sets it again at the closing accountinfo tag.
	 */
	private int mLoginStatus = RESULT_ERROR;
	private GoogleApiClient mGoogleClient = null;
	/**
	 * Raw encrypted values keyed by XML tag name. command replaces the whole map only after a
	 * fully parsed reply to the login or session function keys.
	 */
	private HashMap<String, String> mUserData = new HashMap<String, String>();
	private String mEmail;
	private String mPassswd;
	private String mEncodedPassswd;
	private String mKey;
	private String mServerProgramUrl = null;

	/**
	 * Email/password sign-in run inside a non-cancelable HNKProgressDialogTask. A null activity,
	 * URL, email or password makes the call do nothing.
	 */
	public static void login(final Activity activity, String programUrl, final String email, final String passwd, final Runnable onLoginSucceed, final boolean showRebootMsg) {
		if (activity != null && programUrl != null && email != null && passwd != null) {
			HNKProgressDialogTask pd = new HNKProgressDialogTask(activity, activity.getString(R.string.hnk_ui_login_activity_in_progress), null, new HNKProgressDialogTask.ProgressCallback() {
				@Override
				public int run(HNKProgressDialogTask pd) {
					// A fresh manager is used so CURRENT_USER is replaced only after a successful
					// reply; a failed attempt leaves any previous user in place.
					final HNKAccountManager manager = new HNKAccountManager(programUrl, email, passwd);
					CommandResult result = manager.command(HNKJniUtils.getMCryptParams(8), null, false);
					// Removing the flag here means the getBoolean check below sees it unset, so on
					// this path the restart prompt depends only on showRebootMsg and the date.
					HNKPreferences.getPreferences().remove("dont_reboot_to_validate");
					if (result.mResult == HNKAccountManager.RESULT_OK) {
						HNKAppManager.showToast(R.string.hnk_ui_login_activity_login_ok);
						HNKPreferences.getPreferences().putString("prev_id", email);
						final HNKDialogQueue dialogQueue = new HNKDialogQueue(activity);
						// The expiry check and restart prompt apply only to project type 0.
						if (HNKAppManager.getProjectType() == 0) {
							String proExpireDate = manager.getData(HNKJniUtils.getMCryptParams(3));
							DateFormat format = new SimpleDateFormat(HNKJniUtils.getMCryptParams(4), Locale.US);
							try {
								// A missing or badly formatted date throws, which is caught. That
								// skips only the restart prompt; the keep-login dialog is still
								// queued.
								Date date = format.parse(proExpireDate);
								Date todayDate = new Date();
								// The prompt is shown when the expiry is now or later. For
								// example, an expiry equal to the current time gives date < today
								// as false, so the negated test passes.
								if (showRebootMsg && !(date.getTime() < todayDate.getTime()) && !HNKPreferences.getPreferences().getBoolean("dont_reboot_to_validate", false)) {
									dialogQueue.addDialogJob(0, new HNKDialogQueue.DialogBuildRunnable() {
										@Override
										public HNKDialog createDialogAndReturnInHere() {
											final HNKDialog restart = new HNKDialog(activity);
											restart.setTitle(R.string.hnk_restart);
											restart.setMessage(R.string.hnk_ui_login_activity_remaining_pro);
											restart.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
												@Override
												public void onClick(Dialog dialog, int which) {
													// The relaunched task gets the email and raw
													// password as extras, and FLAG_ACTIVITY_CLEAR_TASK
													// drops the current activity stack.
													Intent i = activity.getPackageManager().getLaunchIntentForPackage(HNKAppManager.getPackageName());
													i.putExtra(HNKJniUtils.getMCryptParams(5), email);
													i.putExtra(HNKJniUtils.getMCryptParams(6), passwd);
													i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
													activity.startActivity(i);
												}
											});
											// Cancel stores the flag that the Google login path
											// and checkProValidity test before offering the
											// restart again.
											restart.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
												@Override
												public void onClick(Dialog dialog, int which) {
													HNKPreferences.getPreferences().putBoolean("dont_reboot_to_validate", true);
												}
											});
											return restart;
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Queued after every successful email login, whether or not the restart
						// prompt was added.
						dialogQueue.addDialogJob(0, new HNKDialogQueue.DialogBuildRunnable() {
							@Override
							public HNKDialog createDialogAndReturnInHere() {
								final HNKDialog keepLogin = new HNKDialog(activity);
								keepLogin.setTitle(R.string.hnk_ui_login_activity_keep_login);
								keepLogin.setMessage(R.string.hnk_ui_login_activity_keep_login);
								keepLogin.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
									@Override
									public void onClick(Dialog dialog, int which) {
										// OK saves the email and raw password under the
										// JNI-provided preference keys; cancel removes both
										// entries.
										HNKPreferences pref = HNKPreferences.getPreferences();
										pref.putString(HNKJniUtils.getMCryptParams(5), email);
										pref.putString(HNKJniUtils.getMCryptParams(18), passwd);
									}
								});
								keepLogin.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
									@Override
									public void onClick(Dialog dialog, int which) {
										HNKPreferences pref = HNKPreferences.getPreferences();
										pref.remove(HNKJniUtils.getMCryptParams(5));
										pref.remove(HNKJniUtils.getMCryptParams(18));
									}
								});
								return keepLogin;
							}
						});
						// onLoginSucceed is posted to the UI thread before the queued dialogs are
						// shown.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (onLoginSucceed != null) {
									onLoginSucceed.run();
								}
							}
						});
						dialogQueue.show();
					} else if (result.mResult == HNKAccountManager.RESULT_ERROR_INCORRECT_PASS) {
						HNKAppManager.showToast(R.string.hnk_ui_login_activity_passwd_not_correct);
					} else if (result.mResult == HNKAccountManager.RESULT_ERROR_NO_USER) {
						HNKAppManager.showToast(R.string.hnk_ui_login_activity_invalid_email);
					} else {
						// A server message equal to getMCryptParams(17) is treated as the account
						// being active on another device. logout here acts on CURRENT_USER, not on
						// the new manager.
						if (result.mServerMessage.equals(HNKJniUtils.getMCryptParams(17))) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									logout(true);
									final HNKDialog d = new HNKDialog(activity);
									d.setTitle(R.string.hnk_warning);
									d.setMessage(R.string.hnk_ui_login_activity_other_device_logged);
									d.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
										@Override
										public void onClick(Dialog dialog, int which) {

										}
									});
									d.show();
								}
							});
						} else {
							HNKAppManager.showToast(R.string.hnk_ui_login_activity_login_error);
						}
					}

					// Assigned only after the dialogs are queued and the success callback is
					// posted.
					if (result.mResult == HNKAccountManager.RESULT_OK) {
						CURRENT_USER = manager;
					}
					return 0;
				}
			}, null);
			pd.setCancelable(false);
			pd.execute();
		}
	}

	/**
	 * Google sign-in. It does nothing while CURRENT_USER is set. Otherwise it creates a device-id
	 * manager and connects a Plus client, and the connection callbacks drive the rest. onFinish
	 * runs once the attempt ends on most paths.
	 */
	public static void login(final Activity activity, String deviceId, final Runnable onFinish, final Runnable onLoginSucceed, final boolean handleError, final boolean showProgress, final boolean showRebootMsg) {
		if (CURRENT_USER == null && activity != null) {
			CURRENT_USER = new HNKAccountManager(deviceId);
			HNKAccountManager.CURRENT_USER.mGoogleClient = new GoogleApiClient.Builder(activity, //
			new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
					final Runnable loginProcess = new Runnable() {
						public void run() {
							// CURRENT_USER may have been cleared between connect and this run, for
							// example by logout; in that case only onFinish runs.
							if (HNKAccountManager.CURRENT_USER == null) {
								if (onFinish != null) onFinish.run();
							} else {
								// The key now comes from the Google account name, and the password
								// is null. getEmail returns null if the client has disconnected,
								// which leaves mKey unset.
								HNKAccountManager.CURRENT_USER.init(HNKAccountManager.CURRENT_USER.getEmail(), null);
								CommandResult result = HNKAccountManager.CURRENT_USER.command(HNKJniUtils.getMCryptParams(8), null, false);
								if (result.mResult == HNKAccountManager.RESULT_OK) {
									// Set explicitly as well as by command's own end-tag handling.
									HNKAccountManager.CURRENT_USER.mLoginStatus = HNKAccountManager.RESULT_OK;
									// getData decrypts the value, so the gift toast depends on a
									// readable key and a successful reply.
									if (HNKAccountManager.CURRENT_USER.getData("puzzle_gift") != null && HNKAccountManager.CURRENT_USER.getData("puzzle_gift").equals("true")) {
										HNKAppManager.showToast(activity.getString(R.string.hnk_ui_account_manager_puzzle_gift));
									}
									final HNKDialogQueue dialogQueue = new HNKDialogQueue(activity);
									if (HNKAppManager.getProjectType() == 0) {
										String proExpireDate = getCurrentUser().getData(HNKJniUtils.getMCryptParams(3));
										DateFormat format = new SimpleDateFormat(HNKJniUtils.getMCryptParams(4), Locale.US);
										try {
											Date date = format.parse(proExpireDate);
											Date todayDate = new Date();

											// Unlike the email path, the flag is not cleared
											// first, so an earlier cancel keeps this prompt
											// hidden. The relaunch carries no credential extras.
											if (showRebootMsg && !(date.getTime() < todayDate.getTime()) && !HNKPreferences.getPreferences().getBoolean("dont_reboot_to_validate", false)) {
												dialogQueue.addDialogJob(0, new HNKDialogQueue.DialogBuildRunnable() {
													@Override
													public HNKDialog createDialogAndReturnInHere() {
														final HNKDialog restart = new HNKDialog(activity);
														restart.setTitle(R.string.hnk_restart);
														restart.setMessage(R.string.hnk_ui_login_activity_remaining_pro);
														restart.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
															@Override
															public void onClick(Dialog dialog, int which) {
																Intent i = activity.getPackageManager().getLaunchIntentForPackage(HNKAppManager.getPackageName());
																i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
																activity.startActivity(i);
															}
														});
														restart.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
															@Override
															public void onClick(Dialog dialog, int which) {
																HNKPreferences.getPreferences().putBoolean("dont_reboot_to_validate", true);
															}
														});
														return restart;
													}
												});
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {

											if (onLoginSucceed != null) {
												onLoginSucceed.run();
											}
										}
									});
									dialogQueue.show();
									// onFinish runs on the calling thread, while onLoginSucceed
									// was posted to the UI thread, so their order is not fixed.
									if (onFinish != null) onFinish.run();
								} else if (result.mResult == HNKAccountManager.RESULT_ERROR_INCORRECT_PASS) {
									HNKAppManager.showToast(R.string.hnk_ui_login_activity_passwd_not_correct);
									if (onFinish != null) onFinish.run();
								} else if (result.mResult == HNKAccountManager.RESULT_ERROR_NO_USER) {
									HNKAppManager.showToast(R.string.hnk_ui_login_activity_invalid_email);
									if (onFinish != null) onFinish.run();
								} else {
									if (result.mServerMessage.equals(HNKJniUtils.getMCryptParams(17))) {
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												logout(true);
												final HNKDialog d = new HNKDialog(activity);
												d.setTitle(R.string.hnk_warning);
												d.setMessage(R.string.hnk_ui_login_activity_other_device_logged);
												d.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
													@Override
													public void onClick(Dialog dialog, int which) {

													}
												});
												d.show();
											}
										});
									} else {
										HNKAppManager.showToast(R.string.hnk_ui_login_activity_login_error);
									}
									if (onFinish != null) onFinish.run();
								}
								// Any non-OK result logs out, which disconnects the Google client
								// and clears CURRENT_USER. For the other-device case, the
								// UI-thread logout that runs later finds CURRENT_USER already null
								// and does nothing.
								if (result.mResult != HNKAccountManager.RESULT_OK) {
									HNKAccountManager.logout(true);
								}
							}
						}
					};
					// First asks the server about the account with getMCryptParams(21). On
					// RESULT_OK it continues straight into loginProcess on the same thread;
					// otherwise it shows a join dialog on the UI thread.
					final Runnable checkJoinAndLoginProgress = new Runnable() {
						public void run() {
							if (HNKAccountManager.CURRENT_USER == null) {
								if (onFinish != null) onFinish.run();
							} else {
								HNKAccountManager.CURRENT_USER.init(HNKAccountManager.CURRENT_USER.getEmail(), null);

								CommandResult result = HNKAccountManager.CURRENT_USER.command(HNKJniUtils.getMCryptParams(21), null, false);
								if (result.mResult == HNKAccountManager.RESULT_OK) {
									loginProcess.run();

								} else {
									// 가입된 사용자가 아니다 - 가입을 물어보자 //
									activity.runOnUiThread(new Runnable() {
										// Kept as a field of the runnable so the button handlers
										// can hide the view and recycle the loaded bitmap.
										ImageView mImgUserInfo = null;

										@Override
										public void run() {

											final HNKDialog hd = new HNKDialog(activity);
											hd.setTitle(activity.getString(R.string.hnk_join));
											LayoutInflater inflater = activity.getLayoutInflater();
											View v = inflater.inflate(R.layout.layout_ui_join_dialog, null);
											TextView emailId = (TextView) v.findViewById(R.id.email_id);
											TextView policyInfo = (TextView) v.findViewById(R.id.policy_info);
											mImgUserInfo = (ImageView) v.findViewById(R.id.img_user_info);
											if (CURRENT_USER != null) {
												emailId.setText(CURRENT_USER.getEmail());

												// getUserInfoImgUrl returns null unless
												// isLoggedIn(false) holds; a null URL hides the
												// image view.
												String userInfoImg = getCurrentUser().getUserInfoImgUrl();
												if (userInfoImg != null) {
													HNKAsyncImageLoader ail = new HNKAsyncImageLoader(mImgUserInfo, new HNKAsyncImageLoader.ResourceLoaderCallback() {
														@Override
														public Drawable run() {
															BitmapDrawable adrawable;
															try {
																// Runs inside the image loader. The stream is closed
																// in finally, and any failure yields a null
																// drawable.
																InputStream in = new URL(userInfoImg).openStream();
																try {
																	Bitmap userImage = HNKBitmapManager.decodeStream(in);
																	adrawable = new BitmapDrawable(userImage);
																} finally {
																	in.close();
																}
															} catch (Exception e) {
																e.printStackTrace();
																adrawable = null;
															}
															return adrawable;
														}
													});
													ail.execute();
													mImgUserInfo.setVisibility(View.VISIBLE);
												} else {
													mImgUserInfo.setVisibility(View.GONE);
												}
											}
											policyInfo.setText(Html.fromHtml(activity.getString(R.string.hnk_ui_login_activity_policy_info)));
											policyInfo.setMovementMethod(LinkMovementMethod.getInstance());
											hd.setView(v);
											hd.setPositiveButton(R.string.hnk_agree, new HNKDialog.OnClickListener() {
												@Override
												public void onClick(Dialog dialog, int which) {
													// Agreeing runs join in a non-cancelable progress
													// task. Only a result_ok message continues into
													// loginProcess, which runs on that same task thread.
													HNKProgressDialogTask pd = new HNKProgressDialogTask(activity, "In progress..", null, new HNKProgressDialogTask.ProgressCallback() {
														@Override
														public int run(HNKProgressDialogTask pd) {
															// Joins with the current user's URL and Google email
															// and no password; join builds a separate manager
															// for the request.
															CommandResult result = join(activity, HNKAccountManager.CURRENT_USER.mServerProgramUrl, HNKAccountManager.CURRENT_USER.getEmail(), null, null);
															if (result.mServerMessage.equals("result_ok")) {
																loginProcess.run();
																activity.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		if (mImgUserInfo != null && mImgUserInfo.getDrawable() != null) {
																			mImgUserInfo.setVisibility(View.GONE);
																			// The cast relies on the drawable coming from the
																			// loader above as a BitmapDrawable. The view is
																			// hidden before the bitmap is recycled.
																			HNKBitmapManager.recycle(((BitmapDrawable) mImgUserInfo.getDrawable()).getBitmap());
																		}
																	}
																});

															} else {
																activity.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		HNKAppManager.showToast(R.string.hnk_error);
																	}
																});
															}
															return 0;
														}
													}, null);
													pd.setCancelable(false);
													pd.execute();
												}
											});
											hd.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
												@Override
												public void onClick(Dialog dialog, int which) {
													// Declining logs out, so CURRENT_USER is cleared and
													// a later login call can start over.
													logout(true);

													if (onFinish != null) onFinish.run();
													if (mImgUserInfo != null && mImgUserInfo.getDrawable() != null) {
														mImgUserInfo.setVisibility(View.GONE);
														HNKBitmapManager.recycle(((BitmapDrawable) mImgUserInfo.getDrawable()).getBitmap());
													}
												}
											});
											hd.show();
										}
									});
								}
							}
						}
					};

					// showProgress chooses between a blocking progress dialog and a silent
					// HNKAsyncLoader; both run the same join-and-login runnable.
					if (showProgress) {
						HNKProgressDialogTask pd = new HNKProgressDialogTask(activity, activity.getString(R.string.hnk_ui_login_activity_in_progress), null, new HNKProgressDialogTask.ProgressCallback() {
							@Override
							public int run(HNKProgressDialogTask pd) {
								checkJoinAndLoginProgress.run();
								return 0;
							}
						}, null);
						pd.setCancelable(false);
						pd.execute();
					} else {
						HNKAsyncLoader al = new HNKAsyncLoader(checkJoinAndLoginProgress);
						al.execute();
					}
				}

				// Only onFinish runs; CURRENT_USER stays set, so later calls to this login return
				// at once.
				@Override
				public void onConnectionSuspended(int i) {
					if (onFinish != null) onFinish.run();
				}
			}, new GoogleApiClient.OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult connectionResult) {
					// With handleError and a resolution, the resolution activity starts and its
					// result returns through onActivityResult with REQUEST_CODE. Without
					// handleError, CURRENT_USER is cleared so the next login call can retry. With
					// handleError and no resolution, CURRENT_USER stays set.
					if (handleError) {
						if (connectionResult.hasResolution()) {
							handleConnectionFailed(connectionResult);
						} else {
							if (onFinish != null) onFinish.run();
						}
					} else {
						if (onFinish != null) onFinish.run();
						CURRENT_USER = null;
					}
				}
			}).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();
			CURRENT_USER.mGoogleClient.connect();
		}
	}

	private static void handleConnectionFailed(ConnectionResult connectionResult) {
		// Needs a current activity to host the resolution. If sending the resolution intent fails,
		// it simply reconnects, which leads back to the connection callbacks.
		if (CURRENT_USER != null && connectionResult != null && HNKActivity.getCurrentActivity() != null) {
			try {
				if (connectionResult.hasResolution()) {
					connectionResult.startResolutionForResult(HNKActivity.getCurrentActivity(), REQUEST_CODE);
				}
			} catch (IntentSender.SendIntentException e) {
				CURRENT_USER.mGoogleClient.connect();
			}
		}
	}

	// Checks the server session and logs out when it is no longer valid.
	public static boolean session() {
		// The getMCryptParams(16) command also refreshes mUserData in command, so the gift flag
		// read below reflects this reply. A failed or timed-out reply logs out.
		boolean session = false;
		if (CURRENT_USER != null) {
			CommandResult result = HNKAccountManager.CURRENT_USER.command(HNKJniUtils.getMCryptParams(16), null, false);
			if (result.mResult == HNKAccountManager.RESULT_OK) {
				if (getCurrentUser().getData("puzzle_gift") != null && getCurrentUser().getData("puzzle_gift").equals("true")) {
					HNKAppManager.showToast(R.string.hnk_ui_account_manager_puzzle_gift);
				}
				session = true;
			} else {
				logout(true);
			}
		}
		return session;
	}

	/**
	 * The server is told only when the login status is OK, and its reply does not change what
	 * follows. The Google client is cleared and disconnected only if it is connected and
	 * clearHistory is true. CURRENT_USER becomes null in every case.
	 */
	public static void logout(boolean clearHistory) {
		if (CURRENT_USER != null) {
			if (CURRENT_USER.mLoginStatus == HNKAccountManager.RESULT_OK) {
				CommandResult result = CURRENT_USER.command(HNKJniUtils.getMCryptParams(15), null, false);
				if (result != null && result.mServerMessage.equals("result_ok")) {
				}
			}

			if (CURRENT_USER != null && CURRENT_USER.mGoogleClient != null) {
				if (CURRENT_USER.mGoogleClient.isConnected() && clearHistory) {
					Plus.AccountApi.clearDefaultAccount(CURRENT_USER.mGoogleClient);
					CURRENT_USER.mGoogleClient.disconnect();
				}
			}
			CURRENT_USER = null;
		}
	}

	/**
	 * Sends the getMCryptParams(14) command through a new manager built from the given URL and
	 * credentials, and returns its result unchanged. Callers test mServerMessage against
	 * result_ok.
	 */
	public static CommandResult join(Activity activity, String programUrl, String email, String passwd, Runnable onJoinSucceed) {
		HNKAccountManager manager = new HNKAccountManager(programUrl, email, passwd);
		CommandResult result = manager.command(HNKJniUtils.getMCryptParams(14), null, false);
		if (result.mResult == HNKAccountManager.RESULT_OK) {
		}
		return result;
	}

	public static boolean changePassword(String currentPassword, String newPassword) {
		return false;
	}

	/**
	 * Request code passed to startResolutionForResult and matched in onActivityResult.
	 */
	public static final int REQUEST_CODE = 3030;

	/**
	 * Requires a connected Google client. All three parameter slots are null, so no parameter
	 * fields are posted. On a result_ok reply it logs out with clearHistory.
	 */
	public static boolean withdraw(String password) {
		boolean withdraw = false;
		if (CURRENT_USER != null && CURRENT_USER.mGoogleClient != null && CURRENT_USER.mGoogleClient.isConnected()) {
			// 회원 탈퇴에 성공하면 Google 로그아웃을 한다.
			CommandResult result = CURRENT_USER.command(HNKJniUtils.getMCryptParams(13), new String[] { null, null, null }, false);
			if (result.mServerMessage.equals("result_ok")) {
				withdraw = true;
				logout(true);
			}
		}
		return withdraw;
	}

	public static boolean findPassword(String server, String email) {
		return false;
	}

	/**
	 * The encoded password is the MD5 of the password plus a JNI suffix; a null password is
	 * concatenated as the text null. The MD5 of the email plus another suffix is left-padded with
	 * zeros to 32 characters, and its first 16 characters become mKey. A null email leaves mKey
	 * unchanged.
	 */
	private void init(String email, String passwd) {
		mEmail = email;
		mPassswd = passwd;
		mEncodedPassswd = HNKUtils.getMD5Hash(passwd + HNKJniUtils.getMCryptParams(9));
		if (mEmail != null) {
			String keySource = HNKUtils.getMD5Hash(mEmail + HNKJniUtils.getMCryptParams(10));
			while (keySource.length() < 32) {
				keySource = "0" + keySource;
			}
			mKey = keySource.substring(0, 16);
		}
	}

	/**
	 * Set only by the device-id constructor. command reads it from CURRENT_USER when one exists.
	 */
	String mUserDeviceId = null;

	/**
	 * Needs a connected Google client, so a manager from the email/password constructor, whose
	 * client stays null, never counts as logged on.
	 */
	public boolean isLoggedOn() {
		return mGoogleClient != null && mGoogleClient.isConnected() && mLoginStatus == HNKAccountManager.RESULT_OK;
	}

	/**
	 * The email comes from the connected Google account, not from mEmail, and is null while the
	 * client is disconnected.
	 */
	public String getEmail() {
		return mGoogleClient != null && mGoogleClient.isConnected() ? Plus.AccountApi.getAccountName(mGoogleClient) : null;
	}

	public String getEncodedPass() {
		return mEncodedPassswd;
	}

	public String getPass() {
		return mPassswd;
	}

	protected CommandResult command(final String function, final String[] parameters, boolean showProgress) {

		final CommandResult result = new CommandResult();
		// A null function sends nothing and returns the default error result.
		if (function == null) {

			result.mResult = RESULT_ERROR; // 아무일도 안했기 때문에 Error 처리합니다.

		} else {
			// Shared flag guarded by the result lock. Once the caller sets it after the wait, the
			// worker skips writing results. Because the worker holds the lock while parsing, the
			// caller blocks at the final synchronized block until any parse in progress finishes.
			final boolean[] abandoned = { false };
			Thread t = new Thread(new Runnable() {
				public void run() {

					try {
						// Reset before sending so a failed or unparsable login reply leaves the
						// status at RESULT_ERROR.
						if (function.equals(HNKJniUtils.getMCryptParams(8))) {
							mLoginStatus = RESULT_ERROR;
						}

						HNKServerUtils.URLParameter params = new HNKServerUtils.URLParameter(mServerProgramUrl);

						params.add("function", function);
						params.add("email", mEmail);
						// When a current user exists, its device id is sent encrypted with that
						// user's key, even if this manager is a different one; otherwise this
						// manager's own id and key are used, and a null id stays null. An
						// exception here skips the request entirely.
						HNKAccountManager user = CURRENT_USER;
						String did = user != null ? user.mUserDeviceId : mUserDeviceId;
						did = user != null ? user.getEncodedMessage(did) : (did != null ? getEncodedMessage(did) : null);
						params.add("deviceId", did);
						params.add(HNKJniUtils.getMCryptParams(18), mEncodedPassswd);

						// Only arrays of exactly three elements are used; each non-null entry
						// becomes parameter_01, parameter_02 or parameter_03.
						if (parameters != null && parameters.length == 3) {
							if (parameters[0] != null) {
								params.add("parameter_01", parameters[0]);
							}
							if (parameters[1] != null) {
								params.add("parameter_02", parameters[1]);
							}
							if (parameters[2] != null) {
								params.add("parameter_03", parameters[2]);
							}
						}

						String xmlString = HNKServerUtils.sendPostRequest(params);
						synchronized (result) {
						if (abandoned[0]) {
							return;
						}
						HashMap<String, String> userData = new HashMap<String, String>();
						try {
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							XmlPullParser parser = factory.newPullParser();
							parser.setInput(new StringReader(xmlString));

							int parserEvent = parser.getEventType();
							// Walks the reply: the accountinfo tag sets the result code and
							// message, and every other tag is collected into a fresh map only for
							// the login and session function keys.
							while (parserEvent != XmlPullParser.END_DOCUMENT) {
								switch (parserEvent) {
									case XmlPullParser.START_DOCUMENT:
										break;
									case XmlPullParser.START_TAG:
										String tag = parser.getName();
										if (tag.equals("accountinfo")) {
											// A tag without a value attribute makes new String
											// throw, which ends parsing through the inner catch.
											String value = new String(parser.getAttributeValue(null, "value"));
											if (value.equals("loggedin")) {
												result.mResult = RESULT_OK;
											} else if (value.equals("result_ok")) {
												result.mResult = RESULT_OK;
											} else if (value.equals("passwd_error")) {
												result.mResult = RESULT_ERROR_INCORRECT_PASS;
											} else if (value.equals("no_user")) {
												result.mResult = RESULT_ERROR_NO_USER;
											} else {
												result.mResult = RESULT_ERROR;
											}
											result.mServerMessage = value;
										} else {
											String value = new String(parser.getAttributeValue(null, "value"));
											if (function.equals(HNKJniUtils.getMCryptParams(8)) || function.equals(HNKJniUtils.getMCryptParams(16))) {
												userData.put(tag, value);
											}
										}
										break;
									case XmlPullParser.END_TAG:
										// For the login function key, reaching the closing
										// accountinfo tag marks this manager as logged in.
										if (parser.getName().equals("accountinfo")) {
											if (function.equals(HNKJniUtils.getMCryptParams(8))) {
												mLoginStatus = HNKAccountManager.RESULT_OK;
											}
										}
										break;
								}
								parserEvent = parser.next();
							}
							// The map is swapped in only after the loop completes, so a parse
							// error keeps the previous user data.
							if (function.equals(HNKJniUtils.getMCryptParams(8)) || function.equals(HNKJniUtils.getMCryptParams(16))) {
								mUserData = userData;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t.start();
			try {
				// After TIMEOUT_MILLIS this returns with whatever the worker has written so far,
				// by default RESULT_ERROR and an empty message.
				t.join(TIMEOUT_MILLIS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized (result) {
				abandoned[0] = true;
			}
		}
		return result;
	}

	public boolean pushData(String keyStr, String contents) {

		// First asks the server for a push key. Its reply must not contain error and must be at
		// least 16 characters; the first 16 become pushKey. The key and contents are encrypted
		// with pushKey, encrypted again with this manager's mKey, and sent in the second and third
		// parameter slots. If encryption throws, success depends on the push-key reply's own
		// message.
		boolean success = false;
		if (getCurrentUser() != null) {
			CommandResult result = getCurrentUser().command("request_push_key", null, false);
			if (result.mServerMessage != null && !result.mServerMessage.contains("error") && result.mServerMessage.length() >= 16) {
				String pushKey = result.mServerMessage.substring(0, 16);
				if (pushKey != null) {
					try {
						String encKey = HNKJniUtils.encryptMessage(pushKey, keyStr);
						String encContents = HNKJniUtils.encryptMessage(pushKey, contents);

						encKey = getEncodedMessage(encKey);
						encContents = getEncodedMessage(encContents);
						result = getCurrentUser().command(HNKJniUtils.getMCryptParams(7), new String[] { null, encKey, encContents }, false);
					} catch (Exception e) {
					}
				}
				if (result.mServerMessage.equals("result_ok")) {
					success = true;
				}
			}
		}
		return success;
	}

	public String getData(String keyStr) {
		String value = null;
		// Returns null unless the login status is OK, a key exists, and the tag is in mUserData.
		// Decryption failures also give null. The bytes become a String in the platform default
		// charset; for example, the bytes a, b, 0, 0 give "ab".
		if (mLoginStatus == HNKAccountManager.RESULT_OK) {
			if (mKey != null && keyStr != null) {
				String userData = mUserData.get(keyStr);
				if (userData != null) {
					try {
						byte[] encText = HNKJniUtils.decryptMessage(mKey, userData);
						// The decrypted text ends at the first zero byte.
						int len = 0;
						while (len < encText.length && encText[len] != 0) {
							len++;
						}
						value = new String(encText, 0, len);

					} catch (Exception e) {
					}
				}
			}
		}
		return value;
	}

	public boolean findPasswd(String serverProgram, final String email) {
		// Returns true whenever both arguments are non-null. The constructed manager is not kept,
		// and no command is sent.
		boolean action = false;
		if (serverProgram != null && email != null) {
			new HNKAccountManager(serverProgram, email, null);
			action = true;
		}
		return action;
	}

	public String getEncodedMessage(String message) throws Exception {
		// Encrypts with this manager's mKey, which stays null until init runs with a non-null
		// email.
		return HNKJniUtils.encryptMessage(mKey, message);
	}

	public static String getProgramUrl(String udid) {
		// For example, the udid abc yields PROGRAM_URL + "?user=abc&key=loginkey"; a null udid is
		// appended as the text null.
		return PROGRAM_URL + "?user=" + udid + "&key=loginkey";
	}

	public static boolean checkOldUserJoined(String udid) {
		boolean joined = false;
		// Any message other than empty counts as joined, including the default empty string left
		// by a timeout or a failed request.
		CommandResult result = new HNKAccountManager(getProgramUrl(udid), null, null).command("old_user_check", null, false);
		if (!result.mServerMessage.equals("empty")) {
			joined = true;
		} else {
			joined = false;
		}
		return joined;
	}

	public static void checkProValidity(final Activity activity) {

		// Counts as expired when isLoggedIn(false) fails, which includes every email/password
		// manager because it has no Google client, or when the stored expiry is before now. A
		// missing or unparsable date counts as not expired.
		boolean expired = false;
		if (!HNKAccountManager.isLoggedIn(false)) {
			expired = true;
		} else {
			// Check the Date
			if (HNKAccountManager.getCurrentUser() != null) {
				String data = HNKAccountManager.getCurrentUser().getData(HNKJniUtils.getMCryptParams(3));
				if (data != null) {
					try {
						DateFormat df = new SimpleDateFormat(HNKJniUtils.getMCryptParams(4), Locale.US);
						Date d = df.parse(data);
						Date cd = new Date();

						if (d.getTime() < cd.getTime()) {
							expired = true;
						}
					} catch (Exception e) {

					}
				}
			}
		}
		final boolean fExpired = expired;
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Project type 1 with an expired account gets a forced restart dialog. Type 0
					// with a valid account gets an optional restart that carries the current email
					// and password, and cancelling it sets the dont_reboot_to_validate flag.
					if (HNKAppManager.getProjectType() == 1 && fExpired) {
						final HNKDialog d = new HNKDialog(activity);
						d.setTitle(R.string.hnk_restart);
						d.setMessage(R.string.hnk_ui_account_manager_pro_expired_exp);
						d.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
							@Override
							public void onClick(Dialog dialog, int which) {
								Intent i = activity.getPackageManager().getLaunchIntentForPackage(HNKAppManager.getPackageName());
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								activity.startActivity(i);
							}
						});
						d.setCancelable(false);
						d.setCanceledOnTouchOutside(false);
						d.show();
					} else if (HNKAppManager.getProjectType() == 0 && !fExpired) {
						final HNKDialog d = new HNKDialog(activity, "Pro Validity Checker Dialog");
						d.setTitle(R.string.hnk_restart);
						d.setMessage(R.string.hnk_ui_account_manager_remaining_pro);
						d.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
							@Override
							public void onClick(Dialog dialog, int which) {
								Intent i = activity.getPackageManager().getLaunchIntentForPackage(HNKAppManager.getPackageName());
								// The current user is read when the button is tapped, not when the
								// dialog was built.
								i.putExtra(HNKJniUtils.getMCryptParams(5), HNKAccountManager.getCurrentUser().getEmail());
								i.putExtra(HNKJniUtils.getMCryptParams(6), HNKAccountManager.getCurrentUser().getPass());
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								activity.startActivity(i);
							}
						});
						d.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
							@Override
							public void onClick(Dialog dialog, int which) {
								HNKPreferences.getPreferences().putBoolean("dont_reboot_to_validate", true);
							}
						});
						d.setCancelable(false);
						d.setCanceledOnTouchOutside(false);
						d.show();
					}
				}
			});
		}
	}

	public static void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent) {
		// A REQUEST_CODE result of RESULT_OK reconnects, which runs onConnected again; any other
		// response logs out and finishes the activity. A result for any other request code
		// disconnects the client and drops CURRENT_USER without a server logout.
		if (CURRENT_USER != null && activity != null) {
			if (requestCode == HNKAccountManager.REQUEST_CODE) {
				if (responseCode == Activity.RESULT_OK) {
					CURRENT_USER.mGoogleClient.connect();
				} else {
					logout(true);
					activity.finish();
				}
			} else {
				if (CURRENT_USER.mGoogleClient != null) {
					CURRENT_USER.mGoogleClient.disconnect();
				}
				CURRENT_USER = null;
			}
		}
	}

	// 사용자 사진 주소 가져오기 //
	public String getUserInfoImgUrl() {
		// The check uses isLoggedIn, which tests CURRENT_USER rather than this instance. Any
		// failure while reading the Plus profile yields null.
		String imgUrl = null;
		if (isLoggedIn(false)) {
			if (mGoogleClient != null && mGoogleClient.isConnected()) {
				try {
					imgUrl = Plus.PeopleApi.getCurrentPerson(this.mGoogleClient).getImage().getUrl();
				} catch (Exception e) {
				}
			}
		}
		return imgUrl;
	}

	public String getUserInfoString() {
		String userInfoStr = null;

		// Returns null when not logged in, when there is no context, or when the expiry date
		// cannot be parsed.
		if (!isLoggedIn(false)) {
			return userInfoStr;
		}

		Context actContext = HNKAppManager.getContext();
		if (actContext == null) {
			return userInfoStr;
		}

		long remainingDays = 0;

		String sAvailableDays;
		String SPointCount;
		String sPuzzleCount;

		String exprPro = getCurrentUser().getData(HNKJniUtils.getMCryptParams(3));
		try {
			DateFormat df = new SimpleDateFormat(HNKJniUtils.getMCryptParams(4), Locale.US);
			Date d = df.parse(exprPro);
			Date cd = new Date();
			remainingDays = d.getTime() - cd.getTime();
			if (remainingDays < 0) {
				remainingDays = 0;
			} else {
				// Milliseconds left are divided by one day and rounded up; for example, 36 hours
				// gives 1.5 and so 2 days. A past expiry gives 0.
				remainingDays = (long) Math.ceil(remainingDays / (60f * 60f * 24f * 1000f));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// Counts of 1000 days or more are shown with the infinite-days text instead of a number.
		if (remainingDays < 1000) {
			sAvailableDays = remainingDays + actContext.getString(R.string.hnk_ui_login_activity_days_info);
		} else {
			sAvailableDays = actContext.getString(R.string.hnk_ui_login_activity_days_infinite_info);
		}
		// A missing point or puzzle value is null and appears as the text null in the joined
		// string.
		SPointCount = getCurrentUser().getData("point");
		sPuzzleCount = getCurrentUser().getData("puzzle");
		userInfoStr = actContext.getString(R.string.hnk_ui_login_activity_remaining_pro_info) +
				" " + sAvailableDays + SPointCount + actContext.getString(R.string.hnk_ui_login_activity_points_info) + sPuzzleCount + actContext.getString(R.string.hnk_ui_login_activity_puzzles_info);
		return userInfoStr;
	}
}
