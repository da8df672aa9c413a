/*
 * Inherits all lock screen behaviour unchanged under its own class name.
 */
package net.quarino.kream.mylocker;

public class LKLockScreenActivityTransparent extends LKLockScreenActivity {
	
	
}
