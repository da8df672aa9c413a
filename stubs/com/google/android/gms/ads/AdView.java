/* Stand-in for the AdMob SDK (not rebuilt): a banner that shows nothing; each load reports no ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private String mAdUnitId;
	private AdSize mAdSize;
	private AdListener mListener;

	public AdView(Context context) {
		super(context);
	}

	/** No ad is ever received: the banner takes no room. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.reportNoAd(mListener);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
		mListener = null;
	}
}
