/*
 * Records undo and redo snapshots of rectangular regions of drawing layers, and writes them to a
 * cache directory on a background thread. A shared buffer bitmap mirrors the active layer's
 * content as it was before the latest edit: setActivatedTo fills it, pushUndoStack crops the
 * edited rectangle from it into an UndoSequence and then copies the layer's new pixels back into
 * it. Every sequence is queued for the worker thread, which writes it as a PNG and frees its
 * bitmap. undo and redo wait for that queue to drain, reload the file, and paint it over the
 * layer.
 */
package com.hl.sketchtalk.managers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.components.BitmapWrapper;
import com.hl.sketchtalk.components.Layer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Vector;

public class UndoManager {

	Layer mActiveLayer;
	/**
	 * Ordered oldest first, so lastElement is the next step to undo; static, so every instance
	 * shares it.
	 */
	private static Vector<UndoSequence> mUndoStack;
	private static Vector<UndoSequence> mRedoStack;
	/**
	 * Holds the active layer's pre-edit pixels; it must match the canvas size, because crops are
	 * taken from it at layer coordinates.
	 */
	private static BitmapWrapper bufferBM = null;
	/**
	 * Filled by pushUndoStack and undo, and drained by the worker thread; a concurrent queue
	 * because both sides touch it.
	 */
	private static Queue<UndoSequence> mPendingUndoData;

	private static Canvas bufferBMCanvas;
	static Paint mClearPaint;

	public static int MAX_NUM_UNDO_BUFFER = 10;
	public static int MAX_NUM_UNDO_BUFFER_SIZE_BYTE = 10000000;
	/**
	 * Starts at 1, so a key of 0 marks a sequence whose area was empty.
	 */
	private static int SEQUENCEKEYACUM = 1;
	/**
	 * Approximate byte count of the stacked snapshots, at 4 bytes per ARGB_8888 pixel.
	 */
	public static int undoStackSize = 0;
	Thread undoBitmapGenerator;

	File mCachePath;

	public class UndoSequence {
		private BitmapWrapper bm = null;
		/**
		 * The ±1000000 values are the sentinels that isClipped and pushUndoStack treat as "no
		 * bounds".
		 */
		private int left = 1000000, right = -1000000, top = 1000000,
				bottom = -1000000;
		private File savedFilePath = null;
		/**
		 * Starts true, so undo and redo block on a new sequence until the worker has finished
		 * saveToFile for it.
		 */
		private volatile boolean isOnSaving = true;

		private Layer targetLayer;
		private int key;

		public UndoSequence(int left, int top, int right, int bottom, Layer l, BitmapWrapper source) {
			targetLayer = l;

			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;

			// Clamps the rectangle to the source; left and top stop at 0, right and bottom at the
			// source's width and height.
			this.left = this.left < 0 ? 0 : this.left;
			this.top = this.top < 0 ? 0 : this.top;
			this.right = this.right > source.getWidth() ? source.getWidth()
					: this.right;
			this.bottom = this.bottom > source.getHeight() ? source.getHeight()
					: this.bottom;

			int width = this.right - this.left;
			int height = this.bottom - this.top;
			if (width > 0 && height > 0) {

				key = SEQUENCEKEYACUM++;

				if (source != null && source.getWidth() > 0 && source.getHeight() > 0) {
					bm = new BitmapWrapper(source, this.left, this.top, width, height);
				}
			} else {
				// An empty area keeps key 0 and no bitmap, and its bounds widen to the whole
				// source.
				this.left = 0;
				this.top = 0;
				this.right = source.getWidth();
				this.bottom = source.getHeight();
			}
		}

		public Layer getTargetLayer() {
			return targetLayer;
		}

		public int getLayerKey() {
			return key;
		}

		public void destroy() {
			if (bm != null && bm.isUsable())
				bm.recycle();
			bm = null;
			if (savedFilePath != null) {
				savedFilePath.delete();
			}
		}

		/**
		 * Runs on the worker thread: it writes bm as a PNG named after key, then drops the
		 * in-memory bitmap, so only the file holds the pixels until loadBitmapFromFile.
		 */
		public void saveToFile() {
			try {
				isOnSaving = true;
				String filename = "undostack" + key + ".stundo";
				File savePath = new File(mCachePath, filename);
				FileOutputStream fo = new FileOutputStream(savePath);
				if (bm != null && bm.isUsable())
					bm.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, fo);
				fo.close();
				savedFilePath = savePath;
				bm.recycle();
				bm = null;
				HandwritingActivity.LOG(filename + " saved");
			} catch (Exception e) {

			}
			// Reached even after an exception, so a waiting undo or redo cannot block on this
			// sequence forever.
			isOnSaving = false;
		}

		/**
		 * Does nothing until a save has finished; it decodes the file back into bm and deletes the
		 * file, so it is read at most once.
		 */
		public void loadBitmapFromFile() {
			if (this.savedFilePath != null && !this.isOnSaving) {
				try {
					String filename = "undostack" + key + ".stundo";
					File savePath = new File(mCachePath, filename);
					bm = new BitmapWrapper(savePath.getPath());
					savedFilePath.delete();
					savedFilePath = null;
					HandwritingActivity.LOG(filename + " loaded");
				} catch (Exception e) {
				}
			}
		}

		/**
		 * True when every bound differs from its sentinel, which holds once the constructor has
		 * run.
		 */
		public boolean isClipped() {
			return left < 1000000 && right > -1000000
					&& top < 1000000 && bottom > -1000000;
		}
	}

	/**
	 * Requires an existing buffer; the new one starts fully cleared.
	 */
	public void resizeUndoBuffer(int width, int height) {
		bufferBM.recycle();
		bufferBM = new BitmapWrapper(width, height, Bitmap.Config.ARGB_8888);
		bufferBMCanvas = new Canvas(bufferBM.getBitmap());
		bufferBMCanvas.drawPaint(PenManager.CLEAR_PAINT);
	}

	public UndoManager(int width, int height) {

		// The stacks, queue and buffer are static and shared by every instance; they are created
		// only once, and a later instance resizes the buffer to its own canvas.
		if (mUndoStack == null)
			mUndoStack = new Vector<UndoManager.UndoSequence>();
		
		if (mRedoStack == null)
			mRedoStack = new Vector<UndoManager.UndoSequence>();

		if (mPendingUndoData == null)
			mPendingUndoData = new ConcurrentLinkedQueue<UndoManager.UndoSequence>();

		if (mClearPaint == null) {
			mClearPaint = new Paint();
			mClearPaint.setAntiAlias(true);
			mClearPaint.setFilterBitmap(true);
			Xfermode xmode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
			mClearPaint.setXfermode(xmode);
		}
		if (bufferBM == null) {
			bufferBM = new BitmapWrapper(width, height, Bitmap.Config.ARGB_8888);
			bufferBMCanvas = new Canvas(bufferBM.getBitmap());
			bufferBMCanvas.drawPaint(PenManager.CLEAR_PAINT);
		} else
			resizeUndoBuffer(width, height);

		String path = HandwritingActivity.getActivity().getSystemManager()
				.getPreference().getString("savepath", "");

		// The cache directory is the saved preference path with "cache/" appended, and it is
		// created if absent.
		File cache = new File(path + "cache/");
		if (!cache.exists()) {
			cache.mkdirs();
		}
		mCachePath = cache;
		
		// background worker that writes pending undo bitmaps to the cache directory
		undoBitmapGenerator = new Thread(new Runnable() {

			@Override
			public void run() {
				// Each instance starts its own worker, but all of them poll the same static queue;
				// the worker sleeps 100 ms when the queue is empty and ends when interrupted.
				while (!Thread.currentThread().isInterrupted()) {
					if (mPendingUndoData.size() > 0) {
						try {
							UndoSequence us = mPendingUndoData.poll();
							us.saveToFile();
						} catch (Exception e) {

						}
					} else {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							return;
						}
					}
				}
			}
		});
		undoBitmapGenerator.start();
	}

	/**
	 * Frees the buffer and every stacked sequence, deleting any cached files, then stops the
	 * worker.
	 */
	public void destroy() {
		
		if(bufferBM != null) {
			bufferBM.recycle();
			bufferBM = null;
		}
		
		for (int i = 0; i < mUndoStack.size(); i++) {
			mUndoStack.get(i).destroy();
		}
		for (int i = 0; i < mRedoStack.size(); i++) {
			mRedoStack.get(i).destroy();
		}
		if (undoBitmapGenerator != null)
			undoBitmapGenerator.interrupt();

		// Sequences the worker had not yet saved are destroyed here, so they release their
		// bitmaps.
		while (mPendingUndoData.size() > 0) {
			UndoSequence us = mPendingUndoData.poll();
			us.destroy();
		}

		mUndoStack.clear();
		mRedoStack.clear();
	}

	public static Vector<UndoSequence> getUndoStack() {
		return mUndoStack;
	}

	public static BitmapWrapper getBitmap() {
		return bufferBM;
	}

	public static Canvas getCanvas() {
		return bufferBMCanvas;
	}

	/**
	 * Empties only the undo stack and resets the byte count; the redo stack is left as it is.
	 */
	public static void initializeUndoStack() {
		if (mUndoStack != null) {
			for (int i = 0; i < mUndoStack.size(); i++) {
				mUndoStack.get(i).destroy();
			}
			mUndoStack.clear();
			System.gc();
			UndoManager.undoStackSize = 0;
		}
	}

	/**
	 * Copies the layer into the buffer, so that the next pushUndoStack captures this layer's
	 * pre-edit state; the call is ignored if the layer or the buffer is missing.
	 */
	public void setActivatedTo(Layer l) {

		if (bufferBM != null && bufferBMCanvas != null && l != null && l.getBitmapWrapper() != null) {
			mActiveLayer = l;
			bufferBMCanvas.drawPaint(PenManager.CLEAR_PAINT);
			bufferBMCanvas.drawBitmap(mActiveLayer.getBitmapWrapper().getBitmap(), 0, 0, null);
		}
	}
	
	public void clearBuffer() {
		bufferBM.getBitmap().eraseColor(0);
	}

	/**
	 * Call this after drawing into the active layer, with the stroke's bounding box; the crop
	 * comes from the buffer, which still holds the old pixels.
	 */
	public void pushUndoStack(int left, int top, int right, int bottom) throws Exception {
		
		if(mActiveLayer != null) {
			// Sentinel bounds mean nothing was drawn, so no entry is recorded.
			if (left >= 1000000 || top >= 1000000
					|| right <= -1000000 || bottom <= -1000000) {
				return;
			} else {
				left = left < 0 ? 0 : left;
				top = top < 0 ? 0 : top;
	
				// Clamps to the last pixel index, for example right 1200 on a 1080-wide buffer
				// becomes 1079.
				right = right >= bufferBM.getBitmap().getWidth() ? bufferBM
						.getBitmap().getWidth() - 1 : right;
				bottom = bottom >= bufferBM.getBitmap().getHeight() ? bufferBM
						.getBitmap().getHeight() - 1 : bottom;
			}
			
			if (HandwritingActivity.getActivity().getSystemManager().getAuthCode() != 1) {
				// Two full ARGB frames, for example 1000×800×4×2 = 6,400,000 bytes.
				int maxBufSize = (LayerManager.CANVAS_HEIGHT * LayerManager.CANVAS_WIDTH * 4 * 2);
				
				MAX_NUM_UNDO_BUFFER_SIZE_BYTE = maxBufSize;
				
				// In this branch the stack is capped at 8 entries; the oldest is destroyed before
				// a new one is added.
				if (mUndoStack.size() < 8) {
					// Grows the box by one pixel on each side, then the constructor clamps it
					// again; for example a stroke from x=10 to x=20 is saved as x=9 to x=21, 12
					// pixels wide.
					UndoSequence um = new UndoSequence(left - 1, top - 1, right + 1, bottom + 1, mActiveLayer, bufferBM);
					mPendingUndoData.add(um);
					mUndoStack.add(um);
					// A 100×50 box adds 20,000 bytes.
					undoStackSize += (right - left) * (bottom - top) * 4;
				} else {
					if (mUndoStack.size() > 7) {
						UndoSequence obm = mUndoStack.firstElement();
						mUndoStack.remove(obm);
						obm.destroy();
					}
					UndoSequence um = new UndoSequence(left - 1, top - 1, right + 1, bottom + 1, mActiveLayer, bufferBM);
					mPendingUndoData.add(um);
					mUndoStack.add(um);
					undoStackSize += (right - left) * (bottom - top) * 4;
				}
				// Refreshes the buffer from the layer over the same box, so it again mirrors the
				// layer for the next edit.
				Rect source = new Rect(left, top, right, bottom);
				bufferBMCanvas.drawRect(left, top, right, bottom, PenManager.CLEAR_PAINT);
				bufferBMCanvas.drawBitmap(mActiveLayer.getBitmapWrapper().getBitmap(), source, source, null);
			} else {
				UndoSequence um = new UndoSequence(left - 1, top - 1, right + 1, bottom + 1, mActiveLayer, bufferBM);
				mPendingUndoData.add(um);
				mUndoStack.add(um);
				undoStackSize += (right - left) * (bottom - top) * 4;
				Rect source = new Rect(left, top, right, bottom);
				bufferBMCanvas.drawRect(left, top, right, bottom, PenManager.CLEAR_PAINT);
				bufferBMCanvas.drawBitmap(mActiveLayer.getBitmapWrapper().getBitmap(), source, source, null);
			}
		}
	}

	/**
	 * Restores the most recent snapshot onto its layer, after first saving that layer's current
	 * pixels in the same box as a redo entry.
	 */
	public void undo(Vector<Layer> layers) {
		// return if there is nothing to undo
		if (layers == null || mUndoStack == null || mUndoStack.size() == 0 || bufferBMCanvas == null)
			return;

		UndoSequence u = mUndoStack.lastElement();

		// return if the undo sequence is null
		if (u == null) {
			return;
		}

		Layer targetLayer = u.getTargetLayer();
		
		if(mActiveLayer != targetLayer) {			
			HandwritingActivity.getActivity().getCanvasManager().getLayerManager().relayoutLayerList(targetLayer.getLayerID());
		}

		if (targetLayer != null) {

			HandwritingActivity.LOG("num undo : " + mUndoStack.size());

			// Blocks the caller in 100 ms steps until the worker has drained the queue and
			// finished saving u, so the file exists for loadBitmapFromFile.
			while (mPendingUndoData.size() > 0 || u.isOnSaving) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}

			u.loadBitmapFromFile();

			int maxBufSize = (LayerManager.CANVAS_HEIGHT
					* LayerManager.CANVAS_WIDTH * 4 * 2);
			
			MAX_NUM_UNDO_BUFFER_SIZE_BYTE = maxBufSize;

			// Snapshots the layer's current content over u's box before it is overwritten, so that
			// redo can put it back.
			if (mUndoStack.size() < 8) {
				UndoSequence um = new UndoSequence(u.left, u.top, u.right, u.bottom, u.targetLayer, u.targetLayer.getBitmapWrapper());
				mPendingUndoData.add(um);
				mRedoStack.add(um);
			} else {
				UndoSequence um = new UndoSequence(u.left, u.top, u.right, u.bottom, u.targetLayer, u.targetLayer.getBitmapWrapper());
				mPendingUndoData.add(um);
				mRedoStack.add(um);
			}

			if (targetLayer != null && targetLayer.getBitmapWrapper() != null
					&& targetLayer.getCanvas() != null && u.bm != null) {

				// Clears the box first, so transparent pixels in the snapshot replace the strokes
				// rather than blend over them.
				targetLayer.getCanvas().drawRect(u.left, u.top, u.right, u.bottom, mClearPaint);

				// draw the undo image
				if (u.bm != null && u.bm.isUsable())
					targetLayer.getCanvas().drawBitmap(u.bm.getBitmap(), u.left, u.top, null);

				if (targetLayer == SystemManager.mActiveLayer && bufferBMCanvas != null && u.bm != null) {
					bufferBMCanvas.drawRect(u.left, u.top, u.right, u.bottom, mClearPaint);
					bufferBMCanvas.drawBitmap(u.bm.getBitmap(), u.left, u.top, null);
				}
			
				// invalidate is for the UI thread; postInvalidate schedules a redraw from any
				// other thread.
				if(HandwritingActivity.UI_THREAD == Thread.currentThread()) {
					targetLayer.getImageView().invalidate();
				} else {
					targetLayer.getImageView().postInvalidate();
				}
			}

			// Subtracts the size of the snapshot bitmap, which includes the one-pixel margin.
			if (u.bm != null) {
				undoStackSize -= (u.bm.getBitmap().getWidth()
						* u.bm.getBitmap().getHeight() * 4);
							
				u.bm.recycle();
				u.bm = null;
			}

			mUndoStack.remove(u);
		}
	}

	/**
	 * Reapplies the latest redo entry, and records the layer's pre-redo content as a new undo
	 * entry.
	 */
	public void redo(Vector<Layer> layers) {
		// return if there is nothing to redo

		if (layers == null || mRedoStack == null || mRedoStack.size() == 0
				|| bufferBMCanvas == null)
			return;

		UndoSequence u = mRedoStack.lastElement();

		// return if the redo sequence is null
		if (u == null) {
			return;
		}

		Layer targetLayer = u.getTargetLayer();

		if (targetLayer != null) {
			while (mPendingUndoData.size() > 0 || u.isOnSaving) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
			u.loadBitmapFromFile();

			HandwritingActivity.LOG("num redo : " + mRedoStack.size());

			if (targetLayer != null && targetLayer.getBitmapWrapper() != null && targetLayer.getCanvas() != null && u.bm != null) {
				// Loads the target layer into the buffer before painting, so that pushUndoStack
				// below crops the pre-redo pixels; the previous active layer is restored
				// afterwards.
				Layer prevActive = mActiveLayer;
				if (prevActive != targetLayer)
					setActivatedTo(targetLayer);
				targetLayer.getCanvas().drawRect(u.left, u.top, u.right, u.bottom, mClearPaint);
				targetLayer.getCanvas().drawBitmap(u.bm.getBitmap(), u.left, u.top, null);
				
				try {
					pushUndoStack(u.left, u.top, u.right, u.bottom);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (prevActive != targetLayer)
					setActivatedTo(prevActive);

				if (targetLayer == SystemManager.mActiveLayer && bufferBMCanvas != null && u.bm != null) {
					bufferBMCanvas.drawRect(u.left, u.top, u.right, u.bottom, mClearPaint);
					bufferBMCanvas.drawBitmap(u.bm.getBitmap(), u.left, u.top, null);
				}
				
				targetLayer.getImageView().invalidate();
			}

			if (u.bm != null) {
				u.bm.recycle();
				u.bm = null;
			}

			mRedoStack.remove(u);
		}
	}

	public void clearRedo() {
		mRedoStack.clear();
	}
}
