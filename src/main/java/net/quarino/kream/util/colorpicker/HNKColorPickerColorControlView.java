/*
 * Square saturation and brightness picker for one hue. Two small gradient bitmaps are stretched
 * over the view: a horizontal white-to-hue strip, then a vertical white-to-black strip blended
 * with multiply, so the right edge shows the pure hue and the bottom is black. Touches map x to
 * saturation and y to brightness, move a square marker and report the HSV color through the
 * callback. setHue repaints only the saturation strip.
 */
package net.quarino.kream.util.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.view.MotionEvent;
import android.view.View;

import net.quarino.kream.util.image.HNKBitmapManager;

public class HNKColorPickerColorControlView extends View {
	/**
	 * Gradient resolution in pixels; onDraw scales both strips to the view size.
	 */
	private final static int BITMAP_SIZE = 200;
	private Bitmap mBitmapSat;
	private Bitmap mBitmapBri;
	
	private LinearGradient mLinearGradient;
	private Paint mPaint;
	/**
	 * Marker centre in view pixels. Null means onDraw should derive it from the stored saturation
	 * and brightness.
	 */
	private Point mPickedPos;
	
	private float mHue;
	private float mPrevSat;
	private float mPrevBri;
	
	private OnColorControlCallback mColorControlCallback;
	
	public HNKColorPickerColorControlView(Context context, OnColorControlCallback callback) {
		super(context);
		mHue = 0;
		mPrevSat = 0;
		mPrevBri = 0;
		mColorControlCallback = null;
		mColorControlCallback = callback;
		
		mBitmapSat = HNKBitmapManager.createBitmap(BITMAP_SIZE, 1, Bitmap.Config.ARGB_8888);
		mBitmapBri = HNKBitmapManager.createBitmap(1, BITMAP_SIZE, Bitmap.Config.ARGB_8888);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		
		// 고정된 연산이므로 Drawing을 밖에서 한번만...
		mLinearGradient = new LinearGradient(0.0f, 0, 0, BITMAP_SIZE, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
		Canvas bitmapDrawer = new Canvas(mBitmapBri);
		mPaint.setShader(mLinearGradient);
		bitmapDrawer.drawRect(0, 0, bitmapDrawer.getWidth(), bitmapDrawer.getHeight(), mPaint);
		mPaint.setShader(null);
		
		setHue(0.0f);		
		
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				{
					try {
						// Saturation grows left to right and brightness bottom to top, both
						// clamped. For example, a touch at (150, 50) on a 300x200 view gives
						// saturation 0.5 and brightness 0.75.
						mPrevSat = Math.min(Math.max(event.getX() / getWidth(), 0.0f), 1.0f);
						mPrevBri = Math.min(Math.max(1.0f - (event.getY() / getHeight()), 0.0f), 1.0f);
					} catch(Exception e) {
						mPrevSat = 0;
						mPrevBri = 0;
					}
					
					// The marker keeps the raw touch point, so it can sit outside the view while
					// the color stays clamped.
					mPickedPos = new Point((int)event.getX(), (int)event.getY());
					performColorControlCallback(false);
				}
					break;					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Up and cancel report the last values stored from down or move, not their own
					// coordinates.
					performColorControlCallback(true);
					break;
				}
				invalidate();
				return true;
			}
		});
	}
	
	/**
	 * After this, setHue returns early and onDraw draws nothing.
	 */
	public void destroy() {
		if(mBitmapSat != null && !mBitmapSat.isRecycled()) {
			HNKBitmapManager.recycle(mBitmapSat);
			mBitmapSat = null;
		}
		if(mBitmapBri != null && !mBitmapBri.isRecycled()) {
			HNKBitmapManager.recycle(mBitmapBri);
			mBitmapBri = null;
		}				
	}
	
	public void setColorValue(int mColor) {
		float[] hsv = new float[3];
		Color.colorToHSV(mColor, hsv);
		mPrevSat = hsv[1];
		mPrevBri = hsv[2];
		setHue(hsv[0]);
		// Clearing the marker makes the next onDraw place it from the new saturation and
		// brightness.
		mPickedPos = null;
	}
	public void setHue(float hue) {
		if(mBitmapSat == null || mBitmapSat.isRecycled()) return;
		mHue = hue;
		float[] hsv = {mHue, 1.0f, 1.0f};
		int color = Color.HSVToColor(hsv);
		
		// The left end is white and the right end is the hue at full saturation and brightness.
		mLinearGradient = new LinearGradient(0.0f, 0, BITMAP_SIZE, 0, 0xffffffff, color, Shader.TileMode.CLAMP);
		Canvas bitmapDrawer = new Canvas(mBitmapSat);
		mPaint.setShader(mLinearGradient);
		bitmapDrawer.drawRect(0, 0, bitmapDrawer.getWidth(), bitmapDrawer.getHeight(), mPaint);
		mPaint.setShader(null);
		invalidate();
	}
	
	public void performColorControlCallback(boolean isFinal) {
		if(mColorControlCallback == null) return;
		float[] hsv = {mHue, mPrevSat, mPrevBri};
		int color = Color.HSVToColor(hsv);
		if(mColorControlCallback != null) {
			if(isFinal)
				mColorControlCallback.onColorChanged(color, true);
			else
				mColorControlCallback.onColorChanged(color, false);
		}
	}
	
	Rect mSrcBound = new Rect();
	Rect mDstBound = new Rect();
	
	final Xfermode mMultiplyMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
	Paint mPositionIndicatorPaint = new Paint();
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(getWidth() != 0 && getHeight() != 0 && mBitmapSat != null && !mBitmapSat.isRecycled() && mBitmapBri != null && !mBitmapBri.isRecycled()) {
			mDstBound.set(0, 0, getWidth(), getHeight());
			mSrcBound.set(0, 0, mBitmapSat.getWidth(), mBitmapSat.getHeight());
			canvas.drawBitmap(mBitmapSat, mSrcBound, mDstBound, mPaint);
			
			// Multiply keeps the saturation row as is at the white top and darkens it toward black
			// at the bottom.
			mPaint.setXfermode(mMultiplyMode);
			mSrcBound.set(0, 0, mBitmapBri.getWidth(), mBitmapBri.getHeight());
			canvas.drawBitmap(mBitmapBri, mSrcBound, mDstBound, mPaint);

			if(mPickedPos == null) {
				int x = (int)(mPrevSat * getWidth());
				int y = (int)((1 - mPrevBri) * getHeight());
				mPickedPos = new Point(x, y);
			}
			
			float[] hsv = new float[]{mHue, mPrevSat, mPrevBri};
			final int color = Color.HSVToColor(hsv);
			mPositionIndicatorPaint.setColor(Color.BLACK);
			// A 20 px black square under a 16 px square of the picked color leaves a 2 px border.
			canvas.drawRect(mPickedPos.x - 10, mPickedPos.y - 10, mPickedPos.x + 10, mPickedPos.y + 10, mPositionIndicatorPaint);
			mPositionIndicatorPaint.setColor(color);
			canvas.drawRect(mPickedPos.x - 8, mPickedPos.y - 8, mPickedPos.x + 8, mPickedPos.y + 8, mPositionIndicatorPaint);
			// Reset here so the next frame's saturation strip is drawn normally.
			mPaint.setXfermode(null);
		}
	}
	
	public interface OnColorControlCallback { public void onColorChanged(int rgb, boolean isFinal); };
}
