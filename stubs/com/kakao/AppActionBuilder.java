/* Stand-in for the Kakao link SDK: builds the action of an app button. */
package com.kakao;

import java.util.ArrayList;
import java.util.List;

public class AppActionBuilder {

	private final List<AppActionInfo> mInfos = new ArrayList<AppActionInfo>();

	public AppActionBuilder addActionInfo(AppActionInfo info) {
		mInfos.add(info);
		return this;
	}

	public AppAction build() {
		return new AppAction(mInfos);
	}
}
