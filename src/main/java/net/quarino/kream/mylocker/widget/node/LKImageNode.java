/*
 * Draws one bitmap inside a node's pixel bound using one of four fit modes, with an optional color
 * filter. setImageBitmap caches the bitmap's size in mBmBound. draw compares that size's aspect
 * ratio with mPixelBound, which the base draw recomputes on each frame, and uses the result to
 * pick source and destination rectangles. In MODE_ANIMATE, start resets state and calls play,
 * which times an animation from how much of the bitmap is cropped away. The animation's step
 * callback writes mAnimPlayRatio, which draw uses to slide the crop window, and its finish
 * callback reverses direction and plays again.
 */
package net.quarino.kream.mylocker.widget.node;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.util.animation.HNKAnimation;

public class LKImageNode extends LKNode
{
	public static final int MODE_CENTER_CROP = 0;
	public static final int MODE_FIT_CENTER = 1;
	public static final int MODE_FIT_XY = 2;
	public static final int MODE_ANIMATE = 3;
	
	// 무조건 50초 분량으로 최대 이동폭을 줌.
	// 넘치는 길이는 알아서 자름.
	private static final int MAX_ANIM_DURATION = 50000;
	
	// 계산상 가장 긴판별로 아래까지 내려가야 하지만
	// 미감상은 의미가 없어보이므로 최소 3초이상을 판별하도록함.
	private static final int MIN_ANIM_DURATION = 3000;
	
	private static final int STOP_ANIM_DURATION = 1000;
	
	// flag
	private boolean mAnimDirection = true;		// true 면 정방향 플레이
	
	private Bitmap mImageBitmap;
	private ColorFilter mColorFilter = null;
	private int mMode = MODE_CENTER_CROP;
	/**
	 * Bitmap size as a rectangle at the origin, all zeros when no usable bitmap is set; draw and
	 * play derive the bitmap aspect ratio from it.
	 */
	private Rect mBmBound = new Rect();
	/**
	 * mSrcBound and mDstBound are scratch rectangles rewritten on every draw, so drawing allocates
	 * no Rect.
	 */
	private Rect mSrcBound = new Rect();
	private Rect mDstBound = new Rect();
	
	private HNKAnimation mAnimation = null;
	/**
	 * Position of the crop window along its free axis, from 0 at the top or left edge of the
	 * bitmap to 1 at the bottom or right edge; only MODE_ANIMATE reads it.
	 */
	private float mAnimPlayRatio = 0;
	
	public LKImageNode(LKNodeView container, RectF bound)
	{
		super(container, bound);
	}
	
	public void setImageBitmap(Bitmap bm)
	{
		// The same reference means there is nothing to redo, so no redraw is requested. A recycled
		// bitmap is treated like null and gives an empty bound.
		if(mImageBitmap != bm)
		{
			mImageBitmap = bm;
			if(mImageBitmap == null || mImageBitmap.isRecycled())
				mBmBound.set(0, 0, 0, 0);
			else
				mBmBound.set(0, 0, mImageBitmap.getWidth(), mImageBitmap.getHeight());
			
			invalidate();
		}
	}
	
	/**
	 * 라이트 레벨로, baseColor 를 적용함(화이트)
	 * @param baseColor
	 */
	public void setColorFilter(int baseColor)
	{
		// Zero removes the filter. LightingColorFilter multiplies each channel by baseColor and
		// adds nothing, so white leaves the image unchanged and darker colors dim it.
		if(baseColor == 0)
			mColorFilter = null;
		else
			mColorFilter = new LightingColorFilter(baseColor,0);
		invalidate();
	}

	public void setColorFilter(int color, PorterDuff.Mode mode)
	{
		// A zero color clears the filter whatever the mode is.
		if(color == 0)
			mColorFilter = null;
		else
			mColorFilter = new PorterDuffColorFilter(color, mode);
		invalidate();
	}
	
	public void setMode(int mode)
	{
		// Changing the mode does not start or stop an animation; start must be called for
		// MODE_ANIMATE to move.
		mMode = mode;
		invalidate();
	}
	
	/**
	 * 애니메이션 재생을 합니다. 
	 * 애니메이션 모드가 아닌 경우에는 무시됩니다.
	 */
	private void play()
	{
		// Reads mPixelBound as set by the last draw. Before the node is first drawn that bound is
		// empty, the ratio is NaN, the duration casts to 0 and no animation starts.
		if(mMode == MODE_ANIMATE && mImageBitmap != null && !mImageBitmap.isRecycled())
		{
			// 애니메이션을 시작합니다.
			int duration = 0;
			
			// 애니메이션 속도를 계산합니다.
			// 속도는 전체영역과 이미지가 Bound 를 통해, 빈 길이를 
			// 속도로 하여 정해집니다.
			float pixelBoundRatio = (float) mPixelBound.width() / mPixelBound.height();
			float bmBoundRatio = (float) mBmBound.width() / mBmBound.height();
			// The duration grows with the share of the bitmap that is cropped away. For a
			// 1080x1920 view (ratio 0.5625) and a 1000x1000 bitmap (ratio 1.0), the else branch
			// gives 50000 * (1 - 0.5625) = 21875 ms. Matching ratios give 0.
			if (pixelBoundRatio > bmBoundRatio)		// 세로로 넓은경우(즉, 가로 피폭이 적은경우)
				duration = (int) (MAX_ANIM_DURATION * (1.0f - bmBoundRatio / pixelBoundRatio));
			else									// 가로로 넓은경우 (즉, 세로 피폭이 적은 경우)
				duration = (int) (MAX_ANIM_DURATION * (1.0f - pixelBoundRatio / bmBoundRatio));

			// Below three seconds nothing is created and any earlier animation is left as it is;
			// start clears it first through stop.
			if (duration >= MIN_ANIM_DURATION)
			{
				if(mAnimation != null)
					mAnimation.stopAnimation();

				mAnimation = this.getAnimManager().createAnimation(mNodeView);
				mAnimation.addKey(STOP_ANIM_DURATION, duration, HNKAnimation.KEY_EASE_LINEAR, new HNKAnimation.CustomAnimCallback()
				{
					@Override
					public void step(float ratio)
					{
						// Reversed runs map the same forward ratio to 1 - ratio, so the window
						// travels back from the far edge.
						if(mAnimDirection)
							mAnimPlayRatio = ratio;
						else
							mAnimPlayRatio = 1.0f - ratio;
					}
				});
				
				mAnimation.setOnFinishCallback(new HNKAnimation.AnimationCallback(){
					@Override
					public void run()
					{
						// Flipping the direction before play makes the next run go the other way,
						// which gives a back-and-forth sweep. Each pass recomputes its duration
						// from the current bounds.
						mAnimDirection = !mAnimDirection;
						play();
					}
				});
			}
		}
	}
	
	/**
	 * 애니메이션 시작합니다. (새로시작)
	 */
	public void start()
	{
		// Resetting direction and ratio first means a restart begins at the top or left edge, even
		// if the previous run was mid-sweep or reversed.
		mAnimDirection = true;
		mAnimPlayRatio = 0;
		stop();
		// In power saving mode the node stays still at ratio 0, which MODE_ANIMATE draws as the
		// top or left edge of the bitmap.
		if(!LKAppManager.isPowerSavingModeEnabled())
			play();
	}
	
	public void stop()
	{
		if(mAnimation != null)
		{
			mAnimation.stopAnimation();
			mAnimation = null;
		}
	}
	
	@Override
	public void draw(Canvas canvas, float baseWidth, float baseHeight)
	{
		super.draw(canvas, baseWidth, baseHeight);
		
		if(mImageBitmap != null && !mImageBitmap.isRecycled())
		{
			// A zero view size gives zero-sized pixel bounds, which would turn the ratios below
			// into NaN.
			if(baseWidth == 0 || baseHeight == 0)
				return;
			
			canvas.save();
			
			// Anti-aliasing and bitmap filtering are set again on each draw because mPaint.reset
			// at the end clears them.
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);

			mPaint.setColorFilter(mColorFilter);
			
			float pixelBoundRatio = (float) mPixelBound.width() / mPixelBound.height();
			float bmBoundRatio = (float) mBmBound.width() / mBmBound.height();

			switch(mMode)
			{
			case MODE_CENTER_CROP:
				// Center crop fills the whole bound and trims the bitmap's excess equally on both
				// sides. With a 400x200 bound (ratio 2) and an 800x800 bitmap (ratio 1), the first
				// branch takes w = 800, h = 400 and y = 200, so source rows 200 to 600 are shown.
				if (pixelBoundRatio > bmBoundRatio)		// 세로로 넓은경우(즉, 가로 피폭이 적은경우)
				{
					int w = mBmBound.width();																		// 소스는 가로는 다 쓰자
					int h = (int) (mBmBound.width() / pixelBoundRatio);													// 소스의 세로는 정상비율을 만든다
					int x = 0;
					int y = (int) ((mBmBound.height() - h) * 0.5f);
					
					mSrcBound.set(x, y, x + w, y + h);
					mDstBound.set(mPixelBound);

					canvas.drawBitmap(mImageBitmap, mSrcBound, mDstBound, mPaint);
				}
				else									// 가로로 넓은경우 (즉, 세로 피폭이 적은 경우)
				{
					int w = (int) (mBmBound.height() * pixelBoundRatio);
					int h = mBmBound.height();
					int x = (int) ((mBmBound.width() - w) * 0.5f);
					int y = 0;
					
					mSrcBound.set(x, y, x + w, y + h);
					mDstBound.set(mPixelBound);

					canvas.drawBitmap(mImageBitmap, mSrcBound, mDstBound, mPaint);
				}
				break;
				
			case MODE_FIT_CENTER:
				// Fit center keeps the whole bitmap and centers it inside the bound, leaving empty
				// bands. With a 400x200 bound (ratio 2) and a 100x200 bitmap (ratio 0.5), the else
				// branch gives w = 100, h = 200 and x = left + 150.
				if (pixelBoundRatio < bmBoundRatio)		// 세로로 넓은경우(즉, 가로 피폭이 적은경우)
				{
					int w = mPixelBound.width();
					int h = (int) (mPixelBound.width() / bmBoundRatio); 
					int x = mPixelBound.left;
					int y = mPixelBound.top + (int) ((mPixelBound.height() - h) * 0.5f); 
					
					mSrcBound.set(mBmBound);
					mDstBound.set(x, y, x + w,  y + h);
					
					canvas.drawBitmap(mImageBitmap, mSrcBound, mDstBound, mPaint);
				}
				else									// 가로로 넓은경우 (즉, 세로 피폭이 적은 경우)
				{
					int w = (int) (mPixelBound.height() * bmBoundRatio);
					int h = mPixelBound.height();
					int x = mPixelBound.left + (int) ((mPixelBound.width() - w) * 0.5f);
					int y = mPixelBound.top;
					
					mSrcBound.set(mBmBound);
					mDstBound.set(x, y, x + w, y + h);
					
					canvas.drawBitmap(mImageBitmap, mSrcBound, mDstBound, mPaint);
				}
				break;
				
			case MODE_FIT_XY:
				// MODE_FIT_XY 는 영역에 대한 부분을 고려하지 않는다.(변형이 일어남)
				mSrcBound.set(mBmBound);
				mDstBound.set(mPixelBound);
				
				canvas.drawBitmap(mImageBitmap, mSrcBound, mDstBound, mPaint);
				break;

			case MODE_ANIMATE:
				// The window is the same size as in center crop, but its offset is the free length
				// times mAnimPlayRatio instead of half of it. With a 1080x1920 bound and a
				// 1000x1000 bitmap, w = 562, and at ratio 0.5 x = 219.
				if (pixelBoundRatio > bmBoundRatio)		// 세로로 넓은경우(즉, 가로 피폭이 적은경우)
				{
					int w = mBmBound.width();												// 소스는 가로는 다 쓰자
					int h = (int) (mBmBound.width() / pixelBoundRatio);						// 소스의 세로는 정상비율을 만든다
					int x = 0;
					int y = (int) ((mBmBound.height() - h) * mAnimPlayRatio);
					mSrcBound.set(x, y, x + w, y + h);
					mDstBound.set(mPixelBound);

					canvas.drawBitmap(mImageBitmap, mSrcBound, mDstBound, mPaint);
				}
				else									// 가로로 넓은경우 (즉, 세로 피폭이 적은 경우)
				{
					int w = (int) (mBmBound.height() * pixelBoundRatio);
					int h = mBmBound.height();
					int x = (int) ((mBmBound.width() - w) * mAnimPlayRatio);
					int y = 0;
					
					mSrcBound.set(x, y, x + w, y + h);
					mDstBound.set(mPixelBound);

					canvas.drawBitmap(mImageBitmap, mSrcBound, mDstBound, mPaint);
				}
				break;
				
			}
			
			// Reset clears the color filter and flags, so later draws start from a default paint.
			mPaint.reset();
			
			canvas.restore();
		}
	}
	
	public Bitmap getBitmap()
	{
		return mImageBitmap;
	}

	public int getMode()
	{
		return mMode;
	}
}
