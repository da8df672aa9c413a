/*
 * Property set that adds a "color" entry, defaulting to opaque white stored as an Integer ARGB
 * value.
 */
package net.quarino.kream.mylocker.unlockeffect.properties;

import android.graphics.Color;

/**
 * 색상 속성을 가지는 이펙트 속성 클래스이다.
 */
public class LKColorEffectPropSet extends LKEffectPropSet {
    public static final String PROPERTY_COLOR = "color";

    public LKColorEffectPropSet() {
        setProperty(PROPERTY_COLOR, Integer.valueOf(Color.WHITE));
    }
}
