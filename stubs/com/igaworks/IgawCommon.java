/* Stand-in for the IGAWorks analytics SDK (not rebuilt): sessions start and end, and nothing is sent. */
package com.igaworks;

import android.app.Activity;

public class IgawCommon {

	public static void startApplication(Activity activity) {
	}

	public static void startSession(Activity activity) {
	}

	public static void endSession() {
	}
}
