/*
 * Property set for particle effects with ten image-resource slots, ten color slots and a scale,
 * all given defaults on construction after the inherited name entry.
 */
package net.quarino.kream.mylocker.unlockeffect.properties;

public class LKParticleEffectPropSet extends LKEffectPropSet {
    public static final String PROPERTY_SCALE = "scale";
    public static final String[] PROPERTY_SOURCE_IMGS = new String[] { "SOURCE_IMG_00", "SOURCE_IMG_01", "SOURCE_IMG_02",
            "SOURCE_IMG_03", "SOURCE_IMG_04", "SOURCE_IMG_05", "SOURCE_IMG_06", "SOURCE_IMG_07", "SOURCE_IMG_08",
            "SOURCE_IMG_09", };
    public static final String[] PROPERTY_COLORS = new String[] { "color_00", "color_01", "color_02", "color_03",
            "color_04", "color_05", "color_06", "color_07", "color_08", "color_09", };

    public LKParticleEffectPropSet() {
        super();

        /** 소스 이미지의 기본값으로 ID값 0을 넣는다. */
        for (int i = 0; i < PROPERTY_SOURCE_IMGS.length; i++) {
            // Resource ID 0 is the value for any slot a subclass leaves unset; it is stored as an
            // Integer.
            setProperty(PROPERTY_SOURCE_IMGS[i], 0);
        }

        /** 이펙트 색의 기본값을 설정한다. */
        for (int i = 0; i < PROPERTY_COLORS.length; i++) {
            // -1 as an Integer ARGB value is opaque white (0xffffffff).
            setProperty(PROPERTY_COLORS[i], -1);
        }

        // Stored as a Float, so getStringValue gives "1.0".
        setProperty(PROPERTY_SCALE, 1f);
    }
}
