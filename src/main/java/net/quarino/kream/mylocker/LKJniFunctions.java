/*
 * Loads the native library mylocker once, when the class is first used, and exposes two static
 * native calls.
 */
package net.quarino.kream.mylocker;

public class LKJniFunctions {
	
	static{
		System.loadLibrary("mylocker");
	}
	
	public static native String getAKey(String packageName, long value);
	
	public static native String getPKey(String key, String packageName);
}
