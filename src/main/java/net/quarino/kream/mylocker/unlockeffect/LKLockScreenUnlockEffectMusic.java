/*
 * Configures a music-note particle unlock effect. After the superclass constructor it overwrites
 * the inherited tuning fields, registers five images and five colors, and calls init(context)
 * last. It leaves ENABLE_INIT_ALPHA untouched and does not override isProEffect, so both keep what
 * LKLockScreenUnlockEffectParticle provides.
 */
package net.quarino.kream.mylocker.unlockeffect;

import android.content.Context;
import android.view.View;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.unlockeffect.properties.LKParticleEffectPropSet;

public class LKLockScreenUnlockEffectMusic extends LKLockScreenUnlockEffectParticle {

	public LKLockScreenUnlockEffectMusic(Context context, View touchView) {
		super(context, touchView);
		
		mEffectType = "Music";
		mEffectName = context.getString(R.string.lk_effect_type_music);
		mEffectIconView.setImageResource(R.drawable.icon_effect_music);

		// This is the lowest density of the three effects (1, against 2 and 3), paired with the
		// largest sizes, 20 to 30 EFFECT_UNITs.
		PARTICLE_DENSITY = 1;
		MAX_ANIM_TIME = 2000;
		
		MAX_INIT_FORCE = 40 * EFFECT_UNIT;
		MAX_INIT_ANGULAR = 1.0f;
		INIT_FORCE_DAMP = 0.8f;
		
		MAX_PARTICLE_SIZE = 30 * EFFECT_UNIT;
		MIN_PARTICLE_SIZE = 20 * EFFECT_UNIT; 
		
		// Both damping factors are exactly 1.0, unlike the values just below 1.0 that the flower
		// and heart effects use.
		VELOCITY_DAMP_X = 1.0f;
		VELOCITY_DAMP_Y = 1.0f;
		DT = 0.1f;

		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[0], R.drawable.img_music_01);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[1], R.drawable.img_music_02);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[2], R.drawable.img_music_03);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[3], R.drawable.img_music_04);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[4], R.drawable.img_music_05);
		
		// All five color slots hold the same value, so the five image slots are what differ
		// between entries.
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[0], 0xff000000);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[1], 0xff000000);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[2], 0xff000000);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[3], 0xff000000);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[4], 0xff000000);
		
		// Called only once every field and property above is set.
		init(context);
	}

}
