/*
 * Configures a flower particle unlock effect on top of LKLockScreenUnlockEffectParticle. The
 * constructor works in a fixed order: the superclass constructor runs first, then the inherited
 * tuning fields are overwritten, then five image and five color properties are registered, and
 * init(context) is called last.
 */
package net.quarino.kream.mylocker.unlockeffect;

import android.content.Context;
import android.view.View;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.unlockeffect.properties.LKParticleEffectPropSet;

public class LKLockScreenUnlockEffectFlower extends LKLockScreenUnlockEffectParticle {

	public LKLockScreenUnlockEffectFlower(Context context, View touchView) {
		super(context, touchView);
		
		// The type is a fixed literal, while the display name comes from string resources, so only
		// the name changes with locale.
		mEffectType = "Flower";
		mEffectName = context.getString(R.string.lk_effect_type_flower);
		mEffectIconView.setImageResource(R.drawable.icon_effect_flower);
		
		PARTICLE_DENSITY = 2;
		MAX_ANIM_TIME = 4000;
		
		// The force and size limits are multiples of EFFECT_UNIT, so they scale together with it;
		// particle sizes here range from 15 to 25 units.
		MAX_INIT_FORCE = 50 * EFFECT_UNIT;
		INIT_FORCE_DAMP = 0.7f;
		MAX_PARTICLE_SIZE = 25 * EFFECT_UNIT;
		MIN_PARTICLE_SIZE = 15 * EFFECT_UNIT; 
		
		GRAVITY_Y = 2.5f;
		GRAVITY_X = 2.5f;
		VELOCITY_DAMP_X = 0.995f;
		VELOCITY_DAMP_Y = 0.99f;
		DT = 0.1f;
		
		ENABLE_INIT_ALPHA = false;
		/* *********************
		 *   CREATE PROPSET    *
		 ***********************/
		
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[0], R.drawable.img_sakura_01);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[1], R.drawable.img_sakura_02);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[2], R.drawable.img_sakura_03);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[3], R.drawable.img_sakura_04);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[4], R.drawable.img_sakura_05);
		
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[0], 0xfffdd1dc);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[1], 0xfffdd1dc);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[2], 0xff5daa32);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[3], 0xff5daa32);
		getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[4], 0xff5daa32);
		
		// Called only after every field and property above has been assigned, so anything init
		// reads from them sees this subclass's values.
		init(context);
	}

	/**
	 * Returns true unconditionally.
	 */
	@Override
	public boolean isProEffect() {
		return true;
	}

}
