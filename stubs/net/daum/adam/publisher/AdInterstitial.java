/* Stand-in for the Daum Ad@m SDK (not rebuilt): an interstitial that never loads; each load reports no ad. */
package net.daum.adam.publisher;

import android.app.Activity;

public class AdInterstitial {

	private String mClientId;
	private AdView.OnAdLoadedListener mLoadedListener;
	private AdView.OnAdFailedListener mFailedListener;
	private AdView.OnAdClosedListener mClosedListener;

	public AdInterstitial(Activity activity) {
	}

	public void setClientId(String clientId) {
		mClientId = clientId;
	}

	public void setOnAdLoadedListener(AdView.OnAdLoadedListener listener) {
		mLoadedListener = listener;
	}

	public void setOnAdFailedListener(AdView.OnAdFailedListener listener) {
		mFailedListener = listener;
	}

	public void setOnAdClosedListener(AdView.OnAdClosedListener listener) {
		mClosedListener = listener;
	}

	public void loadAd() {
		AdView.reportNoAd(mFailedListener);
	}
}
