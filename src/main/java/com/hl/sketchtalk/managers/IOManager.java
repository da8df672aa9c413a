/*
 * Moves images and projects between the drawing screen and storage. It launches camera, gallery,
 * crop and share activities and handles their results, writes the merged layers as image files,
 * copies layer files into project folders, saves brushes and extracts zip archives. Request codes
 * given to startActivityForResult come back through processActivityResult, which chains a camera
 * or gallery pick into a crop, and the crop into either a new background canvas or an image placed
 * for transforming. Saving runs on a worker thread and raises saveToSdCardLocked while it runs;
 * sharing and sending wait on that flag before recycling the bitmap they handed to it.
 */
package com.hl.sketchtalk.managers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.components.BitmapWrapper;
import com.hl.sketchtalk.components.BottomMenu;
import com.hl.sketchtalk.components.ImageTransformerV2;
import com.hl.sketchtalk.components.Layer;
import com.hl.sketchtalk.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;

/**
 * Holds one activity reference and the Uris of the current capture, crop and share files, and
 * reads folder names, format and quality from the activity's preferences. The "savepath"
 * preference is joined to subfolder names such as "data/" with no separator, so it has to end with
 * one.
 */
public class IOManager {
	//Define
	public final static int ACTION_PICK_FROM_CAMERA = 0;
	/**
	 * These and the code above are request codes for startActivityForResult; processActivityResult
	 * switches on the same values, so each must stay distinct.
	 */
	public final static int ACTION_PICK_FROM_ALBUM = 1;
	public final static int ACTION_CROP_FROM_CAMERA_FOR_BACKGROUND = 2;
	public final static int ACTION_SHARE = 3;
	public final static int ACTION_IMAGE_IMPORT_CAMERA = 4;
	public final static int ACTION_IMAGE_IMPORT_GALLERY = 5;
	public final static int ACTION_CROP_FROM_CAMERA_FOR_IMPORT = 6;
	//Autosave Interval
	public final static int AUTOSAVEINTERVAL = 15000;
	//Uri
	private Uri mImageCaptureUri;
	/**
	 * Output file the crop activity writes to; both crop-result cases decode it and then delete
	 * it.
	 */
	private Uri mImageCropedUri;
	/**
	 * Temporary file written for a share; processActivityResult deletes it when the share activity
	 * returns RESULT_OK.
	 */
	private Uri mImageShareUri;
	//View Reference
	HandwritingActivity mActivity;
	//Lock
	boolean saveToSdCardLocked = false;

	public IOManager(HandwritingActivity activity)
	{
		mActivity = activity;  
	}
	public Uri getImageCaptureUri()
	{
		return mImageCaptureUri;
	}
	public Uri getImageCropedUri()
	{
		return mImageCropedUri;
	}
	public Uri getImageShareUri()
	{
		return mImageShareUri;
	}
	/**
	 * Starts the camera with an output file under savepath's data folder and records its Uri, so
	 * processActivityResult can crop it later. Does nothing when mActivity is null, and shows a
	 * toast when external storage is missing.
	 */
	public void doTakePhotoAction(int action) 
	{
		if(mActivity != null)
		{
			if(util.externalMemoryAvailable())
			{
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				String pName = null;
				String aName = null;
				List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				// Camera activities from packages containing "com.hl" are skipped. The loop stops
				// at the first one from a "com.android" package; otherwise the last eligible match
				// is kept.
				for (int i = 0; i < list.size(); i++)
				{
					ResolveInfo ri = list.get(i);
					if(ri.activityInfo.packageName != null && !ri.activityInfo.packageName.contains("com.hl"))
					{
						aName = ri.activityInfo.name;
						pName = ri.activityInfo.packageName;
						if(pName != null && pName.contains("com.android"))
						{
							//a camera from a com.android package is preferred
							break;
						}
					}
				}
				// When no activity qualifies, the intent stays implicit and the system chooses the
				// camera.
				if(pName != null && aName != null)
				{
					intent.setClassName(pName,aName);
				}
				// The name is "tmp_" plus the current milliseconds and the saveformat preference,
				// default jpg, e.g. tmp_1234.jpg.
				String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + "." + mActivity.getSystemManager().getPreference().getString("saveformat", "jpg");
				mImageCaptureUri = Uri.fromFile(new File(mActivity.getSystemManager().getPreference().getString("savepath", "") + "data/", url));
				intent.putExtra("package","sketchtalk");
				// EXTRA_OUTPUT makes the camera write the full image to this file instead of
				// returning it in the result intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				mActivity.startActivityForResult(intent, action);
			}
			else
			{
				mActivity.getSystemManager().showToastLong(R.string.sdcard_not_available);
			}
		}
	}
	/**
	 * Opens the image picker; the chosen image's Uri arrives in processActivityResult under the
	 * given request code.
	 */
	public void doTakeAlbumAction(int action) 
	{
		if(!util.externalMemoryAvailable())
		{
			mActivity.getSystemManager().showToastLong(R.string.sdcard_not_available);
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
			mActivity.startActivityForResult(intent, action);
		}
	}
	/**
	 * Shares the merged layers through ACTION_SEND on a worker thread, aimed at pName/aName only
	 * when both are given. When the autosave preference is on, a timestamped copy is also written
	 * through saveToSDCard.
	 */
	public void doShareAction(final String pName, final String aName) 
	{
		if(!util.externalMemoryAvailable())
		{
			mActivity.getSystemManager().showToastLong(R.string.sdcard_not_available);
		}
		else
		{
			mActivity.getSystemManager().showProgressDialog(mActivity.getString(R.string.save_image));
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					BitmapWrapper mergedResult = null;
					try
					{
						if(pName != null && aName != null)
						{
							intent.setClassName(pName,aName);
						}
						// A fresh merged bitmap is built for this share and recycled in finally,
						// once any autosave has finished reading it.
						mergedResult = mActivity.getCanvasManager().getLayerManager().getLayerMergedResult();
						if(mergedResult == null)
						{
							HandwritingActivity.getActivity().getSystemManager().showToastLong(R.string.low_memory);
							return;
						}
						if(mActivity.getSystemManager().getPreference().getBoolean("autosave", false) == true)
						{
							Calendar cal = Calendar.getInstance();
							// Calendar months are zero-based, hence the +1; the parts are joined
							// with underscores and are not zero-padded.
							String filename = "SketchTalk_" + cal.get(Calendar.YEAR) + "_" + (cal.get(Calendar.MONTH) + 1) + "_" + cal.get(Calendar.DATE) + "_" + 
							cal.get(Calendar.HOUR_OF_DAY) + "_" + cal.get(Calendar.MINUTE) + "_" + cal.get(Calendar.SECOND);
							String directory = mActivity.getSystemManager().getPreference().getString("savepath","");
							filename = directory + "/" + filename;
							// recycle=false keeps mergedResult alive for the share write below,
							// because saveToSDCard reads it on its own thread.
							saveToSDCard(filename, mergedResult, -1, mActivity.getSystemManager().getPreference().getString("saveformat", "jpg"),-1,true,false);
						}
						BitmapWrapper resizedBitmap = mergedResult;
						// The share file has a fixed name, so each share overwrites the previous
						// temp file. JPEG is used when the format contains "jpg", otherwise PNG,
						// at imgquality with a default of 90.
						String url = "SketchTalkTmp." + mActivity.getSystemManager().getPreference().getString("saveformat", "jpg");
						mImageShareUri = Uri.fromFile(new File(mActivity.getSystemManager().getPreference().getString("savepath", ""), url));
						OutputStream outputStream = mActivity.getContentResolver().openOutputStream(mImageShareUri);
						resizedBitmap.getBitmap().compress(mActivity.getSystemManager().getPreference().getString("saveformat", "jpg").contains("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,mActivity.getSystemManager().getPreference().getInt("imgquality", 90), outputStream);
						outputStream.close();
						intent.setType("image/*");
						intent.putExtra(Intent.EXTRA_STREAM, mImageShareUri);
						// ACTION_SHARE brings the result back to processActivityResult, which
						// deletes this file on RESULT_OK.
						mActivity.startActivityForResult(intent, ACTION_SHARE);
					}
					catch(Exception e)
					{
						mActivity.getSystemManager().showToastLong("Error!");

					}
					finally
					{
						// Waits for the autosave worker to drop the lock before recycling, since
						// that worker still reads mergedResult. saveToSDCard raises the flag
						// before starting its thread, so the flag is already set when this loop
						// checks it.
						while(saveToSdCardLocked)
						{
							try
							{
								Thread.sleep(10);
							}
							catch(Exception e)
							{

							}
						}
						if(mergedResult != null && mergedResult.isUsable()) mergedResult.recycle();
					}
					mActivity.getSystemManager().hideProgressDialog();
				}
			});
			t.start();
		}
	}
	
	/**
	 * Synchronously writes a scaled copy of bm as PNG to filepath, whatever its extension. Returns
	 * false when storage is missing or the write throws. A resizedWidth above 0 keeps the aspect
	 * ratio, e.g. 800x600 at width 400 gives 400x300; otherwise the copy keeps bm's size. A
	 * quality of -1 takes imgquality, default 100. The copy is always recycled; bm is recycled
	 * only when recycle is true.
	 */
	public boolean saveToSDCardKTM(String filepath, BitmapWrapper bm, int resizedWidth, int quality, boolean recycle) //it does not lock
	{
		BitmapWrapper resizedBitmap;
		boolean isSaved = true;
		if(!util.externalMemoryAvailable())
		{
			isSaved = false;
		}
		else
		{
			if(resizedWidth > 0) resizedBitmap = new BitmapWrapper(bm, resizedWidth, (int)(((float)bm.getHeight() / (float)bm.getWidth() * (float)resizedWidth)), true);
			else resizedBitmap = new BitmapWrapper(bm,bm.getWidth(),bm.getHeight(),true);
			try
			{
				File f = new File(filepath);
				Uri savepath = Uri.fromFile(f);
				OutputStream outputStream = mActivity.getContentResolver().openOutputStream(savepath);
				int qual = quality;
				if(qual == -1) qual = mActivity.getSystemManager().getPreference().getInt("imgquality", 100);
				resizedBitmap.getBitmap().compress(Bitmap.CompressFormat.PNG,qual,outputStream);
				outputStream.close();
			}
			catch(Exception e)
			{
				isSaved = false;
			}
			finally
			{
				resizedBitmap.recycle();
				if(recycle) bm.recycle();
			}
		}
		return isSaved;
	}

	/**
	 * Writes bm to filename plus "." plus format on a worker thread, as JPEG when format contains
	 * "jpg" and PNG otherwise, then asks the media scanner to index the file. The value is
	 * returned before the worker runs, so it reports only whether storage was available and not
	 * how the write went. A completed write marks the canvas as unmodified.
	 */
	public boolean saveToSDCard(final String filename, final BitmapWrapper bm, final int resizedWidth, final String format, final int quality, final boolean showResult, final boolean recycle) 
	{
		boolean isSaved = true;
		if(!util.externalMemoryAvailable())
		{
			mActivity.getSystemManager().showToastLong(R.string.sdcard_not_available);
			isSaved = false;
		}
		else
		{
			mActivity.getSystemManager().showProgressDialog(mActivity.getString(R.string.save_image));
			// Raised on the calling thread before the worker starts, so doShareAction and
			// sendMessage, which poll it, already see it set. The worker clears it in finally.
			saveToSdCardLocked = true;
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					BitmapWrapper resizedBitmap;
					// Same aspect-preserving scale as saveToSDCardKTM; a resizedWidth of 0 or less
					// copies bm at full size.
					if(resizedWidth > 0) resizedBitmap = new BitmapWrapper(bm, resizedWidth, (int)(((float)bm.getHeight() / (float)bm.getWidth() * (float)resizedWidth)), true);
					else resizedBitmap = new BitmapWrapper(bm,bm.getWidth(),bm.getHeight(),true);
					try
					{
						File f = new File(filename + "." + format);
						Uri savepath = Uri.fromFile(f);
						OutputStream outputStream = mActivity.getContentResolver().openOutputStream(savepath);
						int qual = quality;
						if(qual == -1) qual = mActivity.getSystemManager().getPreference().getInt("imgquality", 100);
						resizedBitmap.getBitmap().compress(format.contains("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, qual, outputStream);
						mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savepath));
						if(showResult)
						{
							mActivity.getSystemManager().showToastLong(savepath.getPath() + mActivity.getString(R.string.saved_on));
							// SAVE_COMMENT limits the check_file hint to the first save that has
							// showResult set.
							if(mActivity.getSystemManager().getPreference().getBoolean("SAVE_COMMENT", false) == false)
							{
								mActivity.getSystemManager().showToastLong(R.string.check_file);
								mActivity.getSystemManager().getPreferenceEditor().putBoolean("SAVE_COMMENT", true);
								mActivity.getSystemManager().getPreferenceEditor().commit();
							}
						}
						outputStream.close();
						mActivity.getSystemManager().setCanvasModified(false);
					}
					catch(Exception e)
					{

					}
					finally
					{
						// Both bitmaps and the lock are released even when the write threw, so a
						// failed write still frees the threads waiting on the lock.
						resizedBitmap.recycle();
						if(recycle) bm.recycle();
						saveToSdCardLocked = false;
					}
					mActivity.getSystemManager().hideProgressDialog();
				}
			});
			t.start();
		}
		return isSaved;
	}

	/**
	 * Reports whether savepath's Backup folder holds any file whose name contains ".png". Returns
	 * false when storage or the folder is missing.
	 */
	public boolean hasValidBackupfiles()
	{
		boolean result = false;
		if(util.externalMemoryAvailable() == false) return result;
		String path = mActivity.getSystemManager().getPreference().getString("savepath", "");
		File f = new File(path + "Backup/");
		if(f.exists())
		{
			File[] files = f.listFiles();
			for(int i = 0; i < files.length; i++)
			{
				if(files[i].getName().contains(".png"))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * Deletes the entries directly inside Backup, creating the folder first if it is absent, and
	 * every entry in Layer.CACHING_DIRECTORY. Nothing happens when external storage is
	 * unavailable. File.delete removes only empty folders, so a non-empty subfolder stays.
	 */
	public void clearAutoSavedFiles()
	{
		if(util.externalMemoryAvailable() == true)
		{
			String path = mActivity.getSystemManager().getPreference().getString("savepath", "");
			File f = new File(path + "Backup/");
			if(f.exists() == false) f.mkdirs();
			File[] files = f.listFiles();
			for(int i = 0; files != null && i < files.length; i++)
			{
				files[i].delete();
			}
			files = Layer.CACHING_DIRECTORY.listFiles();
			for(int i = 0; files != null && i < files.length; i++)
			{
				files[i].delete();
			}
		}
	}
	/**
	 * A null name starts a new project named by the current millisecond. An existing name has its
	 * folder emptied first. The folder name is returned, or null when storage is missing, a layer
	 * copy fails or merging fails.
	 */
	public String saveProject(String projectFolderName)
	{
		if(util.externalMemoryAvailable() == false) return null;
		if(projectFolderName == null) projectFolderName = "" + System.currentTimeMillis();
		else
		{
			// Emptying an existing folder first removes layer files whose encoded names no longer
			// match the current layers. If the folder does not exist, listFiles returns null and
			// the catch absorbs the failure.
			try
			{
				String path = mActivity.getSystemManager().getPreference().getString("savepath","");
				File f = new File(path + "Projects/" + projectFolderName + "/");
				File[] files = f.listFiles();
				for(int i = 0; i < files.length; i++) files[i].delete(); //delete all
			}
			catch(Exception e)
			{

			}
		}
		//create directory
		String path = mActivity.getSystemManager().getPreference().getString("savepath","");
		File f = new File(path + "Projects/" + projectFolderName + "/");
		if(!f.exists()){
			f.mkdirs();				
		}		
		boolean copyFailed = false;
		// Each layer's stored file is copied as index_alpha_visibility.stp, e.g. layer 2 at alpha
		// 255 and visible becomes 2_255_visible.stp, so the name carries the layer's order and
		// state. A failed copy is remembered but the loop continues, so every layer is still
		// processed and the active one restored before null is returned.
		for(int i = 0; i < mActivity.getCanvasManager().getLayerManager().getLayers().size(); i++)
		{
			Layer l = mActivity.getCanvasManager().getLayerManager().getLayers().get(i);
			l.deactivate();
			File originalPath = l.getStoredPath();
			String encodedName = i + "_" + l.getAlpha() + "_" + (l.isVisible() ? "visible" : "invisible") + ".stp";
			try 
			{
				util.copy(originalPath, new File(f, encodedName));
			} 
			catch(IOException e) 
			{
				e.printStackTrace();
				copyFailed = true;
			}
			// The active layer goes on being drawn on, so it is brought back at once.
			if(l == mActivity.getCanvasManager().getLayerManager().getActiveLayer())
			{
				l.activate();
				l.setNeedStoreToFile();
			}
		}
		if(copyFailed) return null;
		try
		{
			// A JPEG preview at quality 80, named projectFolderName.stalk, is written directly in
			// savepath, beside the Projects folder rather than inside it.
			File f1 = new File(path + projectFolderName + ".stalk");
			FileOutputStream fo = new FileOutputStream(f1);
			BitmapWrapper bm = mActivity.getCanvasManager().getLayerManager().getLayerMergedResult();
			if(bm == null)
			{
				fo.close();
				HandwritingActivity.getActivity().getSystemManager().showToastLong(R.string.low_memory);
				return null;
			}
			bm.getBitmap().compress(Bitmap.CompressFormat.JPEG, 80, fo);
			fo.close();
			bm.recycle();
			// Stores the folder name under recentproject and marks the canvas as unmodified only
			// after the preview has been written.
			mActivity.getSystemManager().getPreferenceEditor().putString("recentproject", projectFolderName);
			mActivity.getSystemManager().getPreferenceEditor().commit();
			mActivity.getSystemManager().setCanvasModified(false);
		}
		catch(Exception e)
		{

		}
		// An exception while writing the preview is caught above, so the folder name is still
		// returned in that case.
		return projectFolderName;
	}	
	/**
	 * On a worker thread, writes the merged drawing to the "output" Uri from the launching
	 * intent's extras and returns RESULT_OK with that Uri. It then clears the autosave files and
	 * ends the process with System.exit. When there are no extras, no image is written, but the
	 * activity still finishes with empty extras.
	 */
	public void sendMessage()
	{
		mActivity.getSystemManager().showProgressDialog(mActivity.getString(R.string.save_image));
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				BitmapWrapper bm = null;
				try
				{
					bm = mActivity.getCanvasManager().getLayerManager().getLayerMergedResult();
					if(bm == null)
					{
						HandwritingActivity.getActivity().getSystemManager().showToastLong(R.string.low_memory);
						return;
					}
					if(mActivity.getSystemManager().getPreference().getBoolean("autosave", false) == true)
					{
						Calendar cal = Calendar.getInstance();
						// Unlike doShareAction, the date and time parts here are concatenated with
						// no separators.
						String filename = "SketchTalk" + cal.get(Calendar.YEAR) + (cal.get(Calendar.MONTH) + 1) + cal.get(Calendar.DATE) + cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND);
						String directory = mActivity.getSystemManager().getPreference().getString("savepath","");
						filename = directory + "/" + filename;
						saveToSDCard(filename, bm, -1, mActivity.getSystemManager().getPreference().getString("saveformat", "jpg"),-1,true,false);
					}
					Intent i = new Intent();
					OutputStream outputStream = null;
					BitmapWrapper resizedBitmap;
					Bundle myExtras = mActivity.getIntent().getExtras();
					Bundle newExtras = new Bundle();
					if(myExtras != null)
					{
						    // resizedBitmap is the same object as bm, not a scaled copy.
						    resizedBitmap = bm;
						    Uri saveUri = (Uri)myExtras.getParcelable("output");
						    HandwritingActivity.LOG(saveUri.getPath());
							outputStream = mActivity.getContentResolver().openOutputStream(saveUri);
							// The format and quality rules are the same as in doShareAction: JPEG
							// when saveformat contains "jpg", and imgquality with a default of 90.
							resizedBitmap.getBitmap().compress(mActivity.getSystemManager().getPreference().getString("saveformat", "jpg").contains("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, mActivity.getSystemManager().getPreference().getInt("imgquality", 90), outputStream);
							HandwritingActivity.LOG("compressed" + resizedBitmap.getWidth() + "/" + resizedBitmap.getHeight());
							outputStream.close();
						    newExtras.putParcelable("output", saveUri);
						    // Waits for the autosave worker, which reads bm, before recycling it.
						    while(saveToSdCardLocked)
						    {
						    	Thread.sleep(10);
						    }
						    resizedBitmap.recycle();
						    // resizedBitmap and bm are one object, so the isUsable check decides
						    // whether a second recycle call happens.
						    if(bm.isUsable()) bm.recycle();
					}
					else
					{
					    HandwritingActivity.LOG("error2!");
					}
					i.putExtra("crop","");
					i.putExtras(newExtras);
					// commit writes synchronously, so the flag is stored before System.exit below
					// ends the process.
					mActivity.getSystemManager().getPreferenceEditor().putBoolean("CORRECTFINISH", true);
					mActivity.getSystemManager().getPreferenceEditor().commit();
					mActivity.getIOManager().clearAutoSavedFiles();
					mActivity.getSystemManager().hideProgressDialog();
					mActivity.setResult(Activity.RESULT_OK, i);
					mActivity.finish();
					HandwritingActivity.APP_ACTIVE = false;
					mActivity.getIOManager().clearAutoSavedFiles();
					System.exit(0);	
				}
				catch(Exception e)
				{
					mActivity.getSystemManager().hideProgressDialog();
					mActivity.getSystemManager().showToastLong("Error!");

				}
			}
		});
		t.start();
	}
	/**
	 * Ignores any result other than RESULT_OK, so a cancelled step leaves its temporary files in
	 * place. Camera and gallery results go to the system crop activity with a new output file.
	 * Crop results are decoded and become either the whole canvas or an image placed for
	 * transforming.
	 */
	public void processActivityResult(int requestCode, int resultCode,Intent data) 
	{
		if(resultCode == Activity.RESULT_OK)
		{
			switch(requestCode)
			{
			case ACTION_PICK_FROM_CAMERA:
				try
				{
					// If no activity handles this crop action, startActivityForResult throws and
					// the catch shows a toast.
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mImageCaptureUri, "image/*");
					String url = "cropped_" + String.valueOf(System.currentTimeMillis()) + "." + mActivity.getSystemManager().getPreference().getString("saveformat", "jpg");
					mImageCropedUri = Uri.fromFile(new File(mActivity.getSystemManager().getPreference().getString("savepath", "") + "data/", url));
					intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCropedUri);
					mActivity.startActivityForResult(intent, ACTION_CROP_FROM_CAMERA_FOR_BACKGROUND);
				}
				catch(Exception e)
				{
					mActivity.getSystemManager().showToastLong("Error!");
				}
				break;
			case ACTION_PICK_FROM_ALBUM:
				try
				{
					// Gallery picks deliver the image's Uri in data. If reading it fails, the
					// previous mImageCaptureUri stays and the crop below still runs with it.
					mImageCaptureUri = data.getData();
				}
				catch(Exception e)
				{
					mActivity.getSystemManager().showToastLong("Error");
				}
				try
				{
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mImageCaptureUri, "image/*");
					String url = "cropped_" + String.valueOf(System.currentTimeMillis()) + "." + mActivity.getSystemManager().getPreference().getString("saveformat", "jpg");
					mImageCropedUri = Uri.fromFile(new File(mActivity.getSystemManager().getPreference().getString("savepath", "") + "data/", url));
					intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCropedUri);
					mActivity.startActivityForResult(intent, ACTION_CROP_FROM_CAMERA_FOR_BACKGROUND);
				}
				catch(Exception e)
				{
					mActivity.getSystemManager().showToastLong("Error!");
				}
				break;
			case ACTION_CROP_FROM_CAMERA_FOR_BACKGROUND: //Background Setting
				try
				{
					BitmapFactory.Options bo = new BitmapFactory.Options();
					bo.inJustDecodeBounds = true;
					// With inJustDecodeBounds set, only outWidth and outHeight are filled and no
					// pixels are loaded.
					BitmapFactory.decodeFile(mImageCropedUri.getPath(), bo);
					// Pixel counts are compared, not the two sides separately. resizeRatio is an
					// area ratio. Its square root scales each side so the result roughly matches
					// the holder's area. Example: a 2000x1500 crop on a 1000x750 holder gives
					// ratio 4, inSampleSize 2 and a target size of 1000x750. The ratio is above 1
					// here, so the floor of its square root is at least 1.
					if(bo.outWidth * bo.outHeight > mActivity.getCanvasHolder().getWidth() * mActivity.getCanvasHolder().getHeight())
					{
						mActivity.getSystemManager().showToastLong(R.string.image_resized);
						float resizeRatio = ((float)bo.outHeight * (float)bo.outWidth) / ((float)mActivity.getCanvasHolder().getWidth() * (float)mActivity.getCanvasHolder().getHeight());						
						int interval = (int)Math.floor(Math.sqrt(resizeRatio));
						bo.inJustDecodeBounds = false;
						bo.inSampleSize = interval;
						int newWidth = (int) ((float)bo.outWidth / Math.sqrt(resizeRatio));
						int newHeight = (int) ((float)bo.outHeight / Math.sqrt(resizeRatio));
						BitmapWrapper photo = new BitmapWrapper(mImageCropedUri.getPath(), bo);
						BitmapWrapper newPhoto = new BitmapWrapper(newWidth,newHeight, Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(newPhoto.getBitmap());
						Paint p = new Paint();
						p.setAntiAlias(true);
						p.setFilterBitmap(true);
						c.drawBitmap(photo.getBitmap(), new Rect(0,0,photo.getWidth(),photo.getHeight()), new Rect(0,0,newPhoto.getWidth(),newPhoto.getHeight()), p);
						photo.recycle();
						photo = newPhoto;
						// The canvas is resized to the photo's size before the photo becomes its
						// initial content.
						mActivity.getCanvasManager().setNewCanvasSize(photo.getWidth(),photo.getHeight());
						mActivity.getCanvasManager().initializeCanvas(Color.TRANSPARENT, photo);
						photo.recycle();
					}
					else
					{
						// Images whose pixel count fits the holder are decoded at full size and
						// drawn onto an ARGB_8888 bitmap of the same size.
						bo.inJustDecodeBounds = false;
						bo.inSampleSize = 1;
						BitmapWrapper photo = new BitmapWrapper(mImageCropedUri.getPath(), bo);
						BitmapWrapper newPhoto = new BitmapWrapper(photo.getWidth(),photo.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(newPhoto.getBitmap());
						Paint p = new Paint();
						p.setAntiAlias(true);
						p.setFilterBitmap(true);
						c.drawBitmap(photo.getBitmap(), new Rect(0,0,photo.getWidth(),photo.getHeight()), new Rect(0,0,newPhoto.getWidth(),newPhoto.getHeight()), p);
						photo.recycle();
						photo = newPhoto;
						mActivity.getCanvasManager().setNewCanvasSize(photo.getWidth(),photo.getHeight());
						mActivity.getCanvasManager().initializeCanvas(Color.TRANSPARENT, photo);
						photo.recycle();
					}
					// The captured and cropped temporary files are deleted once the canvas holds
					// the image.
					File f = new File(mImageCaptureUri.getPath());
					if(f.exists())
					{
						f.delete();
					}
					f = new File(mImageCropedUri.getPath());
					if(f.exists())
					{
						f.delete();
					}
				}
				catch(Exception e)
				{
					mActivity.getSystemManager().showToastLong("Error : loading image");
				}
				break;
			case ACTION_IMAGE_IMPORT_CAMERA:
				try
				{
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mImageCaptureUri, "image/*");
					intent.putExtra("scale", true);
					String url = "cropped_" + String.valueOf(System.currentTimeMillis()) + "." + mActivity.getSystemManager().getPreference().getString("saveformat", "jpg");
					mImageCropedUri = Uri.fromFile(new File(mActivity.getSystemManager().getPreference().getString("savepath", "") + "data/", url));
					intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCropedUri);
					mActivity.startActivityForResult(intent, ACTION_CROP_FROM_CAMERA_FOR_IMPORT);
				}
				catch(Exception e)
				{
					mActivity.getSystemManager().showToastLong("Error!");
				}
				break;
			case ACTION_IMAGE_IMPORT_GALLERY:
				try
				{
					mImageCaptureUri = data.getData();
				}
				catch(Exception e)
				{
					mActivity.getSystemManager().showToastLong("Error!");
				}
				try
				{
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mImageCaptureUri, "image/*");
					intent.putExtra("scale", true);
					String url = "cropped_" + String.valueOf(System.currentTimeMillis()) + "." + mActivity.getSystemManager().getPreference().getString("saveformat", "jpg");
					mImageCropedUri = Uri.fromFile(new File(mActivity.getSystemManager().getPreference().getString("savepath", "") + "data/", url));
					intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCropedUri);
					mActivity.startActivityForResult(intent, ACTION_CROP_FROM_CAMERA_FOR_IMPORT);
				}
				catch(Exception e)
				{
					mActivity.getSystemManager().showToastLong("Error!");
				}
				break;
			case ACTION_CROP_FROM_CAMERA_FOR_IMPORT:
				try
				{
					// Import happens only when SystemManager has an active layer; otherwise
					// nothing is loaded and both temporary files stay.
					if(SystemManager.mActiveLayer != null)
					{
						BitmapFactory.Options bo = new BitmapFactory.Options();
						bo.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(mImageCropedUri.getPath(), bo);
						BitmapWrapper photo;
						// Uses the same area-based downscale as the background case, but the
						// result goes to an ImageTransformerV2 instead of replacing the canvas.
						// Example: a 3000x3000 crop on a 1000x1000 holder gives ratio 9 and
						// inSampleSize 3. BitmapFactory rounds that down to the power of two 2, so
						// it decodes about 1500x1500, and the draw scales that to 1000x1000.
						if(bo.outWidth * bo.outHeight > mActivity.getCanvasHolder().getWidth() * mActivity.getCanvasHolder().getHeight())
						{
							mActivity.getSystemManager().showToastLong(R.string.image_resized);
							float resizeRatio = ((float)bo.outHeight * (float)bo.outWidth) / ((float)mActivity.getCanvasHolder().getWidth() * (float)mActivity.getCanvasHolder().getHeight());
							int interval = (int)Math.floor(Math.sqrt(resizeRatio));
							bo.inJustDecodeBounds = false;
							bo.inSampleSize = interval;
							int newWidth = (int) ((float)bo.outWidth / Math.sqrt(resizeRatio));
							int newHeight = (int) ((float)bo.outHeight / Math.sqrt(resizeRatio));
							photo = new BitmapWrapper(mImageCropedUri.getPath(), bo);
							BitmapWrapper newPhoto = new BitmapWrapper(newWidth,newHeight, Bitmap.Config.ARGB_8888);
							Canvas c = new Canvas(newPhoto.getBitmap());
							Paint p = new Paint();
							p.setAntiAlias(true);
							p.setFilterBitmap(true);
							c.drawBitmap(photo.getBitmap(), new Rect(0,0,photo.getWidth(),photo.getHeight()), new Rect(0,0,newPhoto.getWidth(),newPhoto.getHeight()), p);
							photo.recycle();
							photo = newPhoto;
						}
						else
						{
							bo.inJustDecodeBounds = false;
							bo.inSampleSize = 1;
							photo = new BitmapWrapper(mImageCropedUri.getPath(), bo);
							BitmapWrapper newPhoto = new BitmapWrapper(photo.getWidth(),photo.getHeight(), Bitmap.Config.ARGB_8888);
							Canvas c = new Canvas(newPhoto.getBitmap());
							Paint p = new Paint();
							p.setAntiAlias(true);
							p.setFilterBitmap(true);
							c.drawBitmap(photo.getBitmap(), new Rect(0,0,photo.getWidth(),photo.getHeight()), new Rect(0,0,newPhoto.getWidth(),newPhoto.getHeight()), p);
							photo.recycle();
							photo = newPhoto;
						}
						BottomMenu.disableLayers();
						ImageTransformerV2 im = new ImageTransformerV2(mActivity.getSystemManager().getLayoutInflater(), photo, mActivity.getCanvasHolder(),true);
						float width = photo.getWidth();
						float height = photo.getHeight();

						// The first placement is shrunk to at most 70% of the canvas in each
						// dimension, keeping the aspect ratio, and then centred. Example: a
						// 1000x800 canvas and a 900x400 photo give ratio 700/900, size 700x311 and
						// origin (150, 244).
						if(width >= LayerManager.CANVAS_WIDTH * 0.7f)
						{
							float ratio = (LayerManager.CANVAS_WIDTH * 0.7f) / width;
							width *= ratio;
							height *= ratio;
						}
						if(height >= LayerManager.CANVAS_HEIGHT * 0.7f)
						{
							float ratio = (LayerManager.CANVAS_HEIGHT * 0.7f) / height;
							width *= ratio;
							height *= ratio;
						}
						im.show((int)((LayerManager.CANVAS_WIDTH - width) * 0.5f),(int)((LayerManager.CANVAS_HEIGHT - height) * 0.5f),(int)width,(int)height);
						File f = new File(mImageCaptureUri.getPath());
						if(f.exists())
						{
							f.delete();
						}
						f = new File(mImageCropedUri.getPath());
						if(f.exists())
						{
							f.delete();
						}
					}
				}
				catch(Exception e)
				{
					mActivity.getSystemManager().showToastLong("Error : loading image");
				}
				break;
			case ACTION_SHARE:
				// Reached only on RESULT_OK, so after a cancelled share the temporary file stays
				// until the next share overwrites it.
				File f = new File(mImageShareUri.getPath());
				if(f.exists()) f.delete();
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Scales bm to 32x32, then repaints every pixel white while keeping its alpha, so only the
	 * shape's transparency is stored. The PNG is named by the current milliseconds and goes to
	 * savepath's Brushes folder, which this method does not create. Returns false for a null or
	 * unusable bitmap, or when opening or writing the file throws.
	 */
	public boolean saveBrush(BitmapWrapper bm) 
	{
		if(bm == null || bm.isUsable() == false) return false;
		BitmapWrapper resizedBM = new BitmapWrapper(bm,32,32,true); //resize to 32x32
		for(int i = 0; i < resizedBM.getHeight(); i++)
		{
			for(int j = 0; j < resizedBM.getWidth(); j++)
			{
				int curPix = resizedBM.getBitmap().getPixel(j, i);
				int alpha = Color.alpha(curPix);
				resizedBM.getBitmap().setPixel(j, i, Color.argb(alpha, 255, 255, 255));
			}
		}
		String brushname = System.currentTimeMillis() + ".stbrush";
		String path = mActivity.getSystemManager().getPreference().getString("savepath", "");
		File f = new File(path + "Brushes/");
		Uri savepath = Uri.fromFile(new File(f, brushname));
		try
		{
			OutputStream outputStream = mActivity.getContentResolver().openOutputStream(savepath);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			resizedBM.getBitmap().compress(Bitmap.CompressFormat.PNG,100,outputStream);
			outputStream.close();
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			resizedBM.recycle();
		}
		return true;
	}
	/**
	 * Deletes the files in savepath's cache folder; any failure, such as listFiles returning null,
	 * is ignored.
	 */
	public void clearCache() 
	{
		//Delete files at cache directory
		try
		{
			String path = HandwritingActivity.getActivity().getSystemManager().getPreference().getString("savepath","");
			new File(path);
			File p = new File(path + "cache/");
			if(p.exists())
			{
				File[] files = p.listFiles();
				for(int i = 0; i < files.length; i++)
				{
					files[i].delete();
				}
			}
		}
		catch(Exception e)
		{

		}
	}
	/**
	 * A path ending in a separator makes the path itself the folder created: "/a/b/" creates /a/b,
	 * while "/a/b/c.png" also creates /a/b. A path with no separator makes substring throw, which
	 * the unzip methods catch.
	 */
	private static void _dirChecker(String dir) //creates the parent directory of the given path
	{ 
		String folderPath = dir.substring(0, dir.lastIndexOf(File.separator));
		File f = new File(folderPath);
		if(!f.exists()) f.mkdirs();
	}	
	/**
	 * Both paths are made canonical, so ".." parts and symbolic links are resolved before
	 * comparing. The separator is appended to base before the prefix test, so /sd/x does not
	 * accept /sd/x2/a. An empty folderPath stands for the current directory.
	 */
	private static boolean _isInsideFolder(String folderPath, String filePath) throws IOException //checks that the given path resolves inside the folder
	{
		String base = new File(folderPath.length() == 0 ? "." : folderPath).getCanonicalPath();
		String path = new File(filePath).getCanonicalPath();
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	/**
	 * Extracts each entry of zipFile into target with zip4j, reading entry names as euc-kr. pass
	 * is set only when the archive is encrypted and pass is non-null. Entries that resolve outside
	 * target are skipped, and any exception ends extraction silently, leaving entries already
	 * written in place.
	 */
	public static void unzip4J(String zipFile, String target, String pass)
	{
		try 
		{
			long sttime = System.currentTimeMillis();
			ZipFile zf = new ZipFile(zipFile);
			UnzipParameters up = new UnzipParameters();
			zf.setFileNameCharset("euc-kr");
			if(zf.isEncrypted() && pass != null) 
			{
				zf.setPassword(pass);
			}
			List fileHeaders = zf.getFileHeaders();
			for(int i = 0; fileHeaders != null && i < fileHeaders.size(); i++)
			{
				FileHeader fh = (FileHeader)fileHeaders.get(i);
				if(!_isInsideFolder(target, new File(target, fh.getFileName()).getPath())) continue;
				zf.extractFile(fh, target);
			}
			HandwritingActivity.LOG("Extract time : " + (System.currentTimeMillis() - sttime));
		}
		catch(Exception e)
		{

		}
	}
	/**
	 * Extracts zipFile into location with java.util.zip. Entry names are appended to location with
	 * no separator, so location has to end with one: "/a/b/" plus "c.png" writes /a/b/c.png, while
	 * "/a/b" would write /a/bc.png. baseDir is location up to and including its last separator,
	 * and every entry must resolve inside it.
	 */
	public static void unzip(String zipFile, String location)
	{ 
		if(zipFile == null || location == null) return;
		String zipPath = zipFile;
		InputStream zipIn = null;
		OutputStream entryOut = null;
		try  
		{ 
			String targetDir = location;
			_dirChecker(targetDir); 
			String baseDir = targetDir.substring(0, targetDir.lastIndexOf(File.separator) + 1);
			FileInputStream fin = new FileInputStream(zipPath); 
			zipIn = fin;
			BufferedInputStream bin = new BufferedInputStream(fin); 
			ZipInputStream zin = new ZipInputStream(bin); 
			ZipEntry ze = null; 
			while( (ze = zin.getNextEntry()) != null)
			{ 
				// Entries resolving outside baseDir are skipped before any folder or file is
				// created for them.
				if(!_isInsideFolder(baseDir, targetDir + ze.getName())) continue;
				HandwritingActivity.LOG("Unzipping " + targetDir + ze.getName()); 
				//create dir if required while unzipping  
				_dirChecker(targetDir + ze.getName());
				 	  
				// A directory entry ends in a separator, so the _dirChecker call above has already
				// created it and nothing more is written.
				if(!ze.isDirectory()) 
				{
					FileOutputStream fout = new FileOutputStream(targetDir + ze.getName()); 
					BufferedOutputStream bzout = new BufferedOutputStream(fout);   
					byte[] b = new byte[1024];
					// entryOut tracks the latest output file so that finally can close it if the
					// copy throws partway through.
					entryOut = fout;
					// read returns -1 at the end of the current entry, which ends the copy; each
					// pass writes only the n bytes actually read.
					for(int n; (n = (zin.read(b, 0, 1024) )) >= 0;) 
					{  
						bzout.write(b, 0, n);
					}
					bzout.close();  
					zin.closeEntry();
					fout.close(); 
				} 

			}    

			zin.close();
		}
		catch(Exception e)
		{
			HandwritingActivity.LOG("unzip error :",e);
		}
		finally
		{
			// These run even after an exception partway through an entry; closing a file stream
			// that is already closed has no effect.
			util.closeQuietly(entryOut);
			util.closeQuietly(zipIn);
		}
		
	}	/**
	 * Closing zin also closes the caller's stream.
	 */
	public static void unzip(InputStream zipFile, String location) 
	{  
		// Works like the path-based unzip, with the same bounds check; a null stream or location
		// returns at once.
		if(zipFile == null || location == null) return;
		try
		{
			String targetDir = location;
			_dirChecker(targetDir);
			String baseDir = targetDir.substring(0, targetDir.lastIndexOf(File.separator) + 1);
			BufferedInputStream bin = new BufferedInputStream(zipFile); 
			ZipInputStream zin = new ZipInputStream(bin); 
			ZipEntry ze = null; 
			while((ze = zin.getNextEntry()) != null)
			{ 
				if(!_isInsideFolder(baseDir, targetDir + ze.getName())) continue;
				HandwritingActivity.LOG("Unzipping " + targetDir + ze.getName()); 
				//create dir if required while unzipping  
				_dirChecker(targetDir + ze.getName());
				 	  
				if(!ze.isDirectory()) 
				{
					FileOutputStream fout = new FileOutputStream(targetDir + ze.getName()); 
					BufferedOutputStream bzout = new BufferedOutputStream(fout);   
					byte[] b = new byte[1024];
					for(int n; (n = (zin.read(b, 0, 1024) )) >= 0;) 
					{  
						bzout.write(b, 0, n);
					}
					bzout.close();  
					zin.closeEntry();
					fout.close(); 
				} 

			}    

			zin.close();
		}
		catch(Exception e)
		{
			HandwritingActivity.LOG("unzip error :",e);
		}
		
	} 
}
