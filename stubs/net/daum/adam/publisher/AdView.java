/*
 * Stand-in for the Daum Ad@m SDK (not rebuilt): a banner that shows nothing. Each request, made
 * when the banner is attached or refreshed, reports later on the main thread that no ad was
 * received.
 */
package net.daum.adam.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import net.daum.adam.publisher.impl.AdError;

public class AdView extends View {

	public enum AnimationType {
		FLIP_HORIZONTAL
	}

	public interface OnAdFailedListener {
		void OnAdFailed(AdError error, String message);
	}

	public interface OnAdLoadedListener {
		void OnAdLoaded();
	}

	public interface OnAdClosedListener {
		void OnAdClosed();
	}

	private String mClientId;
	private int mRequestInterval;
	private AnimationType mAnimationType;
	private OnAdFailedListener mFailedListener;

	public AdView(Context context) {
		super(context);
	}

	/** No ad is ever received: the banner takes no room. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}

	public void setClientId(String clientId) {
		mClientId = clientId;
	}

	public void setRequestInterval(int seconds) {
		mRequestInterval = seconds;
	}

	public void setAnimationType(AnimationType type) {
		mAnimationType = type;
	}

	public void setOnAdFailedListener(OnAdFailedListener listener) {
		mFailedListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		refresh();
	}

	public void refresh() {
		reportNoAd(mFailedListener);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
		mFailedListener = null;
	}

	static void reportNoAd(final OnAdFailedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.OnAdFailed(AdError.NO_AD, "no ad");
				}
			}
		});
	}
}
