/*
 * Holds one banner ad at a time, chosen from parallel arrays of ad network types and unit ids that
 * come from HNKAdManager or the caller. In the normal mode loadAd builds the view for the entry at
 * mCurrentIndex, and that network's failure callback advances the index and loads the next entry,
 * so networks are tried in list order until one succeeds or the list runs out. The old style
 * builds only the first entry. The host forwards resume, pause, refresh and destroy, which
 * dispatch on the concrete view class.
 */
package net.quarino.kream.util.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import net.daum.adam.publisher.impl.AdError;

public class HNKAdBannerView extends FrameLayout {

	/**
	 * Static, so the 5000 ms reload limit is shared by every banner in the process: a reload on
	 * one instance blocks reloads on all the others for five seconds.
	 */
	private static long mLastReloadTime = 0;

	/**
	 * Parallel to mIds: the type at index i names the network for the unit id at the same index.
	 */
	private int[] mTypes = null;
	private String[] mIds = null;
	/**
	 * Entry currently being tried; failure callbacks advance it and reloadAd resets it to 0.
	 */
	private int mCurrentIndex = 0;

	/**
	 * The single child ad view, or null when nothing is loaded or after destroy.
	 */
	private View mAdView = null;
	private Context mContext;

	public HNKAdBannerView(Context context) {
		super(context);

		setBackgroundColor(Color.BLACK);

		mContext = context;
		mTypes = HNKAdManager.getAdTypeList(HNKAdManager.CODE_BANNER);
		mIds = HNKAdManager.getAdIdList(mTypes, HNKAdManager.TYPE_BANNER);

		mCurrentIndex = 0;

		// Loading starts only when both lists exist and have equal lengths; otherwise the banner
		// stays an empty black frame.
		if (mTypes != null && mIds != null && mTypes.length == mIds.length) {
			if (HNKAdManager.OLD_BANNER_STYLE) {
				loadAd_oldstyle();
			} else {
				loadAd(mCurrentIndex);
			}
		}
	}

	public HNKAdBannerView(Context context, int[] types, String[] ids) {
		super(context);
		
		setBackgroundColor(Color.BLACK);

		mContext = context;
		mTypes = types;
		mIds = ids;

		mCurrentIndex = 0;

		if (mTypes != null && mIds != null && mTypes.length == mIds.length) {
			if (HNKAdManager.OLD_BANNER_STYLE) {
				loadAd_oldstyle();
			} else {
				loadAd(mCurrentIndex);
			}
		}
	}

	public boolean reloadAd() {
		boolean result = false;
		
		// Example: reloads at 0 ms and 3000 ms, the second returns false and loads nothing; a
		// reload at 5000 ms starts again from the first network.
		if (System.currentTimeMillis() - mLastReloadTime >= 5000) {
			mLastReloadTime = System.currentTimeMillis();
			
			mCurrentIndex = 0;
			if (HNKAdManager.OLD_BANNER_STYLE) {
				result = loadAd_oldstyle();
			} else {
				result = loadAd(mCurrentIndex);
			}
		}

		return result;
	}
	
	// on failure each network falls through to the next one in the list
	private boolean loadAd(int index) {

		boolean result = false;

		if (mTypes != null && mIds != null) {

			// A negative index is clamped to the first entry.
			if (index < 0)
				index = 0;
			// every network has failed: stop here (reloadAd starts again from the first)
			if (index >= mTypes.length || index >= mIds.length)
				return result;

			// The previous view is torn down before the next is built, so a fallback replaces the
			// failed view rather than stacking beside it.
			destroy();

			int type = mTypes[index];
			String id = mIds[index];
			try {
				// Only the ADMOB, ADAM and CAULY types get a view; any other type leaves mAdView
				// null, makes the call return false and does not move on to the next entry.
				switch (type) {
				case HNKAdManager.AD_ADMOB:
					AdView adView = new AdView(mContext);
					adView.setAdUnitId(id);
					adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int arg0) {
							if (HNKAdManager.OLD_BANNER_STYLE) {
								loadAd_oldstyle();
							} else {
								// Example: with types {ADMOB, CAULY}, an AdMob failure moves the
								// index to 1 and loads Cauly; a Cauly failure moves it to 2, past
								// the end, so loading stops.
								mCurrentIndex++;
								loadAd(mCurrentIndex);
							}
						}
					});
					adView.loadAd(new AdRequest.Builder().build());
					adView.setVisibility(View.VISIBLE);

					mAdView = adView;
					break;

				case HNKAdManager.AD_ADAM:
					net.daum.adam.publisher.AdView daumAdView = new net.daum.adam.publisher.AdView(mContext);
					daumAdView.setClientId(id);
					daumAdView.setRequestInterval(15);
					daumAdView.setAnimationType(net.daum.adam.publisher.AdView.AnimationType.FLIP_HORIZONTAL);
					daumAdView.setVisibility(View.VISIBLE);
					daumAdView.setOnAdFailedListener(new net.daum.adam.publisher.AdView.OnAdFailedListener() {
						@Override
						public void OnAdFailed(AdError arg0, String arg1) {
							if (HNKAdManager.OLD_BANNER_STYLE) {
								loadAd_oldstyle();
							} else {
								mCurrentIndex++;
								loadAd(mCurrentIndex);
							}
						}
					});

					mAdView = daumAdView;
					break;

				case HNKAdManager.AD_CAULY:
					CaulyAdView caulyAdView = new CaulyAdView(mContext);
					CaulyAdInfo adInfo = new CaulyAdInfoBuilder(id).build();
					caulyAdView.setAdInfo(adInfo);
					caulyAdView.setAdViewListener(new CaulyAdViewListener() {
						@Override
						public void onReceiveAd(CaulyAdView arg0, boolean arg1) {
						}

						@Override
						public void onShowLandingScreen(CaulyAdView arg0) {
						}
						
						@Override
						public void onFailedToReceiveAd(CaulyAdView arg0, int arg1, String arg2) {
							if (HNKAdManager.OLD_BANNER_STYLE) {
								loadAd_oldstyle();
							} else {
								mCurrentIndex++;
								loadAd(mCurrentIndex);
							}
						}
						
						@Override
						public void onCloseLandingScreen(CaulyAdView arg0) {
						}
					});
					caulyAdView.setVisibility(View.VISIBLE);

					mAdView = caulyAdView;
					break;

				default:
					mAdView = null;
					break;
				}
			} catch (Exception e) {
				return result;
			}

			// The view is attached only after a successful build, replacing all current children
			// and filling the banner's width.
			if (mAdView != null) {
				removeAllViews();
				addView(mAdView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				result = true;
			}
		}

		return result;
	}

	/**
	 * Always uses entry 0, leaves mCurrentIndex alone and installs no fallback: the AdMob failure
	 * callback does nothing and the other two networks get no failure listener.
	 */
	public boolean loadAd_oldstyle() {

		boolean result = false;

		int index = 0;

		if (mTypes != null && mIds != null) {
			if(mAdView != null) {
				destroy();
			}

			int type = mTypes[index];
			String id = mIds[index];
			switch (type) {
			case HNKAdManager.AD_ADMOB:
				AdView adView = new AdView(mContext);
				adView.setAdUnitId(id);
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int arg0) {
					}
				});
				adView.loadAd(new AdRequest.Builder().build());

				mAdView = adView;
				break;

			case HNKAdManager.AD_ADAM:
				net.daum.adam.publisher.AdView daumAdView = new net.daum.adam.publisher.AdView(mContext);
				daumAdView.setClientId(id);
				daumAdView.setRequestInterval(15);
				daumAdView.setAnimationType(net.daum.adam.publisher.AdView.AnimationType.FLIP_HORIZONTAL);
				daumAdView.setVisibility(View.VISIBLE);

				mAdView = daumAdView;
				break;

			case HNKAdManager.AD_CAULY:
				CaulyAdView caulyAdView = new CaulyAdView(mContext);
				CaulyAdInfo adInfo = new CaulyAdInfoBuilder(id).build();
				caulyAdView.setAdInfo(adInfo);
				caulyAdView.setVisibility(View.VISIBLE);

				mAdView = caulyAdView;
				break;

			// For an unknown type mAdView is null here, because destroy cleared any previous view,
			// so false is returned.
			default:
				break;
			}

			if (mAdView != null) {
				removeAllViews();
				addView(mAdView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				result = true;
			}
		}

		return result;
	}
	
	/**
	 * Returns true when a view is held and its resume call did not throw; an exception is
	 * swallowed and gives false.
	 */
	public boolean resume() {
		boolean result = false;
		if (mAdView != null) {
			try {
				if (mAdView instanceof AdView) {
					AdView adView = (AdView) mAdView;
					adView.resume();
				} else if (mAdView instanceof net.daum.adam.publisher.AdView) {
					net.daum.adam.publisher.AdView adView = (net.daum.adam.publisher.AdView) mAdView;
					adView.resume();
				} else if (mAdView instanceof CaulyAdView) {
					CaulyAdView adView = (CaulyAdView) mAdView;
					adView.resume();
				}
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Same contract as resume: true only when a view is held and its pause call did not throw.
	 */
	public boolean pause() {
		boolean result = false;
		if (mAdView != null) {
			try {
				if (mAdView instanceof AdView) {
					AdView adView = (AdView) mAdView;
					adView.pause();
				} else if (mAdView instanceof net.daum.adam.publisher.AdView) {
					net.daum.adam.publisher.AdView adView = (net.daum.adam.publisher.AdView) mAdView;
					adView.pause();
				} else if (mAdView instanceof CaulyAdView) {
					CaulyAdView adView = (CaulyAdView) mAdView;
					adView.pause();
				}

				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Asks the current network for a new ad without switching networks or touching mCurrentIndex,
	 * unlike reloadAd, which restarts the fallback chain.
	 */
	public boolean refresh() {
		boolean result = false;

		if (mTypes != null && mIds != null && mAdView != null) {

			try {
				if (mAdView instanceof AdView) {
					AdView adView = (AdView) mAdView;
					adView.loadAd(new AdRequest.Builder().build());
				} else if (mAdView instanceof net.daum.adam.publisher.AdView) {
					net.daum.adam.publisher.AdView adView = (net.daum.adam.publisher.AdView) mAdView;
					adView.refresh();
				} else if (mAdView instanceof CaulyAdView) {
					CaulyAdView adView = (CaulyAdView) mAdView;
					adView.reload();
				}
				result = true;
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * The child is detached first and the network view is released after; if the release throws,
	 * false is returned and mAdView is kept, so a later call tries again.
	 */
	public boolean destroy() {
		boolean result = false;
		if (mAdView != null) {
			removeAllViews();

			try {
				if (mAdView instanceof AdView) {
					AdView adView = (AdView) mAdView;
					adView.destroy();
				} else if (mAdView instanceof net.daum.adam.publisher.AdView) {
					net.daum.adam.publisher.AdView adView = (net.daum.adam.publisher.AdView) mAdView;
					adView.destroy();
				} else if (mAdView instanceof CaulyAdView) {
					CaulyAdView adView = (CaulyAdView) mAdView;
					adView.destroy();
				}
			} catch (Exception e) {
				return result;
			}

			mAdView = null;

			result = true;
		}
		return result;
	}
}
