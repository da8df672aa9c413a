/*
 * Delivers Igaworks reward callbacks to Unity through UnitySendMessage, targeting the
 * "IgaworksUnityPluginAOS" object. On a successful reward query, each item becomes its own
 * query-style message to OnGetRewardInfoForUnity. An empty result or a failure is only logged. The
 * give-reward result is forwarded as its success flag alone.
 */
package com.igaworks.unity.plugin;

import com.igaworks.core.IgawLogger;
import com.igaworks.interfaces.IgawRewardItem;
import com.igaworks.interfaces.IgawRewardItemEventListener;
import com.unity3d.player.UnityPlayer;

class CommonUnityPlugin$6$1 implements IgawRewardItemEventListener {

	final CommonUnityPlugin$6 owner;


	CommonUnityPlugin$6$1(CommonUnityPlugin$6 owner) {
		this.owner = owner;
	}


	@Override
	public void onGetRewardInfo(boolean success, String key, IgawRewardItem[] rewardItems) {
		if(success) {
			// An empty array sends nothing to Unity, so the Unity side gets no callback in that
			// case.
			if(rewardItems.length == 0) {
				IgawLogger.Logging(UnityPlayer.currentActivity, "IGAW_QA", " UNITY > There is no Reward Info for user.", 3, false);
			} else {
				IgawLogger.Logging(UnityPlayer.currentActivity, "IGAW_QA", " UNITY > Detected Igaworks Reward Info.", 3, false);
				// index is 1-based and length is the total. For example, three items send index=1,
				// 2 and 3, each with length=3, so Unity can tell when the last one has arrived.
				int index = 1;
				IgawRewardItem[] iteratedItems = rewardItems;
				int itemCount = rewardItems.length;

				for(int i = 0; i < itemCount; ++i) {
					IgawRewardItem item = iteratedItems[i];
					StringBuilder infoBuilder = new StringBuilder();
					infoBuilder.append("campaignkey=");
					infoBuilder.append(item.getCampaignKey());
					infoBuilder.append("&campaignname=");
					infoBuilder.append(item.getCampaignTitle());
					infoBuilder.append("&quantity=");
					infoBuilder.append(item.getRewardQuantity());
					infoBuilder.append("&cv=");
					infoBuilder.append(item.getCV());
					infoBuilder.append("&rewardkey=");
					infoBuilder.append(item.getRTID());
					infoBuilder.append("&index=");
					infoBuilder.append(index);
					infoBuilder.append("&length=");
					infoBuilder.append(rewardItems.length);
					String rewardInfo = infoBuilder.toString();
					++index;
					// The per-item detail log is only written when the shared
					// CommonUnityPlugin.isLogging flag is set.
					if(CommonUnityPlugin.isLogging) {
						StringBuilder logBuilder = new StringBuilder();
						logBuilder.append(" UNITY > rewardItem info : ");
						logBuilder.append(rewardInfo);
						IgawLogger.Logging(UnityPlayer.currentActivity, "IGAW_QA", logBuilder.toString(), 3, false);
					}

					UnityPlayer.UnitySendMessage("IgaworksUnityPluginAOS", "OnGetRewardInfoForUnity", rewardInfo);
				}
			}
		} else {
			// No Unity message is sent on failure; only the log records it.
			IgawLogger.Logging(UnityPlayer.currentActivity, "IGAW_QA", "UNITY > Fail to get the Igaworks Reward Info.", 3, false);
		}

	}

	@Override
	public void onDidGiveRewardItemResult(boolean success, String key, int errorCode, String message) {
		if(CommonUnityPlugin.isLogging) {
			IgawLogger.Logging(UnityPlayer.currentActivity, "IGAW_QA", "didGiveRewardItemResult && isUnityPlatform : ", 3, false);
		}

		// String.valueOf yields "true" or "false"; key, errorCode and message are not passed on.
		UnityPlayer.UnitySendMessage("IgaworksUnityPluginAOS", "OnDidCompleteRewardItemRequestResultForUnity", String.valueOf(success));
	}
}
