/*
 * Wraps an IGAWorks banner container for one spot key and shares the SDK between instances through
 * a static count. The first instance initialises the SDK, and the destroy that brings the count to
 * zero stops banners and tears the SDK down. resume starts this spot's banner into the container,
 * and pause pauses it.
 */
package net.quarino.kream.util.ad;

import android.content.Context;
import android.widget.LinearLayout;

import com.igaworks.displayad.IgawDisplayAd;
import com.igaworks.displayad.view.BannerContainerView;

public class HNKAdBannerViewIgaw extends LinearLayout {

	/**
	 * Number of live instances; it stays right only if each constructed view gets exactly one
	 * destroy call.
	 */
	private static int refCount = 0;
	
	private String mSpotKey = "";
	private Context mContext;
	private BannerContainerView mAdView;

	public HNKAdBannerViewIgaw(Context context, String spotKey) {
		super(context);

		mContext = context;
		mSpotKey = spotKey;
		
		if(refCount <= 0) {
			IgawDisplayAd.init(mContext);
		}
		refCount++;

		mAdView = new BannerContainerView(mContext);
		addView(mAdView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void pause() {
		IgawDisplayAd.pauseBannerAd(mContext, mSpotKey);
	}

	public void resume() {
		IgawDisplayAd.startBannerAd(mContext, mSpotKey, mAdView);
	}

	public void destroy() {
		refCount--;
		if(refCount <= 0) {
			IgawDisplayAd.stopBannerAd(mContext);
			IgawDisplayAd.destroy();
		}
		removeAllViews();
		mAdView = null;
	}
}
