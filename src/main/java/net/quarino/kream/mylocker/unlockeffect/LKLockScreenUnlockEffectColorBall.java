/*
 * Configures the particle effect with a single ball image, background colour use and no initial
 * alpha, and marks it as a pro effect.
 */
package net.quarino.kream.mylocker.unlockeffect;

import android.content.Context;
import android.view.View;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.unlockeffect.properties.LKParticleEffectPropSet;

public class LKLockScreenUnlockEffectColorBall extends LKLockScreenUnlockEffectParticle {
	public LKLockScreenUnlockEffectColorBall(Context context,View touchView) {
		super(context,touchView);
		
		mEffectType = EFFECT_TYPE_COLORBALL;
		mEffectName = context.getString(R.string.lk_effect_type_colorball);
		mEffectIconView.setImageResource(R.drawable.icon_effect_colorball);	
		PARTICLE_DENSITY = 2;
		MAX_ANIM_TIME = 1500;
		MAX_INIT_FORCE = 60f*EFFECT_UNIT;
		MAX_INIT_ANGULAR = 0;
		INIT_FORCE_DAMP = 0.8f;
		MAX_PARTICLE_SIZE = 40f * EFFECT_UNIT;
		// Equal maximum and minimum sizes leave no size range. SCALE_DAMP of 0.95 is the only
		// value below 1 among these presets, where Brush and Cloud use values above 1.
		MIN_PARTICLE_SIZE = 40f * EFFECT_UNIT;
		GRAVITY_Y = -3f;
		VELOCITY_DAMP_X = 0.99f;
		VELOCITY_DAMP_Y = 0.99f;
		SCALE_DAMP = 0.95f;
		DT = 0.1f;
		ENABLE_INIT_ALPHA = false;
		USE_BGCOLOR = true;
		
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[0], R.drawable.img_colorball);
		
		init(context);
	}

	@Override
	public boolean isProEffect() {
		return true;
	}
}
