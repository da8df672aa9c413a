/* Stand-in for the AdMob SDK (not rebuilt): an ad request. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {

	static final int ERROR_NO_FILL = 3;

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}

	// Nothing is ever received: the listener hears so later, on the main thread.
	static void reportNoAd(final AdListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdFailedToLoad(ERROR_NO_FILL);
				}
			}
		});
	}
}
