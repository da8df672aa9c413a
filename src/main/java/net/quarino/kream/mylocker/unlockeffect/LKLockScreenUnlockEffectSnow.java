/*
 * Configures the particle effect as snow: a single snowflake image, the parent's forces and sizes,
 * and a six-second fade. init then loads the snowflake bitmap the particles draw.
 */
package net.quarino.kream.mylocker.unlockeffect;

import android.content.Context;
import android.view.View;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.unlockeffect.properties.LKParticleEffectPropSet;

public class LKLockScreenUnlockEffectSnow extends LKLockScreenUnlockEffectParticle {

	public LKLockScreenUnlockEffectSnow(Context context, View touchView) {
		super(context, touchView);
		
		this.mEffectType = "Snow";
		this.mEffectName = context.getString(R.string.lk_effect_type_snow);
		
		this.mEffectIconView.setImageResource(R.drawable.icon_effect_snow);
		
		PARTICLE_DENSITY = 2;
		// Fades particles over 6 s instead of the parent default of 60 s.
		MAX_ANIM_TIME = 6000;
		MAX_INIT_FORCE = 30.0f*EFFECT_UNIT;
		INIT_FORCE_DAMP = 0.8f;
		MAX_PARTICLE_SIZE = 20.0f*EFFECT_UNIT;
		MIN_PARTICLE_SIZE = 5.0f*EFFECT_UNIT;
		GRAVITY_Y = 2.0f;
		VELOCITY_DAMP_X = 0.99f;
		VELOCITY_DAMP_Y = 1.0f;
		DT = 0.1f;

		// The image id must be set before init, because init loads only leading nonzero image ids.
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[0], R.drawable.icon_snow);
		
		init(context);
	}
}
