/*
 * Builds and holds the brush set and the shared Paint objects used to draw strokes. The
 * constructor loads six built-in brush bitmaps in a fixed order, appends image files from the
 * Brushes folder under the saved path, and prepares clear, eraser, tinting and selector paints.
 * selectPen records the colour, picks a pen by name, retints the coloured paints and pushes the
 * colour to the on-screen preview.
 */
package com.hl.sketchtalk.managers;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.components.BitmapWrapper;
import com.hl.sketchtalk.components.Pen;
import com.hl.sketchtalk.components.TopMenu;

import java.io.File;
import java.util.Vector;

public class PenManager {
	/**
	 * Size limits for normal, effect and eraser strokes; selectPen and setMaxPenSize fall back to
	 * the pen at index 2 when MAX_PEN_SIZE is below 5, else to index 0.
	 */
	float MAX_PEN_SIZE = 15.0f;
	float MAX_EFFECT_PEN_SIZE = 100.0f;
	float MAX_ERASER_PEN_SIZE = 25.0f;
	private int mPenColor = 0xFF000000;
	/**
	 * Same RGB as mPenColor with alpha forced to 255; selectPen keeps the two in step.
	 */
	private int mPenColorWithoutAlpha = 0xFF000000;
	private int mPenAlpha = 255;
	boolean mbColorSpreadEnabled = false;
	boolean needRefreshBrushes = true;

	public final static int PENTYPE_PEN = 0;
	public final static int PENTYPE_BRUSH = 1;
	public final static int PENTYPE_HIGHLIGHT = 2;
	public final static int PENTYPE_ERASER = 3;

	public static Paint CLEAR_PAINT;
	public static Paint SELECTOR_PAINT;

	/**
	 * Order matters: indexes 0 and 2 are the built-in Normal and Round pens used as fallbacks, and
	 * custom brushes come after the six built-ins.
	 */
	Vector<Pen> mPens;

	private Paint mEraserPaint;
	private Paint mColoredPaint;
	private Paint mColoredWithoutAlphaPaint;
	private Paint mAlphaPaint;
	private Paint mDrawingPaint;

	HandwritingActivity mActivity;

	int mPenType = PENTYPE_PEN;

	public PenManager(HandwritingActivity activity) {
		// Load Pens...
		mActivity = activity;
		mPens = new Vector<Pen>();
		BitmapWrapper bm = new BitmapWrapper(activity.getResources(),
				R.drawable.pan_32);
		addPen(bm, "Normal", true);
		bm.recycle();

		bm = new BitmapWrapper(activity.getResources(), R.drawable.pencil);
		addPen(bm, "Pencil", false);
		bm.recycle();

		bm = new BitmapWrapper(activity.getResources(), R.drawable.round);
		addPen(bm, "Round", true);
		bm.recycle();

		bm = new BitmapWrapper(activity.getResources(), R.drawable.pan_rect);
		addPen(bm, "Rect", true);
		bm.recycle();

		bm = new BitmapWrapper(activity.getResources(), R.drawable.brush04_32);
		addPen(bm, "Pencil2", true);
		bm.recycle();

		bm = new BitmapWrapper(activity.getResources(), R.drawable.brush05_32);
		addPen(bm, "Pencil3", true);
		bm.recycle();

		loadCustomBrushes();

		CLEAR_PAINT = new Paint();
		CLEAR_PAINT.setAntiAlias(true);
		CLEAR_PAINT.setFilterBitmap(true);

		// CLEAR wipes destination pixels under whatever is drawn, whatever the source's colour or
		// alpha.
		Xfermode xmode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		CLEAR_PAINT.setXfermode(xmode);

		mEraserPaint = new Paint();
		mEraserPaint.setAntiAlias(true);
		mEraserPaint.setFilterBitmap(true);

		// DST_OUT removes destination in proportion to the source's alpha, so a soft brush tip
		// erases softly.
		Xfermode xemode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
		mEraserPaint.setXfermode(xemode);

		mColoredPaint = new Paint();
		mColoredPaint.setAntiAlias(true);
		mColoredPaint.setFilterBitmap(true);
		mAlphaPaint = new Paint();
		mAlphaPaint.setAntiAlias(true);
		mAlphaPaint.setFilterBitmap(true);

		mDrawingPaint = new Paint();
		mDrawingPaint.setAntiAlias(true);
		mDrawingPaint.setFilterBitmap(true);
		
		SELECTOR_PAINT = new Paint();
		SELECTOR_PAINT.setAntiAlias(true);
		SELECTOR_PAINT.setFilterBitmap(true);
		SELECTOR_PAINT.setColor(Color.WHITE);
		// A zero multiplier plus black turns every pixel's RGB black while keeping its alpha,
		// giving a solid black silhouette of any drawn bitmap.
		LightingColorFilter filter = new LightingColorFilter(0x00000000, 0xFF000000);
		SELECTOR_PAINT.setColorFilter(filter);

		mColoredWithoutAlphaPaint = new Paint();
		mColoredWithoutAlphaPaint.setAntiAlias(true);
		mColoredWithoutAlphaPaint.setFilterBitmap(true);
	}

	public void setColorSpread(boolean spread) {
		mbColorSpreadEnabled = spread;
	}

	public boolean isColorSpreadEnabled() {
		return mbColorSpreadEnabled;
	}

	public void setPenType(int penType) {
		mPenType = penType;
	}

	public int getPenType() {
		return mPenType;
	}

	public void setEraserPenSize(float size) {
		MAX_ERASER_PEN_SIZE = size;
	}

	public float getEraserPenSize() {
		return MAX_ERASER_PEN_SIZE;
	}

	public Paint getDrawingPaint() {
		return mDrawingPaint;
	}

	/**
	 * Each readable image in the folder becomes a non-default pen named after its file name and
	 * linked back to its File.
	 */
	public void loadCustomBrushes() {
		String path = mActivity.getSystemManager().getPreference()
				.getString("savepath", "");
		
		final File f = new File(path + "Brushes/");
		if (f.exists()) {
			File[] files = f.listFiles();
			// A brush that fails to load is logged and skipped; the remaining files are still
			// loaded. If listFiles returns null, the error is logged.
			try {
				for (int i = 0; i < files.length; i++) {
					try {
						BitmapWrapper bm = new BitmapWrapper(files[i].getPath());
						if (bm != null) {
							addPen(bm, files[i].getName(), false).setFile(files[i]);
						}
					} catch (Exception e) {
						HandwritingActivity.LOG("Failed to load brush " + files[i].getName() + ": " + e);
					}
				}
			} catch (Exception e) {
				HandwritingActivity.LOG("Failed to list brushes: " + e);
			}
		}
	}

	public Paint getEraserPaint() {
		return mEraserPaint;
	}

	public Vector<Pen> getAllPens() {
		return mPens;
	}

	/**
	 * Linear search returning the first match, so a custom brush whose file name equals a built-in
	 * name is never returned here; null when nothing matches.
	 */
	public Pen getPenByName(String penName) {
		for (int i = 0; i < mPens.size(); i++) {
			if (mPens.get(i).getPenName().equals(penName)) {
				return mPens.get(i);
			}
		}

		return null;
	}
	
	/**
	 * Null until setMaxPenSize or a selectPen call that reaches the end assigns it; getSelectedPen
	 * returns the same field.
	 */
	private Pen mSelectedPen;
	
	public Pen getCurrentSelectedPen()
	{
		return mSelectedPen;
	}

	public Pen addPen(BitmapWrapper bm, String name, boolean isDefault) {
		Pen p = new Pen(bm.getBitmap(), name, isDefault);
		mPens.add(p);
		// Custom brushes and Pencil get a spline factor of 0.4; default pens are left as
		// constructed.
		if (isDefault == false) {
			p.setSplineFactor(0.4f);
		}

		return p;
	}

	public int getPenColor() {
		return mPenColor;
	}

	public int getPanColorWithoutAlpha() {
		return mPenColorWithoutAlpha;
	}

	public float getMaxPenSize() {
		return MAX_PEN_SIZE;
	}

	public float getMatEffectPenSize() {
		return MAX_EFFECT_PEN_SIZE;
	}

	public void setMaxEffectPenSize(float size) {
		MAX_EFFECT_PEN_SIZE = size;
	}

	/**
	 * Also resets the selected pen: a size of 3 selects the pen at index 2, a size of 10 the pen
	 * at index 0.
	 */
	public void setMaxPenSize(float size) {
		MAX_PEN_SIZE = size;

		if (MAX_PEN_SIZE < 5) {
			mSelectedPen = mPens.get(2);
		} else {
			mSelectedPen = mPens.get(0);
		}
	}

	public Pen getSelectedPen() {
		return mSelectedPen;
	}
	
	public void selectPen(int color, String penName, boolean saveColor, CanvasManager canvasManager) {
		// A null name returns before anything changes.
		if (penName == null) {
			return;
		}
		HandwritingActivity.LOG("" + Color.alpha(color));
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		mPenColor = color;
		// For color 0x80FF0000 this gives a = 128 and 0xFFFF0000.
		mPenColorWithoutAlpha = Color.argb(255, r, g, b);

		Pen pen = getPenByName(penName);
		// Unknown names fall back by size, as in setMaxPenSize.
		if (pen == null) {
			if (MAX_PEN_SIZE < 5) {
				pen = mPens.get(2);
			} else {
				pen = mPens.get(0);
			}
		}

		BitmapWrapper penSource = pen.getBitmapWrapper();
		// Returning here leaves mPenColor updated but keeps the paints, selected pen and mPenAlpha
		// from the previous call.
		if (penSource == null) {
			return;
		}

		mSelectedPen = pen;

		mColoredPaint.setColor(0xFFFFFFFF);

		// Zero multiplier plus the pen's RGB repaints every brush pixel in that colour while
		// keeping the bitmap's alpha shape; setAlpha then scales the whole stroke.
		ColorFilter filter = new LightingColorFilter(0x00000000,
				mPenColorWithoutAlpha);
		mColoredPaint.setColorFilter(filter);
		mColoredPaint.setAlpha(a);

		mColoredWithoutAlphaPaint.setColor(0xFFFFFFFF);
		ColorFilter filter2 = new LightingColorFilter(0x00000000,
				mPenColorWithoutAlpha);
		mColoredWithoutAlphaPaint.setColorFilter(filter2);

		mAlphaPaint.setAlpha(a);
		// Copied into a final local so the Runnable can capture it; the view changes are posted
		// because Android views must be changed on the UI thread.
		final int previewColor = mPenColor;
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TopMenu.mColorPreview.setBackgroundColor(previewColor);
				if(SystemManager.mActiveTextAttacher != null)
				{
					SystemManager.mActiveTextAttacher.getEditText().setTextColor(previewColor);
				}
			}
		});

		// Stores the current size limit and the full ARGB colour, then commits at once.
		if (saveColor) {
			mActivity
					.getSystemManager()
					.getPreferenceEditor()
					.putFloat("prevusedpensize", MAX_PEN_SIZE);
			mActivity.getSystemManager().getPreferenceEditor()
					.putInt("prevusedpencolor", previewColor);
			mActivity.getSystemManager().getPreferenceEditor().commit();
		}
		mPenAlpha = a;
	}

	
	public int getCurrentAlpha() {
		return mPenAlpha;
	}

	public Paint getColoredPaint() {
		return mColoredPaint;
	}

	public Paint getColoredWithoutAlphaPaint() {
		return mColoredWithoutAlphaPaint;
	}

	public Paint getCurrentAlphaPaint() {
		return mAlphaPaint;
	}
}
