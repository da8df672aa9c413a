/* Stand-in for the Kakao link SDK: what the app button hands to the app on one platform. */
package com.kakao;

public class AppActionInfo {

	final String mOs;
	final String mExecuteParam;

	AppActionInfo(String os, String executeParam) {
		mOs = os;
		mExecuteParam = executeParam;
	}
}
