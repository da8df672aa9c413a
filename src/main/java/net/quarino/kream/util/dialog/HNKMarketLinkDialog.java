/*
 * Builds and shows a dialog with up to three store links, each a tappable row with an icon and a
 * label, under an optional message. Callers set the title, message and store ids, then call
 * show(). show() adds a row only for each id that is non-null, in the fixed order Play Store,
 * mTStoreAppId, mNStoreAppId. A row tap opens its store through HNKAppManager and dismisses the
 * dialog. Cancel runs the optional Runnable.
 */
package net.quarino.kream.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.quarino.kream.util.HNKAppManager;
import net.quarino.kream.util.R;
import net.quarino.kream.util.transform.HNKImageView;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKTextView;

public class HNKMarketLinkDialog {

	/**
	 * A new dialog is built by each show(). Row listeners read this field at tap time, so they
	 * dismiss the dialog built last.
	 */
	HNKDialog mDialog = null;
	Context mContext = null;
	
	String mTitle = null;
	String mMessage = null;
	/**
	 * A non-null id switches on its row. The add methods replace the stored id, so each store gets
	 * at most one row.
	 */
	String mPlayStorePackageName = null;
	String mNStoreAppId = null;
	String mTStoreAppId = null;
	
	Runnable mOnNegativeButtonCliecked = null;

	public HNKMarketLinkDialog(Context context) {
		mContext = context;
	}
	
	public void addPlayStoreLink(String packageName) {
		mPlayStorePackageName = packageName;
	}

	public void addNStoreLinkWithAppId(String appId) {
		mNStoreAppId = appId;
	}

	public void addTStoreLinkWithAppId(String appId) {
		mTStoreAppId = appId;
	}
	
	public void setOnNegativeButtonCliecked(Runnable r){
		mOnNegativeButtonCliecked = r;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public void setMessage(String message) {
		mMessage = message;
	}
	
	public void show() {

		// Dimension resources are converted to pixels, and the int cast drops any fraction. The
		// message uses twice this padding, the store rows once.
		final int padding = (int) mContext.getResources().getDimension(R.dimen.padding_m);
		final int iconSize =  (int) mContext.getResources().getDimension(R.dimen.market_icon_size);
		
		final HNKLinearLayout ll = new HNKLinearLayout(mContext);
		
		ll.setOrientation(LinearLayout.VERTICAL);
		
		if(mMessage != null ) {
			HNKTextView tv = new HNKTextView(mContext);
			tv.setText(mMessage);
			tv.setPadding(padding*2, padding*2, padding*2, padding*2);
			tv.setGravity(Gravity.LEFT);
			tv.setTextSize(14);
			ll.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		if(mPlayStorePackageName != null) {
			HNKLinearLayout l2 = new HNKLinearLayout(mContext);
			l2.setOrientation(LinearLayout.HORIZONTAL);
			l2.setPadding(padding, padding, padding, padding);
			l2.setBackgroundResource(R.drawable.click_bg_default);
			HNKImageView iv = new HNKImageView(mContext);
			iv.setImageResource(R.drawable.icon_playstore);
			iv.setPadding(padding, padding, padding, padding);
			
			HNKTextView tv = new HNKTextView(mContext);
			tv.setText(R.string.hnk_playstore);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(20);
			
			
			// The icon is an iconSize square and the label takes the same height, so each row is
			// iconSize plus twice the padding tall.
			l2.addView(iv,iconSize, iconSize);
			l2.addView(tv, ViewGroup.LayoutParams.WRAP_CONTENT, iconSize);
			
			ll.addView(l2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			l2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HNKAppManager.openPlayStoreLink(mPlayStorePackageName);
					// By the time a row can be tapped, mDialog holds the dialog built below, so
					// the tap closes it after opening the store.
					if(mDialog != null) {
						mDialog.dismiss();
					}
				}
			});
		}
		
		if(mTStoreAppId != null) {
			HNKLinearLayout l2 = new HNKLinearLayout(mContext);
			l2.setOrientation(LinearLayout.HORIZONTAL);
			l2.setPadding(padding, padding, padding, padding);
			l2.setBackgroundResource(R.drawable.click_bg_default);
			HNKImageView iv = new HNKImageView(mContext);
			iv.setImageResource(R.drawable.icon_tstore);
			iv.setPadding(padding, padding, padding, padding);
			
			HNKTextView tv = new HNKTextView(mContext);
			tv.setText(R.string.hnk_tstore);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(20);
			
			l2.addView(iv, iconSize, iconSize);
			l2.addView(tv,ViewGroup.LayoutParams.WRAP_CONTENT, iconSize);
			
			ll.addView(l2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			l2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HNKAppManager.openTStoreLinkWithAppId(mTStoreAppId);
					if(mDialog != null) {
						mDialog.dismiss();
					}
				}
			});
		}
		
		// Built like the rows above, for mNStoreAppId, and added last, so it sits at the bottom.
		if(mNStoreAppId != null) {
			HNKLinearLayout l2 = new HNKLinearLayout(mContext);
			l2.setOrientation(LinearLayout.HORIZONTAL);
			l2.setPadding(padding, padding, padding, padding);
			l2.setBackgroundResource(R.drawable.click_bg_default);
			HNKImageView iv = new HNKImageView(mContext);
			iv.setImageResource(R.drawable.icon_nstore);
			iv.setPadding(padding, padding, padding, padding);
			
			HNKTextView tv = new HNKTextView(mContext);
			tv.setText(R.string.hnk_nstore);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(20);
			
			l2.addView(iv, iconSize, iconSize);
			l2.addView(tv, ViewGroup.LayoutParams.WRAP_CONTENT, iconSize);
			
			ll.addView(l2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			l2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HNKAppManager.openNStoreLinkWithAppId(mNStoreAppId);
					if(mDialog != null) {
						mDialog.dismiss();
					}
				}
			});
		}
		
		// The dialog is created only after every row exists, so setView gets the finished layout.
		mDialog = new HNKDialog(mContext);
		if(mTitle != null) {
			mDialog.setTitle(mTitle);
		}
		mDialog.setView(ll);
		mDialog.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
			
			@Override
			public void onClick(Dialog dialog, int which) {
				// Cancel calls the caller's Runnable; nothing extra happens when none was set.
				if(mOnNegativeButtonCliecked != null) {
					mOnNegativeButtonCliecked.run();
				}
			}
		});
		// A touch outside the dialog closes it as well.
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}
}
