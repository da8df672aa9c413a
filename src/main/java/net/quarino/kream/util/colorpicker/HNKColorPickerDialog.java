/*
 * Wraps a color picker view in a dialog with OK and Cancel buttons. Each pick only updates
 * mTempSelectedColor, which starts at the initial color. OK hands that value to the callback, so
 * an untouched picker returns the initial color.
 */
package net.quarino.kream.util.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

import net.quarino.kream.util.R;
import net.quarino.kream.util.dialog.HNKDialog;

public class HNKColorPickerDialog extends HNKDialog {
	HNKColorPickerView mColorPickerView;
	OnColorConfirmedCallback mCallback;
	/**
	 * Latest color from the picker, delivered only when OK is pressed.
	 */
	int mTempSelectedColor;
	
	public interface OnColorConfirmedCallback { public void onSelected(int color); }
	
	public HNKColorPickerDialog(Context context, int initialColor, final OnColorConfirmedCallback callback) {
		super(context);

		setTitle(R.string.hnk_colorpicker_select_color);
		mColorPickerView = new HNKColorPickerView(context, initialColor);
		mTempSelectedColor = initialColor;
		mColorPickerView.setCallback(new HNKColorPickerView.OnColorPickedCallback() {
			public void onColorPicked(int color) {
				mTempSelectedColor = color;
			}
		});
		mCallback = callback;
		
		// Height comes from a dimension resource, while width fills the parent.
		setView(mColorPickerView, ViewGroup.LayoutParams.FILL_PARENT, context.getResources().getDimensionPixelSize(R.dimen.color_picker_dialog_height));
		setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {			
			public void onClick(Dialog dialog, int which) {
				if(mCallback != null) mCallback.onSelected(mTempSelectedColor);
				// OK, Cancel and the dialog's cancel event each release the picker's resources.
				mColorPickerView.clearResources();
			}
		});
		setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
			public void onClick(Dialog dialog, int which) {
				mColorPickerView.clearResources();
			}
		});
		
		getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {			
			public void onCancel(DialogInterface dialog) {
				mColorPickerView.clearResources();				
			}
		});
		setCanceledOnTouchOutside(true);
	}
	
	public void setEnableAlpha(boolean enable) {
		mColorPickerView.setEnableAlpha(enable);
	}
}
