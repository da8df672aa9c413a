/*
 * Wraps a single banner ad view, chosen by a type constant, inside an HNKFrameLayout. The
 * constructor builds and configures an AdMob, Ad@m or Cauly view with the given client id and adds
 * it at full width. It keeps the view together with its type so that refresh can cast it back and
 * ask the matching SDK for a new ad. An unknown type adds no child, and refresh then returns at
 * once.
 */
package net.quarino.kream.util.view;

import android.app.Activity;
import android.view.View;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import net.quarino.kream.util.transform.HNKFrameLayout;

public class HNKAdView extends HNKFrameLayout {
	
	public static final int TYPE_INVALID = -1;
	public static final int TYPE_ADMOB = 0;
	public static final int TYPE_ADAM = 1;
	public static final int TYPE_CAULY = 2;
	
	/**
	 * mType and mAdView are set together in the constructor, and the casts in refresh depend on
	 * mAdView's class matching mType.
	 */
	private int mType = TYPE_INVALID;
	private View mAdView = null;

	public HNKAdView(Activity activity, final int type, String clientId) {
		super(activity);
		mType = type;
		
		switch(mType) {
		case TYPE_ADMOB:
		{
		    AdView adView = new AdView(activity);
		    // admob publisher id 추가
		    adView.setAdUnitId(clientId);
		    // SMART_BANNER lets the AdMob SDK size the banner to the screen width.
		    adView.setAdSize(AdSize.SMART_BANNER);
		    adView.setAdListener(new AdListener() {
		    	@Override
				public void onAdFailedToLoad(int errorCode) {
					// 광고 로딩 실패
				}
		    });
		    // Only the AdMob path requests an ad at construction; the other two SDKs are
		    // configured and added without a load call here.
		    adView.loadAd(new AdRequest.Builder().build());
	
		    addView(adView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    mAdView = adView;
		}
			break;
		case TYPE_ADAM:
		{
			net.daum.adam.publisher.AdView adView = new net.daum.adam.publisher.AdView(activity);
			// adam publisher id 추가
			adView.setClientId(clientId);
			adView.setRequestInterval(12);
			adView.setAnimationType(net.daum.adam.publisher.AdView.AnimationType.FLIP_HORIZONTAL);
			adView.setVisibility(View.VISIBLE);
			addView(adView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    mAdView = adView;
		}
			break;
		case TYPE_CAULY:
		{
			CaulyAdView adView = new CaulyAdView(activity);
			// cauly publisher id 추가
			CaulyAdInfo adInfo = new CaulyAdInfoBuilder(clientId).build();
			
			adView.setAdInfo(adInfo);
			adView.setVisibility(View.VISIBLE);
			addView(adView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    mAdView = adView;
		}
			break;
		default:
			break;
		}
	}

	public void refresh() {
		if(mAdView == null) return;
		// Any exception from a cast or an SDK call is swallowed, so refresh never throws to its
		// caller.
		try {
			switch(mType) {
			case TYPE_ADMOB:
			{
				AdView adView = (AdView)mAdView;
			    adView.loadAd(new AdRequest.Builder().build());
			}
				break;
			case TYPE_ADAM:
			{
				net.daum.adam.publisher.AdView adView = (net.daum.adam.publisher.AdView)mAdView;
				adView.refresh();
			}
				break;
			case TYPE_CAULY:
			{
				CaulyAdView adView = (CaulyAdView)mAdView;
				adView.reload();
			}
				break;
			default:
				break;
			}
		}catch(Exception e) { }
	}
}
