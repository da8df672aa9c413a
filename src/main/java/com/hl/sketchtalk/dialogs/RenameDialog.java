/*
 * Centred, untitled dialog with an edit field prefilled with the given name. Pressing apply closes
 * it and passes the edited text to the registered callback.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;

public class RenameDialog extends Dialog{
	RenameDialog self = this;
	HandwritingActivity mActivity;
	EditText mEditFileName;
	OnProcessCallback mCallback;

	public void setCallback(OnProcessCallback callback) {
		mCallback = callback;
	}
	
	public RenameDialog(HandwritingActivity activity, String filename) {
		super(activity);
		mActivity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.gravity = Gravity.CENTER;
		
		setCanceledOnTouchOutside(true);
		getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
		setContentView(R.layout.renamedialog);
		
		mEditFileName = (EditText)findViewById(R.id.rename_name);
		
		mEditFileName.setText(filename);
		TextView mApply = (TextView)findViewById(R.id.rename_apply);
		
		mApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Apply does nothing until setCallback has been called. The dialog is cancelled
				// before onApply, so the callback can safely open another dialog.
				if(mCallback!=null) {
					RenameDialog.this.cancel();
					mCallback.onApply(mEditFileName.getText().toString());
				}
			}
		});
	}
	public interface  OnProcessCallback {
		public void onCancel();
		/**
		 * Receives the text exactly as typed, with no trimming or validation.
		 */
		public void onApply(String filename);
	}
}
