/*
 * Shows a splash screen, then gates entry to LKProjectListActivity on app-data access, policy
 * agreement and validation of the separately installed pro unlocker. onCreate loads server
 * configs, and their callback either opens the agreement screen or calls validateUnlocker, which
 * may launch the unlocker for a result and increment mValidationCount. onActivityResult decrements
 * that count and records the outcome in mResultStatus and mConfirmMessage. When the count is zero
 * it posts mStartMLKRunnable through startMyLocker. That runnable either asks for a pro update, or
 * rechecks the account and opens the project list, first showing any collected messages.
 */
package net.quarino.kream.mylocker.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.server.HNKServerUtils;
import net.quarino.kream.util.transform.HNKTransformerWrapper;
import net.quarino.kream.util.view.HNKAnimImageView;

public class LKSplashActivity extends HNKActivity {
	/**
	 * Results expected from the agreement screen: only RESULT_CODE_AGREE continues, and any other
	 * result exits the process.
	 */
	public static final int	RESULT_CODE_AGREE			= 2;
	public static final int	RESULT_CODE_DISAGREE		= 3;

	/**
	 * Request codes that onActivityResult uses to tell the two launched activities apart.
	 */
	private static final int		REQ_VALIDATE_UNLOCKER	= 428085281;
	private static final int		REQ_AGREEMENT			= 1184241044;

	/**
	 * Values of mResultStatus, which starts as VALIDATION_FAILED, so a run that never validates
	 * stays failed.
	 */
	private static final int		VALIDATION_FAILED			= 13124;
	private static final int		VALIDATION_SHOULD_UPDATE_PRO= 21862;
	private static final int		VALIDATION_SUCCESS			= 4386;

	/**
	 * Milliseconds each background check is joined for before the UI thread continues with
	 * whatever result exists.
	 */
	private static final int		WAITING_TIME			= 5000;

	/**
	 * Unlocker requests launched but not yet answered; navigation only starts when this is zero.
	 */
	private int				mValidationCount	= 0;
	/**
	 * Null means there is nothing to tell the user, and the project list opens without a dialog.
	 */
	private String			mConfirmMessage		= null;
	private int				mResultStatus		= VALIDATION_FAILED;

	/**
	 * One handler for mStartMLKRunnable, so startMyLocker and onDestroy can cancel a pending post.
	 */
	private Handler			mStartMLKHandler	= new Handler();
	private Runnable		mStartMLKRunnable	= new Runnable() {
													@Override
													public void run() {
														// An outdated pro package gets a non-cancelable
														// dialog: update opens a store page and closes,
														// while deauthorize marks validation failed and
														// reruns this runnable at once, which then takes the
														// else branch.
														if (  mResultStatus == VALIDATION_SHOULD_UPDATE_PRO ){
															HNKDialog dialog = new HNKDialog( LKSplashActivity.this  );
															dialog.setTitle( R.string.tm_splash_activity_should_update_pro );
															dialog.setMessage( R.string.tm_splash_activity_should_update_pro_message );
															dialog.setCancelable(false);
															dialog.setPositiveButton(R.string.hnk_update,
																	new HNKDialog.OnClickListener() {
																		@Override
																		public void onClick(Dialog dialog, int which) {
																			HNKActionTracker.pushTrackingItem(Thread.currentThread());
																			if ( LKAppManager.getProPackageName().equals( "net.quarino.kream.mylocker.pro.tstore") ){
																				LKAppManager.openTStoreLinkWithAppId( "TSTORE_APP_ID_PLACEHOLDER");
																			}else{
																				LKAppManager.openPlayStoreLink( "net.quarino.kream.mylocker.pro");
																			}
																			finish();
																		}
																	});
															dialog.setNegativeButton(R.string.tm_splash_activity_deauthorize,
																	new HNKDialog.OnClickListener(){
																		@Override
																		public void onClick(Dialog dialog, int which) {
																			HNKActionTracker.pushTrackingItem(Thread.currentThread());
																			mResultStatus = VALIDATION_FAILED;
																			startMyLocker( 0 );
																		}					
															
																	});
															dialog.show();
														}else{
															// checkProUser can downgrade the result and add a
															// failure line, so it runs before the success line
															// is decided.
															checkProUser();
															if ( mResultStatus == VALIDATION_SUCCESS ){
																addConfirmMessageLine(getResources().getString(R.string.tm_splash_activity_pro_confirmed));
															}
															if ( mConfirmMessage == null ){
																Intent i = new Intent( LKSplashActivity.this, LKProjectListActivity.class);
																// NEW_TASK with CLEAR_TASK keeps the splash out of
																// the back stack, and the launch URI is passed on to
																// the project list.
																i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
																i.setData( getIntent().getData());
																startActivity(i);
																finish();
															}else{
																HNKDialog dialog = new HNKDialog( LKSplashActivity.this );
																dialog.setTitle(R.string.hnk_hello);
																dialog.setMessage(mConfirmMessage);
																dialog.setCancelable(false);
																dialog.setPositiveButton(R.string.hnk_ok,
																		new HNKDialog.OnClickListener() {
																			@Override
																			public void onClick(Dialog dialog, int which) {
																				HNKActionTracker.pushTrackingItem(Thread.currentThread());
																				Intent i = new Intent( LKSplashActivity.this, LKProjectListActivity.class);
																				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
																				i.setData( getIntent().getData());
																				startActivity(i);
																				finish();
																			}
																		});
																dialog.show();
															}
														}
													}
												};
	private Bitmap			mSplashBitmap			= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_ui_splash);

		final TextView versionInfo = (TextView) findViewById(R.id.splash_version_info);
		// Older APIs, where isHigherAPI is false, get a "GB " prefix before the version name.
		versionInfo.setText("Version "
				+ (HNKTransformerWrapper.isHigherAPI() == false ? "GB " : "")
				+ LKAppManager.getVersionName());

		// Without access to app data only an exit dialog appears, and no configs load and no
		// validation runs.
		if (LKAppManager.checkAccessAppData() == false) {
			HNKDialog dialog = new HNKDialog(this);
			dialog.setTitle(R.string.tm_general_cannot_access_app_data);
			dialog.setCancelable(false);
			dialog.setPositiveButton(R.string.hnk_exit,
					new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {
							HNKActionTracker.pushTrackingItem(Thread.currentThread());
							finish();
						}
					});
			dialog.show();
		} else {
			LinearLayout splashImageContainer = (LinearLayout) findViewById(R.id.layout_splash_bg_container);
			LinearLayout logoContainer = (LinearLayout) findViewById(R.id.layout_splash_logo_container);
			ImageView view = (ImageView) findViewById(R.id.img_mylocker_icon);
			ImageView mylockerLogo = (ImageView) findViewById(R.id.img_mylocker_logo);
			File splashFile = new File(LKAppManager.APP_SPLASH_PATH);
			// A custom splash file fills the background and switches the logo and version text to
			// white over a translucent dark strip; the bitmap is kept so onDestroy can recycle it.
			if (splashFile.exists()) {
				mSplashBitmap = HNKBitmapManager.decodeFile(splashFile
						.getPath());
				HNKAnimImageView view1 = new HNKAnimImageView(this);
				view1.setImageBitmap(mSplashBitmap);
				view1.setMode(HNKAnimImageView.MODE_FIT_XY);
				splashImageContainer.addView(view1, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

				logoContainer.setBackgroundColor(0x22000000);
				mylockerLogo.setColorFilter(Color.WHITE,
						PorterDuff.Mode.SRC_ATOP);
				versionInfo.setTextColor(Color.WHITE);
			}

			requestServerConfigs(new Runnable() {
				@Override
				public void run() {
					LKAppManager
							.updateThemeHubConfigs(LKServerIOUtils
									.getServerConfig());

					// Before the agreement is stored, the agreement screen opens after 1000 ms,
					// and its result is handled in onActivityResult.
					if (HNKPreferences.getPreferences().getBoolean(
							"POLICY_AGREEMENT", false) == false) {
						versionInfo.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent agreement = new Intent(
										LKSplashActivity.this,
										LKAgreementSplashActivity.class);
								startActivityForResult(agreement,
										REQ_AGREEMENT);
							}
						}, 1000);
					} else {
						validateUnlocker();
						// A zero count means validateUnlocker launched nothing, so navigation
						// starts after 1000 ms; otherwise onActivityResult starts it.
						if (mValidationCount == 0) {
							startMyLocker(1000);
						}
					}
				}
			});

		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling first stops a pending run from showing dialogs or starting activities after
		// teardown.
		mStartMLKHandler.removeCallbacks(mStartMLKRunnable);
		super.onDestroy();
		if (mSplashBitmap != null && mSplashBitmap.isRecycled() == false) {
			HNKBitmapManager.recycle(mSplashBitmap);
		}
		mSplashBitmap = null;
	}

	private void startMyLocker(int delay) {
		// Removing before posting keeps at most one pending run, so repeated calls restart the
		// delay instead of queueing.
		mStartMLKHandler.removeCallbacks(mStartMLKRunnable);
		mStartMLKHandler.postDelayed(mStartMLKRunnable, delay);
	}

	/**
	 * UnlockerState holds a value derived from the pro and app version codes, and a stored value
	 * equal to the current one counts as validated, so any version change forces a new check. For
	 * example, pro code 2 and app code 0x5320010 give 2*0x100 + 0x5320010 - 0x5320000 = 0x210.
	 */
	private void validateUnlocker() {
		HNKPreferences pref = HNKPreferences.getPreferences();

		if (LKAppManager.isProInstalled()) {

			// Check Validation Time only if the network is reachable.
			if (HNKServerUtils.checkUrlConnection("http://google.com", 1000)) {
				long lasttime = pref.getLong("UnlockerValidTime", 0);
				if (System.currentTimeMillis() - lasttime > 12 * 60 * 60 * 1000) { // Valid
																					// 12Hour
					pref.putInt("UnlockerState", 0);
				}
			}
			
			// An outdated pro version clears the state and flags the update dialog, and no
			// unlocker is launched.
			if ( checkProVersion() == false ){
				mResultStatus = VALIDATION_SHOULD_UPDATE_PRO;
				pref.putInt("UnlockerState", 0);
			}else {
			
				int unlockerState = pref.getInt("UnlockerState", 0);
				if (unlockerState != LKAppManager.getProVersionCode() * 0x100
						+ LKAppManager.getVersionCode() - 0x5320000) {
					Intent i = new Intent();
					// The request key hashes a fixed prefix, the current time and a salt, so each
					// request differs. The reply must match getPKey of this key and the device id.
					i.putExtra(
							"REQ_KEY",
							HNKUtils.getMD5Hash("MLKProjectManager"
									+ System.currentTimeMillis()
									+ "REQ_KEY_SALT_PLACEHOLDER"));
					// The unlocker activity is addressed by class name inside the pro package.
					i.setClassName(LKAppManager.getProPackageName(),
							LKAppManager.getProPackageName()
							+ ".MLKUnlockerActivity");
					startActivityForResult(i, REQ_VALIDATE_UNLOCKER);
					++mValidationCount;
				}
			}
		} else {
			// With no pro package installed, the stored state is always cleared.
			pref.putInt("UnlockerState", 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_VALIDATE_UNLOCKER:
			// The count drops for every reply, including null data, which leaves the status and
			// messages unchanged.
			--mValidationCount;
			if (data != null ) {
				String requestedKey = data.getStringExtra("REQ_KEY");
				String returnedKey = data.getStringExtra("RET_KEY");
				String account = data.getStringExtra("PRO_ACCOUNT");
				HNKUtils.LOG("account:" + account);
				String deviceId = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId();
				// A missing device id is replaced by an empty string so getPKey still gets a
				// value.
				if (deviceId == null) {
					deviceId = "";
				}
				if ( requestedKey != null && returnedKey != null ) {
					// On a match, the state, account and time are saved, so later launches skip
					// the unlocker until expiry or a version change.
					if (returnedKey.equals(LKAppManager.getPKey(requestedKey,
							deviceId)) == false) {
						addConfirmMessageLine(getResources().getString(
								R.string.tm_splash_activity_pro_confirm_failed));
						mResultStatus = VALIDATION_FAILED;
					} else {
						HNKPreferences pref = HNKPreferences.getPreferences();
						pref.putInt("UnlockerState", LKAppManager
								.getProVersionCode()
								* 0x100
								+ LKAppManager.getVersionCode() - 0x5320000);
						pref.putString("UnlockerAccount", account);
						pref.putLong("UnlockerValidTime",
								System.currentTimeMillis());
						mResultStatus = VALIDATION_SUCCESS;
					}
				} else {
					addConfirmMessageLine(getResources().getString(
							R.string.tm_splash_activity_pro_confirm_failed));
					mResultStatus = VALIDATION_FAILED;
				}
			}
			break;
		case REQ_AGREEMENT:
			// Agreeing stores the flag and runs validation; any other result finishes and exits
			// the process.
			if (resultCode == RESULT_CODE_AGREE) {
				HNKPreferences.getPreferences().putBoolean("POLICY_AGREEMENT",
						true);
				validateUnlocker();
			} else {
				finish();
				System.exit(-1);
			}
			break;
		}

		// Common exit for both request codes: once no validation is outstanding, navigation runs
		// with no delay.
		if (mValidationCount == 0) {
			startMyLocker(0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The first line replaces null, and later lines are appended after a newline.
	 */
	private void addConfirmMessageLine(String strLine) {
		if (mConfirmMessage == null) {
			mConfirmMessage = strLine;
		} else {
			mConfirmMessage += '\n' + strLine;
		}
	}
	
	/**
	 * Runs the server check on a worker thread for up to WAITING_TIME. A timeout, interruption or
	 * exception leaves the default true, so only an explicit false answer leads to the update
	 * prompt.
	 */
	private boolean checkProVersion(){
		final boolean[] result = new boolean[1];
		result[0] = true;
		Thread t = new Thread( new Runnable(){
			@Override
			public void run() {
				try{
					result[0] = LKServerIOUtils.checkProVersion();
				}catch ( Exception e ){
					HNKUtils.LOG( e.toString() );
				}
			}
		});
		t.start();
		try {
			t.join(WAITING_TIME);
		} catch (InterruptedException e) {
			HNKUtils.LOG( e.toString());
		}
		return result[0];
	}

	/**
	 * Rechecks the stored account with the server only when the stored state matches the current
	 * derived value. A rejection clears the state, adds a failure line and marks validation
	 * failed. The caller waits at most WAITING_TIME, and an exception leaves the state unchanged.
	 */
	private void checkProUser() {
		final HNKPreferences pref = HNKPreferences.getPreferences();
		final int unlockerState = pref.getInt("UnlockerState", 0);
		final String account = pref.getString("UnlockerAccount", null);

		Thread t = new Thread( new Runnable(){
			@Override
			public void run() {
				if ( unlockerState == LKAppManager.getProVersionCode() * 0x100 + LKAppManager.getVersionCode() - 0x5320000 ){
					try{
						if ( LKServerIOUtils.checkProValidation(account) ){
							HNKUtils.LOG("Unlocker - allowed:" + unlockerState + "," + account );
						}else{
							pref.putInt("UnlockerState", 0 );
							addConfirmMessageLine(getResources().getString(R.string.tm_splash_activity_pro_confirm_failed));
							mResultStatus = VALIDATION_FAILED;				
							HNKUtils.LOG("Unlocker - not allowed:" + unlockerState + "," + account );
						}
					}catch ( Exception e ){
						HNKUtils.LOG("Unlocker - exception:" + unlockerState + "," + account );
						e.printStackTrace();
					}
				}					
			}
		});
		t.start();
		try {
			t.join( WAITING_TIME );
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The callback runs once the server configs have finished loading.
	 */
	private void requestServerConfigs(final Runnable onLoadingFinished) {
		LKServerIOUtils.receiveServerConfigs(onLoadingFinished);
	}
}
