/*
 * Shows a centered tip with an OK button and a never-show check box. On OK it stores a flag in the
 * app's private preferences if the box is checked, then cancels the dialog.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.hl.sketchtalk.R;

public class TipDialog extends Dialog{
	TipDialog self= this;
	
	public TipDialog(final Context context) {
		super(context);
		
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		
		getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
		
		this.setContentView(R.layout.tip);
		
		final TextView okbtn = (TextView) findViewById(R.id.btn_ok);
		final CheckBox nevershow = (CheckBox) findViewById(R.id.never_show);
		
		okbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// An unchecked box writes nothing, so a flag saved earlier stays true; this dialog
				// never resets it.
				SharedPreferences prefs = context.getSharedPreferences(
					      "sketchtalkprefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				
				if(nevershow.isChecked()){
					editor.putBoolean("neverShowTipDialog", true);
					// commit writes synchronously on the UI thread, so the flag is saved before
					// the dialog closes.
					editor.commit();
				}
				
				self.cancel();
			}
		});
	}
	

}
