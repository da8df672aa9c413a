/*
 * Configures a heart particle unlock effect: the superclass constructor runs first, then the
 * inherited tuning values are overwritten, image and color properties are registered at indices 0
 * to 3, and init(context) is called last. It is the only one of these effects that sets
 * SCALE_DAMP, and it leaves both gravity fields at their inherited values.
 */
package net.quarino.kream.mylocker.unlockeffect;

import android.content.Context;
import android.view.View;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.unlockeffect.properties.LKParticleEffectPropSet;

public class LKLockScreenUnlockEffectHeart extends LKLockScreenUnlockEffectParticle{

	public LKLockScreenUnlockEffectHeart(Context context,
			View touchView) {
		super(context, touchView);
		
		mEffectType = "Heart";
		mEffectName = context.getString(R.string.lk_effect_type_heart);
		mEffectIconView.setImageResource(R.drawable.icon_effect_heart);
		
		PARTICLE_DENSITY = 3;
		MAX_ANIM_TIME = 1500;
		
		MAX_INIT_FORCE = 40 * EFFECT_UNIT;
		MAX_INIT_ANGULAR = 1.0f;
		INIT_FORCE_DAMP = 0.8f;
		
		MAX_PARTICLE_SIZE = 15 * EFFECT_UNIT;
		// The minimum size is half the maximum: 7.5 against 15 EFFECT_UNITs.
		MIN_PARTICLE_SIZE = 7.5f * EFFECT_UNIT; 
		
		VELOCITY_DAMP_X = 0.995f;
		VELOCITY_DAMP_Y = 0.995f;
		SCALE_DAMP = 1.02f;
		DT = 0.1f;
		
		/* *********************
		 *   CREATE PROPSET    *
		 ***********************/
		ENABLE_INIT_ALPHA = false;
		// All four image slots hold the same drawable and differ only by index, while the four
		// colors set below are all distinct.
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[0], R.drawable.img_heart01);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[1], R.drawable.img_heart01);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[2], R.drawable.img_heart01);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[3], R.drawable.img_heart01);
		
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[0], 0xffe74c3c);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[1], 0xffc1382a);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[2], 0xffe7a1b0);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[3], 0xffd35400);
		
		// Runs after every setting above, so it sees the heart values.
		init(context);
	}

	/**
	 * Returns true with no condition.
	 */
	@Override
	public boolean isProEffect() {
		return true;
	}
}
