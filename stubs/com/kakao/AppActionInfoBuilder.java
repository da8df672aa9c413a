/* Stand-in for the Kakao link SDK: builds what the app button hands to the app. */
package com.kakao;

public class AppActionInfoBuilder {

	private final String mOs;
	private String mExecuteParam;

	private AppActionInfoBuilder(String os) {
		mOs = os;
	}

	public static AppActionInfoBuilder createAndroidActionInfoBuilder() {
		return new AppActionInfoBuilder("android");
	}

	public AppActionInfoBuilder setExecuteParam(String executeParam) {
		mExecuteParam = executeParam;
		return this;
	}

	public AppActionInfo build() {
		return new AppActionInfo(mOs, mExecuteParam);
	}
}
