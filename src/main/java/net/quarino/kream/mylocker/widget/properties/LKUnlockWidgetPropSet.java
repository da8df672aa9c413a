/*
 * Property set for an unlock widget that seeds a "pass" and a "hint" property, both "0000", and
 * adds nothing to the inherited property application.
 */
package net.quarino.kream.mylocker.widget.properties;

import net.quarino.kream.mylocker.widget.LKWidget;

public class LKUnlockWidgetPropSet extends LKWidgetPropSet {

	public static final String PROPERTY_PASS = "pass";
	public static final String PROPERTY_HINT = "hint";

	public LKUnlockWidgetPropSet(LKWidget owner) {
		super(owner);
		
		setProperty(PROPERTY_PASS, "0000");
		setProperty(PROPERTY_HINT, "0000");
	}
	
	@Override
	public void applyProperty(Object target) {
		super.applyProperty(target);
	}
}
