/*
 * Builds an AlertDialog that lets the user walk the file system and pick a path, which is returned
 * through OnPathSelectedCallback when "ok" is pressed. mCurrentFile holds the selection.
 * updateComponents rebuilds the listing whenever the selection or a filter changes, showing the
 * selection's folder with a ".." row for going up and one row per visible child. Tapping a folder
 * moves into it, while tapping a file keeps its folder listed and highlights that file.
 */
package com.hl.sketchtalk.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hl.sketchtalk.R;

import java.io.File;
import java.io.FilenameFilter;

public class FileBrowseDialog extends AlertDialog.Builder {

	private Context mContext;
	private ScrollView mScrollView;
	private LinearLayout mComponents;
	private TextView mCurrentPath;
	private boolean mOnlyDirectory = false;
	private String[] mFileFilterString = null;
	
	private File mCurrentFile;
	
	private OnPathSelectedCallback mCallback;
	
	public FileBrowseDialog(Context context, String defaultPath) {
		super(context);
		mContext = context;
		mScrollView = new ScrollView(mContext);
		mComponents = new LinearLayout(mContext);
		mCurrentPath = new TextView(mContext);
		mComponents.setOrientation(LinearLayout.VERTICAL);
		mScrollView.addView(mComponents, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		LinearLayout l = new LinearLayout(mContext);
		l.setOrientation(LinearLayout.VERTICAL);
		mCurrentPath.setTextSize(15);
		mCurrentPath.setPadding(5, 5, 5, 10);
		mCurrentPath.setTextColor(0xFF333333);
		l.addView(mCurrentPath, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		l.addView(mScrollView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setView(l);
		
		// A null or missing defaultPath falls back to the external storage directory.
		if (defaultPath != null) {
			mCurrentFile = new File(defaultPath);
			if (mCurrentFile.exists()) {
				updateComponents(mCurrentFile);
			} else {
				mCurrentFile = Environment.getExternalStorageDirectory();
				updateComponents(mCurrentFile);
			}
		} else {
			mCurrentFile = Environment.getExternalStorageDirectory();
			updateComponents(mCurrentFile);	
		}
		
		// The reported path is whatever was tapped last, a file or a folder; it starts as the
		// default path or the storage root.
		setPositiveButton("ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mCallback != null) {
					mCallback.onPathSelected(mCurrentFile.getPath());
				}
			}
		});
		
		setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//nothing need to do
			}
		});
	}
	
	public void setShowOnlyDirectories(boolean enable) {
		mOnlyDirectory = enable;
		updateComponents(mCurrentFile);
	}
	
	/**
	 * Entries are extensions without the dot, e.g. {"png", "jpg"}, matched ignoring case.
	 */
	public void setFileFilterString(String[] filterString) {
		mFileFilterString = filterString;
		updateComponents(mCurrentFile);
	}
	
	/**
	 * For a null or missing path the previous listing stays as it is.
	 */
	private void updateComponents(File filePath) {
		if (filePath == null || !filePath.exists()) {
			return;
		}
		mComponents.removeAllViews();
		mCurrentPath.setText(filePath.getPath());
		
		File currentFolderPath;
		// A selected file lists its parent folder, so its siblings stay visible and the file can
		// be highlighted.
		if (filePath.isDirectory()) {
			currentFolderPath = filePath;
		} else {
			currentFolderPath = filePath.getParentFile();
		}
		
		// The ".." row is hidden at the file system root and at the external storage directory
		// itself, but it does appear in any folder outside that directory.
		if (currentFolderPath.getParentFile() != null && currentFolderPath.getParentFile().exists() 
				&& !currentFolderPath.getPath().equals(Environment.getExternalStorageDirectory().getPath())) {
			TextView tv = new TextView(mContext);
			tv.setTextSize(13);
			tv.setTextColor(0xFF666666);
			tv.setText("..");
			final File file = currentFolderPath;
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Going up also makes the parent folder the selection that "ok" reports.
					mCurrentFile = file.getParentFile();
					updateComponents(file.getParentFile());
				}
			});
			tv.setPadding(5, 3, 5, 3);
			mComponents.addView(tv, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		} 
		
		if (currentFolderPath.isDirectory()) {
			File[] childs = currentFolderPath.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Directories always pass. Files are dropped in directory-only mode; with an
					// extension list, a file passes only if its name ends with "." plus one of the
					// entries, so {"png"} accepts "A.PNG" but not "apng". With no list, every file
					// passes.
					File f = new File(dir, filename);
					if (!f.isDirectory()) {
						if (mOnlyDirectory) {
							return false;
						} else {
							if (mFileFilterString != null) {
								for (int i = 0; i < mFileFilterString.length; i++) {
									if (filename.toLowerCase().endsWith("." + mFileFilterString[i].toLowerCase())) {
										return true;
									}
								}
								return false;
							}
						}
					}
					return true;

				}
			});
			// listFiles returns null when the folder cannot be read
			if (childs == null) {
				return;
			}
			
			// Rows follow the order listFiles returns them in, without sorting.
			for (int i = 0; i < childs.length; i++) {
				final File f = childs[i];
				// Names starting with a dot are hidden, whether they are files or folders.
				if (f.getName().startsWith(".")) {
					continue;
				}
				
				LinearLayout l = new LinearLayout(mContext);
				l.setOrientation(LinearLayout.HORIZONTAL);
				l.setPadding(5, 3, 5, 3);
				
				ImageView iv = new ImageView(mContext);
				if (f.isDirectory()) {
					iv.setImageResource(R.drawable.icon_folder);
				} else {
					iv.setImageResource(R.drawable.icon_file);
				}
				l.addView(iv, 30, 30);
				TextView tv = new TextView(mContext);
				tv.setTextSize(14);
				tv.setTextColor(0xFF666666);
				tv.setText(f.getName());
				// Only a selected file gets highlighted, because a selected folder lists its own
				// contents, which never include itself.
				if (f.getAbsolutePath().equals(filePath.getAbsolutePath())) {
					tv.setBackgroundColor(0xFF9999DD);
				}
				
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrentFile = f;
						updateComponents(f);
					}
				});
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setPadding(5, 3, 5, 3);
				l.addView(tv, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				mComponents.addView(l);
			}
		}
	}
	
	public void setOnPathSelectedCallback(OnPathSelectedCallback callback) {
		mCallback = callback;
	}
	
	public static interface OnPathSelectedCallback {
		void onPathSelected(String path);
	}
	
	
}
