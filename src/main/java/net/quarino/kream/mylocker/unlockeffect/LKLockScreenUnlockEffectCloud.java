/*
 * Configures the particle effect with a white cloud image and the tuning values below, and marks
 * it as a pro effect.
 */
package net.quarino.kream.mylocker.unlockeffect;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.unlockeffect.properties.LKParticleEffectPropSet;

public class LKLockScreenUnlockEffectCloud extends LKLockScreenUnlockEffectParticle {
	public LKLockScreenUnlockEffectCloud(Context context,View touchView) {
		super(context,touchView);
		
		mEffectType = EFFECT_TYPE_CLOUD;
		mEffectName = context.getString(R.string.lk_effect_type_cloud);
		mEffectIconView.setImageResource(R.drawable.icon_effect_cloud);
		// Eight is the highest PARTICLE_DENSITY and 800 ms the shortest MAX_ANIM_TIME among the
		// particle presets here. It is also the only preset with a non-zero MAX_INIT_ANGULAR
		// (2.0).
		PARTICLE_DENSITY = 8;
		MAX_ANIM_TIME = 800;
		MAX_INIT_FORCE = 60f * EFFECT_UNIT;
		MAX_INIT_ANGULAR = 2.0f;
		INIT_FORCE_DAMP = 0.8f;
		MAX_PARTICLE_SIZE = 30f*EFFECT_UNIT;
		MIN_PARTICLE_SIZE = 20f*EFFECT_UNIT;
		GRAVITY_X = 0f;
		GRAVITY_Y = 0f;
		VELOCITY_DAMP_X = 0.99f;
		VELOCITY_DAMP_Y = 0.99f;
		SCALE_DAMP = 1.03f;
		DT = 0.1f;		

		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[0], R.drawable.img_cloud);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[0], Color.WHITE);
		
		init(context);
	}

	@Override
	public boolean isProEffect() {
		return true;
	}
}
