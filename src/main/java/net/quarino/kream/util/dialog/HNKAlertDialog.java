/*
 * Single-button alert built on HNKDialog: the message is used as both title and body, and the OK
 * button runs an optional callback set through setOnOkButtonClicked.
 */
package net.quarino.kream.util.dialog;

import android.app.Dialog;
import android.content.Context;

import net.quarino.kream.util.R;

public class HNKAlertDialog extends HNKDialog {

	private Runnable mOkClicked = null;

	public HNKAlertDialog(Context context, String msg) {
		super(context);
		setTitle(msg);
		setMessage(msg);
		setPositiveButton(R.string.hnk_ok, new OnClickListener() {
			
			@Override
			public void onClick(Dialog dialog, int which) {
				// The field is read at click time, so the callback may be set after construction.
				if (mOkClicked != null)
					mOkClicked.run();
			}
		});
	}
	
	public void setOnOkButtonClicked(Runnable r) {
		mOkClicked = r;
	}

}
