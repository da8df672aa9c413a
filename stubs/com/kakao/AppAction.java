/* Stand-in for the Kakao link SDK: the action of an app button, per platform. */
package com.kakao;

import java.util.List;

public class AppAction {

	final List<AppActionInfo> mInfos;

	AppAction(List<AppActionInfo> infos) {
		mInfos = infos;
	}
}
