/*
 * Shows a folder listing inside an HNKDialog. Tapping a row moves the selection and redraws the
 * list, and OK hands the selected path to a callback. The constructor inflates the layout and
 * wires the new-folder button. show() resolves the start path from the root, falling back to
 * external storage when the root is null or missing, then calls updateComponents, which rebuilds
 * every row around mCurrentFile. mCurrentFile is the state shared by the row listeners, the
 * new-folder handler and OK. The directory-only, extension-filter and hidden-file settings apply
 * at the next rebuild, so set them before show().
 */
package net.quarino.kream.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FilenameFilter;

import net.quarino.kream.util.R;
import net.quarino.kream.util.transform.HNKButton;
import net.quarino.kream.util.transform.HNKImageView;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKTextView;

public class HNKFileBrowseDialog extends HNKDialog {

	/**
	 * Start location. It is read afresh on every show(), so reopening the dialog starts here
	 * again, not at the last selection.
	 */
	private String mFolderRoot = null;
	private OnPathSelectedCallback mSelectionFinishedCallback;
	private HNKTextView mCurrentPath;
	private HNKLinearLayout mComponents;
	private OnPathSelectedCallback mFileHighlightedCallback;
	/**
	 * Extensions without the dot, compared ignoring case; null means every file passes.
	 */
	private String[] mFileFilterString = null;
	private boolean mHideHidden = true;
	/**
	 * The highlighted entry. It may be a file, in which case its parent folder is what gets
	 * listed.
	 */
	private File mCurrentFile;
	private boolean mOnlyDirectory = false;
	private Context mContext;
	LayoutInflater mLayoutInflater;

	public HNKFileBrowseDialog(Context context, String root) {
		super(context);
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mLayoutInflater.inflate(R.layout.layout_ui_filebrowser, null);
		mComponents = (HNKLinearLayout) v.findViewById(R.id.file_path_container);
		mCurrentPath = (HNKTextView) v.findViewById(R.id.file_current_path);
		setView(v);

		HNKButton newDir = (HNKButton) v.findViewById(R.id.btn_new_dir);

		newDir.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new folder is created inside the listed folder, so the button does nothing
				// until show() has resolved a start path.
				if (mCurrentFile != null && mCurrentFile.exists()) {
					HNKSimpleQuestionDialog sqd = new HNKSimpleQuestionDialog(mContext, R.string.hnk_new_directory_name);
					sqd.setOnAnswerFinishedListener(new HNKSimpleQuestionDialog.OnAnswerFinishedListener() {

						@Override
						public void onAnswerFinish(String answer) {
							// With a file highlighted, the new folder goes beside it in the same
							// parent. If the name cannot be created, f does not exist, so
							// updateComponents returns early and the old rows stay on screen.
							File dir = mCurrentFile.isDirectory() ? mCurrentFile : mCurrentFile.getParentFile();
							File f = new File(dir, answer);
							f.mkdir();
							mCurrentFile = f;
							updateComponents(f);
						}
					});
					sqd.show();
				}
			}
		});

		mFolderRoot = root;
	}

	@Override
	public boolean show() {
		if (mFolderRoot != null) {
			mCurrentFile = new File(mFolderRoot);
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
		// Both buttons are registered again on each show(), after the start path is set.
		this.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {

			@Override
			public void onClick(Dialog dialog, int which) {

				if (mSelectionFinishedCallback != null) {
					// Sends the last tapped entry, file or folder, or the start folder if nothing
					// was tapped.
					mSelectionFinishedCallback.onPathSelected(mCurrentFile.getPath());
				}

			}
		});
		this.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {

			@Override
			public void onClick(Dialog dialog, int which) {

			}
		});
		return super.show();
	}

	public void setShowOnlyDirectories(boolean enable) {
		mOnlyDirectory = enable;
	}

	public void setFileFilterString(String[] filterString) {
		mFileFilterString = filterString;
	}

	public void setHideHidden(boolean hide) {
		mHideHidden = hide;
	}

	/**
	 * A folder lists its own children; a file is shown highlighted inside its parent's listing.
	 * Null or missing paths return before the old rows are cleared.
	 */
	private void updateComponents(File filePath) {
		if (filePath == null || filePath.exists() == false) {
			return;
		}
		mComponents.removeAllViews();
		mCurrentPath.setText(filePath.getPath());
		File currentFolderPath;
		if (filePath.isDirectory()) {
			currentFolderPath = filePath;
		} else {
			currentFolderPath = filePath.getParentFile();
		}
		// The '..' row needs an existing parent and is hidden only at the exact external storage
		// path. With storage at S, the row in S/Music leads to S, and S then has no '..' row.
		if (currentFolderPath.getParentFile() != null && currentFolderPath.getParentFile().exists() && currentFolderPath.getPath().equals(Environment.getExternalStorageDirectory().getPath()) == false) {
			View item = mLayoutInflater.inflate(R.layout.layout_ui_filebrowser_item, null);
			HNKTextView tv = (HNKTextView) item.findViewById(R.id.fileitem_name);
			HNKImageView iv = (HNKImageView) item.findViewById(R.id.fileitem_image);
			tv.setText("..");
			iv.setImageResource(R.drawable.icon_folder);
			final File file = currentFolderPath;
			item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Goes up from the listed folder, not from filePath, so with a file
					// highlighted one tap leaves the folder that holds it.
					mCurrentFile = file.getParentFile();
					updateComponents(file.getParentFile());
					if (mFileHighlightedCallback != null) {
						mFileHighlightedCallback.onPathSelected(mCurrentFile.getPath());
					}
				}
			});
			this.mComponents.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		if (currentFolderPath.isDirectory()) {
			// Folders always pass, so navigation works under any filter. Files are dropped in
			// directory-only mode. Otherwise a file is kept when there is no filter or its name
			// ends in '.' plus a listed extension; filter {"JPG"} keeps photo.jpg but not
			// photo.jpeg.
			File[] childs = currentFolderPath.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					File f = new File(dir, filename);

					if (f.isDirectory()) {
						return true;
					} else {
						if (mOnlyDirectory) {
							return false;
						} else {
							if (mFileFilterString == null) {
								return true;
							} else {
								for (int i = 0; i < mFileFilterString.length; i++) {
									if (filename.toLowerCase().endsWith("." + mFileFilterString[i].toLowerCase())) {
										return true;
									}
								}
								return false;
							}
						}
					}
				}
			});

			// listFiles returns null for unreadable directories
			if (childs == null) {
				return;
			}

			for (int i = 0; i < childs.length; i++) {
				final File f = childs[i];
				// Applied after the filter, so names starting with '.' are hidden for folders as
				// well as files.
				if (mHideHidden && f.getName().startsWith(".")) {
					// SKIP
				} else {
					View item = mLayoutInflater.inflate(R.layout.layout_ui_filebrowser_item, null);
					HNKTextView tv = (HNKTextView) item.findViewById(R.id.fileitem_name);
					HNKImageView iv = (HNKImageView) item.findViewById(R.id.fileitem_image);
					if (f.isDirectory()) {
						iv.setImageResource(R.drawable.icon_folder);
					} else {
						iv.setImageResource(R.drawable.icon_file);
					}
					tv.setText(f.getName());

					// Matches only when filePath is a child of the listed folder, never when it is
					// that folder itself.
					if (f.getAbsolutePath().equals(filePath.getAbsolutePath())) {
						item.setBackgroundResource(R.drawable.click_bg_blue_ltgray);
					}

					item.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A tapped folder is entered; a tapped file leaves the listing
							// unchanged but moves the highlight to itself.
							mCurrentFile = f;
							updateComponents(f);
							if (mFileHighlightedCallback != null) {
								mFileHighlightedCallback.onPathSelected(mCurrentFile.getPath());
							}
						}
					});
					this.mComponents.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}

		}

	}

	public void setOnPathSelectedCallback(OnPathSelectedCallback callback) {
		mSelectionFinishedCallback = callback;
	}

	/**
	 * Fires after every row tap, including '..'. The OK callback fires only once, from the button.
	 */
	public void setOnFileHighlightedCallback(OnPathSelectedCallback callback) {
		mFileHighlightedCallback = callback;
	}

	public interface OnPathSelectedCallback {
		public void onPathSelected(String path);
	}
}
