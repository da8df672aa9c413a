/*
 * Configures the particle effect with a single bubble image and the tuning values below, then
 * initialises it.
 */
package net.quarino.kream.mylocker.unlockeffect;

import android.content.Context;
import android.view.View;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.unlockeffect.properties.LKParticleEffectPropSet;

public class LKLockScreenUnlockEffectBubble extends LKLockScreenUnlockEffectParticle {
	public LKLockScreenUnlockEffectBubble(Context context,View touchView) {
		super(context,touchView);
		
		mEffectType = EFFECT_TYPE_BUBBLE;
		mEffectName = context.getString(R.string.lk_effect_type_bubble);
		mEffectIconView.setImageResource(R.drawable.icon_effect_bubble);
		PARTICLE_DENSITY = 1;
		MAX_ANIM_TIME = 10000;
		MAX_INIT_FORCE = EFFECT_UNIT*50;
		INIT_FORCE_DAMP = 0.8f;
		MAX_INIT_ANGULAR = 0.0f;
		MAX_PARTICLE_SIZE = EFFECT_UNIT*40;
		MIN_PARTICLE_SIZE = EFFECT_UNIT*15;
		// Negative vertical gravity with no vertical velocity damping (1.000) is unique among
		// these presets, and the 10000 ms MAX_ANIM_TIME is the longest of them.
		GRAVITY_Y = -1f;
		VELOCITY_DAMP_X = 0.995f;
		VELOCITY_DAMP_Y = 1.000f;
		DT = 0.1f;
		
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[0], R.drawable.img_bubble01);
		
		init(context);
	}
}
