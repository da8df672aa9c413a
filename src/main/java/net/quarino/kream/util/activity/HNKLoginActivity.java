/*
 * Login screen that needs a device id from its launching Intent; without one it logs the user out,
 * shows a toast and sets no layout. With an id it inflates the login layout and wires buttons for
 * login, logout, join, password reset, withdrawal, password change and the point store. It
 * switches between setLoginMode, setLogoutMode and setJoinMode depending on whether
 * HNKAccountManager reports a logged-on user. Join, password reset and password change run inside
 * HNKProgressDialogTask callbacks and post their UI updates back through runOnUiThread. The static
 * helpers let other activities open this screen, a login prompt, or the registered point-store
 * activity, passing the device id under the same extra key.
 */
package net.quarino.kream.util.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quarino.kream.common.HNKJniUtils;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKAppManager;
import net.quarino.kream.util.HNKAsyncImageLoader;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.R;
import net.quarino.kream.util.dialog.HNKAlertDialog;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.dialog.HNKProgressDialogTask;
import net.quarino.kream.util.dialog.HNKSimpleQuestionDialog;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.manager.HNKAccountManager;

public class HNKLoginActivity extends HNKActivity{
	/**
	 * Gates printing of stack traces when loading the user image or closing its stream fails.
	 */
	private static final boolean DEBUG = true;
	EditText mEmail, mPassword, mPasswordConfirm;
	View mLayoutUserInfo;
	ImageView mImgUserInfo;
	TextView mTxtUserEmail, mUserDetailInfo;
	/**
	 * mBtnLoginOk aliases whichever login button is in use; the mode setters toggle it, so it must
	 * be assigned before they run.
	 */
	View mBtnLoginOk, mBtnLoginOkMave, mBtnLoginOkGoogle;
	Button mBtnLogout, mBtnJoinOk, mBtnPointStore;
	TextView mBtnJoin, mBtnFindPass, mBtnWithdraw, mBtnChangePassword;
	/**
	 * Static, so it is shared by every caller; setPointStoreActivityClass writes it, and while it
	 * is null showPointStoreAcitivity cannot open a store.
	 */
	static Class mPointStoreActivityClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String deviceId;
		View main;
		// The extra key comes from getMCryptParams(20), the same key that showLoginActivity and
		// showPointStoreAcitivity use when writing the id.
		deviceId = getIntent().getStringExtra(HNKJniUtils.getMCryptParams(20));
		// On a missing id no listeners are registered, and the activity does not call finish here.
		if(deviceId == null){
			HNKAccountManager.logout(true);
			HNKAppManager.showToast(getString(R.string.hnk_ui_login_activity_deviceid_error));
		}else{
			setContentView(R.layout.layout_ui_login);
			main = findViewById(R.id.layout_main);
			main.setVisibility(View.GONE);
			
			mEmail = (EditText)findViewById(R.id.txt_email);
	    	mPassword = (EditText)findViewById(R.id.txt_password);
	    	mPasswordConfirm = (EditText)findViewById(R.id.txt_password_confirm);
	    	mLayoutUserInfo = findViewById(R.id.layout_user_info);
	    	mImgUserInfo = (ImageView)findViewById(R.id.img_user_info);
	    	mTxtUserEmail = (TextView)findViewById(R.id.txt_user_email);
	    	mUserDetailInfo = (TextView)findViewById(R.id.txt_user_detail_info);
	    	mLayoutUserInfo.setVisibility(View.GONE);
	    	mImgUserInfo.setVisibility(View.GONE);
	    	
	    	mBtnLoginOkMave = (Button)findViewById(R.id.btn_login_ok);
	    	mBtnLoginOkGoogle = findViewById(R.id.btn_google_login);
	    	mBtnJoinOk = (Button)findViewById(R.id.btn_join_ok);
	    	mBtnLogout = (Button)findViewById(R.id.btn_logout);
	    	mBtnPointStore = (Button)findViewById(R.id.btn_point_store);
	    	mBtnJoin = (TextView)findViewById(R.id.btn_join);
	    	mBtnFindPass = (TextView)findViewById(R.id.btn_find_password);
	    	mBtnWithdraw = (TextView)findViewById(R.id.btn_withdraw);
	    	mBtnChangePassword = (TextView)findViewById(R.id.btn_change_password);
	    	
	    	((TextView)findViewById(R.id.txt_user_id)).setText("Device Id : " + deviceId);
	    	
	    	TextView appRights = (TextView)findViewById(R.id.app_rights);
	    	Calendar c = Calendar.getInstance();
	    	int year = c.get(Calendar.YEAR);
	    	appRights.setText("examplesoft "+year+". All rights reserved.");
	    	
	    	
	    	// Only the Google button is used; assigning mBtnLoginOk here must come before the mode
	    	// setters below, which read it.
	    	mBtnLoginOkMave.setVisibility(View.GONE);
	    	mBtnLoginOkGoogle.setVisibility(View.VISIBLE);
	    	mBtnLoginOk = mBtnLoginOkGoogle;
	    	
	    	// The null check on getCurrentUser comes first so that isLoggedOn is never called on a
	    	// null user.
	    	if(HNKAccountManager.getCurrentUser() != null && HNKAccountManager.getCurrentUser().isLoggedOn()){
	    		setLogoutMode();
	    	}else{
	    		setLoginMode();
	    	}
	    	
	    	// A view holds one click listener, so the listener set on mBtnJoin further down
	    	// replaces this one.
	    	mBtnJoin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setJoinMode();
				}
			});
			
			// With focus disabled, a tap fires the click listener below and opens the account
			// picker instead of the keyboard.
			mEmail.setFocusable(false);
			
			mEmail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Pattern emailPattern = Patterns.EMAIL_ADDRESS;
					final ArrayList<String> accountList = new ArrayList<String>();
					Account[] accounts = AccountManager.get(HNKLoginActivity.this).getAccountsByType("com.google");
					for (Account account : accounts) {
						accountList.add(account.name);
					}
					accounts = AccountManager.get(HNKLoginActivity.this).getAccounts();
					for (Account account : accounts) {
						if (emailPattern.matcher(account.name).matches()) {
							boolean hasSame = false;
							for(String prevAccount : accountList){
								if(account.name.equals(prevAccount)){
									hasSame = true;
									break;
								}
							}	
							if(hasSame == false){
								accountList.add(account.name);
							}
						}
					}
					
					final HNKDialog emailSelector = new HNKDialog(HNKLoginActivity.this);
					emailSelector.setTitle(getString(R.string.hnk_ui_login_activity_select_account));
					// The array has one extra slot; its last entry is the "not on list" choice.
					String []list = new String[accountList.size() + 1];
					for(int i=0; i<accountList.size(); i++){
						list[i] = accountList.get(i); 
					}
					list[list.length - 1] = getString(R.string.hnk_ui_login_activity_not_on_list);
					emailSelector.setItems(list, new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {
							// With two accounts, which 0 or 1 picks an account and which 2 (the
							// last slot) opens the manual-entry dialog.
							if(which <= accountList.size() - 1){
								HNKLoginActivity.this.mEmail.setText(accountList.get(which));
								HNKLoginActivity.this.mEmail.setFocusable(false);
							}else{
								final HNKDialog d = new HNKDialog(HNKLoginActivity.this);
								d.setTitle("Put your email");
								final EditText email = new EditText(HNKLoginActivity.this);
								d.setView(email);
								d.setPositiveButton(R.string.hnk_ok, HNKDialog.ButtonAction.STAY, new HNKDialog.OnClickListener() {
									@Override
									public void onClick(Dialog dialog, int which) {
										Pattern pattern = Pattern
												.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
														+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
										Matcher matcher = pattern.matcher(email.getText().toString());
										if(matcher.matches()){
											HNKLoginActivity.this.mEmail.setText(email.getText().toString());
											// A typed address is stored both as the text and as
											// the view tag; the dialog is closed by the explicit
											// cancel only when the address matches.
											HNKLoginActivity.this.mEmail.setTag(email.getText().toString());
											d.cancel();
										}else{
											HNKAppManager.showToast(getString(R.string.hnk_ui_login_activity_invalid_email_type));
										}	
									}
								});
								d.setNegativeButton(R.string.hnk_cancel, null);
								d.show();
								
							}
						}
					});
					emailSelector.show();
				}
			});
	    	
	    	mBtnLoginOk.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// deviceId is the value captured from the Intent in onCreate.
					performLoginOk(deviceId);
				}
	    	});
	    	
	    	mBtnLogout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					HNKAccountManager.logout(true);
					setLoginMode();
				}
	    	});
	    	
	    	mBtnJoinOk.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					final String email = mEmail.getText().toString();
					final String password = mPassword.getText().toString();
					final String passConfirm = mPasswordConfirm.getText().toString();
					// Both checks run on the UI thread before any progress task starts: a password
					// needs at least 4 characters and must equal the confirmation.
					if(password.length() < 4){
						HNKAppManager.showToast(R.string.hnk_ui_login_activity_passwd_too_short);
					}else{
						if(password.equals(passConfirm) == false){
							HNKAppManager.showToast(getString(R.string.hnk_ui_login_activity_passwd_not_the_same));
						}else{
							HNKProgressDialogTask pd = new HNKProgressDialogTask(
								HNKLoginActivity.this,
								getString(R.string.hnk_ui_login_activity_in_progress), null, 
								new HNKProgressDialogTask.ProgressCallback() {
									@Override
									public int run(HNKProgressDialogTask pd) {
										// The Runnable handed to join switches to logout mode, and
										// it goes through runOnUiThread so that the view changes
										// happen on the UI thread.
										final HNKAccountManager.CommandResult result = HNKAccountManager.join(
												HNKLoginActivity.this, 
												HNKAccountManager.getProgramUrl(deviceId), 
												email, 
												password,
												new Runnable() {
												@Override
												public void run() {
													HNKLoginActivity.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															setLogoutMode();
														}
													});
												}
											});
										// Result code 3 is the only value treated as success here;
										// any other value is reported as a failure.
										if(result.mResult == 3){
											HNKLoginActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													HNKAppManager.showToast(getString(R.string.hnk_ui_login_activity_join_ok));
													HNKDialog keepLogin = new HNKDialog(HNKLoginActivity.this);
													keepLogin.setTitle(R.string.hnk_ui_login_activity_keep_login);
													keepLogin.setMessage(R.string.hnk_ui_login_activity_keep_login);
													keepLogin.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
														@Override
														public void onClick(
																Dialog dialog,
																int which) {
															// Email and password are stored in preferences only
															// if the user confirms the keep-login dialog; the
															// keys come from getMCryptParams(5) and (18).
															HNKPreferences pref = HNKPreferences.getPreferences();
															pref.putString(HNKJniUtils.getMCryptParams(5), email);
															pref.putString(HNKJniUtils.getMCryptParams(18), password);
														}
													});
													keepLogin.show();
													setLogoutMode();
												}
											});
										}else{
											HNKLoginActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {	
													// Only the server message "id_already_occupied" gets
													// its own toast; any other failure shows the generic
													// join-failed toast.
													if(result.mServerMessage.equals("id_already_occupied")){
														HNKAppManager.showToast(R.string.hnk_ui_login_activity_id_already_occupied);
													}else{
														HNKAppManager.showToast(R.string.hnk_ui_login_activity_join_failed);
													}
												}
											});
										}
										return 0;
									}
							}, null);
							pd.execute();
						}
					}
				}
	    	});
	    	
	    	// This replaces the listener set earlier, so a join tap may first show an old-id
	    	// notice before entering join mode.
	    	mBtnJoin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The notice is informational only, because setJoinMode runs whether or not
					// the check passes.
					if(HNKAccountManager.checkOldUserJoined(deviceId) == false){
						HNKDialog d = new HNKDialog(HNKLoginActivity.this);
						d.setMessage(getString(R.string.hnk_ui_login_activity_old_id_connection));
						d.setPositiveButton(R.string.hnk_ok, null);
						d.show();
					}
					setJoinMode();
				}
			});
	    	
	    	mBtnFindPass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HNKSimpleQuestionDialog sqd = new HNKSimpleQuestionDialog(HNKLoginActivity.this, getString(R.string.hnk_ui_login_activity_put_your_email));
					sqd.setOnAnswerFinishedListener(new HNKSimpleQuestionDialog.OnAnswerFinishedListener() {
						@Override
						public void onAnswerFinish(final String answer) {
							// A null or empty answer goes straight to the failure toast; any other
							// answer needs a confirmation before findPassword runs in a progress
							// task.
							if(answer != null && (answer.equals("") == false)){
								HNKDialog d = new HNKDialog(HNKLoginActivity.this);
								d.setTitle(getString(R.string.hnk_ui_login_activity_find_password));
								d.setMessage(getString(R.string.hnk_ui_login_activity_init_pass_will_be_sent));
								d.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
									@Override
									public void onClick(Dialog dialog, int which) {
										HNKProgressDialogTask pd = new HNKProgressDialogTask(
												HNKLoginActivity.this,
												getString(R.string.hnk_ui_login_activity_in_progress), null, 
												new HNKProgressDialogTask.ProgressCallback() {
													@Override
													public int run(HNKProgressDialogTask pd) {
														if(HNKAccountManager.findPassword(HNKAccountManager.getProgramUrl(deviceId), answer)){
															HNKLoginActivity.this.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	HNKAlertDialog ad = new HNKAlertDialog(HNKLoginActivity.this, getString(R.string.hnk_ui_login_activity_passwd_sent));
																	ad.show();
																}
															});
														}else{
															HNKLoginActivity.this.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	HNKAppManager.showToast(R.string.hnk_error);		
																}
															});
														}
														return 0;
													}
										}, null);
										pd.execute();
									}
								});
								d.setNegativeButton(R.string.hnk_cancel, null);
								d.show();
							}else{
								HNKAppManager.showToast(getString(R.string.hnk_ui_login_activity_failed_to_find_pass));
							}
						}
					});
					sqd.show();
				}
			});
	    	
	    	mBtnPointStore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// False comes back both when the login dialog is shown instead and when no
					// store class is registered, so the error toast appears in either case.
					if(showPointStoreAcitivity(HNKLoginActivity.this, deviceId, true) == false)
						HNKAppManager.showToast(R.string.hnk_error);
				}
			});
	    	
	    	mBtnWithdraw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Withdrawal takes three steps: a warning, then a password prompt, then
					// withdraw, which is called directly from the click handler.
					final HNKDialog d = new HNKDialog(HNKLoginActivity.this);
					d.setTitle(R.string.hnk_warning);
					d.setMessage(getString(R.string.hnk_ui_login_activity_withdrawal_warning));
					d.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {
							final HNKDialog passwdChecker = new HNKDialog(HNKLoginActivity.this);
							passwdChecker.setTitle(getString(R.string.hnk_ui_login_activity_put_password));
							final EditText passwd = new EditText(HNKLoginActivity.this);
							passwdChecker.setView(passwd);
							passwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							passwdChecker.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
								@Override
								public void onClick(Dialog dialog, int which) {
									final String password = passwd.getText().toString();
									if(password != null){
										boolean result = HNKAccountManager.withdraw(password);
										if(result){
											HNKDialog resultDialog = new HNKDialog(HNKLoginActivity.this);
											resultDialog.setTitle(getString(R.string.hnk_ui_login_activity_withdrawn_ok));
											resultDialog.setMessage(getString(R.string.hnk_ui_login_activity_request_ok));
											resultDialog.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
												@Override
												public void onClick(Dialog dialog, int which) {
													// performClick reuses the logout listener, which
													// logs out and returns the screen to login mode.
													mBtnLogout.performClick();
												}
											});
											// The result dialog cannot be dismissed, so the only
											// way out is OK, which leads to the logout path.
											resultDialog.setCancelable(false);
											resultDialog.show();
										}else{
											HNKAppManager.showToast(R.string.hnk_error);
										}
									}
								}
							});
							passwdChecker.show();
						}
					});
					d.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {}
					});
					d.show();
					
				}
			});
	    	
	    	mBtnChangePassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final HNKDialog d = new HNKDialog(HNKLoginActivity.this);
					// The inflated layout provides the current, new and confirm fields used by the
					// OK handler.
					View passwordChanger = HNKLoginActivity.this.getLayoutInflater().inflate(R.layout.layout_ui_password_changer, null);
					final EditText curPass = (EditText)passwordChanger.findViewById(R.id.txt_prev_password);
					final EditText newPass = (EditText)passwordChanger.findViewById(R.id.txt_new_password);
					final EditText newPassConfirm = (EditText)passwordChanger.findViewById(R.id.txt_new_password_confirm);
					d.setView(passwordChanger);
					d.setTitle(getString(R.string.hnk_ui_login_activity_change_password));
					d.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {
							String curPassword = curPass.getText().toString();
							String newPassword = newPass.getText().toString();
							String newPasswordConfirm = newPassConfirm.getText().toString();
							// New passwords follow the same rules as joining: at least 4
							// characters and equal to the confirmation.
							if(newPassword.length() < 4){
								HNKAppManager.showToast(R.string.hnk_ui_login_activity_passwd_too_short);
							}else{
								if(newPassword.equals(newPasswordConfirm) == false){
									HNKAppManager.showToast(getString(R.string.hnk_ui_login_activity_passwd_not_the_same));
								}else{
									HNKProgressDialogTask pd = new HNKProgressDialogTask(
											HNKLoginActivity.this,
											getString(R.string.hnk_ui_login_activity_in_progress), null, 
											new HNKProgressDialogTask.ProgressCallback() {
												@Override
												public int run(HNKProgressDialogTask pd) {
													// Only success is reported; when changePassword
													// returns false, no message is shown.
													boolean result = HNKAccountManager.changePassword(curPassword, newPassword);
													if(result){
														HNKLoginActivity.this.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																new HNKAlertDialog(HNKLoginActivity.this, getString(R.string.hnk_ui_login_activity_password_change_ok)).show();
															}
														});
													}
													return 0;
												}
									}, null);
									// The progress dialog cannot be cancelled, so the change
									// request is not interrupted from the UI.
									pd.setCancelable(false);
									pd.execute();
								}
							}
						}
					});
					d.setNegativeButton(R.string.hnk_cancel, null);
					d.show();
				}
			});
	    	
	    	// When isLoggedIn(false) is false, login starts as soon as the screen opens, with no
	    	// tap needed.
	    	if(HNKAccountManager.isLoggedIn(false) == false){
	    		performLoginOk(deviceId);
	    	}
		}
	}
	
	/**
	 * Does nothing for a null id. Otherwise it passes login two callbacks: the first finishes this
	 * activity on the UI thread, and the second toasts success and switches to logout mode. The
	 * three trailing flags are all true.
	 */
	public void performLoginOk(String deviceId){
		if(deviceId == null) return;
    	HNKAccountManager.login(HNKLoginActivity.this, deviceId, 
			new Runnable(){
				@Override
				public void run() {
					HNKLoginActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
					
				}
			}, new Runnable(){
				@Override
				public void run() {
					HNKAppManager.showToast(getString(R.string.hnk_ui_login_activity_login_success));
					setLogoutMode();
				}
			}, true, true, true);
	}
    
	/**
	 * Resets all three fields to empty, with opaque grey text (ARGB 0xFF555555); each mode setter
	 * calls this first.
	 */
	public void clearTexts(){
		mEmail.setText("");
		mPassword.setText("");
		mPasswordConfirm.setText("");
		mEmail.setTextColor(0xFF555555);
		mPassword.setTextColor(0xFF555555);
		mPasswordConfirm.setTextColor(0xFF555555);
	}
	
	/**
	 * Shows logout and the point store, and fills the user panel when logged in. The trailing
	 * block hides join, find-password, change-password and withdraw, so those stay hidden even
	 * though they are shown above.
	 */
	public void setLogoutMode(){
		clearTexts();
		mEmail.setVisibility(View.GONE);
		mPassword.setVisibility(View.GONE);
		mPasswordConfirm.setVisibility(View.GONE);
		mBtnLoginOk.setVisibility(View.GONE);	
		mBtnLogout.setVisibility(View.VISIBLE);
		mBtnJoinOk.setVisibility(View.GONE);
		mBtnJoin.setVisibility(View.GONE);
		mBtnFindPass.setVisibility(View.GONE);
		mBtnPointStore.setVisibility(View.VISIBLE);
		mBtnWithdraw.setVisibility(View.VISIBLE);
		mBtnChangePassword.setVisibility(View.VISIBLE);
		if(HNKAccountManager.isLoggedIn(false)){
			mLayoutUserInfo.setVisibility(View.VISIBLE);
			mImgUserInfo.setVisibility(View.VISIBLE);
			mTxtUserEmail.setText(HNKAccountManager.getCurrentUser().getEmail());
			mUserDetailInfo.setText(HNKAccountManager.getCurrentUser().getUserInfoString());
			// With no image URL the image view is hidden; otherwise the image is loaded off the UI
			// thread.
			final String userInfoImg = HNKAccountManager.getCurrentUser().getUserInfoImgUrl();
			if(userInfoImg != null){
				HNKAsyncImageLoader ail = new HNKAsyncImageLoader(mImgUserInfo, new HNKAsyncImageLoader.ResourceLoaderCallback() {
					@Override
					public Drawable run() {
						BitmapDrawable drawable = null;
						InputStream in = null;
						try {
							in = new URL(userInfoImg).openStream();
							// Any failure while opening or decoding leaves drawable null, and the
							// stream is closed in the finally block either way.
							Bitmap userImg = HNKBitmapManager.decodeStream(in);
							drawable = new BitmapDrawable(userImg);
						} catch (Exception e) {
							if(DEBUG) e.printStackTrace();
						} finally {
							if(in != null){
								try { in.close(); } catch (Exception e) { if(DEBUG) e.printStackTrace(); }
							}
						}
						return drawable;
					}
				});
				ail.execute();
				mImgUserInfo.setVisibility(View.VISIBLE);
			}else{
				mImgUserInfo.setVisibility(View.GONE);
			}
		}
		mBtnJoin.setVisibility(View.GONE);
		mBtnFindPass.setVisibility(View.GONE);
		mBtnChangePassword.setVisibility(View.GONE);
		mBtnWithdraw.setVisibility(View.GONE);
	}
	
	/**
	 * Prefills the email from the "prev_id" preference. The trailing block hides email, password,
	 * join and find-password, leaving the login button as the main visible control.
	 */
	public void setLoginMode(){
		clearTexts();
		mEmail.setEnabled(true);
		mEmail.setVisibility(View.VISIBLE);
		mPassword.setVisibility(View.VISIBLE);
		mPasswordConfirm.setVisibility(View.GONE);
		mBtnLoginOk.setVisibility(View.VISIBLE);	
		mBtnLogout.setVisibility(View.GONE);
		mBtnJoinOk.setVisibility(View.GONE);
		mBtnJoin.setVisibility(View.VISIBLE);
		mBtnFindPass.setVisibility(View.VISIBLE);
		mBtnPointStore.setVisibility(View.GONE);
		mBtnWithdraw.setVisibility(View.GONE);
		mBtnChangePassword.setVisibility(View.GONE);
		mLayoutUserInfo.setVisibility(View.GONE);
		
		String prevLoginId = HNKPreferences.getPreferences().getString("prev_id", null);
		if(prevLoginId != null){
			mEmail.setText(prevLoginId);
		}
		// Posting the focus request defers it until the view has been laid out.
		mEmail.post(new Runnable() {
			@Override
			public void run() {
				mEmail.requestFocus();
			}
		});
		mEmail.setVisibility(View.GONE);
		mPassword.setVisibility(View.GONE);
		mBtnJoin.setVisibility(View.GONE);
		mBtnFindPass.setVisibility(View.GONE);
		mBtnChangePassword.setVisibility(View.GONE);
		mBtnWithdraw.setVisibility(View.GONE);
	}
	
	/**
	 * Prefills the email with the first account from the same Google-first merge used by the email
	 * picker. The trailing block hides email and password, leaving the confirm field and the join
	 * button visible.
	 */
	public void setJoinMode(){
		clearTexts();
		mEmail.setEnabled(true);
		mEmail.setVisibility(View.VISIBLE);
		mPassword.setVisibility(View.VISIBLE);
		mPasswordConfirm.setVisibility(View.VISIBLE);
		mBtnLoginOk.setVisibility(View.GONE);	
		mBtnLogout.setVisibility(View.GONE);
		mBtnJoinOk.setVisibility(View.VISIBLE);
		mBtnJoin.setVisibility(View.GONE);
		mBtnFindPass.setVisibility(View.VISIBLE);
		mBtnPointStore.setVisibility(View.GONE);
		mBtnLogout.setVisibility(View.GONE);
		mBtnWithdraw.setVisibility(View.GONE);
		mBtnChangePassword.setVisibility(View.GONE);
		
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		final ArrayList<String> accountList = new ArrayList<String>();
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		for (Account account : accounts) {
			accountList.add(account.name);
		}
		accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				boolean hasSame = false;
				for(String prevAccount : accountList){
					if(account.name.equals(prevAccount)){
						hasSame = true;
						break;
					}
				}	
				if(hasSame == false){
					accountList.add(account.name);
				}
			}
		}
		// With no accounts, prevLoginId stays null and the field keeps the empty text set by
		// clearTexts.
		String prevLoginId = null;
		if(accountList.size() > 0){
			prevLoginId = accountList.get(0);
		}
		if(prevLoginId != null){
			mEmail.setText(prevLoginId);
		}
		mEmail.post(new Runnable() {
			@Override
			public void run() {
				mEmail.requestFocus();				
			}
		});
		mEmail.setVisibility(View.GONE);
		mPassword.setVisibility(View.GONE);
		mBtnJoin.setVisibility(View.GONE);
		mBtnFindPass.setVisibility(View.GONE);
		mBtnChangePassword.setVisibility(View.GONE);
		mBtnWithdraw.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the dialog only when the activity and id are non-null and either force is set or
	 * isLoggedIn(true) is false. Returns true only in that case.
	 */
	public static boolean showLoginDialog(final Activity prevActivity, final String deviceId, final boolean force){
		boolean result = false;
		if(prevActivity != null && deviceId != null && (force || (HNKAccountManager.isLoggedIn(true) == false))){
			View dialogView = prevActivity.getLayoutInflater().inflate(R.layout.layout_ui_login_dialog, null);
			View btn = dialogView.findViewById(R.id.btn_google_login);
			// The dialog offers only the Google button; tapping it closes the dialog and opens the
			// login activity with the same force flag, so the check runs again.
			dialogView.findViewById(R.id.btn_login_ok).setVisibility(View.GONE);
			final HNKDialog d = new HNKDialog(prevActivity);
			d.setTitle(prevActivity.getString(R.string.hnk_ui_login_activity_need_to_login));
			d.setView(dialogView);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					d.cancel();
					showLoginActivity(prevActivity, deviceId, force);
				}
			});
			d.show();
			result = true;
		}
		return result;
	}
	
	public static boolean showLoginActivity(Activity prevActivity, String deviceId, boolean force){
		boolean result = false;
		// Uses the same guard as showLoginDialog, then starts this activity with the device id
		// under the shared extra key.
		if(prevActivity != null && deviceId != null && (force || (HNKAccountManager.isLoggedIn(true) == false))){
			Intent i = new Intent(prevActivity, HNKLoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			i.putExtra(HNKJniUtils.getMCryptParams(20), deviceId);
			prevActivity.startActivity(i);
			result = true;
		}
		return result;
	}
	
	/**
	 * A null argument is ignored, so an earlier registration is kept.
	 */
	public static void setPointStoreActivityClass(Class ActivityClass){
		if(ActivityClass != null){
			mPointStoreActivityClass = ActivityClass;
		}
	}
	
	public static boolean showPointStoreAcitivity(final Activity prevActivity, final String deviceId, boolean sessionCheck){
		boolean result = false;
		if(prevActivity != null && deviceId != null){
			// When not logged in, the login dialog (force false) is posted to the UI thread and
			// false is returned. When logged in, the store opens only if a class is registered,
			// with CLEAR_TOP and the device id.
			if(HNKAccountManager.isLoggedIn(sessionCheck) == false){
				prevActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoginDialog(prevActivity, deviceId, false);
					}
				});	
			}else{
				if(mPointStoreActivityClass != null){
					Intent i = new Intent(prevActivity, mPointStoreActivityClass);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra(HNKJniUtils.getMCryptParams(20), deviceId);
					prevActivity.startActivity(i);
					result = true;
				}
			}
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the email and detail text each time the screen returns, since they may have
		// changed while it was hidden.
		if(HNKAccountManager.isLoggedIn(false) && HNKAccountManager.getCurrentUser() != null){
			mTxtUserEmail.setText(HNKAccountManager.getCurrentUser().getEmail());
			mUserDetailInfo.setText(HNKAccountManager.getCurrentUser().getUserInfoString());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded to HNKAccountManager after the superclass handles it.
		HNKAccountManager.onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view is hidden before its bitmap is recycled, and the cast expects the drawable to
		// be a BitmapDrawable.
		if(mImgUserInfo != null && mImgUserInfo.getDrawable() != null){
			mImgUserInfo.setVisibility(View.GONE);
			HNKBitmapManager.recycle( ((BitmapDrawable)mImgUserInfo.getDrawable()).getBitmap());
		}
	}
}
