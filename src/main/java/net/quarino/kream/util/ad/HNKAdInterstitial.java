/*
 * Loads interstitial ads by walking a list of network types and matching unit ids, starting at
 * index 0 and moving to the next entry whenever setup throws or a load fails, so the first network
 * that loads is the one show() displays. The current index and the last ad object are shared by
 * loadAd(), the network callbacks and show(). Closing any ad resets the index to 0 and reloads, so
 * an ad is prepared for the next show(). The last show time and the minimum interval are static,
 * so the interval is counted across all instances.
 */
package net.quarino.kream.util.ad;

import android.app.Activity;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import net.daum.adam.publisher.AdInterstitial;
import net.daum.adam.publisher.impl.AdError;
import net.quarino.kream.util.HNKUtils;

// Interstitial ad that falls back to the next network in the list when one fails to load.
public class HNKAdInterstitial {

    /**
     * Used as the context for every network's ad object and for the Cauly request.
     */
    private Activity mActivity = null;
    /**
     * Set when an ad is closed, not when it is shown; show() compares the current time against it
     * unless told to ignore the interval.
     */
    private static long mLastAdShowTime = 0;
    private static long mInterstitialAdInterval = 60000; // in mili sec // do not show ad couple times with a interval.

    /**
     * Parallel arrays: mTypes[i] is a network type constant and mIds[i] its unit id; loading only
     * starts when both exist and have the same length.
     */
    private int[] mTypes = null;
    private String[] mIds = null;
    /**
     * Index of the entry currently loading or loaded; it moves past the end once every entry has
     * failed.
     */
    private int mCurrentIndex = 0;
    /**
     * Holds the ad object of the latest entry whose setup succeeded, cast back in show() according
     * to mTypes[mCurrentIndex].
     */
    private Object mAdObject = null;

    /**
     * Flag set by show() and read by this instance's load callbacks, so an ad that finishes loading
     * after show() was called is displayed at once. It is cleared on load and close so a
     * background reload stays hidden.
     */
    private boolean mForceShowInterstitialAd = false;

    /**
     * Reads the list from HNKAdManager.CODE_INTERSTITIAL, e.g. "admob#cauly" gives types
     * {AD_ADMOB, AD_CAULY} with their ids, and starts loading the first entry at once.
     */
    public HNKAdInterstitial(Activity activity) {
        mActivity = activity;
        mTypes = HNKAdManager.getAdTypeList(HNKAdManager.CODE_INTERSTITIAL);
        mIds = HNKAdManager.getAdIdList(mTypes, HNKAdManager.TYPE_INTERSTITIAL);

        mCurrentIndex = 0;
        if (mTypes != null && mIds != null && mTypes.length == mIds.length) {
            loadAd(mCurrentIndex);
        }
    }

    /**
     * Takes a caller-supplied list instead of the HNKAdManager settings; with null or mismatched
     * arrays nothing loads and show() displays nothing.
     */
    public HNKAdInterstitial(Activity activity, int[] types, String[] ids) {
        mActivity = activity;
        mTypes = types;
        mIds = ids;

        mCurrentIndex = 0;
        if (mTypes != null && mIds != null && mTypes.length == mIds.length) {
            loadAd(mCurrentIndex);
        }
    }

    /**
     * Sets up the ad for one entry and returns true once its object is in place; a failed setup
     * tries index + 1 recursively, so the result is false only when no entry from index to the end
     * could be set up. Asynchronous load failures arrive later through the listeners, which
     * advance mCurrentIndex and call back in.
     */
    private boolean loadAd(int index) {
        if (mTypes == null || mIds == null) {
            return false;
        }
        // An index past either array ends the fallback chain; e.g. with two entries, a failure at
        // index 1 calls loadAd(2), which stops here.
        if (!(index >= 0 && index < mTypes.length && index < mIds.length)) {
            return false;
        }

        int type = mTypes[index];
        String id = mIds[index];

        boolean res = true;
        try {
            switch (type) {
                case HNKAdManager.AD_ADMOB:
                    final InterstitialAd interstitialAd = new InterstitialAd(mActivity);
                    interstitialAd.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            // Clearing the flag before restarting at entry 0 preloads the next ad
                            // without showing it.
                            mForceShowInterstitialAd = false;
                            mCurrentIndex = 0;
                            loadAd(mCurrentIndex);
                            mLastAdShowTime = System.currentTimeMillis();
                        }
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // Shows only when show() was called before loading finished; otherwise
                            // the ad waits for show(), which checks isLoaded().
                            if (mForceShowInterstitialAd) {
                                interstitialAd.show();
                            }
                            mForceShowInterstitialAd = false;
                        }
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            // Moves on to the next entry in the list after an asynchronous load
                            // failure.
                            mCurrentIndex++;
                            loadAd(mCurrentIndex);
                        }
                    });
                    interstitialAd.setAdUnitId(id);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                    mAdObject = interstitialAd;
                    break;
                case HNKAdManager.AD_ADAM:
                    final AdInterstitial interstitialAd2 = new AdInterstitial(mActivity);
                    interstitialAd2.setClientId(id);
                    interstitialAd2.setOnAdLoadedListener(new net.daum.adam.publisher.AdView.OnAdLoadedListener()
                    {
                        @Override
                        public void OnAdLoaded() {
                            // This ad's load is started from show(), so loading only clears the
                            // flag here and makes no show call.
                            mForceShowInterstitialAd = false;
                        }
                    });
                    interstitialAd2.setOnAdFailedListener(new net.daum.adam.publisher.AdView.OnAdFailedListener()
                    {
                        @Override
                        public void OnAdFailed(AdError type, String reason) {
                            mCurrentIndex++;
                            loadAd(mCurrentIndex);
                        }
                    });
                    interstitialAd2.setOnAdClosedListener(new net.daum.adam.publisher.AdView.OnAdClosedListener() {
                        @Override
                        public void OnAdClosed() {
                            mForceShowInterstitialAd = false;
                            mCurrentIndex = 0;
                            loadAd(mCurrentIndex);
                            mLastAdShowTime = System.currentTimeMillis();
                        }
                    });
                    // not loaded here; show() loads it
                    mAdObject = interstitialAd2;
                    break;

                case HNKAdManager.AD_CAULY:
                    // The Cauly request is sent right away from mActivity, like the AdMob one.
                    CaulyAdInfo caulyAdInfo = new CaulyAdInfoBuilder(id).build();
                    final CaulyInterstitialAd interstitial = new CaulyInterstitialAd();
                    interstitial.setAdInfo(caulyAdInfo);
                    interstitial.setInterstialAdListener(new CaulyInterstitialAdListener() {
                        public void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean isChargeableAd) {
                            // Same rule as for AdMob: shows only when show() was waiting for this
                            // load.
                            if (mForceShowInterstitialAd) {
                                interstitial.show();
                            }
                            mForceShowInterstitialAd = false;
                        }

                        public void onLeaveInterstitialAd(CaulyInterstitialAd ad) { }

                        public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd ad, int errorCode, String errorMsg) {
                            mCurrentIndex++;
                            loadAd(mCurrentIndex);
                        }

                        public void onClosedInterstitialAd(CaulyInterstitialAd ad) {
                            mForceShowInterstitialAd = false;
                            mCurrentIndex = 0;
                            loadAd(mCurrentIndex);
                            mLastAdShowTime = System.currentTimeMillis();
                        }
                    });
                    interstitial.requestInterstitialAd(mActivity);
                    mAdObject = interstitial;
                    break;

                // Unknown types, including AD_INVALID, move on to the next entry without
                // replacing mAdObject.
                default:
                    res = false;
                    break;
            }
        } catch (Exception e) {
            // A setup exception is logged and handled like an unsupported type, falling through to
            // the next entry below.
            HNKUtils.LOG(e.toString());
            res = false;
        }

        if (!res) {
            // Keeps mCurrentIndex in step with the entry being tried so callbacks and show() refer
            // to the same position.
            mCurrentIndex = index + 1;
            return loadAd(mCurrentIndex);
        }
        return res;
    }

    /**
     * Shows the current ad, or marks it to be shown when its load completes; with a 60000 ms
     * interval and the last ad closed 30000 ms ago, show(false) returns while show(true) proceeds.
     */
    public void show(boolean ignoreInterval) {
        if (mTypes == null || mIds == null) {
            return;
        }
        // Every entry has failed: start again from the first network and return, so this call
        // shows nothing but a later one may.
        if (!(mCurrentIndex >= 0 && mCurrentIndex < mTypes.length && mCurrentIndex < mIds.length)) {
            mCurrentIndex = 0;
            loadAd(mCurrentIndex);
            return;
        }

        // Nothing has been set up yet, e.g. every entry failed during setup.
        if (mAdObject == null) {
            return;
        }
        if (!ignoreInterval) {
            if (System.currentTimeMillis() - mLastAdShowTime < mInterstitialAdInterval) {
                return;
            }
        }

        // Set before the switch so a load still in progress shows the ad on completion; for the
        // AdInterstitial entry the load itself is started here.
        mForceShowInterstitialAd = true;
        int type = mTypes[mCurrentIndex];
        try {
            switch (type) {
                case HNKAdManager.AD_ADMOB:
                    InterstitialAd interstitialAd = (InterstitialAd)mAdObject;
                    // A loaded AdMob ad is shown now; one still loading is shown by onAdLoaded
                    // because of the flag.
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                    break;

                case HNKAdManager.AD_ADAM:
                    AdInterstitial interstitialAd2 = (AdInterstitial)mAdObject;
                    if (interstitialAd2 != null) {
                        interstitialAd2.loadAd();
                    }
                    break;

                case HNKAdManager.AD_CAULY:
                    CaulyInterstitialAd interstitial = (CaulyInterstitialAd)mAdObject;
                    if (interstitial != null) {
                        // Called without a loaded check; a Cauly ad still loading is also covered
                        // by the flag in onReceiveInterstitialAd.
                        interstitial.show();
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Sets the shared static interval for all instances, with 60000 ms as the floor: 30000 yields
     * 60000 and 90000 yields 90000.
     */
    public void setInterstitialAdInterval(long millisec) {
        if (millisec > 60000) {
            mInterstitialAdInterval = millisec;
        } else {
            mInterstitialAdInterval = 60000;
        }
    }
}
