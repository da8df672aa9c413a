/*
 * Builds the settings screen and keeps it in step with stored state: each time the activity
 * resumes it looks up the views of the layout set in onCreate, fills them from LKAppManager,
 * LKResourceManager and HNKPreferences, and attaches listeners that write changes back. Two header
 * buttons switch between an options panel and an app-info panel. Most switches share one pattern:
 * a row click flips a ToggleButton, and the toggle's change listener stores the value. Choice rows
 * open an HNKDialog list whose tapped index maps into parallel label and value arrays. The reset
 * row leads through two dialogs to a result code and finish().
 */
package net.quarino.kream.mylocker.ui;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Locale;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKResourceManager;
import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.activity.HNKMoreAppsActivity;
import net.quarino.kream.util.activity.HNKWebViewActivity;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.dialog.HNKMarketLinkDialog;

/**
 * Holds no fields; every view reference lives in final locals of onResume so the anonymous
 * listeners can capture them.
 */
public class LKSettingActivity extends HNKActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only the layout is inflated here; reading stored values and wiring listeners happens in
		// onResume, so the shown values are read again whenever the screen returns to the front,
		// for example after LKChangePasswordActivity or the system lock settings.
		setContentView(R.layout.layout_ui_locksetting);
	}
	
	protected void onResume() {
		super.onResume();


		final View btnAppVersion = findViewById(R.id.btn_appversion);

		final View btnOptions = findViewById(R.id.btn_options);
		final View btnAppInfo = findViewById(R.id.btn_appinfo);
		final View layoutOptions = findViewById(R.id.layout_options);
		final View layoutAppInfo = findViewById(R.id.layout_appinfo);

		// The two tab buttons act as a pair: the clicked one takes the title background colour,
		// the other takes light grey, and only its own panel stays visible. Before any click both
		// panels keep whatever the layout defines.
		btnOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                btnOptions.setBackgroundColor(getResources().getColor(R.color.hnk_dialog_title_bg));
                btnAppInfo.setBackgroundColor(getResources().getColor(R.color.hnk_ltgray));

                layoutOptions.setVisibility(View.VISIBLE);
                layoutAppInfo.setVisibility(View.GONE);
            }
        });
        btnAppInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btnAppInfo.setBackgroundColor(getResources().getColor(R.color.hnk_dialog_title_bg));
                btnOptions.setBackgroundColor(getResources().getColor(R.color.hnk_ltgray));

                layoutAppInfo.setVisibility(View.VISIBLE);
                layoutOptions.setVisibility(View.GONE);
			}
		});

		// Builds up to two lines, each a name, a space and a version; a null name drops its line.
		// With both present it reads like "AppName 1.2", a line break, then "ProName 1.3". With
		// only the pro name the text starts with a line break, and with neither it stays empty.
		TextView app_version = (TextView)findViewById(R.id.app_version);
		String appVersionString = "";
		if (LKAppManager.getAppName() != null) {
			appVersionString += LKAppManager.getAppName();
			appVersionString += " ";
			appVersionString += LKAppManager.getVersionName();
		}
		if (LKAppManager.getProAppName() != null) {
			appVersionString += "\n";
			appVersionString += LKAppManager.getProAppName();
			appVersionString += " ";
			appVersionString += LKAppManager.getProVersionName();
		}
		app_version.setText(appVersionString);

		// Tapping the version row hands off to LKAppManager to open the review page.
		btnAppVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LKAppManager.openReviewPageLink();
			}
		});

		TextView userId = (TextView)findViewById(R.id.user_id);
		userId.setText(LKAppManager.USER_ID);

		TextView app_rights = (TextView)findViewById(R.id.app_rights);

		// The year is taken from the device clock on every resume, so the rights line shows the
		// current calendar year.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		app_rights.setText("Example Studio " + year + ". All rights reserved.");

		
		LinearLayout proInfo = (LinearLayout)findViewById(R.id.pro_info);
		// The store row is looked up inside the pro_info block, so hiding that block further down
		// also hides this row.
		LinearLayout toMarket = (LinearLayout)proInfo.findViewById(R.id.get_pro_to_market);
		
		toMarket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				// With the flag set, the user picks a store from an HNKMarketLinkDialog holding
				// two links; otherwise the Play Store page opens directly with no dialog.
				if (LKAppManager.USE_TSTORE_PURCHASE) {
					HNKMarketLinkDialog md = new HNKMarketLinkDialog(LKSettingActivity.this);
					md.setTitle(getString(R.string.tm_general_get_pro_short));
					md.addPlayStoreLink("net.quarino.kream.mylocker.pro");
					md.addTStoreLinkWithAppId("YOUR_TSTORE_APP_ID");
					md.show();
				} else {
					LKAppManager.openPlayStoreLink("net.quarino.kream.mylocker.pro");
				}
			}
		});
		
		findViewById(R.id.move_to_privacy_polish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reduces the device language to one of three codes by substring match: a code
				// containing "ko" gives "ko", one containing "ja" gives "ja", and any other, such
				// as "fr", falls back to "en". The result is appended to the server-config path as
				// a lang query, giving for example path?lang=ja.
				String lang = Locale.getDefault().getLanguage();
				if (lang.contains("ko")) {
					lang = "ko";
				} else if (lang.contains("ja")) {
					lang = "ja";
				} else {
					lang = "en";
				}
				
				Intent i = new Intent(LKSettingActivity.this, HNKWebViewActivity.class);
				i.putExtra("URL", LKServerIOUtils.getServerConfig().PRIVACY_POLISH_SERVER_PATH + "?lang=" + lang);
				startActivity(i);
			}
		});
		
		findViewById(R.id.move_to_moreapps).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the in-app more-apps list with STORE 0 and the same three-way language
				// reduction used for the policy page above.
				Intent i = new Intent(LKSettingActivity.this, HNKMoreAppsActivity.class);
				i.putExtra("STORE", 0);
				String lang = Locale.getDefault().getLanguage();
				if (lang.contains("ko")) {
					lang = "ko";
				} else if (lang.contains("ja")) {
					lang = "ja";
				} else {
					lang = "en";
				}
				i.putExtra("LANG", lang);
				startActivity(i);
			}
		});
		
		// Pro users never see the upgrade block; its click listener stays attached but cannot be
		// tapped while the block is GONE.
		if (LKAppManager.isPro()) {
			proInfo.setVisibility(View.GONE);
		}
		
		TextView btnWithdraw = (TextView)findViewById(R.id.btn_withdraw_app_init);
		// Reset flow: a confirm dialog first; agree runs initApplication with the INIT_APP tag and
		// then shows a second dialog reporting completion, while cancel only records the tracking
		// item and changes nothing.
		btnWithdraw.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				final HNKDialog dialog = new HNKDialog(LKSettingActivity.this);
				dialog.setTitle(R.string.tm_setting_withdrawal_app_init);
				dialog.setMessage(R.string.tm_setting_app_init_warning);
				dialog.setPositiveButton(R.string.hnk_agree, new HNKDialog.OnClickListener() {
					
					@Override
					public void onClick(Dialog dialog, int which) {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						// Initialisation runs before the completion dialog is even built, so only
						// the closing of this screen waits for the OK tap.
						LKAppManager.initApplication(LKSettingActivity.this, "INIT_APP");
						
						HNKDialog d = new HNKDialog(LKSettingActivity.this);
						d.setMessage(R.string.tm_setting_app_initialized);
						d.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
							@Override
							public void onClick(Dialog dialog, int which) {
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
								// RESULT_REQUEST_EXIT is returned to the activity that started
								// this one for a result. The activity is then closed.
								LKSettingActivity.this.setResult(LKProjectListActivity.RESULT_REQUEST_EXIT);
								LKSettingActivity.this.finish();
							}
						});
						d.show();
					}
				});
				dialog.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {

					@Override
					public void onClick(Dialog dialog, int which) {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
					}
				});
				dialog.show();
			}
		});
		
		LinearLayout btnLockDealyTimeSetting = (LinearLayout)findViewById(R.id.btn_lock_delay_time_settings);
		final String sec = getString(R.string.lk_setting_activity_option_lock_delay_time_second);
		// getLockDelayTime is in milliseconds; integer division turns it into whole seconds for
		// display, so 3000 shows as 3 and 1500 would show as 1.
		long lockDelayTime = LKAppManager.getLockDelayTime();

		final TextView txtLockDelayTimeValue = (TextView)findViewById(R.id.lock_delay_time_settings_value);
		txtLockDelayTimeValue.setText((lockDelayTime / 1000) + " " + sec);

		btnLockDealyTimeSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				HNKDialog hd = new HNKDialog(LKSettingActivity.this);
				hd.setTitle(R.string.lk_setting_activity_option_lock_delay_time);

				// The two arrays are parallel: the tapped index picks both the label and the
				// stored value, so item 2 shows "3" plus the seconds word and stores 3000 ms. Any
				// added choice must go into both arrays at the same position.
				final String[] delayTimeNames = {"0 " + sec, "1 " + sec, "3 " + sec, "5 " + sec, "10 " + sec};
				final long[] delayTimes = {0, 1000, 3000, 5000, 10000};

				hd.setItems(delayTimeNames, new HNKDialog.OnClickListener() {
					@Override
					public void onClick (Dialog dialog, int which){
						// The label is set from the picked entry directly rather than by reading
						// the stored delay back.
						txtLockDelayTimeValue.setText(delayTimeNames[which]);
						LKAppManager.setLockDelayTime(delayTimes[which]);
					}
				});
				hd.setNegativeButton(R.string.hnk_cancel, null);
				hd.show();
			}
		});

		LinearLayout btnSecuritySetting = (LinearLayout)findViewById(R.id.btn_security_settings);
		int securityMode = LKAppManager.getSecurityMode();

		final TextView txtSecurityValue = (TextView)findViewById(R.id.security_settings_value);
		// Stored mode 2 shows always, 1 shows only password, and any other value, 0 or an
		// unexpected number alike, shows none.
		if (securityMode == 2)	{
			txtSecurityValue.setText(R.string.lk_setting_activity_option_security_always);
		} else if (securityMode == 1) {
			txtSecurityValue.setText(R.string.lk_setting_activity_option_security_only_password);
		} else {
			txtSecurityValue.setText(R.string.lk_setting_activity_option_security_none);
		}

		btnSecuritySetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				HNKDialog hd = new HNKDialog(LKSettingActivity.this);
				hd.setTitle(R.string.lk_setting_activity_option_security_description);
				final int[] itemIds = new int[]{R.string.lk_setting_activity_option_security_always, R.string.lk_setting_activity_option_security_only_password, R.string.lk_setting_activity_option_security_none};
				// security modes: 2 = always, 1 = only password, 0 = none
				final int[] securityModes = new int[]{2, 1, 0};
				// The list index maps through securityModes, so the first row (index 0) stores 2
				// and the last row stores 0; itemIds and securityModes must keep the same order.
				hd.setItems(itemIds, new HNKDialog.OnClickListener() {
					@Override
					public void onClick(Dialog dialog, int which) {
						txtSecurityValue.setText(itemIds[which]);
						LKAppManager.setSecurityMode(securityModes[which]);
					}
				});
				hd.setNegativeButton(R.string.hnk_cancel, null);
				hd.show();
			}
		});

		LinearLayout btnHomeButtonSetting = (LinearLayout)findViewById(R.id.btn_home_button_settings);
		final ToggleButton toggleEnableHomeButtonSetting = (ToggleButton)findViewById(R.id.toggle_enable_home_button_setting);
		TextView defaultHomeNameView = (TextView)findViewById(R.id.default_launcher_name);
		final boolean isDefaultHome = LKAppManager.isDefaultHome();
		String defaultHomeName = HNKPreferences.getPreferences().getString("HOME_APP_NAME","");
		// The home toggle only displays state: it is made unclickable and mirrors whether this app
		// is the default home, and the row click below never flips it.
		toggleEnableHomeButtonSetting.setClickable(false);
		toggleEnableHomeButtonSetting.setChecked(isDefaultHome);

		// The launcher name line appears only when this app is the default home and a non-empty
		// HOME_APP_NAME is stored; in every other case it is removed from the layout.
		if (isDefaultHome == true && defaultHomeName != null && defaultHomeName.equals("") == false) {
			defaultHomeNameView.setVisibility(View.VISIBLE);
			defaultHomeNameView.setText(getString(R.string.lk_setting_activity_option_default_home) + " " + defaultHomeName);
		} else {
			defaultHomeNameView.setVisibility(View.GONE);
		}
		btnHomeButtonSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				// HOME_PACKAGE_NAME is overwritten with RESET before resetDefaultHome is called,
				// so that call runs with the key already changed.
				HNKPreferences.getPreferences().putString("HOME_PACKAGE_NAME", "RESET");
				LKAppManager.resetDefaultHome(LKSettingActivity.this);
			}
		});
		LinearLayout btnUnlockSoundSetting = (LinearLayout)findViewById(R.id.btn_unlock_sound_settings);
		int unlockSoundIndex = LKResourceManager.getUnlockSound();

		final TextView txtUnlockSoundValue = (TextView)findViewById(R.id.unlock_sound_settings_value);
		// The stored sound index is used straight as an array index, so it has to lie within the
		// bounds of the name array or this lookup throws ArrayIndexOutOfBoundsException.
		txtUnlockSoundValue.setText(LKResourceManager.getUnlockSoundNameArray()[unlockSoundIndex]);
		btnUnlockSoundSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				HNKDialog hd = new HNKDialog(LKSettingActivity.this);
				hd.setTitle(R.string.lk_setting_activity_option_select_unlock_sound);
				hd.setItems(LKResourceManager.getUnlockSoundNameArray(), new HNKDialog.OnClickListener() {
					@Override
					public void onClick(Dialog dialog, int which) {
						txtUnlockSoundValue.setText(LKResourceManager.getUnlockSoundNameArray()[which]);
						// The new index is stored first and playUnlockSound is then called as an
						// audible preview of the pick.
						LKResourceManager.setUnlockSound(LKSettingActivity.this, which);
						LKResourceManager.playUnlockSound();
					}
				});
				hd.setNegativeButton(R.string.hnk_cancel, null);
				hd.show();
			}
		});

		SeekBar seekBarSoundVolume = (SeekBar) findViewById(R.id.lk_setting_activity_option_unlock_sound_volume_seekbar);
		// The stored volume is a fraction scaled to the bar's range: 0.5 with a max of 100 gives
		// progress 50, and the int cast truncates, so 0.257 gives 25.
		int volume = (int) (LKResourceManager.getUnlockSoundVolume() * seekBarSoundVolume.getMax());
		seekBarSoundVolume.setProgress(volume);
		// The listener created here is attached after setProgress, so the initial positioning does
		// not reach it.
		seekBarSoundVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The float cast comes before the division so the result is fractional: progress
				// 30 of max 100 gives 0.3 rather than 0. fromUser is ignored, so any change,
				// dragged or set from code, stores the volume and plays the sound.
				float volume = (float) progress / seekBar.getMax();
				LKResourceManager.setUnlockSoundVolume(volume);
				LKResourceManager.playUnlockSound();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		
		LinearLayout btnMoveToLockSetting = (LinearLayout)findViewById(R.id.btn_move_to_lock_settings);
		btnMoveToLockSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				// Opens the system screen for choosing a new device lock; FLAG_ACTIVITY_NEW_TASK
				// starts it in its own task.
				Intent i = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		});
		
		LinearLayout btnChangePassword = (LinearLayout)findViewById(R.id.btn_change_number_lock);
		btnChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				Intent passwdIntent = new Intent(LKSettingActivity.this, LKChangePasswordActivity.class);
				// Both change rows open the same LKChangePasswordActivity and differ only in the
				// PASSWORD_TYPE extra, number here and pattern below.
				passwdIntent.putExtra("PASSWORD_TYPE", LKChangePasswordActivity.PASSWORD_TYPE_NUMBER);
				startActivity(passwdIntent);
			}
		});
		
		LinearLayout btnChangePattern = (LinearLayout)findViewById(R.id.btn_change_pattern_lock);
		btnChangePattern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				Intent passwdIntent = new Intent(LKSettingActivity.this, LKChangePasswordActivity.class);
				passwdIntent.putExtra("PASSWORD_TYPE", LKChangePasswordActivity.PASSWORD_TYPE_PATTERN);
				startActivity(passwdIntent);
			}
		});
		
		LinearLayout btnEnableLocker = (LinearLayout)findViewById(R.id.btn_enable_locker);
		final ToggleButton toggleEnableLocker = (ToggleButton)findViewById(R.id.toggle_enable_locker);
		boolean lockerEnabled = LKAppManager.isLockerEnabled();
		
		toggleEnableLocker.setChecked(lockerEnabled);
		
		btnEnableLocker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				// The row only flips the toggle; the toggle's change listener below does the
				// storing, so tapping the row or the toggle itself ends in the same code.
				toggleEnableLocker.setChecked(!toggleEnableLocker.isChecked());
			}
		});
		
		toggleEnableLocker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				// Besides storing the switch, this marks the lock screen for reload.
				LKAppManager.setNeedToReloadLockscreen(true);
				LKAppManager.setEnableLocker(isChecked);
			}
		});
		
		LinearLayout btnAlertSystemLockEnable = (LinearLayout)findViewById(R.id.btn_alert_system_lock);
		final ToggleButton toggleAlertSystemLock = (ToggleButton)findViewById(R.id.toggle_enable_alert_system_lock);
		// ALERT_SYSTEM_LOCK, NOTI_ENABLED, REPORT_ERROR_ENABLED and RECENT_SEARCH_ENABLED are read
		// straight from HNKPreferences and count as on when the key has never been written.
		boolean alertSystemLockEnabled = HNKPreferences.getPreferences().getBoolean("ALERT_SYSTEM_LOCK", true);
		
		toggleAlertSystemLock.setChecked(alertSystemLockEnabled);
		
		btnAlertSystemLockEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				toggleAlertSystemLock.setChecked(!toggleAlertSystemLock.isChecked());
			}
		});
		
		toggleAlertSystemLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				// Stored directly in preferences with no reload flag, unlike the locker and
				// notibar switches.
				HNKPreferences.getPreferences().putBoolean("ALERT_SYSTEM_LOCK", isChecked);
			}
		});
		
		LinearLayout btnAlarmEnable = (LinearLayout)findViewById(R.id.btn_comment_alarm);
		final ToggleButton toggleEnableAlarm = (ToggleButton)findViewById(R.id.toggle_enable_noti);
		boolean notiEnabled = HNKPreferences.getPreferences().getBoolean("NOTI_ENABLED", true);
		
		toggleEnableAlarm.setChecked(notiEnabled);
		
		btnAlarmEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				toggleEnableAlarm.setChecked(!toggleEnableAlarm.isChecked());
			}
		});
		
		toggleEnableAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				HNKPreferences.getPreferences().putBoolean("NOTI_ENABLED", isChecked);
			}
		});
		
		
		LinearLayout btnShowLockerNotibarEnable = (LinearLayout)findViewById(R.id.btn_show_locker_notibar);
		final ToggleButton toggleEnableShowLockerNotibar = (ToggleButton)findViewById(R.id.toggle_enable_show_locker_notibar);
		boolean showLockerNotibarEnabled = LKAppManager.isShowLockerNotibar();
		
		toggleEnableShowLockerNotibar.setChecked(showLockerNotibarEnabled);
		
		btnShowLockerNotibarEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				toggleEnableShowLockerNotibar.setChecked(!toggleEnableShowLockerNotibar.isChecked());
			}
		});
		
		toggleEnableShowLockerNotibar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				// Like the locker switch, the reload flag is set before the new value is stored.
				LKAppManager.setNeedToReloadLockscreen(true);
				LKAppManager.setShowLockerNotibar(isChecked);
			}
		});
		
		LinearLayout btnLockerStatusEnable = (LinearLayout)findViewById(R.id.btn_noti_status);
		final ToggleButton toggleEnableStatus = (ToggleButton)findViewById(R.id.toggle_enable_noti_status);
		boolean lockerStatusEnabled = LKAppManager.isStatusOnNotibarEnabled();
		
		toggleEnableStatus.setChecked(lockerStatusEnabled);
		
		btnLockerStatusEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				toggleEnableStatus.setChecked(!toggleEnableStatus.isChecked());
			}
		});
		
		toggleEnableStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				// Unlike the locker, notibar, background and power-saving switches, this one does
				// not set the reload flag.
				LKAppManager.setEnableStatusOnNotibar(isChecked);
			}
		});
		
		// Below API 18 (JELLY_BEAN_MR2) the whole status row is hidden; its listeners are still
		// attached and its toggle is still set from storage.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			btnLockerStatusEnable.setVisibility(View.GONE);
		}
		
		LinearLayout btnTransparentBgEnable = (LinearLayout)findViewById(R.id.btn_transparent_bg);
		final ToggleButton toggleEnableTransparentBg = (ToggleButton)findViewById(R.id.toggle_enable_transparent_bg);
		// The power-saving toggle is looked up here, ahead of its own block, because the
		// transparent-background listener must capture it as a final local.
		final ToggleButton toggleEnablePowerSaving = (ToggleButton)findViewById(R.id.toggle_enable_power_saving);
		boolean transparentBgEnabled = LKAppManager.isTransparentBgEnabled();
		
		toggleEnableTransparentBg.setChecked(transparentBgEnabled);
		
		btnTransparentBgEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				toggleEnableTransparentBg.setChecked(!toggleEnableTransparentBg.isChecked());
			}
		});
		
		toggleEnableTransparentBg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				LKAppManager.setEnableTransparentBg(isChecked);
				LKAppManager.setNeedToReloadLockscreen(true);
				// Transparent background and power saving exclude each other: turning this one on
				// unchecks power saving, which fires that toggle's own listener and stores false
				// there. Turning this one off leaves power saving as it is.
				if (isChecked) {
					toggleEnablePowerSaving.setChecked(false);
				}
			}
		});
		
		
		LinearLayout btnPowerSavingEnable = (LinearLayout)findViewById(R.id.btn_power_saving);
		boolean powerSavingEnabled = LKAppManager.isPowerSavingModeEnabled();
		
		toggleEnablePowerSaving.setChecked(powerSavingEnabled);
		
		btnPowerSavingEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				toggleEnablePowerSaving.setChecked(!toggleEnablePowerSaving.isChecked());
			}
		});
		
		toggleEnablePowerSaving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				LKAppManager.setEnablePowerSavingMode(isChecked);
				LKAppManager.setNeedToReloadLockscreen(true);
				// Mirror of the rule above: turning power saving on unchecks the transparent
				// background, whose listener then stores false, and shows a toast describing the
				// mode. The uncheck does not bounce back, because each side only acts on the other
				// when its own new state is checked.
				if (isChecked) {
					toggleEnableTransparentBg.setChecked(false);
					LKAppManager.showToast(R.string.lk_setting_activity_option_power_saving_mode_detail);
				}
			}
		});

		LinearLayout btnReportErrorEnable = (LinearLayout)findViewById(R.id.btn_report_error);
		final ToggleButton toggleEnableReportError = (ToggleButton)findViewById(R.id.toggle_enable_report_error);
		boolean reportErrorEnabled = HNKPreferences.getPreferences().getBoolean("REPORT_ERROR_ENABLED", true);

		toggleEnableReportError.setChecked(reportErrorEnabled);

		btnReportErrorEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				toggleEnableReportError.setChecked(!toggleEnableReportError.isChecked());
			}
		});

		toggleEnableReportError.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				// The key is written with the new state on every change, whether it came from the
				// row or the toggle.
				HNKPreferences.getPreferences().putBoolean("REPORT_ERROR_ENABLED", isChecked);
			}
		});

		LinearLayout btnRecentSearchEnable = (LinearLayout)findViewById(R.id.btn_recent_search);
		final ToggleButton toggleEnableRecentSearch = (ToggleButton)findViewById(R.id.toggle_enable_recent_search);
		boolean recentSearchEnabled = HNKPreferences.getPreferences().getBoolean("RECENT_SEARCH_ENABLED", true);

		toggleEnableRecentSearch.setChecked(recentSearchEnabled);

		btnRecentSearchEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				toggleEnableRecentSearch.setChecked(!toggleEnableRecentSearch.isChecked());
			}
		});

		toggleEnableRecentSearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				// Same pattern as the error-report switch: only the preference key is written,
				// with no reload flag and no effect on other toggles.
				HNKPreferences.getPreferences().putBoolean("RECENT_SEARCH_ENABLED", isChecked);
			}
		});
	}
}
