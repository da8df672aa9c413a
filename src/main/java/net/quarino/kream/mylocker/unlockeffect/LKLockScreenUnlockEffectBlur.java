/*
 * Fades in a blurred snapshot of the target view as the finger drags away from its touch-down
 * point. On the first press after startEffect it captures the target view's drawing cache, shrinks
 * it to one eighth per side and blurs that small copy in place. Later presses reuse the copy until
 * startEffect or destroy releases it.
 */
package net.quarino.kream.mylocker.unlockeffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.util.image.HNKBitmapEffects;
import net.quarino.kream.util.image.HNKBitmapManager;

public class LKLockScreenUnlockEffectBlur extends LKLockScreenUnlockEffect {

	private ImageView mImageView;
	public LKLockScreenUnlockEffectBlur(Context context,View touchView) {
		super(context,touchView);
		
		mEffectType = EFFECT_TYPE_BLUR;
		mEffectName = context.getString(R.string.lk_effect_type_blur);
		mEffectIconView.setImageResource(R.drawable.icon_effect_blur);
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event is passed to the touch view first, so the screen underneath still reacts
		// while this overlay handles the gesture.
		if ( mTouchView != null )
			mTouchView.dispatchTouchEvent(event);
		
		switch ( event.getAction() ) {
		case MotionEvent.ACTION_DOWN:
			mTouchDownX = event.getX();
			mTouchDownY = event.getY();
			mUnlocked = false;
			
			if ( mBlurredBitmap == null && mTargetView != null ) {
				mTargetView.setDrawingCacheEnabled(true);
				mTargetView.buildDrawingCache();
				Bitmap bm = mTargetView.getDrawingCache();
				if (bm != null) {
					// Shrinking to an eighth per side keeps the blur cheap, e.g. 1080x1920 becomes
					// 135x240, which the FIT_XY image view then stretches back over the layout.
					mBlurredBitmap = HNKBitmapManager.createScaledBitmap(bm, bm.getWidth()/8,
							bm.getHeight()/8, true);
					HNKBitmapManager.recycle(bm);
				}
				mTargetView.destroyDrawingCache();
				mTargetView.setDrawingCacheEnabled(false);
				if ( mBlurredBitmap != null )
					HNKBitmapEffects.fastBlur(mBlurredBitmap, 0, 0, mBlurredBitmap.getWidth(), mBlurredBitmap.getHeight(), 10);
				mImageView.setImageBitmap(mBlurredBitmap);
			}			
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The unlock state comes from the last move event. On unlock the opaque image stays
			// visible; after a short drag it is hidden at once.
			if ( mUnlocked ) {
				mUnlocked = false;
				if ( mUnlockListener != null )
					mUnlockListener.run();
			} else {
				mImageView.setAlpha(0.0f);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mTouchDownX;
			float dy = event.getY() - mTouchDownY;
			// Distance is measured as a multiple of UNLOCK_RADIUS. Past 1.5 the image is fully
			// opaque and release unlocks; below that, alpha rises linearly, e.g. a 100px radius
			// and a 75px drag give 0.75 and alpha 0.5.
			float dratio = (float)Math.sqrt(dx*dx+dy*dy) / UNLOCK_RADIUS;
			if ( dratio > 1.5f ) {
				mImageView.setAlpha(1.0f);
				mUnlocked = true;
			} else {
				mImageView.setAlpha(dratio/1.5f);
				mUnlocked = false;
			}
			break;
		}
		
		// Returning true keeps the rest of the gesture's move and up events coming to this
		// listener.
		return true;
	}
	
	private Bitmap mBlurredBitmap;
	
	public void destroy() {
		super.destroy();
		
		mImageView.setAlpha(0.0f);
		mImageView.setImageBitmap(null);
		if ( mBlurredBitmap != null && !mBlurredBitmap.isRecycled() ) {
			HNKBitmapManager.recycle(mBlurredBitmap);
		}
		mBlurredBitmap = null;
	}
	
	public void startEffect() {
		super.startEffect();
		mImageView.setAlpha(0.0f);
		mImageView.setImageBitmap(null);
		if ( mBlurredBitmap != null && !mBlurredBitmap.isRecycled() ) {
			HNKBitmapManager.recycle(mBlurredBitmap);
		}
		// Dropping the cached bitmap makes the next press recapture the target view, so the
		// snapshot matches the current screen.
		mBlurredBitmap = null;
	}

	public void stopEffect() {
		super.stopEffect();
	}
}
