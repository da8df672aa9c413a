/*
 * Shows a file menu pinned to the top-left of the screen at a given vertical offset and routes
 * each entry to the host HandwritingActivity. The entries open the gallery viewer, start a new
 * canvas, load a background from camera or album, reopen the recent project, save the project, or
 * export the merged image. Save actions first collect a name through SaveSettingDialog, then do
 * the write on a new thread between the system manager's show and hide progress calls. In editor
 * modes, export skips that dialog and hands the merged image back to the calling activity as its
 * result.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.hl.sketchtalk.GalleryImageThumbnailViewerActivity;
import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.components.BitmapWrapper;
import com.hl.sketchtalk.managers.CanvasManager;
import com.hl.sketchtalk.managers.SystemManager;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class MenuFileDialog extends Dialog{
	HandwritingActivity mActivity;
	/**
	 * Holds this dialog for nested listeners; it is the same object as MenuFileDialog.this.
	 */
	MenuFileDialog self;
	/**
	 * ypos becomes the window's y offset from the top, because gravity is set to TOP|LEFT.
	 */
	public MenuFileDialog(final HandwritingActivity activity, int ypos) {
		super(activity);
		mActivity = activity;
		self = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		setCanceledOnTouchOutside(true);
		p.gravity = Gravity.TOP | Gravity.LEFT;
		p.y = ypos;
		// Alpha 200 of 255 gives a mostly opaque black backdrop.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
		setContentView(R.layout.filemenu);

		LinearLayout tNewCanvas = (LinearLayout)findViewById(R.id.btn_setting_back_clear_all_group);
		LinearLayout tLoadBackCamera = (LinearLayout)findViewById(R.id.btn_setting_back_load_from_camera_group);
		LinearLayout tLoadBackGallery = (LinearLayout)findViewById(R.id.btn_setting_back_load_from_gallery_group);
		LinearLayout tLoadRecentProject = (LinearLayout)findViewById(R.id.btn_setting_load_recent_group);
		LinearLayout tMoveToGallery = (LinearLayout)findViewById(R.id.btn_setting_gallery_group);
		LinearLayout tSaveProject = (LinearLayout)findViewById(R.id.btn_setting_save_project_group);
		LinearLayout tSaveToSd = (LinearLayout)findViewById(R.id.btn_setting_save_sdcard_group);
		tMoveToGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(mActivity, GalleryImageThumbnailViewerActivity.class);
				// Passes the stored save path, or an empty string when the preference is unset.
				i.putExtra("SAVEPATH", mActivity.getSystemManager().getPreference().getString("savepath",""));
				mActivity.startActivity(i);
				MenuFileDialog.this.cancel();
			}
		});
		// The checks short-circuit in order, so each getter is dereferenced only after the one
		// before it proved non-null. Hiding both save entries when there is no layer means their
		// listeners cannot be tapped.
		if(mActivity.getCanvasManager()==null || mActivity.getCanvasManager().getLayerManager()==null || mActivity.getCanvasManager().getLayerManager().getLayers().size()==0) {
			tSaveProject.setVisibility(View.GONE);
			tSaveToSd.setVisibility(View.GONE);
		}
		tSaveProject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A non-null loaded name offers a choice between overwriting that project and
				// saving under a new name. A null name goes straight to save-as.
				final String projectName = mActivity.getSystemManager().getLoadedProjectName();
				if(projectName!=null) {
					AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
					ab.setMessage(R.string.overwrite_project);
					ab.setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mActivity.getSystemManager().showProgressDialog(mActivity.getString(R.string.saving_project));
							// The save runs off the UI thread. The progress dialog is hidden
							// afterwards, and the success toast appears only when saveProject
							// returns a non-null name.
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									String savedName = mActivity.getIOManager().saveProject(projectName);
									mActivity.getSystemManager().hideProgressDialog();
									if(savedName != null)
										mActivity.getSystemManager().showToastLong(R.string.project_saved);
								}
							});
							t.start();

						}
					});
					ab.setNegativeButton(R.string.save_as, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MenuFileDialog.this.cancel();
							// The default folder name is a millisecond timestamp, so each save-as
							// proposes a fresh name.
							String projectFolderName = "SketchTalk_"+System.currentTimeMillis();
							// showFormat false hides directory, format and extension, so onApply
							// receives the bare typed name with no directory prefix.
							SaveSettingDialog sd = new SaveSettingDialog(mActivity, R.string.save_project_, projectFolderName, false);

							SaveSettingDialog.OnProcessCallback op = new SaveSettingDialog.OnProcessCallback() {
								@Override
								public void onCancel() {

								}
								@Override
								public void onApply(final String filename, String format, int quality) {
									mActivity.getSystemManager().showProgressDialog(mActivity.getString(R.string.saving_project));

									Thread t = new Thread(new Runnable() {
										@Override
										public void run() {
											final String projectName = mActivity.getIOManager().saveProject(filename);
											mActivity.getSystemManager().hideProgressDialog();
											if(projectName != null)
												mActivity.getSystemManager().showToastLong(R.string.project_saved);
											// The returned name becomes the loaded project, so the
											// next save offers overwrite.
											mActivity.getSystemManager().setLoadedProjectName(projectName);
										}
									});
									t.start();
								}
							};
							sd.setCallback(op);
							sd.show();
						}
					});
					ab.show();

				} else {
					// Same save-as flow as the overwrite prompt's negative button, used when no
					// project is loaded yet.
					MenuFileDialog.this.cancel();
					String projectFolderName = "SketchTalk_"+System.currentTimeMillis();
					SaveSettingDialog sd = new SaveSettingDialog(mActivity, R.string.save_project_, projectFolderName, false);

					SaveSettingDialog.OnProcessCallback op = new SaveSettingDialog.OnProcessCallback() {
						@Override
						public void onCancel() {

						}
						@Override
						public void onApply(final String filename, String format, int quality) {
							mActivity.getSystemManager().showProgressDialog(mActivity.getString(R.string.saving_project));

							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									final String projectName = mActivity.getIOManager().saveProject(filename);
									mActivity.getSystemManager().hideProgressDialog();
									if(projectName != null)
										mActivity.getSystemManager().showToastLong(R.string.project_saved);
									mActivity.getSystemManager().setLoadedProjectName(projectName);
								}
							});
							t.start();
						}
					};
					sd.setCallback(op);
					sd.show();
				}
			}
		});

		tSaveToSd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MenuFileDialog.this.cancel();

				if(SystemManager.KTM_EDITOR_MODE || SystemManager.EDITOR_MODE) {
					// If the save returns false, or anything throws here, the exception is
					// swallowed and control falls through to the ordinary save-image dialog below.
					try {
						Intent i = new Intent();
						// EDITOR_MODE is tested first, so when both flags are set this branch
						// wins.
						if(SystemManager.EDITOR_MODE) {
							BitmapWrapper bm = mActivity.getCanvasManager().getLayerManager().getLayerMergedResult();
							if(!mActivity.getIOManager().saveToSDCardKTM(SystemManager.EDIT_SOURCE_IMG_PATH, bm, -1, 100, true))
								throw new IOException("Cannot save " + SystemManager.EDIT_SOURCE_IMG_PATH);
							// The result carries the overwritten source path as a file URI.
							i.setData(Uri.fromFile(new File(SystemManager.EDIT_SOURCE_IMG_PATH)));
						} else if(SystemManager.KTM_EDITOR_MODE) {
							BitmapWrapper bm = mActivity.getCanvasManager().getLayerManager().getLayerMergedResult();
							if(!mActivity.getIOManager().saveToSDCardKTM(SystemManager.KTM_TARGET_IMG_PATH, bm, -1, 100, true))
								throw new IOException("Cannot save " + SystemManager.KTM_TARGET_IMG_PATH);
							// KTM mode instead returns both the source and target paths as extras.
							Bundle b= new Bundle();
							b.putString("KTM_IMG_SOURCE_PATH", SystemManager.KTM_SOURCE_IMG_PATH);
							b.putString("KTM_IMG_TARGET_PATH", SystemManager.KTM_TARGET_IMG_PATH);
							i.putExtras(b);
						}
						mActivity.setResult(Activity.RESULT_OK, i);
						mActivity.finish();
						// Returning here skips the ordinary save dialog after the activity
						// finishes.
						return;
					} catch(Exception e) {}
				}

				Calendar cal = Calendar.getInstance();
				// The fields are concatenated without zero padding. MONTH is zero-based, hence the
				// +1, so month index 0 and minute 5 appear as "1" and "5".
				String filename = "SketchTalk"+cal.get(Calendar.YEAR)+(cal.get(Calendar.MONTH)+1)+cal.get(Calendar.DAY_OF_MONTH)+cal.get(Calendar.HOUR_OF_DAY)+cal.get(Calendar.MINUTE)+cal.get(Calendar.SECOND);
				// true shows the directory and format choices, so onApply receives directory/name
				// plus the chosen format and quality.
				SaveSettingDialog sd = new SaveSettingDialog(mActivity, R.string.save_image_, filename, true);
				SaveSettingDialog.OnProcessCallback op = new SaveSettingDialog.OnProcessCallback() {
					@Override
					public void onCancel() {

					}
					@Override
					public void onApply(final String filename, final String format, final int quality) {
						mActivity.getSystemManager().showProgressDialog(mActivity.getString(R.string.saving_project));

						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									BitmapWrapper bm = mActivity.getCanvasManager().getLayerManager().getLayerMergedResult();
									// A null merged bitmap is reported as low memory rather than
									// attempting the save.
									if(bm==null) {
										mActivity.getSystemManager().hideProgressDialog();
										HandwritingActivity.getActivity().getSystemManager().showToastLong(R.string.low_memory);
									} else {
										mActivity.getIOManager().saveToSDCard(filename, bm, -1, format, quality, true, true);
									}
								} catch(Exception e) {
									// Any exception during merge or save hides the progress dialog
									// and shows a generic failure toast.
									mActivity.getSystemManager().hideProgressDialog();
									mActivity.getSystemManager().showToastLong("Saving failed");
								}
							}
						});
						t.start();
					}
				};
				sd.setCallback(op);
				sd.show();
			}
		});
		tNewCanvas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The canvas holder's current size is the default for the new canvas.
				CanvasInitializeDialog d = new CanvasInitializeDialog(mActivity, mActivity.getCanvasHolder().getWidth(), mActivity.getCanvasHolder().getHeight());
				CanvasInitializeDialog.CanvasInitializeCallback colorcallback = new CanvasInitializeDialog.CanvasInitializeCallback() {
					@Override
					public void setValues(int color, int width, int height) {
						// The canvas is resized before the colour background is loaded into it.
						mActivity.getCanvasManager().setNewCanvasSize(width, height);
						// 0: plain color background
						mActivity.getCanvasManager().loadBackgroundCanvas(CanvasManager.INITIALIZE_TYPE_COLOR, color);
					}
				};
				d.setCallback(colorcallback);
				d.show();
				// The menu closes right away; the init dialog stays open independently until it
				// calls back.
				self.cancel();
			}
		});

		tLoadRecentProject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null means no recent project has been stored, and the user gets a "Not
				// available" toast instead.
				final String projectName = mActivity.getSystemManager().getPreference().getString("recentproject", null);
				if(projectName==null) {
					mActivity.getSystemManager().showToastLong("Not available");
				} else {
					MenuFileDialog.this.cancel();
					mActivity.getSystemManager().showToastLong(projectName+" loading completed");
					mActivity.getCanvasManager().initializeCanvasFromProject(projectName);
				}
			}
		});

		tLoadBackCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 1: background from camera
				mActivity.getCanvasManager().loadBackgroundCanvas(CanvasManager.INITIALIZE_TYPE_CAMERA, 0);
				// Closes the menu once the camera background load has been requested.
				self.cancel();
			}
		});

		tLoadBackGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 2: background from gallery
				mActivity.getCanvasManager().loadBackgroundCanvas(CanvasManager.INITIALIZE_TYPE_ALBUM, 0);
				// Closes the menu once the album background load has been requested.
				self.cancel();
			}
		});
	}
}
