/*
 * Loads the native hnkutil library once, when the class initializes, and declares static native
 * methods that the library implements.
 */
package net.quarino.kream.common;

public class HNKJniUtils {
	static{
		System.loadLibrary("hnkutil");
	}
	
	public static native String getMCryptParams(int index);
	public static native byte[] decryptMessage(String javaStr, String IV);
	public static native String encryptMessage(String javaStr, String IV);
	public static native void init(String key);

}
