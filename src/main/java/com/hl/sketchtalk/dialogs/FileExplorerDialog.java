/*
 * A borderless dialog that lists a folder's entries as text rows. Tapping a folder or ".." lists
 * that folder instead, and tapping a matching file reports it through OnFileSelected and closes
 * the dialog. The first folder shown comes from the "LAST_ROOT_PATH" preference if it is set,
 * otherwise from rootPath. Choosing a file stores its parent folder there, so the next dialog
 * opens in the same place. Files that do not match the filter, and every file when the filter is
 * null, are left out of the list.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;

import java.io.File;

public class FileExplorerDialog extends Dialog {

	LinearLayout mLinearLayout;
	HandwritingActivity mActivity;
	FileExplorerDialog self = this;
	OnFileSelected mFileSelected;
	
	public FileExplorerDialog(final HandwritingActivity activity, String rootPath, String filenameFilter) {
		super(activity);
		mActivity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		
		setCanceledOnTouchOutside(true);
		p.gravity = Gravity.CENTER;
		getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
		setContentView(R.layout.topmenudialog);
		
		mLinearLayout = (LinearLayout) findViewById(R.id.topmenu_main_layout);
		mLinearLayout.setPadding(10, 0, 10, 10);
		mLinearLayout.setGravity(Gravity.CENTER);
		
		// A saved folder takes priority over the rootPath argument, which is used only before any
		// file has been chosen.
		String lastRootPath = mActivity.getSystemManager().getPreference().getString("LAST_ROOT_PATH", null);
		if (lastRootPath != null) {
			refreshList(lastRootPath, filenameFilter);
		} else {
			refreshList(rootPath, filenameFilter);
		}
	}
	
	public void refreshList(String rootPath, final String filenameFilter) {
		// Each call clears the rows and rebuilds them for the new folder, keeping the same filter.
		mLinearLayout.removeAllViews();
		File root = new File(rootPath);
		
		if (root.getParentFile() != null) {
			
			// The parent path is captured as a final value so the click handler can list it later.
			final String upperRoot = new String(root.getParentFile().getPath());
			
			TextView tv = new TextView(mActivity);
			tv.setGravity(Gravity.LEFT);
			tv.setPadding(5, 15, 0, 0);
			tv.setTextSize(13);
			tv.setText("..");
			tv.setTextColor(Color.YELLOW);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshList(upperRoot, filenameFilter);
				}
			});
			addComponent(tv);
		}
		// For a missing or unreadable folder, listFiles returns null and the resulting exception
		// is caught here, so only the ".." row remains.
		try {
			for (int i = 0; i < root.listFiles().length; i++) {
				final File f = root.listFiles()[i];
				TextView tv = new TextView(mActivity);
				tv.setGravity(Gravity.LEFT);
				tv.setPadding(5, 15, 0, 0);
				tv.setTextSize(13);
				tv.setText(f.getName());
				if (f.isDirectory()) {
					tv.setTextColor(Color.YELLOW);
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							refreshList(f.getPath(), filenameFilter);
						}
					});
					addComponent(tv);
				} else {
					tv.setTextColor(Color.WHITE);
					// The name is lowercased but the filter is not, so the filter "pdf" matches
					// "Notes.PDF"; the match may be anywhere in the name.
					if (filenameFilter != null && f.getName().toLowerCase().contains(filenameFilter)) {
						tv.setOnClickListener(new View.OnClickListener() {
		
							@Override
							public void onClick(View v) {
								// With no listener set, tapping a file does nothing, and the
								// folder is not saved either.
								if (mFileSelected != null) {
									mActivity.getSystemManager().getPreferenceEditor()
										.putString("LAST_ROOT_PATH", f.getParentFile().getPath());
									// Committing before the callback stores the folder even if the
									// callback replaces or closes other UI.
									mActivity.getSystemManager().getPreferenceEditor().commit();
									mFileSelected.onFileSelected(f);
									cancel();
								}
							}
						});
						addComponent(tv);
					}
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	public void setOnFileSelectedListener(OnFileSelected callback) {
		mFileSelected = callback;
	}
	
	/**
	 * Builds one row of a 50×50 icon and a string resource; the row gets a 10 px top margin, and
	 * the click listener is set on the whole row.
	 */
	public void addComponent(int iconResId, int strResId, View.OnClickListener onclick) {
		LinearLayout l = new LinearLayout(mActivity);
		l.setOrientation(LinearLayout.HORIZONTAL);
		ImageView iv = new ImageView(mActivity);
		iv.setImageResource(iconResId);
		TextView tv = new TextView(mActivity);
		tv.setText(strResId);
		l.addView(iv, 50, 50);
		
		LayoutParams llp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		llp.leftMargin = 10;
		l.addView(tv);
		l.setGravity(Gravity.CENTER);
		llp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		llp.topMargin = 10;
		l.setOnClickListener(onclick);
		mLinearLayout.addView(l, llp);
	}
	
	/**
	 * Every file or folder entry is wrapped in its own horizontal row so it fills the list's
	 * width.
	 */
	public void addComponent(View v) {
		LinearLayout l = new LinearLayout(mActivity);
		l.setGravity(Gravity.CENTER_VERTICAL);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.addView(v, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mLinearLayout.addView(l);
	}
	
	public static interface OnFileSelected {
		void onFileSelected(File file);
	}
}
