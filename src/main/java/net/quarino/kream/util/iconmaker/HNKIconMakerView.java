/*
 * Composes a square app icon from a tinted background shape, an optional shadow and a
 * single-colour icon mask, and shows it scaled to fit the view. setIcon renders a Drawable into
 * the ALPHA_8 mask mIconBitmap. updateIconDropShadow derives a second mask from it, and
 * updateOutput combines shape, shadow and tinted icon into the ARGB bitmap of targetSize. onDraw
 * and getOutputBitmap both recompose before using the result. Settings are read from the
 * "IconMaker" preferences in the constructor and written back by getOutputBitmap. destroy recycles
 * the three bitmaps, so it has to be the last call.
 */
package net.quarino.kream.util.iconmaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.quarino.kream.util.image.HNKBitmapManager;

public class HNKIconMakerView extends View {
	/**
	 * Used by updateBgShape; unknown values fall back to a plain rectangle.
	 */
	public static final int BG_SHAPE_NONE = 0x00;
	public static final int BG_SHAPE_RECT = 0x01;
	public static final int BG_SHAPE_ROUNDRECT = 0x02;
	public static final int BG_SHAPE_CIRCLE = 0x03;
	public static final int BG_SHAPE_HEXAGON = 0x04;

	/**
	 * NONE adds no shadow, FLAT and DROP darken under a mask derived from the icon, and the other
	 * four darken a half of the background given by updateClipPath.
	 */
	public static final int BG_SHADOW_NONE = 0x00;
	public static final int BG_SHADOW_FLAT = 0x01;
	public static final int BG_SHADOW_DROP = 0x02;
	public static final int BG_SHADOW_TOP_TO_BOTTOM = 0x03;
	public static final int BG_SHADOW_LEFT_TO_RIGHT = 0x04;
	public static final int BG_SHADOW_TL_TO_BR = 0x05;
	public static final int BG_SHADOW_TR_TO_BL = 0x06;
	
	/**
	 * Width and height of all three bitmaps; a drawn icon is stretched to fill it.
	 */
	private int mTargetSize = 256;
	
	private int mIconColor = Color.WHITE;
	private float mIconScale = 0.6f;
	
	private int mBgShapeType = BG_SHAPE_ROUNDRECT;
	private int mBgColor = 0xff33b683;
	private float mBgScale = 0.9f;
	private int mBgShadowType = BG_SHADOW_NONE;
	
	
	private RectF mIconBound = new RectF();
	private Rect mBitmapBound = new Rect();
	private RectF mBgBound = new RectF();
	
	private Paint mBgPaint = new Paint();
	private Paint mIconPaint = new Paint();
	private Path mBgShapePath = new Path();
	private Path mIconShadowPath = new Path();
	
	
	/**
	 * ALPHA_8 keeps only coverage, so the paint colour supplies the tint when the mask is drawn.
	 */
	private Bitmap mIconBitmap;
	private Bitmap mIconShadowBitmap;
	
	private Bitmap mOutputBitmap;
	
	private SharedPreferences mPref;
	
	public HNKIconMakerView(Context context,int targetSize) {
		super(context);
		mTargetSize = targetSize;
		
		mBgPaint.setAntiAlias(true);
		mIconPaint.setAntiAlias(true);
		mIconPaint.setFilterBitmap(true);
		
		mIconBitmap = HNKBitmapManager.createBitmap(mTargetSize,mTargetSize,Bitmap.Config.ALPHA_8);
		mIconShadowBitmap = HNKBitmapManager.createBitmap(mTargetSize,mTargetSize,Bitmap.Config.ALPHA_8);
		
		mOutputBitmap = HNKBitmapManager.createBitmap(mTargetSize,mTargetSize,Bitmap.Config.ARGB_8888);
		
		mPref = context.getSharedPreferences("IconMaker",Context.MODE_PRIVATE);
		mBgColor = mPref.getInt("bgColor", 0xff33b683);
		mBgScale = mPref.getFloat("bgScale", 0.9f);
		// The saved default here is FLAT, not the NONE of the field initializer.
		mBgShadowType = mPref.getInt("bgShadowType", BG_SHADOW_FLAT);
		mBgShapeType = mPref.getInt("bgShapeType", BG_SHAPE_ROUNDRECT);
		
		mIconColor = mPref.getInt("iconColor", Color.WHITE);
		mIconScale = mPref.getFloat("iconScale", 0.6f);
	}
	
	public void destroy() {
		if( mIconBitmap != null && !mIconBitmap.isRecycled() ) {
			HNKBitmapManager.recycle(mIconBitmap);
			mIconBitmap = null;
		}
		
		if( mIconShadowBitmap != null && !mIconShadowBitmap.isRecycled() ) {
			HNKBitmapManager.recycle(mIconShadowBitmap);
			mIconShadowBitmap = null;
		}
		
		if( mOutputBitmap != null && !mOutputBitmap.isRecycled() ) {
			HNKBitmapManager.recycle(mOutputBitmap);
			mOutputBitmap = null;
		}
	}
	
	public void setIcon(Drawable iconDrawable,boolean updateShadow) {
		if( iconDrawable != null ) {
			// Erased first so transparent areas of the new icon don't keep pixels of the old one.
			mIconBitmap.eraseColor(Color.TRANSPARENT);
			
			Canvas c = new Canvas(mIconBitmap);
			iconDrawable.setBounds(0,0,mIconBitmap.getWidth(),mIconBitmap.getHeight());
			iconDrawable.draw(c);
			// With updateShadow false, the shadow mask keeps showing the previous icon until
			// setBgShadow or a call with true rebuilds it.
			if( updateShadow )
				updateIconDropShadow();
			invalidate();
		}
	}
	
	public void setIconColor(int color) {
		mIconColor = color;
		invalidate();
	}
	
	public int getIconColor() {
		return mIconColor;
	}
	
	public void setIconScale(float scale,boolean updateShadow) {
		mIconScale = scale;
		if( updateShadow )
			updateIconDropShadow();
		invalidate();
	}
	
	public float getIconScale() {
		return mIconScale;
	}
	
	public void setBgColor(int bgColor) {
		mBgColor = bgColor;
		invalidate();
	}
	
	public int getBgColor() {
		return mBgColor;
	}
	
	public void setBgScale(float scale) {
		mBgScale = scale;
		invalidate();
	}
	
	public float getBgScale() {
		return mBgScale;
	}
	
	public void setBgShape(int shape) {
		mBgShapeType = shape;
		invalidate();
	}
	
	public int getBgShape() {
		return mBgShapeType;
	}
	
	public void setBgShadow(int shadow) {
		mBgShadowType = shadow;
		updateIconDropShadow();
		invalidate();
	}
	
	public int getBgShadow() {
		return mBgShadowType;
	}
	
	/**
	 * (x, y) is the top-left corner and w the side of the square the shape fills.
	 */
	private void updateBgShape(float x,float y,float w) {
		mBgShapePath.reset();
		
		RectF b = new RectF(x,y,x+w,y+w);
		
		switch(mBgShapeType) {
		case BG_SHAPE_NONE:
			break;
		case BG_SHAPE_RECT:
			mBgShapePath.addRect(b,Path.Direction.CW);
			break;
			
		case BG_SHAPE_ROUNDRECT:
			// Corner radius is a quarter of the side: a 230 px side gives 57.5 px.
			float t = w*0.25f;
			mBgShapePath.addRoundRect(b,t,t,Path.Direction.CW);
			break;
			
		case BG_SHAPE_CIRCLE:
			mBgShapePath.addOval(b, Path.Direction.CW);
			break;
			
		case BG_SHAPE_HEXAGON:
			// Built in 0..w coordinates and shifted afterwards. 0.067 and 0.933 are 0.5 ∓ 0.433,
			// with 0.433 ≈ √3/4, giving a point-up regular hexagon in the circle of diameter w.
			mBgShapePath.moveTo(w*0.5f, w*0.0f);
			
			mBgShapePath.lineTo(w*0.933f, w*0.25f);
			mBgShapePath.lineTo(w*0.933f, w*0.75f);
			mBgShapePath.lineTo(w*0.5f,1.0f*w);
			mBgShapePath.lineTo(w*0.067f,w*0.75f);
			mBgShapePath.lineTo(w*0.067f, w*0.25f);
			mBgShapePath.lineTo(w*0.5f, w*0.0f);
			mBgShapePath.close();
			
			mBgShapePath.offset(x, y);
			break;
			
		default:
			mBgShapePath.addRect(b,Path.Direction.CW);
			break;
		}
	}

	/**
	 * Leaves the path empty for NONE, FLAT and DROP, which do not use it.
	 */
	private void updateClipPath(float x,float y,float w) {
		mIconShadowPath.reset();
		switch( mBgShadowType ) {
		case BG_SHADOW_NONE:
		case BG_SHADOW_FLAT:
		case BG_SHADOW_DROP:
			break;
			
		case BG_SHADOW_TOP_TO_BOTTOM:
			// Bottom half of the background square.
			mIconShadowPath.addRect(x,y+w/2,x+w,y+w, Path.Direction.CW);
			break;
			
		case BG_SHADOW_LEFT_TO_RIGHT:
			// Right half of the background square.
			mIconShadowPath.addRect(x+w/2,y,x+w,y+w, Path.Direction.CW);
			break;
			
		case BG_SHADOW_TL_TO_BR:
			// Triangle below the rising diagonal, so the lower-right half.
			mIconShadowPath.moveTo(x,y+w);
			mIconShadowPath.lineTo(x+w,y);
			mIconShadowPath.lineTo(x+w,y+w);
			mIconShadowPath.lineTo(x,y+w);
			mIconShadowPath.close();
			break;
			
		case BG_SHADOW_TR_TO_BL:
			// Triangle below the falling diagonal, so the lower-left half.
			mIconShadowPath.moveTo(x,y+w);
			mIconShadowPath.lineTo(x,y);
			mIconShadowPath.lineTo(x+w,y+w);
			mIconShadowPath.lineTo(x,y+w);
			mIconShadowPath.close();
			break;
		}
	}
	
	private void updateIconDropShadow() {
		// Only FLAT and DROP use the mask; for other types it is left untouched, not erased.
		if( mBgShadowType != BG_SHADOW_FLAT && mBgShadowType != BG_SHADOW_DROP ) {
			return ;
		}
		mIconShadowBitmap.eraseColor(Color.TRANSPARENT);
		// A fully transparent icon colour leaves an empty mask.
		if( mIconBitmap == null || Color.alpha(mIconColor) == 0 )
			return ;
		Canvas canvas = new Canvas(mIconShadowBitmap);
		
		RectF shadowBound = new RectF();
		Rect bitmapBound = new Rect();
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		
		mIconPaint.setColor(Color.WHITE);
		
		// Same centred square as the icon in updateOutput, so the shadow starts under the icon:
		// 256 px at scale 0.6 gives 153.6 px at x = 51.2.
		float size = (w<h)?(float)w:(float)h;
		size *= mIconScale;
		float x,y;
		x = (w-size)*0.5f;
		y = (h-size)*0.5f;
		
		shadowBound.set(x,y,x+size,y+size);
		bitmapBound.set(0,0,mIconBitmap.getWidth(),mIconBitmap.getHeight());
		
		if( mBgShadowType == BG_SHADOW_FLAT ) {
			// w/4 copies, each 2 px further down-right; at 256 px that is 64 copies reaching 128
			// px, a long diagonal smear.
			for( int i = 0; i < w/4; i ++ ) {
				shadowBound.offset(2,2);
				canvas.drawBitmap(mIconBitmap, bitmapBound, shadowBound, mIconPaint);
			}
		} else if( mBgShadowType == BG_SHADOW_DROP ) {
			// A single copy shifted by 10% of the icon size, 15.36 px in the example above.
			shadowBound.offset(size*0.1f,size*0.1f);
			canvas.drawBitmap(mIconBitmap, bitmapBound, shadowBound, mIconPaint);
		}
	}
	
	private void updateOutput() {
		mOutputBitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(mOutputBitmap);
		
		float x,y,size;
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		
		if( Color.alpha(mBgColor) != 0 ) {
			size = (w<h)?(float)w:(float)h;
			size *= mBgScale;
			
			x = (w-size)/2.0f;
			y = (h-size)/2.0f;
			
			updateBgShape(x,y,size);

			
			mBgPaint.setColor(Color.WHITE);
			// The shape is drawn opaque so SRC_IN then keeps later fills only inside it; the
			// bounding-square fill shows only where the shape is.
			canvas.drawPath(mBgShapePath,mBgPaint);
			
			mBgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			
			if( mBgShadowType == BG_SHADOW_NONE ) {
				mBgPaint.setColor(mBgColor);
				canvas.drawRect(x,y,x+size,y+size,mBgPaint);
			}
			else if( mBgShadowType == BG_SHADOW_FLAT || mBgShadowType == BG_SHADOW_DROP ) {
				mBgPaint.setColor(mBgColor);
				canvas.drawRect(x,y,x+size,y+size,mBgPaint);
				mBgPaint.setColor(0x33000000);
				// SRC_ATOP with black at alpha 0x33 (about 20%) darkens only pixels the background
				// already covers, so the shadow stays inside the shape.
				mBgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
				canvas.drawBitmap(mIconShadowBitmap,0,0,mBgPaint);
			}
			else {
				updateClipPath(x,y,size);
				mBgPaint.setColor(mBgColor);
				canvas.drawRect(x, y, x+size, y+size, mBgPaint);
				
				mBgPaint.setColor(0x33000000);
				mBgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
				canvas.drawPath(mIconShadowPath, mBgPaint);
			}
			// mBgPaint is reused; left on SRC_ATOP, the next white shape drawn onto the erased
			// bitmap would leave nothing.
			mBgPaint.setXfermode(null);
		}
		
		if( Color.alpha(mIconColor) != 0 ) {
			size = (w<h)?(float)w:(float)h;
			size *= mIconScale;
			
			x = (w-size)*0.5f;
			y = (h-size)*0.5f;
			
			mIconBound.set(x,y,x+size,y+size);
			
			if( mIconBitmap != null ) {
				mBitmapBound.set(0,0,mIconBitmap.getWidth(),mIconBitmap.getHeight());
				// The paint colour tints the ALPHA_8 icon mask.
				mIconPaint.setColor(mIconColor);
				canvas.drawBitmap(mIconBitmap,mBitmapBound, mIconBound, mIconPaint);
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float x,y;
		int w = getWidth();
		int h = getHeight();
		
		float size = (w<h)?(float)w:(float)h;
		x = (w-size)/2.0f;
		y = (h-size)/2.0f;
		
		updateOutput();
		
		mBitmapBound.set(0,0,mOutputBitmap.getWidth(),mOutputBitmap.getHeight());
		mBgBound.set(x,y,x+size,y+size);
		
		mIconPaint.setColor(Color.WHITE);
		canvas.drawBitmap(mOutputBitmap,mBitmapBound,mBgBound,mIconPaint);
	}
	
	/**
	 * Returns mOutputBitmap itself, which later draws overwrite and destroy recycles, and saves
	 * the current settings so the next view starts from them.
	 */
	public Bitmap getOutputBitmap() {
		updateOutput();
		SharedPreferences.Editor edit = mPref.edit();
		edit.putInt("bgColor", mBgColor);
		edit.putFloat("bgScale", mBgScale);
		edit.putInt("bgShadowType", mBgShadowType);
		edit.putInt("bgShapeType", mBgShapeType);
		edit.putInt("iconColor", mIconColor);
		edit.putFloat("iconScale", mIconScale);
		edit.commit();
		return mOutputBitmap;
	}
}
