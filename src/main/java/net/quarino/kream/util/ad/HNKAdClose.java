/*
 * Prepares an exit-confirmation ad from the close-ad network list and shows it, or a plain dialog,
 * when the user is about to leave. The constructor builds the ad for the first entry; show tries
 * that ad and can fall back to an HNKDialog with the same title and button labels. Both paths
 * report their two buttons to one OnAdCloseListener. Only the Cauly type yields an ad object, and
 * resume passes the host's resume on to it.
 */
package net.quarino.kream.util.ad;

import android.app.Activity;
import android.app.Dialog;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyCloseAdListener;

import net.quarino.kream.util.R;
import net.quarino.kream.util.dialog.HNKDialog;

public class HNKAdClose {

	/**
	 * By default left is the cancel-labelled button and right the exit-labelled one, in both the
	 * ad and the fallback dialog.
	 */
	public static interface OnAdCloseListener {
		public void onLeftButtonClick();

		public void onRightButtonClick();
	}

	private int[] mTypes = null;
	private String[] mIds = null;
	/**
	 * Stays 0 after construction, so showAd and resume read the type of the first entry.
	 */
	private int mCurrentIndex = 0;

	private Object mAdObject = null;
	private Activity mActivity = null;

	private String mTitleText = null;
	private String mLeftText = null;
	private String mRightText = null;
	
	private OnAdCloseListener mListener = null;

	public HNKAdClose(Activity activity) {

		mActivity = activity;
		mTypes = HNKAdManager.getAdTypeList(HNKAdManager.CODE_CLOSE);
		mIds = HNKAdManager.getAdIdList(mTypes, HNKAdManager.TYPE_CLOSE);
		mCurrentIndex = 0;
		
		// Default texts come from string resources; setTitle and setButtonText replace them.
		mTitleText = mActivity.getString(R.string.hnk_exit_title);
		mLeftText = mActivity.getString(R.string.hnk_cancel);
		mRightText = mActivity.getString(R.string.hnk_exit);
		
		// The ad is built only when both lists exist and have equal lengths; otherwise show can
		// only use the fallback dialog.
		if (mTypes != null && mIds != null) {
			if (mTypes.length == mIds.length) {
				loadAd(mCurrentIndex);
			}
		}
	}

	public HNKAdClose(Activity activity, int[] types, String[] ids) {

		mActivity = activity;
		mTypes = types;
		mIds = ids;

		mCurrentIndex = 0;
		
		mTitleText = mActivity.getString(R.string.hnk_exit_title);
		mLeftText = mActivity.getString(R.string.hnk_cancel);
		mRightText = mActivity.getString(R.string.hnk_exit);

		if (mTypes != null && mIds != null) {
			if (mTypes.length == mIds.length) {
				loadAd(mCurrentIndex);
			}
		}
	}

	/**
	 * A title set after construction reaches the fallback dialog but not an already built Cauly
	 * ad, whose texts were copied in during loadAd; setButtonText behaves the same way.
	 */
	public void setTitle(String title) {
		mTitleText = title;
	}

	public void setButtonText(String leftText, String rightText) {
		mLeftText = leftText;
		mRightText = rightText;
	}

	public void setCloseListener(OnAdCloseListener l) {
		mListener = l;
	}
	
	/**
	 * Builds the ad without displaying it; returns true only when an ad object was made, which
	 * happens only for a Cauly entry.
	 */
	private boolean loadAd(int index) {

		boolean result = false;

		if (mTypes != null && mIds != null) {

			if (index >= 0 && index < mTypes.length && index < mIds.length) {
				int type = mTypes[index];
				String id = mIds[index];

				try {
					switch (type) {
					case HNKAdManager.AD_CAULY:
						CaulyAdInfo closeAdInfo = new CaulyAdInfoBuilder(id).build();
						CaulyCloseAd closeAd = new CaulyCloseAd();
						closeAd.setAdInfo(closeAdInfo);
						closeAd.setDescriptionText(mTitleText);
						closeAd.setButtonText(mLeftText, mRightText);
						closeAd.setCloseAdListener(new CaulyCloseAdListener() {
							@Override
							public void onShowedCloseAd(CaulyCloseAd arg0, boolean arg1) {
							}
							
							@Override
							public void onReceiveCloseAd(CaulyCloseAd arg0, boolean arg1) {
							}
							
							@Override
							public void onLeaveCloseAd(CaulyCloseAd arg0) {
							}
							
							@Override
							public void onFailedToReceiveCloseAd(CaulyCloseAd arg0, int arg1, String arg2) {
							}
							
							// The callbacks read mListener when a click happens, so a listener set
							// after construction still receives clicks.
							@Override
							public void onLeftClicked(CaulyCloseAd arg0) {
								if(mListener != null) {
									mListener.onLeftButtonClick();
								}
							}
							
							@Override
							public void onRightClicked(CaulyCloseAd arg0) {
								if(mListener != null) {
									mListener.onRightButtonClick();
								}
							}
						});

						mAdObject = closeAd;
						break;

					default:
						mAdObject = null;
						break;
					}
				} catch (Exception e) {
					return result;
				}

				if (mAdObject != null) {
					result = true;
				}
			}
		}

		return result;
	}

	private boolean showAd() {

		boolean result = false;

		if (mTypes != null && mIds != null && mAdObject != null) {

			if (mCurrentIndex >= 0 && mCurrentIndex < mTypes.length && mCurrentIndex < mIds.length) {

				int type = mTypes[mCurrentIndex];

				switch (type) {
				case HNKAdManager.AD_CAULY:
					try {
						CaulyCloseAd closeAd = (CaulyCloseAd) mAdObject;
						// The ad is shown only when the Cauly module reports it loaded; otherwise
						// false is returned and show may fall back.
						if (closeAd != null && closeAd.isModuleLoaded()) {
							closeAd.show(mActivity);
							result = true;
						}
					} catch (Exception e) {
					}

					break;

				default:
					break;
				}
			}
		}

		return result;
	}

	public void resume() {

		if (mTypes != null && mIds != null && mAdObject != null) {

			if (mCurrentIndex >= 0 && mCurrentIndex < mTypes.length && mCurrentIndex < mIds.length) {

				int type = mTypes[mCurrentIndex];

				switch (type) {
				case HNKAdManager.AD_CAULY:
					try {
						CaulyCloseAd closeAd = (CaulyCloseAd) mAdObject;
						if (closeAd != null) {
							closeAd.resume(mActivity);
						}
					} catch (Exception e) {
					}

					break;

				default:
					break;
				}
			}
		}
	}

	// falls back to a plain dialog when the close ad cannot be shown
	public boolean show(final boolean forceShowIfFail) {

		boolean result = false;

		result = showAd();
		// Example: with no loaded ad and forceShowIfFail true, the dialog appears but the method
		// still returns false; with forceShowIfFail false nothing is shown.
		if (result == false && forceShowIfFail) {
			HNKDialog hd = new HNKDialog(mActivity);
			hd.setTitle(mTitleText);
			// The positive button carries the right (exit) text and reports onRightButtonClick,
			// matching the ad's right button.
			hd.setPositiveButton(mRightText, new HNKDialog.OnClickListener() {
				@Override
				public void onClick(Dialog arg0, int arg1) {
					if(mListener != null) {
						mListener.onRightButtonClick();
					}
				}
			});
			hd.setNegativeButton(mLeftText, new HNKDialog.OnClickListener() {
				@Override
				public void onClick(Dialog arg0, int arg1) {
					if(mListener != null) {
						mListener.onLeftButtonClick();
					}
				}
			});
			hd.show();
		}

		return result;
	}
}
