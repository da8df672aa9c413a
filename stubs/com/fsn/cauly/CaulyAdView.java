/*
 * Stand-in for the Cauly ad SDK (not rebuilt): a banner that shows nothing. Each request, made
 * when the banner is attached or reloaded, reports later on the main thread that no ad was
 * received.
 */
package com.fsn.cauly;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class CaulyAdView extends View {

	static final int NO_AD = 200;

	private CaulyAdInfo mAdInfo;
	private CaulyAdViewListener mListener;

	public CaulyAdView(Context context) {
		super(context);
	}

	/** No ad is ever received: the banner takes no room. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}

	public void setAdInfo(CaulyAdInfo adInfo) {
		mAdInfo = adInfo;
	}

	public void setAdViewListener(CaulyAdViewListener listener) {
		mListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		request();
	}

	private void request() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onFailedToReceiveAd(CaulyAdView.this, NO_AD, "no ad");
				}
			}
		});
	}

	public void resume() {
	}

	public void pause() {
	}

	public void reload() {
		request();
	}

	public void destroy() {
		mListener = null;
	}
}
