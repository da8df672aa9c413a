/* Stand-in for the Cauly ad SDK (not rebuilt): what a close ad reports. */
package com.fsn.cauly;

public interface CaulyCloseAdListener {
	void onReceiveCloseAd(CaulyCloseAd ad, boolean isChargeableAd);

	void onFailedToReceiveCloseAd(CaulyCloseAd ad, int errorCode, String errorMsg);

	void onShowedCloseAd(CaulyCloseAd ad, boolean isChargeableAd);

	void onLeaveCloseAd(CaulyCloseAd ad);

	void onLeftClicked(CaulyCloseAd ad);

	void onRightClicked(CaulyCloseAd ad);
}
