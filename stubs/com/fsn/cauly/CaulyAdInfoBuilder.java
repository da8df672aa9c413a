/* Stand-in for the Cauly ad SDK (not rebuilt): builds the settings of an ad request. */
package com.fsn.cauly;

public class CaulyAdInfoBuilder {

	private final String mAppCode;

	public CaulyAdInfoBuilder(String appCode) {
		mAppCode = appCode;
	}

	public CaulyAdInfo build() {
		return new CaulyAdInfo(mAppCode);
	}
}
