/* Stand-in for the Cauly ad SDK (not rebuilt): the settings of one ad request. */
package com.fsn.cauly;

public class CaulyAdInfo {

	final String mAppCode;

	CaulyAdInfo(String appCode) {
		mAppCode = appCode;
	}
}
