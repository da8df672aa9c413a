/*
 * Stand-in for the Cauly ad SDK (not rebuilt): an interstitial that never loads. A request
 * reports later on the main thread that no ad was received; show() has nothing to show.
 */
package com.fsn.cauly;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CaulyInterstitialAd {

	private CaulyAdInfo mAdInfo;
	private CaulyInterstitialAdListener mListener;

	public void setAdInfo(CaulyAdInfo adInfo) {
		mAdInfo = adInfo;
	}

	public void setInterstialAdListener(CaulyInterstitialAdListener listener) {
		mListener = listener;
	}

	public void requestInterstitialAd(Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onFailedToReceiveInterstitialAd(CaulyInterstitialAd.this, CaulyAdView.NO_AD, "no ad");
				}
			}
		});
	}

	public void show() {
	}
}
