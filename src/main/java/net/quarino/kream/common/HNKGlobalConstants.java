/*
 * Integer codes for three store kinds, and a feature flag that is set to false.
 */
package net.quarino.kream.common;

public class HNKGlobalConstants {
	public static final int STORE_PLAYSTORE = 0;
	public static final int STORE_TSTORE = 1;
	public static final int STORE_NSTORE = 2;
	
	public static final boolean HNK_IMAGE_BROWSER_ENABLED = false;
}
