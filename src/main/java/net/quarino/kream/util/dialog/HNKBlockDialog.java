/*
 * Invisible, non-cancelable dialog: a translucent, zero-size, undimmed system-alert window that
 * shows over the lock screen. Because it is not touch-modal, touches outside it reach the windows
 * behind. dispatchKeyEvent swallows every key except Back, which is forwarded to the owning
 * activity.
 */
package net.quarino.kream.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.WindowManager;

public class HNKBlockDialog extends Dialog {

	private Activity mActivity;

	public HNKBlockDialog(Activity activity) {
		super(activity, android.R.style.Theme_Translucent);

		mActivity = activity;
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0f;
		params.width = 0;
		params.height = 0;
		getWindow().setAttributes(params);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 0xFFFFFF);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setCancelable(false);
		setOwnerActivity(activity);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// With no activity, every key is consumed.
		if (mActivity == null) {
			return true;
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return mActivity.dispatchKeyEvent(event);
		} else {
			return true;
		}
	}

}
