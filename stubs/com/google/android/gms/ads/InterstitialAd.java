/* Stand-in for the AdMob SDK (not rebuilt): an interstitial that never loads; each load reports no ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private String mAdUnitId;
	private AdListener mListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.reportNoAd(mListener);
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
