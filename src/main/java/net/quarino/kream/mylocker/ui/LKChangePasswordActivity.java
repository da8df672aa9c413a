/*
 * Lets the user set a new number or pattern lock password by entering it twice, then offers to
 * mail it. onCreate reads the type from the intent extras and builds one unlock widget; that
 * widget's entry listener switches the two buttons between modes through setOkButtonMode and
 * setCancelButtonMode, which replace each button's label and click listener. mPasswordString is
 * the shared stage marker: null while the first entry is made, holding that entry during
 * confirmation. On a match, Complete stores the password through LKAppManager and shows a dialog
 * whose buttons both end the activity.
 */
package net.quarino.kream.mylocker.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.LKNumberUnlockWidget;
import net.quarino.kream.mylocker.widget.LKPatternUnlockWidget;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKTextView;

public class LKChangePasswordActivity extends HNKActivity {
	public static final String DATA_PASSWORD_TYPE = "PASSWORD_TYPE";
	public static final int PASSWORD_TYPE_NUMBER = 0;
	public static final int PASSWORD_TYPE_PATTERN = 1;
	/**
	 * Picks which widget onCreate builds; a value other than 0 or 1 builds none, leaving both
	 * widget fields null.
	 */
	int mPasswordType = PASSWORD_TYPE_NUMBER;
	
	/**
	 * After onCreate at most one of these is non-null, so the button handlers use their null
	 * checks to tell the password type apart.
	 */
	LKPatternUnlockWidget mPatternUnlocker = null;
	LKNumberUnlockWidget mNumberUnlocker = null;
	
	/**
	 * Null during the first entry; holds the first entry's sequence string while the user confirms
	 * it.
	 */
	String mPasswordString = null;
	
	/**
	 * setOkButtonMode acts on disabled, complete and next; setCancelButtonMode acts on cancel,
	 * clear and disabled; any other mode leaves the button as it was.
	 */
	private static final int BTN_DISABLED_MODE = 0;
	private static final int BTN_COMPLETE_MODE = 1;
	private static final int BTN_NEXT_MODE = 2;
	private static final int BTN_CANCEL_MODE = 3;
	private static final int BTN_CLEAR_MODE = 4;
	
	HNKTextView mButtonOk;
	HNKTextView mButtonCancel;
	HNKTextView mTitleView;
	HNKLinearLayout mMainLayout;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_ui_change_password);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Bundle.getInt returns 0 for a missing key, so an absent type falls back to
		// PASSWORD_TYPE_NUMBER.
		mPasswordType = bundle.getInt(DATA_PASSWORD_TYPE);
		
		mButtonOk = (HNKTextView)findViewById(R.id.btn_ok);
		mButtonCancel = (HNKTextView)findViewById(R.id.btn_cancel);
		mTitleView = (HNKTextView)findViewById(R.id.change_password_title);
		mMainLayout = (HNKLinearLayout)findViewById(R.id.change_password_main);
		
		mPasswordString = null;
		mTitleView.setText(R.string.lk_password_activity_enter_new_password);
		// OK starts blank with no listener, so nothing can be saved before a valid entry arrives.
		setOkButtonMode(BTN_DISABLED_MODE);
		setCancelButtonMode(BTN_CANCEL_MODE);
		
		if ( mPasswordType == PASSWORD_TYPE_PATTERN ) {
			mPatternUnlocker = new LKPatternUnlockWidget(this, null);
			mPatternUnlocker.setOnPatternEnteredListener(new LKPatternUnlockWidget.OnPatternEnteredListener() {
				@Override
				public void onPatternEntered(LKPatternUnlockWidget widget) {
					if ( mPasswordString == null ) {
						setOkButtonMode(BTN_NEXT_MODE);
						setCancelButtonMode(BTN_CLEAR_MODE);
					} else {
						// Second stage: only an exact match of the two sequence strings unlocks
						// Complete.
						if ( mPasswordString.equals(widget.getSelectedSequenceString()) == true ) {
							setOkButtonMode(BTN_COMPLETE_MODE);
							setCancelButtonMode(BTN_CANCEL_MODE);
						} else {
							LKAppManager.showToast(R.string.lk_password_activity_confirm_failed);
							// The widget is cleared but mPasswordString is kept, so the next entry
							// is again checked as a confirmation.
							mPatternUnlocker.clearSelection();
							setOkButtonMode(BTN_DISABLED_MODE);
							setCancelButtonMode(BTN_CANCEL_MODE);
						}
					} 
				}
			});
			mMainLayout.addView(mPatternUnlocker, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			post(mPatternUnlocker, new Runnable() { public void run() { mPatternUnlocker.layoutWidgetProperties(false); } });
		} else if ( mPasswordType == PASSWORD_TYPE_NUMBER ) {
			mNumberUnlocker = new LKNumberUnlockWidget(this, null);
			mNumberUnlocker.setOnNumberEnteredListener(new LKNumberUnlockWidget.OnNumberEnteredListener() {
				@Override
				public void onNumberEntered(LKNumberUnlockWidget widget, int count) {
					// Only a full-length entry enables the next step; any other count disables OK.
					if ( count == LKNumberUnlockWidget.PASSWORD_LENGTH ) {
						if ( mPasswordString == null ) {
							setOkButtonMode(BTN_NEXT_MODE);
							setCancelButtonMode(BTN_CLEAR_MODE);
						} else {
							if ( mPasswordString.equals(widget.getSelectedSequenceString()) == true ) {
								setOkButtonMode(BTN_COMPLETE_MODE);
								setCancelButtonMode(BTN_CANCEL_MODE);
							} else {
								LKAppManager.showToast(R.string.lk_password_activity_confirm_failed);
								mNumberUnlocker.clearSelection();
								setOkButtonMode(BTN_DISABLED_MODE);
								setCancelButtonMode(BTN_CANCEL_MODE);
							}
						} 
					} else {
						setOkButtonMode(BTN_DISABLED_MODE);
						setCancelButtonMode(BTN_CANCEL_MODE);
					}
				}
			});
			mMainLayout.addView(mNumberUnlocker, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			post(mNumberUnlocker, new Runnable() { public void run() { mNumberUnlocker.layoutWidgetProperties(false); } });
		}
	}
	
	/**
	 * Each call installs a new click listener, replacing the one set by the previous mode.
	 */
	private void setOkButtonMode(int mode) {
		if ( mode == BTN_NEXT_MODE ) {
			mButtonOk.setText(R.string.hnk_ok);
			mButtonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Takes the first entry and clears the widget for confirmation; a pattern
					// string shorter than 4 characters, such as "1#2" at 3, is rejected and the
					// stage stays at first entry.
					if ( mPatternUnlocker != null ) {
						mPasswordString = mPatternUnlocker.getSelectedSequenceString();
						mPatternUnlocker.clearSelection();
						if ( mPasswordString == null || mPasswordString.length() < 4 ) {
							mPasswordString = null;
							LKAppManager.showToast(LKAppManager.getContext().getString(R.string.lk_password_activity_password_too_short));
							return;
						}
					}
					// Number entries need no length check here because the listener only offers
					// Next when count equals PASSWORD_LENGTH.
					if ( mNumberUnlocker != null ) {
						mPasswordString = mNumberUnlocker.getSelectedSequenceString();
						mNumberUnlocker.clearSelection();
					}
					// Enters the confirm stage; OK stays disabled until the next entry fires the
					// listener.
					mTitleView.setText(R.string.lk_password_activity_confirm_password);
					setOkButtonMode(BTN_DISABLED_MODE);
					setCancelButtonMode(BTN_CANCEL_MODE);
				}
			});	
		} else if ( mode == BTN_COMPLETE_MODE ) {
			mButtonOk.setText(R.string.hnk_complete);
			mButtonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( mPatternUnlocker != null ) {
						// The existing widget decides which stored password is replaced.
						LKAppManager.setPatternLockPassword(mPasswordString);
					}
					if ( mNumberUnlocker != null ) {
						LKAppManager.setNumberLockPassword(mPasswordString);
					}
					
					HNKDialog hd = new HNKDialog(LKChangePasswordActivity.this);
					hd.setTitle(R.string.lk_password_activity_send_email_dialog_title);
					hd.setMessage(R.string.lk_password_activity_send_email_dialog_message);
					hd.setPositiveButton(R.string.hnk_yes, new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {
							HNKActionTracker.pushTrackingItem(Thread.currentThread());
							try{
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("message/rfc822");
								String email = null;
								// The first account whose name matches Patterns.EMAIL_ADDRESS
								// becomes the recipient; with no match, EXTRA_EMAIL is left out.
								AccountManager acm = AccountManager.get(LKChangePasswordActivity.this);
								Account[] accounts = acm.getAccounts();
							    for (Account ac: accounts) {
							        if (ac.name != null && Patterns.EMAIL_ADDRESS.matcher(ac.name).matches()) {
							            email = ac.name;
							            break;
							        }
							    }
							    if ( email != null && email.equals("") == false ) {
							    	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
							    }
								intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.lk_password_activity_send_email_title));
								String mailText = "";
								if ( mPatternUnlocker != null ) {
									mailText += getString(R.string.lk_password_activity_send_email_message_pattern01);
									// Each # becomes an arrow, so a sequence string such as
									// "1#2#3" reads "1->2->3".
									mailText += " " + mPasswordString.replace("#", "->");
									mailText += "\n\n";
									mailText += getString(R.string.lk_password_activity_send_email_message_pattern02);
								} 
								if ( mNumberUnlocker != null ) {
									mailText += getString(R.string.lk_password_activity_send_email_message_number);
									// Separators are dropped, so "1#2#3#4" reads "1234".
									mailText += mPasswordString.replace("#", "");
								}
								intent.putExtra(Intent.EXTRA_TEXT, mailText);
								startActivity(intent);
							}catch( ActivityNotFoundException e ) {
								LKAppManager.showToast(LKAppManager.getContext().getString(R.string.tm_project_manager_cannot_find_mail_app));
							}
							finish();
						}
					});
					hd.setNegativeButton(R.string.hnk_no, new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {
							HNKActionTracker.pushTrackingItem(Thread.currentThread());
							finish();
						}
					});
					// Not cancelable, so only Yes or No can close the dialog, and both finish the
					// activity after the password is already stored.
					hd.setCancelable(false);
					hd.show();
				}
			});
		} else if ( mode == BTN_DISABLED_MODE ) {
			// An empty label and a null listener make the button both invisible in text and inert.
			mButtonOk.setText("");
			mButtonOk.setOnClickListener(null);
		}
	}
	
	private void setCancelButtonMode(int mode) {
		if ( mode == BTN_CANCEL_MODE ) {
			mButtonCancel.setText(R.string.hnk_cancel);
			mButtonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});	
		} else if ( mode == BTN_CLEAR_MODE ) {
			// Clear is only offered while mPasswordString is null, so clearing returns to a fresh
			// first entry.
			mButtonCancel.setText(R.string.hnk_clear);
			mButtonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( mPatternUnlocker != null ) {
						mPatternUnlocker.clearSelection();
					}
					if ( mNumberUnlocker != null ) {
						mNumberUnlocker.clearSelection();
					}
					setOkButtonMode(BTN_DISABLED_MODE);
					setCancelButtonMode(BTN_CANCEL_MODE);
				}
			});	
		} else if ( mode == BTN_DISABLED_MODE ) {
			mButtonCancel.setText("");
			mButtonCancel.setOnClickListener(null);
		}
	}
	
	/**
	 * The back key is ignored; the activity closes only through Cancel or the completion dialog.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onDestroy() {
		// Clears and destroys each widget and nulls its field before the superclass teardown.
		if ( mPatternUnlocker != null ) {
			mPatternUnlocker.clearSelection();
			mPatternUnlocker.destroy();
			mPatternUnlocker = null;
		}
		if ( mNumberUnlocker != null ) {
			mNumberUnlocker.clearSelection();
			mNumberUnlocker.destroy();
			mNumberUnlocker = null;
		}
		super.onDestroy();
	}
}
