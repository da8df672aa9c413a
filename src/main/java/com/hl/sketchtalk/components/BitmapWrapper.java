/*
 * Keeps a static registry of every wrapper that ends up holding a bitmap, so all of them can be
 * recycled at once or logged. Each constructor creates, crops, scales or decodes a bitmap. Decoded
 * bitmaps that come back immutable are replaced by a mutable ARGB_8888 copy. recycle() frees one
 * bitmap and unregisters its wrapper. destroyAllBitmaps() frees every registered bitmap and
 * empties the registry. showStatus() starts a self-repeating log of the registry on a Handler.
 */
package com.hl.sketchtalk.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;

import com.hl.sketchtalk.HandwritingActivity;

import java.io.InputStream;
import java.nio.Buffer;
import java.util.Vector;

public class BitmapWrapper {
	/**
	 * Shared by all wrappers. Entries leave only through recycle() or destroyAllBitmaps(), so a
	 * wrapper that is simply dropped keeps its bitmap reachable from here.
	 */
	protected static Vector<BitmapWrapper> mBitmaps;
	protected Bitmap mBitmap;
	protected StackTraceElement[] mCallStack;
	
	static {
		BitmapWrapper.mBitmaps = new Vector<BitmapWrapper>();
	}
	
	public BitmapWrapper(Bitmap bitmap) {
		this.mBitmap = bitmap;
		if (this.mBitmap != null) {
			BitmapWrapper.mBitmaps.add(this);
		}
	}

	public BitmapWrapper(Buffer buf, int w, int h) {
		this.mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		this.mBitmap.copyPixelsFromBuffer(buf);
		if (this.mBitmap != null) {
			BitmapWrapper.mBitmaps.add(this);
		}
	}

	public BitmapWrapper(int w, int h, Bitmap.Config c) {
		this.mBitmap = Bitmap.createBitmap(w, h, c);
		if (this.mBitmap != null) {
			BitmapWrapper.mBitmaps.add(this);
		}
	}
	
	/**
	 * When the requested region covers the whole of origin, Android may return origin itself, and
	 * recycling this wrapper then also recycles origin.
	 */
	public BitmapWrapper(Bitmap origin, int x, int y, int w, int h) {
		this.mBitmap = Bitmap.createBitmap(origin, x, y, w, h);
		if (this.mBitmap != null) {
			BitmapWrapper.mBitmaps.add(this);
		}
	}

	public BitmapWrapper(BitmapWrapper origin, int x, int y, int w, int h) {
		this.mBitmap = Bitmap.createBitmap(origin.getBitmap(), x, y, w, h);
		BitmapWrapper.mBitmaps.add(this);
	}

	public BitmapWrapper(String filePath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// inMutable exists only from API 11 on. Below that, the decoder returns an immutable
		// bitmap and the copy step below supplies mutability.
		if (Build.VERSION.SDK_INT >= 11) {
			opt.inMutable = true;
		}
		this.mBitmap = BitmapFactory.decodeFile(filePath, opt);
		// If the bitmap is still immutable, it is copied to a mutable ARGB_8888 bitmap and the
		// decoded one is recycled, so callers can always draw into a decoded result. A failed
		// decode leaves mBitmap null and the wrapper unregistered.
		if (this.mBitmap != null && !this.mBitmap.isMutable()) {
			Bitmap newBitmap = this.mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			this.mBitmap.recycle();
			this.mBitmap = newBitmap;
		}
		if (this.mBitmap != null) {
			BitmapWrapper.mBitmaps.add(this);
		}
	}

	public BitmapWrapper(String filePath, BitmapFactory.Options opt) {
		// The caller's Options object is changed in place: inMutable stays true after this
		// constructor returns.
		if (Build.VERSION.SDK_INT >= 11) {
			opt.inMutable = true;
		}
		this.mBitmap = BitmapFactory.decodeFile(filePath, opt);
		if (this.mBitmap != null && !this.mBitmap.isMutable()) {
			Bitmap newBitmap = this.mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			this.mBitmap.recycle();
			this.mBitmap = newBitmap;
		}
		if (this.mBitmap != null) {
			BitmapWrapper.mBitmaps.add(this);
		}
	}

	public BitmapWrapper(InputStream inputStream) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT >= 11) {
			opt.inMutable = true;
		}
		this.mBitmap = BitmapFactory.decodeStream(inputStream, null, opt);
		if (this.mBitmap != null && !this.mBitmap.isMutable()) {
			Bitmap newBitmap = this.mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			this.mBitmap.recycle();
			this.mBitmap = newBitmap;
		}
		if (this.mBitmap != null) {
			BitmapWrapper.mBitmaps.add(this);
		}
	}

	public BitmapWrapper(InputStream inputStream, Rect padding, BitmapFactory.Options opt) {
		if (Build.VERSION.SDK_INT >= 11) {
			opt.inMutable = true;
		}
		// decodeStream fills padding with the image's nine-patch padding when it has one.
		this.mBitmap = BitmapFactory.decodeStream(inputStream, padding, opt);
		if (this.mBitmap != null && !this.mBitmap.isMutable()) {
			Bitmap newBitmap = this.mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			this.mBitmap.recycle();
			this.mBitmap = newBitmap;
		}
		if (this.mBitmap != null) {
			BitmapWrapper.mBitmaps.add(this);
		}
	}

	/**
	 * When dstWidth and dstHeight equal origin's size, Android may hand back origin itself, so
	 * recycling this wrapper can recycle origin too.
	 */
	public BitmapWrapper(Bitmap origin, int dstWidth, int dstHeight, boolean filter) {
		this.mBitmap = Bitmap.createScaledBitmap(origin, dstWidth, dstHeight, filter);
		if (this.mBitmap != null) {
			BitmapWrapper.mBitmaps.add(this);
		}
	}

	public BitmapWrapper(BitmapWrapper origin, int dstWidth, int dstHeight, boolean filter) {
		this.mBitmap = Bitmap.createScaledBitmap(origin.getBitmap(), dstWidth, dstHeight, filter);
		if (this.mBitmap != null) {
			BitmapWrapper.mBitmaps.add(this);
		}
	}

	public BitmapWrapper(Resources res, int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT >= 11) {
			opt.inMutable = true;
		}
		this.mBitmap = BitmapFactory.decodeResource(res, id, opt);
		if (!this.mBitmap.isMutable()) {
			Bitmap newBitmap = this.mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			this.mBitmap.recycle();
			this.mBitmap = newBitmap;
		}
		if (this.mBitmap != null) {
			BitmapWrapper.mBitmaps.add(this);
		}
	}

	public static void destroyAllBitmaps() {
		// Walks backwards because recycle() removes the wrapper from the vector. Going forwards
		// would shift later entries down and skip every other one.
		for (int i=BitmapWrapper.mBitmaps.size()-1;i>=0;i--) {
			BitmapWrapper b = BitmapWrapper.mBitmaps.get(i);
			if (b != null && b.isUsable()) {
				b.recycle();
			}
		}
		// Also drops entries whose bitmap was null or recycled without going through recycle().
		BitmapWrapper.mBitmaps.clear();
	}

	public Bitmap getBitmap() {
		return this.mBitmap;
	}

	public int getWidth() {
		return this.mBitmap.getWidth();
	}
	
	public int getHeight() {
		return this.mBitmap.getHeight();
	}

	public boolean isUsable() {
		return (this.mBitmap != null && this.mBitmap.isRecycled() == false);
	}
	
	public boolean isWritable() {
		return (this.isUsable() && this.mBitmap.isMutable());
	}
	
	/**
	 * Safe to call twice: the second call finds mBitmap null and only repeats the removal, which
	 * does nothing.
	 */
	public void recycle() {
		if (this.mBitmap != null && this.mBitmap.isRecycled() == false) {
			this.mBitmap.recycle();
			this.mBitmap = null;
		}
		BitmapWrapper.mBitmaps.remove(this);
	}
	

	protected static Handler mLogHandler = null;
	/**
	 * Logs the registry size and each bitmap's width and height. It then calls showStatus(), which
	 * posts this runnable again, so once started it repeats about every second.
	 */
	static Runnable mLogRunnable = new Runnable() {
		@Override
		public void run() {
			HandwritingActivity.LOG("##################### Bitmap status : " + mBitmaps.size());
			for (int i=0;i<BitmapWrapper.mBitmaps.size();i++) {
				BitmapWrapper b = BitmapWrapper.mBitmaps.get(i);
				if (b != null) {
					HandwritingActivity.LOG("------------------- " +
							"width : " + b.getWidth() + ", height : " + b.getHeight() );
					if (b.mCallStack != null) {
						for (int j=0;j<b.mCallStack.length;j++) {
						}
					}
				}
			}
			showStatus();
		}
	};
	public static void showStatus() {
		// The Handler is created lazily and binds to the looper of the first calling thread, so
		// the first call must come from a thread that has one, such as the UI thread.
		if (BitmapWrapper.mLogHandler == null) {
			BitmapWrapper.mLogHandler = new Handler();
		}
		// Removing pending callbacks before posting keeps at most one run queued, so repeated
		// calls don't stack up several logging loops.
		BitmapWrapper.mLogHandler.removeCallbacks(BitmapWrapper.mLogRunnable);
		BitmapWrapper.mLogHandler.postDelayed(BitmapWrapper.mLogRunnable, 1000);
	}
}
