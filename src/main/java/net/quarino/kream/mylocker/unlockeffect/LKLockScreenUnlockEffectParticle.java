/*
 * Draws a touch-driven particle burst over the lock screen and turns a long enough drag into an
 * unlock. Touch down and each move spawn particles at the finger, reusing pooled objects where
 * possible. onDraw advances each particle one step, paints it, and drops it back into the pool
 * once it finishes or leaves the view. Dragging more than 1.5 × UNLOCK_RADIUS from the touch-down
 * point arms the unlock, which fires on release. init must run after the source-image properties
 * are set, because particles pick their bitmaps from the array it loads. Subclasses retune the
 * physics fields in their constructors.
 */
package net.quarino.kream.mylocker.unlockeffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.v4.util.Pools;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Vector;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.unlockeffect.properties.LKEffectPropSet;
import net.quarino.kream.mylocker.unlockeffect.properties.LKParticleEffectPropSet;
import net.quarino.kream.mylocker.widget.properties.LKViewPropSet;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.HNKVector;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;
import net.quarino.kream.util.image.HNKBitmapEffects;
import net.quarino.kream.util.image.HNKBitmapManager;

public class LKLockScreenUnlockEffectParticle extends LKLockScreenUnlockEffect {
	/**
	 * Density-dependent unit that scales the initial force and the particle sizes set below.
	 */
	protected final float EFFECT_UNIT = this.getResources().getDimension(R.dimen.effect_unit);
	protected static final int PARTICLE_POOL_SIZE = 100;
	
	protected boolean ENABLE_INIT_ALPHA = true;
	protected boolean USE_BGCOLOR = false;
	
	/**
	 * Holds up to PARTICLE_POOL_SIZE released particles for reuse. destroy sets it to null, so
	 * every acquire and release first checks for null.
	 */
	private Pools.SynchronizedPool<Particle> mParticlePool = new Pools.SynchronizedPool<LKLockScreenUnlockEffectParticle.Particle>(PARTICLE_POOL_SIZE);
	/**
	 * Live particles, modified both by onDraw and by the delayed runnable in stopEffect.
	 */
	Vector<Particle> mParticles = new Vector<Particle>();
	
	private Bitmap[] mParticleBitmaps = null;
	private Matrix mTargetMatrix = new Matrix();
	private Paint mDrawingPaint = new Paint();
	
	/**
	 * Color sampled under the finger from the blurred thumbnail. It stays 0 until a sample is
	 * taken, and startEffect checks for that 0 when USE_BGCOLOR is on.
	 */
	private int mTouchingColor = 0x0;
	private Bitmap mThumbBitmap = null;

	protected int PARTICLE_DENSITY;
	protected int MAX_ANIM_TIME;
	protected float MAX_INIT_FORCE;
	protected float MIN_INIT_FORCE_ANGLE;
	protected float MAX_INIT_FORCE_ANGLE;
	protected float MAX_INIT_ANGULAR;
	protected float INIT_FORCE_DAMP;
	protected float MAX_PARTICLE_SIZE;
	protected float MIN_PARTICLE_SIZE;
	protected float GRAVITY_Y;
	protected float GRAVITY_X;
	protected float VELOCITY_DAMP_X;
	protected float VELOCITY_DAMP_Y;
	protected float SCALE_DAMP;
	protected float DT;
	
	public LKLockScreenUnlockEffectParticle(Context context, View touchView) {
		super(context, touchView);
		
		this.mEffectType = "Snow";
		this.mEffectName = context.getString(R.string.lk_effect_type_snow);
		setBackgroundColor(0x1000000);
		
		mParticles.clear();
		
		PARTICLE_DENSITY = 2;
		MAX_ANIM_TIME = 60000;
		MAX_INIT_FORCE = 30.0f*EFFECT_UNIT;
		MIN_INIT_FORCE_ANGLE = 0.0f;
		MAX_INIT_FORCE_ANGLE = 2.0f * (float)Math.PI;
		MAX_INIT_ANGULAR = 3.0f;
		INIT_FORCE_DAMP = 0.8f;
		MAX_PARTICLE_SIZE = 20.0f*EFFECT_UNIT;
		MIN_PARTICLE_SIZE = 5.0f*EFFECT_UNIT;
		GRAVITY_Y = 2.0f;
		GRAVITY_X = 0.0f;
		VELOCITY_DAMP_X = 0.99f;
		VELOCITY_DAMP_Y = 1.0f;
		SCALE_DAMP = 1.0f;
		DT = 0.1f;

		setPropSet(new LKParticleEffectPropSet());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		long curTime = System.currentTimeMillis();
		
		// i only advances when a particle is kept, because removing one shifts the next particle
		// into slot i.
		for(int i=0;i<mParticles.size();) {
			Particle particle = mParticles.get(i);
			particle.calcNextPos(curTime);
			
			// Converts the 0–1 alpha to the Paint's 0–255 range.
			mDrawingPaint.setAlpha((int) (particle.mAlpha * 0xff));
			mDrawingPaint.setColorFilter(particle.mColorFilter);
			
			// Rotates about the bitmap centre, then scales bitmap pixels to mParticleSize (a 40 px
			// bitmap at size 20 gets factor 0.5), then translates so that centre lands on
			// mPosition.
			mTargetMatrix.setRotate(particle.mRotation, particle.mCenterX, particle.mCenterY);
			mTargetMatrix.postScale(particle.mParticleSize / particle.mWidth, 
					particle.mParticleSize / particle.mHeight, particle.mCenterX, particle.mCenterY);
			mTargetMatrix.postTranslate(particle.mPosition.x - particle.mCenterX, particle.mPosition.y - particle.mCenterY);
			
			if(particle.mParticleBitmap != null && !particle.mParticleBitmap.isRecycled()) {
				canvas.drawBitmap(particle.mParticleBitmap, mTargetMatrix, mDrawingPaint);
			}
			
			// The left and top tests wait until the whole particle size has passed the edge; the
			// right and bottom tests use the raw position.
			if(particle.mFinished 
					|| particle.mPosition.x < 0 - particle.mParticleSize
					|| particle.mPosition.x > getWidth()
					|| particle.mPosition.y + particle.mParticleSize < 0
					|| particle.mPosition.y > getHeight()) {
				mParticles.remove(particle);
				if(mParticlePool != null) mParticlePool.release(particle);
			} else {
				i++;
			}
		}
		
		// Frames are requested only while particles remain, so the loop stops by itself once the
		// list empties.
		if(mParticles.size() > 0) {
			invalidate();
		}
	}
	
	/**
	 * Recycles any previously loaded bitmaps, then loads one bitmap per leading nonzero
	 * PROPERTY_SOURCE_IMGS entry. Counting stops at the first zero, so ids {a, b, 0, c} load two
	 * bitmaps and c is ignored.
	 */
	public void init(Context context) {
		mDrawingPaint = new Paint();
        mDrawingPaint.setAntiAlias(true);
        mDrawingPaint.setFilterBitmap(true);
        
        if(mParticleBitmaps != null) {
        	for(int i=0;i<mParticleBitmaps.length;i++) {
        		Bitmap bm = mParticleBitmaps[i];
        		if(bm != null && !bm.isRecycled()) {
        			HNKBitmapManager.recycle(bm);
        		}
        	}
        	mParticleBitmaps = null;
        }
        
        int NUM_IMGS = 0;
        for(int i=0;i<LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS.length;i++) {
        	if(this.getPropSet().getProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[i], 0).getIntegerValue() != 0) NUM_IMGS++;
        	else break;
        }
        mParticleBitmaps = new Bitmap[NUM_IMGS];
        
        for(int i=0;i<NUM_IMGS;i++) {
        	Bitmap bm = HNKBitmapManager.decodeResource(getContext().getResources(), 
        			this.getPropSet().getProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[i], 0).getIntegerValue());
        	
        	mParticleBitmaps[i] = bm;
        }
	}
	
	/**
	 * Takes a pooled particle and reinitialises it, or allocates a new one when the pool is empty
	 * or already destroyed.
	 */
	private Particle newParticle(HNKPoint startPoint, HNKVector force) {
		Particle p = null;
		if(mParticlePool != null) {
			p = mParticlePool.acquire();
		}
		
		if(p == null) {
			p = new Particle(getContext(), startPoint, force);
		} else {
			p.init(startPoint, force);
		}
		
		return p;
	}
	
	/**
	 * Scratch objects reused for every spawned particle; Particle.init calls set on its own
	 * mPosition and mExternalAccel with them.
	 */
	private HNKPoint mGenStartPoint = new HNKPoint();
	private HNKVector mGenForce = new HNKVector();
	/**
	 * Spawns PARTICLE_DENSITY × scale particles, for example 2 × 5 = 10 for the startEffect burst,
	 * each with a random launch force.
	 */
	private void genParticles(float x, float y, int scale) {
		mGenStartPoint.set(x, y);
		int loop = PARTICLE_DENSITY * scale;
		for(int j=0;j<loop;j++) {
			// The magnitude is truncated to a whole number in [0, MAX_INIT_FORCE), and the
			// direction is uniform between the min and max angles, covering a full circle by
			// default.
			float initForce = (int) (Math.random() * MAX_INIT_FORCE);
			float initForceAngle = MIN_INIT_FORCE_ANGLE +
						(float)(Math.random() * (MAX_INIT_FORCE_ANGLE-MIN_INIT_FORCE_ANGLE));
			
			mGenForce.setVector((float) (initForce * Math.cos(initForceAngle)),
					(float) (initForce * Math.sin(initForceAngle)), 0.0f);
			
			Particle particle = newParticle(mGenStartPoint, mGenForce);
			mParticles.add(particle);
		}
		
		invalidate();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Forwards the event to the underlying view first, so it keeps receiving touches while the
		// effect consumes them.
		if(mTouchView != null) mTouchView.dispatchTouchEvent(event);
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 배경색 샘플링용 1/8 축소 블러 이미지
			if(USE_BGCOLOR && mThumbBitmap == null && mTargetView != null) {
				mTargetView.setDrawingCacheEnabled(true);
				mTargetView.buildDrawingCache();
				Bitmap bm = mTargetView.getDrawingCache();
				if(bm != null) {
					// The 1/8-size thumbnail lets touch coordinates divided by 8 index its pixels
					// directly.
					mThumbBitmap = HNKBitmapManager.createScaledBitmap(bm, bm.getWidth()/8, bm.getHeight()/8, true);
					HNKBitmapManager.recycle(bm);
				}
				mTargetView.destroyDrawingCache();
				mTargetView.setDrawingCacheEnabled(false);
				
				if(mThumbBitmap != null) {
					HNKBitmapEffects.fastBlur(mThumbBitmap, 
							0, 0, mThumbBitmap.getWidth(), mThumbBitmap.getHeight(), 10);
				}
			}
			
			mTouchDownX = event.getX();
			mTouchDownY = event.getY();
			
			if(USE_BGCOLOR && mThumbBitmap != null) {
				// Math.min clamps to the last row and column of the thumbnail, since the touch can
				// land past the scaled-down edge.
				mTouchingColor = mThumbBitmap.getPixel(Math.min((int)(event.getX()/8f), mThumbBitmap.getWidth() - 1),
						Math.min((int)(event.getY()/8f), mThumbBitmap.getHeight() - 1));
			}
			
			genParticles(event.getX(), event.getY(), 1);
			mUnlocked = false;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// The unlock listener runs only if the last move left the gesture armed, and the flag
			// is reset so it runs once.
			if(mUnlocked) {
				mUnlocked = false;
				if(mUnlockListener != null) mUnlockListener.run();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			genParticles(event.getX(), event.getY(), 1);
			
			float dx = event.getX() - mTouchDownX;
			float dy = event.getY() - mTouchDownY;
			float r = (float) Math.sqrt(dx*dx + dy*dy);
			// With UNLOCK_RADIUS 100, a drag of 160 gives ratio 1.6 and arms the unlock. Moving
			// back within 150 disarms it again before release.
			float ratio = r / UNLOCK_RADIUS;
			
			if(ratio > 1.5f) {
				mUnlocked = true;
			} else {
				mUnlocked = false;
			}
			
			if(USE_BGCOLOR && mThumbBitmap != null) {
				int x = (int) (event.getX() / 8f);
				int y = (int) (event.getY() / 8f);
				// Touches outside the thumbnail keep the previously sampled color instead of
				// reading out of range.
				if(x >= 0 && x < mThumbBitmap.getWidth() && y >= 0 && y < mThumbBitmap.getHeight()) {
					mTouchingColor = mThumbBitmap.getPixel(x, y);
				}
			}
			
			break;
		}
		
		return true;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		mParticles.clear();
		mParticlePool = null;
		
		for(int i=0;mParticleBitmaps != null && i<mParticleBitmaps.length;i++) {
			if(mParticleBitmaps[i] != null && !mParticleBitmaps[i].isRecycled()) {
				HNKBitmapManager.recycle(mParticleBitmaps[i]);
				mParticleBitmaps[i] = null;
			}
		}
		mParticleBitmaps = null;
		
		if(mThumbBitmap != null && !mThumbBitmap.isRecycled()) {
			HNKBitmapManager.recycle(mThumbBitmap);
		}
		mThumbBitmap = null;
		
	}

	@Override
	public void startEffect() {
		super.startEffect();
		
		// In power-saving mode the opening burst is skipped.
		if(!LKAppManager.isPowerSavingModeEnabled()) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					float x = getWidth() / 2;
					float y = getHeight() / 2;
					
					// With USE_BGCOLOR on, the burst of five-times density at the centre appears
					// only once a color has been sampled.
					if(!USE_BGCOLOR || mTouchingColor != 0x0)
					genParticles(x, y, 5);
				}
			}, 100);
		}
	}

	@Override
	public void stopEffect() {
		super.stopEffect();
		
		// After the delay, every live particle is returned to the pool and the list is cleared.
		// The final invalidate redraws the view empty.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				for(int i=0;i<mParticles.size();i++) {
					Particle particle = mParticles.get(i);
					if(mParticlePool != null) mParticlePool.release(particle);
				}
				
				mParticles.clear();
				
				invalidate();
			}
		}, 100);
	}
	/**
	 * Holds one particle's physics state, fade and tint. All fields are reset by init, so pooled
	 * instances carry nothing over from their previous use.
	 */
	private class Particle {
		HNKPoint mPosition = new HNKPoint();
		HNKVector mVel = new HNKVector();
		HNKVector mExternalAccel = new HNKVector();
		float mRotation = 0.0f;
		float mAngularVelocity = 0.0f;
		float mInitAlpha = 0.0f;
		float mAlpha = 1.0f;
		
		long mGenTime = 0;
		float mParticleSize = 1.0f;
		boolean mFinished = false;
		
		LightingColorFilter mColorFilter;
		
		Bitmap mParticleBitmap = null;
		float mScaleFactor = 1.0f;
		float mWidth = 0, mHeight = 0;
		float mCenterX = 0, mCenterY = 0;

		public Particle(Context context, HNKPoint initPosition,HNKVector initAccel) {
			init(initPosition, initAccel);
		}
		
		public void init(HNKPoint initPosition,HNKVector initAccel) {
			// 위치, 회전
			mPosition.set(initPosition);
			mVel.setVector(0, 0, 0);
			mExternalAccel.set(initAccel);
			mRotation = 0.0f;
			// Angular velocity is uniform in [-MAX_INIT_ANGULAR, MAX_INIT_ANGULAR) and is added to
			// mRotation each frame. The rotation is in degrees, since it feeds Matrix.setRotate.
			mAngularVelocity = (float) Math.random() * 2 * MAX_INIT_ANGULAR - MAX_INIT_ANGULAR;
			// The starting opacity is random, roughly between 0.1 and 1.0, and is used only when
			// ENABLE_INIT_ALPHA is set.
			mInitAlpha = (float) ((0.8999999761581421) * Math.random() + 0.10000000149011612);
			mAlpha = 1.0f;
			
			// 사이즈
			mGenTime = System.currentTimeMillis();
			mScaleFactor = getPropSet().getProperty("scale", 1.0f).getFloatValue();
			// The size is uniform between MIN and MAX times the "scale" property. For example,
			// 5u–20u at scale 0.5 gives 2.5u–10u.
			mParticleSize = (float) ((MAX_PARTICLE_SIZE - MIN_PARTICLE_SIZE) * Math.random() + MIN_PARTICLE_SIZE) * mScaleFactor;
			mFinished = false;
			
			// The same index picks both the bitmap and, when USE_BGCOLOR is off, its matching
			// PROPERTY_COLORS entry.
			int index = (int) (Math.random() * mParticleBitmaps.length);
			mParticleBitmap = mParticleBitmaps[index];
			
			if(USE_BGCOLOR) {
				float[] hsv = new float[]{0, 0, 0};
				Color.colorToHSV(mTouchingColor, hsv);
				
				// Pulls the brightness slightly toward the middle so the particle contrasts with
				// the sampled color: 0.8 becomes 0.72 and 0.4 becomes 0.44.
				if(hsv[2] > 0.5f) {
					hsv[2] = hsv[2] * 0.9f;
				} else {
					hsv[2] = hsv[2] * 1.1f;
				}
				// Multiplies the bitmap's channels by the color and adds nothing, which tints a
				// light source image toward that color.
				mColorFilter = new LightingColorFilter(Color.HSVToColor(hsv), 0x0);
			} else {
				int color = getPropSet().getProperty(LKParticleEffectPropSet.PROPERTY_COLORS[index], 0xffffffff).getIntegerValue();
				mColorFilter = new LightingColorFilter(color, 0x0);
			}
			
			mWidth = mParticleBitmap.getWidth();
			mHeight = mParticleBitmap.getHeight();
			mCenterX = mWidth*0.5f;
			mCenterY = mHeight*0.5f;
		}

		/**
		 * Advances once per drawn frame by the fixed DT, not by elapsed time. The launch force
		 * decays by INIT_FORCE_DAMP every step, so gravity soon dominates: a force of 30 shrinks
		 * to about 3.2 after ten steps at 0.8.
		 */
		public void calcNextPos(long curTime) {
			if(!mFinished) {
				
				// 가속도, 속도, 위치
				mVel.setAcum((mExternalAccel.x + GRAVITY_X) * DT, (mExternalAccel.y + GRAVITY_Y) * DT, 0.0f);
				mVel.setMultiply(VELOCITY_DAMP_X, VELOCITY_DAMP_Y, 1.0f);
				mPosition.setAcum(mVel.x * DT, mVel.y * DT, mVel.z*DT);
				mExternalAccel.setMultiply(INIT_FORCE_DAMP);
				
				mRotation += mAngularVelocity;
				mParticleSize *= SCALE_DAMP;
				
				// 알파
				float animTimeRatio = (float)(curTime - mGenTime) / MAX_ANIM_TIME;
				if(animTimeRatio > 1.0f) {mFinished = true;animTimeRatio = 1.0f;}
				mAlpha = (ENABLE_INIT_ALPHA ? mInitAlpha : 1.0f) * (1 - animTimeRatio * animTimeRatio);
			}
		}
	}
	
	@Override
	public View getConfigView(final LKEffectPropSet saveTargetPropSet) {
		LinearLayout container = null;
		
		// Returns null unless the current activity is the screen editor.
		if(HNKActivity.getCurrentActivity() == null || !(HNKActivity.getCurrentActivity() instanceof LKScreenEditorActivity)) return container;
		
		final LKScreenEditorActivity activity = (LKScreenEditorActivity) HNKActivity.getCurrentActivity();
		
		container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);
		
		if(!USE_BGCOLOR) {
			// Adds one color row per loaded bitmap. Each click opens a picker that writes the
			// chosen color to the matching PROPERTY_COLORS key and updates the preview.
			for(int i=0;i<mParticleBitmaps.length;i++) {
				final int index = i;
				final LKViewPropSet.ConfigComponent component = new LKViewPropSet.ConfigComponent(activity, R.string.lk_effect_config_component_color, null);
				component.mColorPreviewContainer.setVisibility(View.VISIBLE);
				if(saveTargetPropSet != null) {
					component.mColorPreview.setBackgroundColor(saveTargetPropSet.getProperty(LKParticleEffectPropSet.PROPERTY_COLORS[index], -1).getIntegerValue());
				}
				
				component.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HNKColorPickerDialog cpd = new HNKColorPickerDialog(activity, saveTargetPropSet.getProperty(LKParticleEffectPropSet.PROPERTY_COLORS[index], -1).getIntegerValue(), new HNKColorPickerDialog.OnColorConfirmedCallback() {
							@Override
							public void onSelected(int color) {
								saveTargetPropSet.setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[index], color);
								
								component.mColorPreview.setBackgroundColor(color);
							}
						});
						cpd.show();
					}
				});
				
				container.addView(component, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
		}
		
		// 스케일 설정 항목
		float scale = 1.0f;
		if(saveTargetPropSet != null) {
			scale = saveTargetPropSet.getProperty("scale", 1.0f).getFloatValue();
		}
		
		SeekBar sb = new SeekBar(activity);
		final LKViewPropSet.ConfigComponent component = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_textview_scale_title, (int)(scale*100) + "%");
		component.setComponentControllerView(sb);
		
		sb.setMax(100);
		// The seek bar's 0–100 range maps to scales 0.5–1.5, so a scale of 1.0 shows progress 50.
		sb.setProgress((int)((scale - 0.5f)*100));
		
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					component.mSubtitleView.setText(progress + 50 + "%");
					
					// Only user drags write back, storing (progress + 50) / 100, the inverse of
					// the mapping above.
					saveTargetPropSet.setProperty("scale", (progress+50)/100f);
				}
			}
		});
		
		container.addView(component, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		return container;
	}
}
