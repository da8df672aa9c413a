/*
 * Holds app-wide ad configuration as static fields: network and position constants, unit ids for
 * each network, and '#'-separated code strings naming which networks to try in order.
 * getAdTypeList turns a code string into network type constants, and getAdIdList maps those to
 * unit ids for a position, giving the parallel arrays HNKAdInterstitial consumes.
 */
package net.quarino.kream.util.ad;

public class HNKAdManager {
    /**
     * Position types passed to getAdIdList; only TYPE_INTERSTITIAL selects the interstitial ids.
     */
    public static final int TYPE_BANNER = 0;
    public static final int TYPE_INTERSTITIAL = 1;
    public static final int TYPE_CLOSE = 2;

    /**
     * Network types stored in the arrays built below; AD_INVALID marks an unrecognized code.
     */
    public static final int AD_INVALID = -1;
    public static final int AD_ADMOB = 0;
    public static final int AD_ADAM = 1;
    public static final int AD_CAULY = 2;
	
    public static final String ADSTR_INVALID = "";
    public static final String ADSTR_ADMOB = "admob";
    public static final String ADSTR_ADAM = "adam";
    public static final String ADSTR_CAULY = "cauly";

    /**
     * Unit ids are public mutable statics, to be assigned before any ad is built since getAdIdList
     * reads them at call time.
     */
    public static String ID_ADMOB_BANNER = "should set this.";
    public static String ID_ADMOB_INTERSTITIAL = "should set this.";
    public static String ID_ADAM_BANNER = "should set this.";
    public static String ID_ADAM_INTERSTITIAL = "should set this.";
    public static String ID_CAULY_BANNER = "should set this.";

    public static String ID_IGAWORKS_BANNER = "should set this.";
    public static String ID_IGAWORKS_INTERSTITIAL = "should set this.";
    public static String ID_IGAWORKS_NATIVE = "should set this.";
    public static boolean USE_IGAWORKS_BANNER = false;
    public static boolean USE_IGAWORKS_INTERSTITIAL = false;

    public static boolean OLD_BANNER_STYLE = false;

    /**
     * Default network lists per position, replaced through the setters below.
     */
    public static String CODE_BANNER = ADSTR_ADMOB;
    public static String CODE_CLOSE = ADSTR_CAULY;
    public static String CODE_INTERSTITIAL = ADSTR_ADMOB;

    /**
     * A null or empty code is ignored, keeping the previous list.
     */
    public static void setBannerCode(String code) {
        if (code == null || code.equals("")) {
            return;
        }
        CODE_BANNER = code;
    }

    public static void setCloseCode(String code) {
        if (code == null || code.equals("")) {
            return;
        }
        CODE_CLOSE = code;
    }

    public static void setInterstitialCode(String code) {
        if (code == null || code.equals("")) {
            return;
        }
        CODE_INTERSTITIAL = code;
    }

    /**
     * Returns an array the same length as adType, or null for null or empty input; e.g. {AD_ADMOB,
     * AD_INVALID, AD_CAULY} with TYPE_INTERSTITIAL gives {ID_ADMOB_INTERSTITIAL, null,
     * ID_CAULY_BANNER}.
     */
    public static String[] getAdIdList(int[] adType, int positionType) {
        String[] adId = null;
        if (adType == null || adType.length == 0) {
            return adId;
        }

        adId = new String[adType.length];
        for (int i = 0; i < adType.length; ++i) {
            switch (adType[i]) {
                case AD_ADMOB:
                    adId[i] = positionType == TYPE_INTERSTITIAL ? ID_ADMOB_INTERSTITIAL : ID_ADMOB_BANNER;
                    break;
                case AD_ADAM:
                    adId[i] = positionType == TYPE_INTERSTITIAL ? ID_ADAM_INTERSTITIAL : ID_ADAM_BANNER;
                    break;
                case AD_CAULY:
                    // Cauly has one id, used for every position type.
                    adId[i] = ID_CAULY_BANNER;
                    break;
                default:
                    adId[i] = null;
                    break;
            }
        }
        return adId;
    }

    // Parses a '#'-separated list of network codes, e.g. "admob#cauly".
    public static int[] getAdTypeList(String code) {
        int[] adType = null;
        // A null or empty code gives null, which HNKAdInterstitial treats as no list and loads
        // nothing.
        if (code == null || code.equals("")) {
            return adType;
        }

        // String.split drops trailing empty parts, so "admob#" gives one entry, while a leading or
        // doubled '#' yields an empty part that becomes AD_INVALID.
        String[] codes = code.split("#");
        adType = new int[codes.length];
        for (int i = 0; i < codes.length; ++i) {
            if (codes[i].equals(ADSTR_ADMOB)) {
                adType[i] = AD_ADMOB;
            } else if (codes[i].equals(ADSTR_ADAM)) {
                adType[i] = AD_ADAM;
            } else if (codes[i].equals(ADSTR_CAULY)) {
                adType[i] = AD_CAULY;
            } else {
                // Unknown names are kept as AD_INVALID so positions stay aligned with the code
                // string.
                adType[i] = AD_INVALID;
            }
        }
        return adType;
    }
}
