/*
 * Centred popup with copy, cut and brush-define entries. Each entry sends its action code with
 * option 0 to the registered callback, then closes the dialog.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.hl.sketchtalk.R;

public class SelectorMenuDialog extends Dialog{
	SelectorMenuDialog self = this;
	/**
	 * Must be set through setCallback before any tap, because every listener calls it without a
	 * null check.
	 */
	SelectorMenuCallback callback;
	
	public SelectorMenuDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		setCanceledOnTouchOutside(true);
		p.gravity = Gravity.CENTER;
		getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
		setContentView(R.layout.selectormenu);
		
		TextView selectorCopy = (TextView)findViewById(R.id.selector_copy);
		TextView selectorCut = (TextView)findViewById(R.id.selector_cut);
		TextView selectorBrushDefine = (TextView)findViewById(R.id.selector_define_brush);
		
		selectorCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs the callback before cancel, so the action is handled while the dialog is
				// still showing.
				callback.processSelector(SelectorMenuCallback.SELECTOR_COPY, 0);
				self.cancel();
			}
		});
		
		selectorCut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.processSelector(SelectorMenuCallback.SELECTOR_CUT, 0);
				self.cancel();
			}
		});
		
		selectorBrushDefine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.processSelector(SelectorMenuCallback.SELECTOR_BRUSH_DEFINE, 0);
				self.cancel();
			}
		});
	}
	
	public void setCallback(SelectorMenuCallback cb) {
		callback = cb;
	}
	
	/**
	 * The action codes 0, 1 and 2 map to copy, cut and brush define. The option argument is always
	 * 0 from this dialog.
	 */
	public static interface SelectorMenuCallback {
		public static final int SELECTOR_COPY = 0;
		public static final int SELECTOR_CUT = 1;
		public static final int SELECTOR_BRUSH_DEFINE = 2;
		public void processSelector(int action, int option);
	}
}
