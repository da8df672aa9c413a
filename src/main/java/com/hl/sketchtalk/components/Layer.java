/*
 * Holds one drawing layer as a full-size ARGB bitmap with its Canvas, shown through an image view
 * inside the shared canvas container, plus a 50x50 thumbnail. Activating reloads the bitmap from a
 * cache file if it was freed and starts a backup into the "Backup/" folder under the saved path.
 * Deactivating writes the bitmap to a PNG cache file and recycles it to free memory. Two handlers
 * repeat work every 5000 ms: a thumbnail refresh that acts only while active, and a backup that
 * reschedules only while active. Storing and backing up lock the same layer instance, and destroy
 * removes this layer's undo entries and deletes its cache and backup files.
 */
package com.hl.sketchtalk.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.managers.PenManager;
import com.hl.sketchtalk.managers.UndoManager;
import com.hl.sketchtalk.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class Layer {
	/**
	 * Counts per process and only numbers display names; it restarts at 0 on each launch, unlike
	 * the persisted mLayerID.
	 */
	static int LAYER_ID_ACUM = 0;
	public static final File CACHING_DIRECTORY = new File(Environment.getExternalStorageDirectory(),".SketchTalkCache");
	private static ByteBuffer BYTE_BUFFER = null;
	
	//data
	boolean mbIsActive = false;
	/**
	 * Last backup PNG written for this layer; deleteAutoSavedFile removes it.
	 */
	File mAutoSavedPath = null;
	//save	
	Handler mAutoSaveHandler = new Handler();
	Runnable mAutoSaveRunnable = null;
	
	int mLayerID;
	private static final boolean MODE_RAW = false;
	/**
	 * True while the bitmap holds changes not yet in the cache file; starts true so the first
	 * deactivate writes one, and is cleared only after a successful store.
	 */
	private boolean mNeedStoreToFile = true;
	/**
	 * Cache file that holds the layer as PNG while its bitmap is recycled.
	 */
	File mStoredPath = null;
	// bitmap 관련
	ImgViewTouch mImageView;
	BitmapWrapper mCanvasBitmap;
	Canvas mCanvasCanvas;	
	BitmapWrapper mPreviewBitmap;
	Canvas mPreviewCanvas;
	
	int mAlpha;
	private String mLayerName;
	int mWidth, mHeight;
	
	// view controller
	ImageView mVisibleIcon;
	TextView mLayerNameTextView;
	ViewGroup mLayerInfo;
	ImageView mLayerPreview;
	
	// view containers
	FrameLayout mCanvasLayout;
	// long clicker
	View.OnLongClickListener mLongClickListener;
	public void setLongClickListener(View.OnLongClickListener longClickListener)
	{
		mLongClickListener=longClickListener;
	}
	/**
	 * mLayerInfo is assigned in setControllers, so call that first; nothing happens when no
	 * listener was set.
	 */
	public void enableLongClickListener()
	{
		if(mLongClickListener!=null)
		{
			mLayerInfo.setOnLongClickListener(mLongClickListener);
			
		}
	}
	public TextView getLayerNameTextView()
	{
		return mLayerNameTextView;
	}
	public ViewGroup getLayerInfoViewGroup()
	{
		return mLayerInfo;
	}
	
	/**
	 * 	Layer 를 Active 합니다.
	 */
	public void activate()
	{
		// The backup scheduled below repeats after 5000 ms only if mbIsActive is true by then,
		// which the next line sets.
		restoreFromFile();
		autoSaveForBackup();
		mbIsActive = true;
	}
	/**
	 * 	Layer 를 Inactive 합니다. 레이어별 원본 png 파일을 저장합니다. png 로 변환후 레이어 비트맵은 해제됩니다.
	 */
	public void deactivate()
	{
		
		// Cleared before the bitmap is recycled so the preview loop skips it and the backup loop
		// stops rescheduling.
		mbIsActive=false;
		storeToFileAndKillBitmap();
		
	}
	
	public Layer(Context ctx, int width, int height, FrameLayout canvasContainer) {
	
		// IDs persist across runs: a stored 7 gives this layer 7 and leaves 8 for the next; the ID
		// goes into cache and backup file names.
		mLayerID = HandwritingActivity.getActivity().getSystemManager().getPreference().getInt("LAYERIDACUM",0);
		
		HandwritingActivity.getActivity().getSystemManager().getPreferenceEditor().putInt("LAYERIDACUM", mLayerID+1);
		HandwritingActivity.getActivity().getSystemManager().getPreferenceEditor().commit();
		mAlpha = 255;
		// The name counter is separate from mLayerID, so "Layer 0" can belong to a layer whose ID
		// is 7.
		mLayerName = ctx.getResources().getString(R.string.layer) + " "
				+ LAYER_ID_ACUM++;
		mWidth = width;
		mHeight = height;

		mImageView = new ImgViewTouch(ctx);

		mCanvasBitmap = new BitmapWrapper(width, height, Bitmap.Config.ARGB_8888);
		mCanvasCanvas = new Canvas(mCanvasBitmap.getBitmap());

		mImageView.setImageBitmap(mCanvasBitmap.getBitmap());
		mPreviewBitmap = new BitmapWrapper(50, 50, Bitmap.Config.ARGB_8888);
		mPreviewCanvas = new Canvas(mPreviewBitmap.getBitmap());

		// Clears the new bitmap to fully transparent.
		mCanvasCanvas.drawPaint(PenManager.CLEAR_PAINT);

		mCanvasLayout = canvasContainer;
	}

	public void setControllers(ImageView visible, TextView name,
			ViewGroup layerInfo, ImageView layerPreview) {
		mVisibleIcon = visible;
		mLayerNameTextView = name;
		mLayerInfo = layerInfo;
		mLayerPreview = layerPreview;
		mLayerPreview.setImageBitmap(mPreviewBitmap.getBitmap());
		previewUpdateHandler=new Handler();
		// Starts the thumbnail loop; nothing refreshes the thumbnail automatically until this
		// runs.
		updatePreviewAutomatic();
	}
	
	Handler previewUpdateHandler;
	Runnable previewUpdateRunnable;
	/**
	 * One runnable is built once and reused; each run posts itself again 5000 ms later, so the
	 * loop lasts until destroy removes the callback, refreshing only while the layer is active.
	 */
	private void updatePreviewAutomatic()
	{
		if(previewUpdateRunnable==null)
		{
			previewUpdateRunnable=new Runnable(){
				@Override
				public void run() {
					if(mLayerPreview!=null && mbIsActive)
					{
						updatePreviewImage(mCanvasBitmap);
						mLayerPreview.postInvalidate();
						
						
					}
					updatePreviewAutomatic();
					
				}
				
			};
		}
		previewUpdateHandler.postDelayed(previewUpdateRunnable, 5000);
	}

	public void updatePreviewImage(BitmapWrapper source) {
		if(source!=null && source.isUsable())
		{
			Paint pa=new Paint();
			pa.setAntiAlias(true);
			mPreviewCanvas.drawPaint(PenManager.CLEAR_PAINT);
			// Scales the whole source into the 50x50 rect without keeping aspect ratio, so a
			// 1080x1920 layer becomes 50x50.
			mPreviewCanvas
					.drawBitmap(source.getBitmap(), new Rect(0, 0, source
							.getWidth(), source.getHeight()), new Rect(0, 0,
							mPreviewBitmap.getWidth(), mPreviewBitmap
									.getHeight()), pa);
		}
	}

	public BitmapWrapper getBitmapWrapper() {
		return mCanvasBitmap;
	}

	public Canvas getCanvas() {
		return mCanvasCanvas;
	}

	public int getLayerID() {
		return mLayerID;
	}

	public ImgViewTouch getImageView() {
		return mImageView;
	}

	public void setAlpha(int alpha) {
		mAlpha = alpha;
		mImageView.setAlpha(alpha);
	}

	public int getAlpha() {
		return mAlpha;
	}

	public void setLayerName(String layerName) {
		mLayerName = new String(layerName);
	}

	public String getLayerName() {
		return mLayerName;
	}

	/**
	 * Stretches bm over the whole layer and draws it onto the undo canvas too, so the undo base
	 * matches; drawing is skipped when the layer bitmap isn't writable, but bm is still recycled
	 * if requested.
	 */
	public void drawBitmapFullForInit(BitmapWrapper bm, boolean shouldRecycle) {
		if (bm != null && bm.isUsable()) {

			Rect source = new Rect(0, 0, bm.getWidth(), bm.getHeight());
			if (mCanvasBitmap.isWritable()) {
				Rect target = new Rect(0, 0, mCanvasBitmap.getBitmap()
						.getWidth(), mCanvasBitmap.getBitmap().getHeight());
				mCanvasCanvas.drawBitmap(bm.getBitmap(), source, target, null);
				UndoManager.getCanvas().drawBitmap(bm.getBitmap(), source,
						target, null);
			}
			if (shouldRecycle) {
				bm.recycle();
			}
		}
	}

	public void setVisible(boolean visible) {

		if (visible) {
			mImageView.setVisibility(View.VISIBLE);
		} else {
			mImageView.setVisibility(View.GONE);
		}
		// invalidate may be called only on the UI thread; other threads go through postInvalidate.
		if (HandwritingActivity.UI_THREAD == Thread.currentThread()) {
			mCanvasLayout.invalidate();
		} else {
			mCanvasLayout.postInvalidate();
		}
	}

	public boolean isVisible() {
		return (mImageView.getVisibility() == View.VISIBLE);
	}

	public void destroy() {
		// Removes every undo entry targeting this layer; i-- undoes the index shift after remove,
		// so with matches at 2 and 3 the entry moved into 2 is checked next.
		for (int i = 0; i < UndoManager.getUndoStack().size(); i++) {
			if (UndoManager.getUndoStack().get(i).getTargetLayer() == this) {
				UndoManager.UndoSequence us = (UndoManager.getUndoStack()
						.get(i));
				us.destroy();
				UndoManager.getUndoStack().remove(i);
				i--;
			}
		}
		if (previewUpdateHandler != null) {
			previewUpdateHandler.removeCallbacks(previewUpdateRunnable);
		}

		mCanvasLayout.removeView(mImageView);

		if (mCanvasBitmap != null && mCanvasBitmap.isUsable()) {
			mCanvasBitmap.recycle();
			mCanvasBitmap = null;
		}
		if (mStoredPath != null && mStoredPath.exists()) {
			mStoredPath.delete();
		}
		if (mLayerPreview != null) {
			mLayerPreview.setImageBitmap(null);
		}
		if (mPreviewBitmap != null && mPreviewBitmap.isUsable()) {
			mPreviewBitmap.recycle();
		}
		System.gc();
		Runtime.getRuntime().gc();

		// Runs on its own thread, so the file may still exist when destroy returns.
		deleteAutoSavedFile();

	}

	public void deleteAutoSavedFile() {
		Thread autoSavedDeleter = new Thread(new Runnable() {

			@Override
			public void run() {

				if (mAutoSavedPath != null && mAutoSavedPath.exists()) {
					mAutoSavedPath.delete();
				}

			}

		});
		autoSavedDeleter.start();
	}

	/**
	 * 백업 작업을 스레드에서 준비하고, 활성 상태인 동안 5초마다 다시 예약합니다.
	 * 백업 Runnable 은 백그라운드 스레드에서 실행됩니다.
	 */
	public void autoSaveForBackup() {
		Thread autoSave = new Thread(new Runnable() {

			@Override
			public void run() {

				new Runnable() {

					@Override
					public void run() {
						// Skips the backup while the app is not active.
						if (!HandwritingActivity.APP_ACTIVE) {
							return;
						}
						HandwritingActivity.LOG("start autosave");
						int layerOrder = 0;
						// Index of this layer in the layer list, or 0 if not found; it prefixes
						// the backup name, e.g. "2_layer_15.png".
						for (int i = 0; i < HandwritingActivity.getActivity()
								.getCanvasManager().getLayerManager()
								.getLayers().size(); i++) {
							Layer layer = HandwritingActivity.getActivity()
									.getCanvasManager().getLayerManager()
									.getLayers().get(i);
							if (layer == Layer.this) {
								layerOrder = i;
								break;
							}
						}
						synchronized (Layer.this) {
						FileOutputStream fo = null;
						try {
							String path = HandwritingActivity.getActivity()
									.getSystemManager().getPreference()
									.getString("savepath", "");
							// An inactive layer with a cache file is copied as is instead of being
							// re-encoded; a missing "savepath" leaves "Backup/" as a relative
							// path.
							if (!mbIsActive && mStoredPath != null
									&& mStoredPath.exists()) {
								// 비활성 레이어는 캐시 파일을 백업 위치로 복사한다.
								String nfilename = layerOrder + "_layer_" + mLayerID
										+ ".png";
								mAutoSavedPath = new File(path + "Backup/"
										+ nfilename);
								util.copy(mStoredPath, mAutoSavedPath);

							} else if (mCanvasBitmap != null
									&& mCanvasBitmap.isUsable()) {
								// Bitmap가 usable하다면,
								String filename = layerOrder + "_layer_" + mLayerID
										+ ".tmp";
								File f = new File(path + "Backup/" + filename);

								HandwritingActivity.LOG("Backup : "
										+ f.getPath());
								fo = new FileOutputStream(f);
								// tmp 파일에 png 로 저장한 뒤 png 이름으로 바꾼다.
								mCanvasBitmap.getBitmap()
										.compress(Bitmap.CompressFormat.PNG, 100, fo);
								String nfilename = layerOrder + "_layer_" + mLayerID
										+ ".png";
								mAutoSavedPath = new File(path + "Backup/"
										+ nfilename);

								if (f.exists()) {
									f.renameTo(mAutoSavedPath);
								}

							}
						} catch (Exception e) {
							HandwritingActivity.LOG("Autosave error");

						} finally {
							if (fo != null) {
								try {
									fo.close(); // 스트림 닫기
								} catch (Exception e) {
								}
							}
						}
						}
					}
				}.run();

			}

		});
		autoSave.start();
		// Built once so removeCallbacks below can find the pending post and only one backup stays
		// scheduled.
		if (mAutoSaveRunnable == null) {
			mAutoSaveRunnable = new Runnable() {

				@Override
				public void run() {
					// Each repeat starts a fresh backup thread and schedules the next one.
					if (mbIsActive)
						autoSaveForBackup();
				}

			};
		}
		// 중복 예약을 막기 위해 기존 콜백을 제거한다.
		mAutoSaveHandler.removeCallbacks(mAutoSaveRunnable);
		mAutoSaveHandler.postDelayed(mAutoSaveRunnable, 5000);
	}

	public void setNeedStoreToFile() {
		mNeedStoreToFile = true;
	}

	public File getStoredPath() {
		return mStoredPath;
	}

	/**
	 * Locks this layer, the same lock the backup thread takes, so encoding and recycling don't
	 * overlap a backup.
	 */
	private synchronized void storeToFileAndKillBitmap() {
		// if write mode
		if (mNeedStoreToFile) {
			if (mCanvasBitmap != null && mCanvasBitmap.isUsable()) {
				if (!CACHING_DIRECTORY.exists()) {
					CACHING_DIRECTORY.mkdir();
				}
				File oldStoredPath = mStoredPath;
				// Each store writes a new file named by the MD5 of the current time joined with
				// the layer ID; the previous file is deleted only after this one is written.
				mStoredPath = new File(CACHING_DIRECTORY, util.getMD5Hash(""
						+ System.currentTimeMillis() + getLayerID())
						+ ".stcache");
				try {
					FileOutputStream fos = new FileOutputStream(mStoredPath);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					long sttime = System.currentTimeMillis();
					// 오른쪽 최하단의 픽셀을 읽는다.
					int pixelColor = mCanvasBitmap.getBitmap().getPixel(
							mCanvasBitmap.getWidth() - 1,
							mCanvasBitmap.getHeight() - 1);
					// Only an opaque bottom-right pixel changes: 0xFFFFFFFF becomes 0xFEFFFFFF,
					// its colour kept, and the change is written into the bitmap before encoding.
					if ((Color.alpha(pixelColor)) == 255) { // 알파값이 255일 경우만,
						pixelColor = Color.argb(
								Color.alpha(pixelColor) - 1, // 알파값을 변경해준다.
								Color.red(pixelColor),
								Color.green(pixelColor),
								Color.blue(pixelColor)); // 색깔은 그대로
					}
					// 바뀐 색깔이 적용된 픽셀을 적용시킨다.
					mCanvasBitmap.getBitmap().setPixel(
							mCanvasBitmap.getWidth() - 1,
							mCanvasBitmap.getHeight() - 1, pixelColor);
					mCanvasBitmap.getBitmap().compress(Bitmap.CompressFormat.PNG,
							100, bos);
					HandwritingActivity.LOG("encoding time : "
							+ (System.currentTimeMillis() - sttime));
					bos.close();
					fos.close();

					// The view drops the bitmap before it is recycled so it never draws a recycled
					// bitmap.
					mImageView.setImageBitmap(null);
					mImageView.postInvalidate();
					mCanvasCanvas = null;
					mCanvasBitmap.recycle();
					mCanvasBitmap = null;
					mImageView.postInvalidate();
					mNeedStoreToFile = false;
					if (oldStoredPath != null && !oldStoredPath.equals(mStoredPath)) {
						oldStoredPath.delete();
					}

				} catch (Exception e) {
					HandwritingActivity.LOG("storing exception");
				}
			}
		}
		// else if canvas bitmap exist
		else {
			// Nothing changed since the last store: keep the existing cache file and only free the
			// bitmap.
			mImageView.setImageBitmap(null);
			mImageView.postInvalidate();
			mCanvasCanvas = null;
			if (mCanvasBitmap != null && mCanvasBitmap.isUsable()) {
				mCanvasBitmap.recycle();
				mCanvasBitmap = null;
			}
		}
	}

	private void restoreFromFile() {
		// Reloads only when a cache file exists and the bitmap is absent or recycled; a layer
		// never stored keeps its current bitmap.
		if (mStoredPath != null && mStoredPath.exists()
				&& (mCanvasBitmap == null || !mCanvasBitmap.isUsable())) {
			long sttime = System.currentTimeMillis();
			mCanvasBitmap = new BitmapWrapper(mStoredPath.getPath());
			mCanvasCanvas = new Canvas(mCanvasBitmap.getBitmap());
			mImageView.setImageBitmap(mCanvasBitmap.getBitmap());
			mImageView.postInvalidate();

			HandwritingActivity.LOG("decoding time : "
					+ (System.currentTimeMillis() - sttime));
		}

	}
}
