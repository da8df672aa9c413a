/*
 * Stand-in for the Cauly ad SDK (not rebuilt): a close ad whose module never loads, so callers
 * fall back to their own dialog. resume() requests an ad, which reports later on the main
 * thread that none was received.
 */
package com.fsn.cauly;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CaulyCloseAd {

	private CaulyAdInfo mAdInfo;
	private CaulyCloseAdListener mListener;
	private String mDescription;
	private String mLeftText;
	private String mRightText;

	public void setAdInfo(CaulyAdInfo adInfo) {
		mAdInfo = adInfo;
	}

	public void setDescriptionText(String text) {
		mDescription = text;
	}

	public void setButtonText(String leftText, String rightText) {
		mLeftText = leftText;
		mRightText = rightText;
	}

	public void setCloseAdListener(CaulyCloseAdListener listener) {
		mListener = listener;
	}

	public boolean isModuleLoaded() {
		return false;
	}

	public void show(Activity activity) {
	}

	public void resume(Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onFailedToReceiveCloseAd(CaulyCloseAd.this, CaulyAdView.NO_AD, "no ad");
				}
			}
		});
	}
}
