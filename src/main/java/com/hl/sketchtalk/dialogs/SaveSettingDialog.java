/*
 * Centred dialog that asks for a file name, with optional directory, JPG/PNG format and quality
 * controls, and returns the choices through a callback. The initial directory, format and quality
 * come from the "savepath", "saveformat" and "imgquality" preferences. showFormat decides whether
 * the directory and format controls appear and whether the directory is prefixed to the name. The
 * two format checkboxes act as a pair, and the quality bar is enabled only with JPG.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;

public class SaveSettingDialog extends Dialog{

	SaveSettingDialog self = this;
	HandwritingActivity mActivity;
	EditText mEditFileName;
	SeekBar mQuality;
	OnProcessCallback mCallback;
	String mSaveFileName;
	String format;
	public void setCallback(OnProcessCallback callback) {
		mCallback = callback;
	}
	
	/**
	 * title is a string resource id.
	 */
	public SaveSettingDialog(HandwritingActivity activity, int title, String filename, final boolean showFormat) {
		super(activity);
		mActivity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.gravity = Gravity.CENTER;
		
		setCanceledOnTouchOutside(true);
		getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
		setContentView(R.layout.savefilenamedialog);
		
		mSaveFileName = filename;
		mEditFileName = (EditText)findViewById(R.id.save_file_name);
		mQuality = (SeekBar)findViewById(R.id.save_quality);
		mEditFileName.setText(mSaveFileName);
		TextView mTextTitle = (TextView)findViewById(R.id.save_title);
		mTextTitle.setText(title);
		
		final TextView mDirectory = (TextView)findViewById(R.id.txt_directory);
		TextView mApply = (TextView)findViewById(R.id.save_apply);
		TextView mCancel = (TextView)findViewById(R.id.save_cancel);
		final CheckBox mJPG = (CheckBox)findViewById(R.id.save_jpg);
		final CheckBox mPNG = (CheckBox)findViewById(R.id.save_png);
		final TextView mExtention = (TextView)findViewById(R.id.txt_format);
		
		mDirectory.setText(mActivity.getSystemManager().getPreference().getString("savepath", ""));
		mDirectory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Browsing starts at the external storage root. A chosen path replaces the label
				// text, and apply later reads that text as the directory.
				FileBrowseDialog fbd = new FileBrowseDialog(mDirectory.getContext(), Environment.getExternalStorageDirectory().getPath());
				fbd.setOnPathSelectedCallback(new FileBrowseDialog.OnPathSelectedCallback() {
					@Override
					public void onPathSelected(String path) {
						mDirectory.setText(path);
					}
				});
				fbd.show();
			}
		});
		
		// Any stored value other than "jpg", or a missing preference that defaults to "jpg",
		// decides the initial checkbox; anything else selects PNG.
		format = mActivity.getSystemManager().getPreference().getString("saveformat", "jpg");
		
		if(format.equals("jpg")) {
			mJPG.setChecked(true);
			mPNG.setChecked(false);
			mExtention.setText(".jpg");
		} else {
			mJPG.setChecked(false);
			mPNG.setChecked(true);
			mExtention.setText(".png");
			mQuality.setEnabled(false);
		}
		
		mQuality.setMax(100);
		// Defaults to 70 when no quality has been stored.
		mQuality.setProgress(mActivity.getSystemManager().getPreference().getInt("imgquality", 70));
		if(!showFormat) {
			LinearLayout l = (LinearLayout)findViewById(R.id.save_format_selection);
			l.setVisibility(View.GONE);
			mExtention.setVisibility(View.GONE);
			mDirectory.setVisibility(View.GONE);
		}
		
		// Checking JPG unchecks PNG and re-enables quality. Unchecking either box does nothing to
		// the other one.
		mJPG.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mPNG.setChecked(false);
					mExtention.setText(".jpg");
					mQuality.setEnabled(true);
				}
			}
		});

		mPNG.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mJPG.setChecked(false);
					mExtention.setText(".png");
					mQuality.setEnabled(false);
				}
			}
		});

		mApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCallback!=null) {
					self.cancel();
					int quality = mQuality.getProgress();
					// A zero reading is raised to 10, so the callback never receives quality 0.
					if(quality==0) quality = 10; // set minimum quality
					// With showFormat, a directory "/sdcard/Pics" and name "a" give
					// "/sdcard/Pics/a"; without it, just "a". The extension label is not appended.
					// The format is "jpg" only when the JPG box is checked, otherwise "png".
					mCallback.onApply((showFormat?(mDirectory.getText()+"/"):"")+mEditFileName.getText().toString(), mJPG.isChecked()?"jpg":"png", quality);
				}
			}
		});
		
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like apply, the cancel button reacts only when a callback is set. A tap outside
				// the dialog closes it without calling onCancel.
				if(mCallback!=null) {
					self.cancel();
					mCallback.onCancel();
				}
			}
		});
	}
	
	public interface  OnProcessCallback {
		public void onCancel();
		public void onApply(String filename, String format, int quality);
	}
}
