/*
 * Base class for lock screen widgets that can unlock the screen, with a recovery path for a
 * forgotten password. Subclasses call unlockScreen once their own check passes, and
 * isPasswordLocked reports false unless it is overridden. showWrongPasswordDialog offers two ways
 * out: typing a master key, which is checked against the server on a new thread and unlocks on a
 * match, or choosing a device account so the server emails a master key. Both unlockScreen and the
 * dialog need mContainer and do nothing when it is null.
 */
package net.quarino.kream.mylocker.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKLockScreenActivity;
import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.properties.LKUnlockWidgetPropSet;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.dialog.HNKProgressDialogTask;

/**
 * 
 * 
 * 잠금화면 위젯은 반드시 이 추상클래스를 상속받아 구현해야한다
 * 
 * isPasswordLocked 함수를 오버라이드 함으로써 이 위젯이 패스워드 잠금이 필요한지 아닌지를 판별할 수 있다
 * 모든 잠금화면이 파라미터 등으로부터 패스워드 잠금이 필요한지 아닌지의 판별이 가능한 것은 아니기 때문에
 * 별도로 함수를 구현한다
 * 
 *
 */
public abstract class LKUnlockWidget extends LKWidget {

	public LKUnlockWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The unlock property set is installed here, so every subclass starts with it.
		setPropSet(new LKUnlockWidgetPropSet(this));
	}

	public void destroy() {
		super.destroy();
	}

	public void startWidget() {
		super.startWidget();
	}

	public void stopWidget() {
		super.stopWidget();
	}

	public void layoutWidgetProperties(boolean firstLayouting) {
		super.layoutWidgetProperties(firstLayouting);
	}

	/**
	 * Returns false, so a subclass counts as password locked only if it overrides this.
	 */
	public boolean isPasswordLocked() {
		return false;
	}

	/**
	 * Unlocks only when the container's activity is an LKLockScreenActivity; for any other
	 * activity or a null one it returns without unlocking and without resetting the wrong-password
	 * count.
	 */
	protected void unlockScreen() {
        if (this.mContainer != null) {
            Activity act = this.mContainer.getActivity();

            if (act == null || !(act instanceof LKLockScreenActivity))
                return;

            LKLockScreenActivity a = (LKLockScreenActivity) this.mContainer.getActivity();
            a.unlockScreen();

            // The count is cleared only after the activity's unlock call, so a skipped unlock
            // leaves it unchanged.
            LKAppManager.clearWrongPasswordCount();
        }
	}

	protected void showWrongPasswordDialog() {
        if (this.mContainer != null) {
            final Activity a = this.mContainer.getActivity();

            // Inflated without a parent, this layout holds the master key field that is read when
            // OK is pressed.
            LinearLayout masterKeyLayout = (LinearLayout) this.mLayoutInflater.inflate(R.layout.layout_ui_wrong_password, null);
            final EditText et = (EditText) masterKeyLayout.findViewById(R.id.et_master_key);

            HNKDialog hd = new HNKDialog(a);
            hd.setTitle(R.string.lk_general_wrong_password_title);
            hd.setView(masterKeyLayout);

            hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {

                @Override
                public void onClick(Dialog dialog, int which) {
                    HNKActionTracker.pushTrackingItem(Thread.currentThread());

                    // The text is read here on the click handler's thread, before the worker
                    // starts, so the worker only captures the finished string.
                    final String masterKey = et.getText().toString();

                    // The server check runs on its own thread so the click handler returns at
                    // once; a match unlocks and returns early, while a mismatch or any exception
                    // falls through to the incorrect-password toast.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (LKServerIOUtils.checkPasswordMasterKey(masterKey)) {
                                    unlockScreen();
                                    return ;
                                }
                            } catch (Exception e) {

                            }

                            // 여기에 도달했다면 비밀번호 불일치와 관련된 처리를
                            LKAppManager.showToast(R.string.lk_general_incorrect_password);
                        }
                    });

                    t.start();
                }
            });

            // The contact button gathers device account names and opens a second dialog where the
            // user picks one to receive a master key by email.
            hd.setNeutralButton(R.string.lk_general_wrong_password_contact, new HNKDialog.OnClickListener() {
                @Override
                public void onClick(Dialog dialog, int which) {
                    HNKActionTracker.pushTrackingItem(Thread.currentThread());

                    try {

                        AccountManager am = AccountManager.get(a.getApplicationContext());
                        final Account[] accounts = am.getAccounts();

                        final ArrayList<String> emailList = new ArrayList<String>();

                        for (int i = 0; i < accounts.length; i++){
                            String email = accounts[i].name;

                            // A name is kept only if it contains both an at-sign and a dot; a
                            // plain user name with neither is left out.
                            if (email.contains("@") && email.contains(".")) {
                                emailList.add(email);
                            }
                        }

                        View acntAlertView = a.getLayoutInflater().inflate(R.layout.layout_ui_masterkey_request, null);
                        final Spinner spinner = (Spinner) acntAlertView.findViewById(R.id.spinner_account);
                        // If no account name qualifies, the spinner is empty, getSelectedItem
                        // returns null, and the request below throws and ends in the failure
                        // toast.
                        ArrayAdapter<String> spinnerItem = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_dropdown_item, emailList);
                        spinner.setAdapter(spinnerItem);

                        HNKDialog hd = new HNKDialog(a);
                        hd.setTitle(R.string.lk_general_wrong_password_select_account);
                        hd.setView(acntAlertView);

                        hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {
                                // Each toast in this callback is posted with runOnUiThread on the
                                // activity, so it shows on the UI thread whichever thread runs the
                                // callback; the returned 0 carries no meaning here.
                                HNKProgressDialogTask pd = new HNKProgressDialogTask(a, a.getString(R.string.lk_general_wrong_password_requesting_email), null, new HNKProgressDialogTask.ProgressCallback() {
                                    @Override
                                    public int run(HNKProgressDialogTask task) {
                                        try {
                                            // Any exception here is printed and reported with the
                                            // failure toast.
                                            boolean result = LKServerIOUtils.requestMasterKey(spinner.getSelectedItem().toString());

                                            // True from the server shows the sent toast; false
                                            // shows the same failure toast as an exception does.
                                            if (result) {
                                                a.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(a, R.string.lk_general_wrong_password_masterkey_sent, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            } else {
                                                a.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(a, R.string.lk_general_wrong_password_masterkey_sent_failed, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            a.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(a, R.string.lk_general_wrong_password_masterkey_sent_failed, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }

                                        return 0;
                                    }
                                }, null);

                                // The spinner style is set before execute so it is in place when
                                // the task starts.
                                pd.setSpinnerStyle();
                                pd.execute();
                            }
                        });

                        // Cancel in the account dialog sends no request.
                        hd.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {

                            }
                        });

                        hd.show();

                    } catch (ActivityNotFoundException e) {
                        //There are no email client installed on your phone
                        LKAppManager.showToast(LKAppManager.getContext().getString(R.string.tm_project_manager_cannot_find_mail_app));
                        return;
                    }
                }
            });

            // With a null listener, cancel sends nothing and leaves the screen locked.
            hd.setNegativeButton(R.string.hnk_cancel, null);
            hd.show();
        }
	}

}
