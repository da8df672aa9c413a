/*
 * Configures the particle effect with its own tuning values, two source images and two white
 * colours, and marks it as a pro effect.
 */
package net.quarino.kream.mylocker.unlockeffect;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.unlockeffect.properties.LKParticleEffectPropSet;

public class LKLockScreenUnlockEffectBrush extends LKLockScreenUnlockEffectParticle {
	public LKLockScreenUnlockEffectBrush(Context context,View touchView) {
		super(context,touchView);
		
		mEffectType = EFFECT_TYPE_BRUSH;
		mEffectName = context.getString(R.string.lk_effect_type_brush);
		mEffectIconView.setImageResource(R.drawable.icon_effect_brush);
		// Zero gravity and zero angular start, with 0.9 velocity damping on both axes: the
		// strongest damping among the particle presets in this package.
		PARTICLE_DENSITY = 1;
		MAX_ANIM_TIME = 2000;
		MAX_INIT_FORCE = 15f * EFFECT_UNIT;
		MAX_INIT_ANGULAR = 0;
		INIT_FORCE_DAMP = 0.7f;
		MAX_PARTICLE_SIZE = 30f*EFFECT_UNIT;
		MIN_PARTICLE_SIZE = 20f*EFFECT_UNIT;
		VELOCITY_DAMP_X = 0.9f;
		VELOCITY_DAMP_Y = 0.9f;
		GRAVITY_X = 0f;
		GRAVITY_Y = 0f;
		SCALE_DAMP = 1.02f;
		DT = 0.1f;
		ENABLE_INIT_ALPHA = false;
		USE_BGCOLOR = true;
		
		// getPropSet() is used without a null check, so the particle superclass constructor must
		// already have installed a prop set. All properties are written before init(context) runs.
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[0], R.drawable.img_brush1);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[1], R.drawable.img_brush2);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[0], Color.WHITE);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[1], Color.WHITE);
		
		init(context);
	}
	
	@Override
	public boolean isProEffect() {
		return true;
	}
}
