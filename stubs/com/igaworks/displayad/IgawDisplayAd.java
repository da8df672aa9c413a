/* Stand-in for the IGAWorks display-ad SDK (not rebuilt): banners are started and stopped, and no ad is ever shown. */
package com.igaworks.displayad;

import android.content.Context;

import com.igaworks.displayad.view.BannerContainerView;

public class IgawDisplayAd {

	public static void init(Context context) {
	}

	public static void startBannerAd(Context context, String spotKey, BannerContainerView container) {
	}

	public static void pauseBannerAd(Context context, String spotKey) {
	}

	public static void stopBannerAd(Context context) {
	}

	public static void destroy() {
	}
}
