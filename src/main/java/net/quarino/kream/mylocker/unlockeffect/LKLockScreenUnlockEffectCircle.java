/*
 * Draws two circles centred on the touch-down point, using the colour from the prop set's "color"
 * key. On press a translucent back circle grows to UNLOCK_RADIUS in a short animation, while a
 * more opaque touch circle follows the drag distance. Dragging past UNLOCK_RADIUS arms the unlock,
 * and release then runs the unlock listener; otherwise both circles fade out through the animation
 * manager. getConfigView builds the editor row that picks the colour.
 */
package net.quarino.kream.mylocker.unlockeffect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.unlockeffect.properties.LKColorEffectPropSet;
import net.quarino.kream.mylocker.unlockeffect.properties.LKEffectPropSet;
import net.quarino.kream.mylocker.widget.properties.LKViewPropSet;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;

public class LKLockScreenUnlockEffectCircle extends LKLockScreenUnlockEffect {
	int mCircleColor = 0xffffffff;
	
	Paint mPaint = new Paint();
	public LKLockScreenUnlockEffectCircle(Context context,View touchView) {
		super(context,touchView);
		
		mEffectType = EFFECT_TYPE_CIRCLE;
		mEffectName = context.getString(R.string.lk_effect_type_circle);
		mEffectIconView.setImageResource(R.drawable.icon_effect_circle);
		setBackgroundColor(0x01000000);
		mPaint.setAntiAlias(true);
		mPaint.setColor(mCircleColor);
		mTouchCircleRadius = 0;
		mTouchCircleAlpha = 0;
		mBackCircleAlpha = mBackCircleAlpha = 0;
		
		// Gives this effect a colour prop set, which startEffect reads and getConfigView edits.
		setPropSet(new LKColorEffectPropSet());
	}
	
	float mTouchCircleRadius;
	float mTouchCircleAlpha;
	float mBackCircleRadius;
	float mBackCircleAlpha;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ( mTouchView != null )
			mTouchView.dispatchTouchEvent(event);
		
		switch ( event.getAction() ) {
		case MotionEvent.ACTION_DOWN: {
			mUnlocked = false;
			
			// Running animations are stopped first so a fade left over from the previous gesture
			// cannot overwrite the reset values below.
			getAnimManager().stopAllAnimations();
			
			mTouchDownX = event.getX();
			mTouchDownY = event.getY();
			
			mTouchCircleAlpha = 0;
			mTouchCircleRadius = 0;
			mBackCircleAlpha = 0;
			mBackCircleRadius = 0;
			
			final HNKAnimation a = getAnimManager().createAnimation();
			// Over 200 ms with ease-out, the back circle grows to UNLOCK_RADIUS at half opacity,
			// and each step triggers a redraw.
			a.addKey(0.0f,200.0f, HNKAnimation.KEY_EASE_OUT, new HNKAnimation.CustomAnimCallback() {
				
				@Override
				public void step(float ratio) {
					mBackCircleAlpha = ratio * 0.5f;
					mBackCircleRadius = UNLOCK_RADIUS * ratio;
					invalidate();
				}
			});
		} break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			getAnimManager().stopAllAnimations();
			// When armed, the method returns at once, so the circles stay as drawn and the final
			// invalidate is skipped.
			if ( mUnlocked ) {
				mUnlocked = false;
				if ( mUnlockListener != null )
					mUnlockListener.run();
				
				return true;
			}
			
			// Starting values are captured so that each step scales from them rather than from
			// fields that are already shrinking.
			final float initTouchAlpha = mTouchCircleAlpha;
			final float initTouchRadius = mTouchCircleRadius;
			
			HNKAnimation a = getAnimManager().createAnimation();
			// The fade key scales with the touch circle's alpha, e.g. alpha 0.5 gives a second key
			// of 200. A circle that never appeared gets keys of 0 and 0.
			a.addKey(0.0f, 400.0f * initTouchAlpha, HNKAnimation.KEY_EASE_IN, new HNKAnimation.CustomAnimCallback() {
				
				@Override
				public void step(float ratio) {
					mTouchCircleAlpha = initTouchAlpha*(1-ratio);
					mTouchCircleRadius = initTouchRadius*(1-ratio);
					invalidate();
				}
			});
			
			
			
			final float initBackAlpha = mBackCircleAlpha;
			final float initBackRadius = mBackCircleRadius;
			
			a = getAnimManager().createAnimation();
			// The first key equals the touch fade's second key, 400 times the touch alpha, so the
			// back fade is keyed after the touch fade. Its second key scales with the back alpha
			// and is at most 200, since that alpha peaks at 0.5.
			a.addKey(400.0f * initTouchAlpha, 400.0f * initBackAlpha, HNKAnimation.KEY_EASE_IN, new HNKAnimation.CustomAnimCallback() {
				
				@Override
				public void step(float ratio) {
					mBackCircleAlpha = initBackAlpha*(1-ratio);
					mBackCircleRadius = initBackRadius*(1-ratio);
					invalidate();
				}
			});
			
		} break;
		case MotionEvent.ACTION_MOVE: {
			float dx = event.getX() - mTouchDownX;
			float dy = event.getY() - mTouchDownY;
			// The ratio sets both the radius and the alpha of the touch circle, e.g. a 60px drag
			// with a 120px radius gives radius 60 and alpha 0.5. Beyond the radius the circle
			// stays full size and opaque, and the gesture is armed.
			float dratio = (float)Math.sqrt(dx*dx+dy*dy) / UNLOCK_RADIUS;
			if ( dratio > 1.0f ) {
				mTouchCircleRadius = UNLOCK_RADIUS;
				mTouchCircleAlpha = 1.0f;
				mUnlocked = true;
			} else {
				mTouchCircleRadius = dratio*UNLOCK_RADIUS;
				mTouchCircleAlpha = dratio;
				mUnlocked = false;
			}
		} break;
		}
	
		invalidate();		
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		// The back circle is never drawn smaller than the touch circle. Its alpha is mapped to
		// 0–255, at most 127 for 0.5.
		float backRadius = (mBackCircleRadius < mTouchCircleRadius) ? mTouchCircleRadius : mBackCircleRadius;
		if ( backRadius != 0 && mBackCircleAlpha != 0 ) {
			mPaint.setAlpha((int) ( 255*mBackCircleAlpha ));
			canvas.drawCircle(mTouchDownX, mTouchDownY, backRadius, mPaint);
		}
		if ( mTouchCircleAlpha != 0 && mTouchCircleRadius != 0 ) {
			// The touch circle uses a fixed alpha of 204 whatever mTouchCircleAlpha holds; that
			// field only decides whether the circle is drawn and how long it fades.
			mPaint.setAlpha(204);
			canvas.drawCircle(mTouchDownX, mTouchDownY, mTouchCircleRadius, mPaint);
		}
		canvas.restore();
	}
	
	public void destroy() {
		super.destroy();
	}
	
	public void startEffect() {
		super.startEffect();
		// The colour is read here, so prop set changes take effect on the next startEffect.
		// setAlpha in onDraw then overrides the colour's own alpha.
		mCircleColor = getPropSet().getProperty("color", Color.WHITE).getIntegerValue();
		mPaint.setColor(mCircleColor);
		mBackCircleAlpha = 0;
		mTouchCircleAlpha = 0;
	}
	
	public void stopEffect() {
		super.stopEffect();
		mBackCircleAlpha = 0;
		mTouchCircleAlpha = 0;		
	}

	@Override
	public View getConfigView(final LKEffectPropSet saveTargetPropSet) {
		LinearLayout container = null;
		// Returns null unless the current activity is the screen editor, because the row and the
		// colour picker are built on that activity.
		if ( HNKActivity.getCurrentActivity() != null &&
				HNKActivity.getCurrentActivity() instanceof LKScreenEditorActivity ) {
			final LKScreenEditorActivity activity = (LKScreenEditorActivity) HNKActivity.getCurrentActivity();
			
			container = new LinearLayout(activity);
			container.setOrientation(LinearLayout.VERTICAL);
			final LKViewPropSet.ConfigComponent component = new LKViewPropSet.ConfigComponent(activity,R.string.lk_effect_config_component_color,null);
			component.mColorPreviewContainer.setVisibility(View.VISIBLE);
			if ( saveTargetPropSet != null )
				component.mColorPreview.setBackgroundColor(saveTargetPropSet
						.getProperty("color",Color.WHITE).getIntegerValue());
			component.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker opens on the colour saved so far. Confirming writes the choice
					// back under "color" and refreshes the preview swatch.
					HNKColorPickerDialog cpd = new HNKColorPickerDialog(activity,
							saveTargetPropSet.getProperty("color", Color.WHITE).getIntegerValue()
							,new HNKColorPickerDialog.OnColorConfirmedCallback() {
						@Override
						public void onSelected(int color) {
							saveTargetPropSet.setProperty("color"
									, color);
							component.mColorPreview.setBackgroundColor(color);
						}
					});
					cpd.show();
				}
			});
			container.addView(component, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		
		return container;
	}
}
