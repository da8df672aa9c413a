package net.quarino.kream.mylocker.unlockeffect;

import android.content.Context;
import android.view.View;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.unlockeffect.properties.LKParticleEffectPropSet;

/**
 * Star preset of the particle effect; the superclass constructor runs first, and every field and
 * property below overrides what it left.
 */
public class LKLockScreenUnlockEffectStar extends LKLockScreenUnlockEffectParticle {

    public LKLockScreenUnlockEffectStar(Context context, View touchView) {
        super(context, touchView);

        /* 이펙트명을 설정한다. */
        mEffectType = "Star";
        mEffectName = context.getString(R.string.lk_effect_type_star);

        /* 아이콘을 설정한다. */
        mEffectIconView.setImageResource(R.drawable.icon_effect_star);

        /** 입자를 구성하는 밀도를 결정한다. */
        PARTICLE_DENSITY = 6;

        /** 이펙트를 보여주는 시간 */
        MAX_ANIM_TIME = 1500;

        /** 초기 폭발시 입자에 전달되는 최대 힘 */
        MAX_INIT_FORCE = 60 * EFFECT_UNIT;
        /** 초기에 전달된 힘이 감소하는 정도. */
        INIT_FORCE_DAMP = 0.8f;

        /** 최대 입자 크기 */
        MAX_PARTICLE_SIZE = 25 * EFFECT_UNIT;
        /** 최소 입자 크기 */
        MIN_PARTICLE_SIZE = 15 * EFFECT_UNIT;

        /** 중력 가속도 */
        GRAVITY_Y = 0f;
        /** 감쇠 */
        VELOCITY_DAMP_X = 1;
        VELOCITY_DAMP_Y = 1;

        /** 시간의 변화량 */
        DT = 0.1f;

        /**
         * 사용할 이펙트의 소스 이미지를 설정한다.
         * 동일한 값을 넣으면 같은 이미지를 계속 사용하게 된다.
         * 따라서 이펙트를 다양하게 하기 위해서는 서로 다른 맵핑 값을 넣어주면 된다.
         * 이때, 해당 인덱스에 해당하는 리소스가 없으면 ID값이 0인 기본값이 들어가게 된다.
         */
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[0], R.drawable.img_star01);
        // Only slots 0 to 6 are filled here, all with the same star image; slots 7 to 9 keep their
        // default.
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[1], R.drawable.img_star01);
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[2], R.drawable.img_star01);
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[3], R.drawable.img_star01);
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[4], R.drawable.img_star01);
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[5], R.drawable.img_star01);
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_SOURCE_IMGS[6], R.drawable.img_star01);
        /** 이펙트의 색도 결정할 수 있다. */
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[0], 0xfffff600);
        // Values are ARGB ints with full alpha; slots 7 to 9 keep the default -1, which as ARGB is
        // opaque white.
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[1], 0xffff0060);
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[2], 0xffffc000);
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[3], 0xffa8ff00);
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[4], 0xff009cff);
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[5], 0xff004885);
        getPropSet().setProperty(LKParticleEffectPropSet.PROPERTY_COLORS[6], 0xff8a00eb);

        // Kept last so that init runs after every field and property above is assigned.
        init(context);
    }
}
