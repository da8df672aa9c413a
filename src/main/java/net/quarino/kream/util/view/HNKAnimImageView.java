/*
 * A View that draws one bitmap in one of four modes: center-crop, fit-center, fit-xy, or an
 * animate mode that scales the bitmap to cover the view and pans it back and forth along the axis
 * where it overflows. Pan timing comes from HNKAnimationManager. play builds an animation whose
 * step callback writes mAnimPlayRatio, and onDraw runs doAnimations before drawing and keeps
 * invalidating while animations remain. The finish callback reverses direction and calls play
 * again. The pan length depends on the view size, which is recorded only in onDraw, so play is
 * deferred through mPlayPending until a draw with a non-empty size.
 */
package net.quarino.kream.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.animation.HNKAnimationManager;

public class HNKAnimImageView extends View {

	private static final int STOP_ANIM_DURATION = 1000;
	private static final int MIN_ANIM_DURATION = 3000;
	private static final int MAX_ANIM_DURATION = 70000;
	
	public static final int MODE_CENTER_CROP = 0;
	public static final int MODE_FIT_CENTER = 1;
	public static final int MODE_FIT_XY = 2;
	public static final int MODE_ANIMATE = 3;
	
	private HNKAnimationManager mAnimManager;
	
	private int mMode = MODE_CENTER_CROP;
	
	private Bitmap mImageBitmap;
	
	private Rect mCanvasBound = new Rect();
	private Rect mBmBound = new Rect();
	private Rect mSrcBound = new Rect();
	private Rect mDstBound = new Rect();
	private RectF mDstBoundF = new RectF();
	
	/**
	 * In MODE_ANIMATE, 0 shows the top or left edge of the scaled bitmap and 1 shows the bottom or
	 * right edge.
	 */
	private float mAnimPlayRatio = 0;
	private boolean mAnimDirection = true; // left or up
	private boolean mPlayPending = false;
	
	private Paint mPaint = new Paint();

	public HNKAnimImageView(Context context) {
		super(context);
		initAnimationManager();
	}
	public HNKAnimImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimationManager();
	}
	public HNKAnimImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAnimationManager();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The bitmap size is the wanted size, replaced by the parent size when EXACTLY, or when
		// AT_MOST is smaller; e.g. an 800x600 bitmap under AT_MOST 480 wide measures 480x600, and
		// under UNSPECIFIED it keeps 800.
		int parent_w = MeasureSpec.getSize(widthMeasureSpec);
		int parent_h = MeasureSpec.getSize(heightMeasureSpec);
		int my_w = 0;
		int my_h = 0;
		
		if(mImageBitmap != null && !mImageBitmap.isRecycled()) {
			my_w = mImageBitmap.getWidth();
			my_h = mImageBitmap.getHeight();
		}
		

		if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ||
				(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && parent_w < my_w)) {
			my_w = parent_w;
		}
		
		if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ||
				(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && parent_h < my_h)) {
			my_h = parent_h;
		}
		
		setMeasuredDimension(my_w, my_h);
	}
	
	private void initAnimationManager() {
		// postInvalidate may be called off the UI thread; the redraw it triggers is where onDraw
		// advances the animations.
		mAnimManager = new HNKAnimationManager(new HNKAnimationManager.ActivatorCallback() {
			@Override
			public void run() {
				postInvalidate();
			}
		});
	}
	public void setImageBitmap(Bitmap bm) {
		// Passing the same reference again is a no-op; mBmBound caches the size so play and onDraw
		// don't query the bitmap.
		if(mImageBitmap != bm) {
			mImageBitmap = bm;
			
			if(mImageBitmap == null || mImageBitmap.isRecycled()) {
				mBmBound.set(0,0,0,0);
			}else {
				mBmBound.set(0,0,mImageBitmap.getWidth(),mImageBitmap.getHeight());
			}
			
			invalidate();
			// requestLayout is needed because onMeasure uses the bitmap's size.
			requestLayout();
		}
	}
	public void setMode(int mode) {
		mMode = mode;
		invalidate();
		requestLayout();
	}
	private void play() {
		if(mMode != MODE_ANIMATE) return;
		if(mImageBitmap == null || mImageBitmap.isRecycled()) return;
		
		// mCanvasBound is only set in onDraw. Before the first draw it is empty, so playing is
		// deferred until onDraw records a size.
		if(mCanvasBound.isEmpty()) {
			mPlayPending = true;
			return;
		}
		// Example: a 1000x500 view (ratio 2) with a 1000x1000 bitmap (ratio 1) gives (1 - 1/2) *
		// 70000 = 35000; a bitmap ratio of 1.95 gives only 1750.
		float cv_ratio = (float)mCanvasBound.width() / (float)mCanvasBound.height();
		float bm_ratio = (float)mBmBound.width() / (float)mBmBound.height();
		
		int duration;

		if(cv_ratio > bm_ratio) {
			duration = (int)((1 - bm_ratio/cv_ratio) * MAX_ANIM_DURATION);
		}else {
			duration = (int)((1 - cv_ratio/bm_ratio) * MAX_ANIM_DURATION); 
		}
		
		// Below MIN_ANIM_DURATION no animation is created, which ends the back-and-forth loop and
		// leaves the image at its current mAnimPlayRatio.
		if( duration >= MIN_ANIM_DURATION) {
			HNKAnimation anim = mAnimManager.createAnimation(this);
			anim.addKey(STOP_ANIM_DURATION, duration, HNKAnimation.KEY_EASE_LINEAR, new HNKAnimation.CustomAnimCallback() {
				@Override
				public void step(float ratio) {
					// A true direction pans toward the bottom or right as ratio rises, and false
					// pans back.
					if(mAnimDirection) {
						mAnimPlayRatio = ratio; 
					}else {
						mAnimPlayRatio = 1 - ratio; 
					}
				}
			});
			anim.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
				@Override
				public void run() {
					// Flipping and calling play again keeps the loop running until stop, and each
					// leg recomputes its duration from the current sizes.
					mAnimDirection = !mAnimDirection;
					play();
				}
			});
		}
	}
	public void start() {
		// Resetting before stop makes start always begin at the top or left going forward; stop
		// clears any pending or running pan so that only one loop runs.
		mAnimDirection = true;
		mAnimPlayRatio = 0;
		
		stop();
		play();
	}
	public void stop() {
		mPlayPending = false;
		mAnimManager.stopAllAnimations();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// Advancing animations first means this frame is drawn with the updated mAnimPlayRatio.
		mAnimManager.doAnimations();
		
		super.onDraw(canvas);

		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		
		mCanvasBound.set(0,0,getWidth(),getHeight());
		// This is where a play deferred for lack of a size finally runs.
		if(mPlayPending && !mCanvasBound.isEmpty()) {
			mPlayPending = false;
			play();
		}
		
		if(mImageBitmap == null || mImageBitmap.isRecycled()) return;
		

		float cv_ratio = (float)mCanvasBound.width() / (float)mCanvasBound.height();
		float bm_ratio = (float)mBmBound.width() / (float)mBmBound.height();
		
		switch(mMode) {
		case MODE_CENTER_CROP:
			// Center crop takes a band of the bitmap with the view's aspect; e.g. a 400x200 view
			// with a 300x300 bitmap uses source (0,75)-(300,225).
			if(cv_ratio > bm_ratio) {
				int w = mBmBound.width();
				int h = (int)((float)mBmBound.width() / cv_ratio);
				int x = 0;
				int y = (int)((float)(mBmBound.height() - h)*0.5f);
				
				mSrcBound.set(x,y,x+w,y+h);
				mDstBound.set(mCanvasBound);
				
				canvas.drawBitmap(mImageBitmap, mSrcBound, mDstBound, mPaint);
			}else {
				int w = (int)((float)mBmBound.height() * cv_ratio);
				int h = mBmBound.height();
				int x = (int)((float)(mBmBound.width() - w)*0.5f);
				int y = 0;
				
				mSrcBound.set(x,y,x+w,y+h);
				mDstBound.set(mCanvasBound);
				
				canvas.drawBitmap(mImageBitmap, mSrcBound, mDstBound, mPaint);
			}
			break;
		case MODE_FIT_CENTER:
			// Fit center letterboxes the whole bitmap; e.g. a 400x200 view with a 600x200 bitmap
			// draws into (0,33)-(400,166).
			if(cv_ratio < bm_ratio) {
				int w = mCanvasBound.width();
				int h = (int)((float)mCanvasBound.width() / bm_ratio);
				int x = 0;
				int y = (int)((float)(mCanvasBound.height() - h)*0.5f);
				
				mSrcBound.set(mBmBound);
				mDstBound.set(x,y,x+w,y+h);
				
				canvas.drawBitmap(mImageBitmap, mSrcBound, mDstBound, mPaint);
			}else {
				int w = (int)((float)mCanvasBound.height() * bm_ratio);
				int h = mCanvasBound.height();
				int x = (int)((float)(mCanvasBound.width() - w)*0.5f);
				int y = 0;
				
				mSrcBound.set(mBmBound);
				mDstBound.set(x,y,x+w,y+h);
				
				canvas.drawBitmap(mImageBitmap, mSrcBound, mDstBound, mPaint);
			}
			break;
		case MODE_FIT_XY:
			mSrcBound.set(mBmBound);
			mDstBound.set(mCanvasBound);
			canvas.drawBitmap(mImageBitmap, mSrcBound, mDstBound, mPaint);
			break;
		case MODE_ANIMATE:
			// The bitmap is scaled to the view's width and panned vertically; e.g. a 400x200 view
			// with a 400x400 bitmap at ratio 0.5 draws from top -100 to bottom 300.
			if(cv_ratio > bm_ratio) {
				float bm_h = 1/bm_ratio * mCanvasBound.width();
				float anim_h = (bm_h - mCanvasBound.height()) * mAnimPlayRatio;

				mDstBoundF.left = 0;
				mDstBoundF.top = -anim_h;
				mDstBoundF.right = mCanvasBound.width();
				mDstBoundF.bottom = bm_h - anim_h;

				canvas.drawBitmap(mImageBitmap, mBmBound, mDstBoundF, mPaint);
			}else {
				float bm_w = bm_ratio * mCanvasBound.height();
				float anim_w = (bm_w - mCanvasBound.width()) * mAnimPlayRatio;

				mDstBoundF.left = -anim_w;
				mDstBoundF.top = 0;
				mDstBoundF.right = bm_w - anim_w;
				mDstBoundF.bottom = mCanvasBound.height();

				canvas.drawBitmap(mImageBitmap, mBmBound, mDstBoundF, mPaint);
			}
			break;
		default:
			break;
		}

		// Redrawing continues for as long as the manager holds an animation, which is what drives
		// each frame of the pan.
		if(mAnimManager.hasAnimation()) {
			invalidate();
		}
	}
	public Bitmap getBitmap() {
		return mImageBitmap;
	}

}
