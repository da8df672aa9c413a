/*
 * A borderless dialog with two options, horizontal and vertical flip. Tapping either one passes
 * the matching mode and a parameter of 0 to FlipEffectCallback, then closes the dialog.
 * setCallback has to be called before the user taps, because the click handlers use callback
 * without checking for null.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;

public class FlipImageDialog extends Dialog {

	HandwritingActivity mActivity;
	final TextView mTextFlipHorizontal;
	final TextView mTextFlipVertical;
	FlipEffectCallback callback;
	
	/**
	 * Inside the anonymous click listeners, "this" means the listener, so self is used to reach
	 * the dialog and cancel it.
	 */
	FlipImageDialog self = this;
	
	public FlipImageDialog(final HandwritingActivity activity) {
		super(activity);
		mActivity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		
		setCanceledOnTouchOutside(true);
		p.gravity = Gravity.CENTER;
		getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
		setContentView(R.layout.flipimagedialog);
		mTextFlipHorizontal = (TextView) findViewById(R.id.flip_image_horizontal);
		mTextFlipVertical = (TextView) findViewById(R.id.flip_image_vertical);
		mTextFlipHorizontal.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				callback.processLayer(FlipEffectCallback.FLIP_HORIZONTAL, 0);
				self.cancel();
			}
		});
		
		mTextFlipVertical.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.processLayer(FlipEffectCallback.FLIP_VERTICAL, 0);
				self.cancel();
			}
		});
	}
	
	public void setCallback(FlipEffectCallback cb) {
		callback = cb;
	}
	
	/**
	 * processLayer receives FLIP_HORIZONTAL (0) or FLIP_VERTICAL (1) as its mode; this dialog
	 * always passes 0 as the parameter.
	 */
	public static interface FlipEffectCallback {
		public int FLIP_HORIZONTAL = 0;
		public int FLIP_VERTICAL = 1;
		public void processLayer(int mode, int parameter);
	}
}
