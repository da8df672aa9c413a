/*
 * Wires up the bottom panel that holds the layer list. It looks up the panel's views, caps the
 * list container's height, and hooks the collapse button and the add-layer button. It then toggles
 * the panel between its normal place and a position shifted left by the add button's width. The
 * views and the hidden flag are static, so they are shared by all instances and point at the views
 * of the last menu built.
 */
package com.hl.sketchtalk.components;

import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;

public class BottomMenu {

	HandwritingActivity mActivity;
	public static LinearLayout mShowHideLayerList, mLayerLayout, mBottomInfoLayout,
			mBottomCover, mBottomCoverMargin;
	public static ImageView mHideShowImageView;
	public static TextView mTextViewCurStatus, mAddLayer;
	/**
	 * Flipped by every call to hideShowLayerMenu, even when doShowHide is false and no view
	 * changes.
	 */
	public static boolean isLayerMenuHidden = false;
	/**
	 * The add button's width, captured when the panel is hidden. It is the negative left margin
	 * used while hidden and the animation's start offset when shown again. It stays 0 until the
	 * first hide.
	 */
	public static int hiddenXDelta;
	
	public BottomMenu(HandwritingActivity activity) {
		this.mActivity = activity;
		
		mShowHideLayerList = (LinearLayout) mActivity.findViewById(R.id.show_layer_list);
		mLayerLayout = (LinearLayout) mActivity.findViewById(R.id.layer_layout);
		mBottomInfoLayout = (LinearLayout) mActivity.findViewById(R.id.bottom_info_layout);
		mBottomCover = (LinearLayout) mActivity.findViewById(R.id.bottom_cover);
		mBottomCoverMargin = (LinearLayout) mActivity.findViewById(R.id.bottom_cover_bottom_margin);
		mHideShowImageView = (ImageView) mActivity.findViewById(R.id.layer_hide_show_img);
		mTextViewCurStatus = (TextView) mActivity.findViewById(R.id.textview_recent_colors);
		mAddLayer = (TextView) mActivity.findViewById(R.id.add_layer);
		
		// 레이어 레이아웃 최대 높이 제한 (화면 높이의 60%)
		float maxHeight = activity.getWindow().getWindowManager().getDefaultDisplay().getHeight() * 0.6f;
		BoundedLinearLayout rr = (BoundedLinearLayout) mActivity.findViewById(R.id.layer_layout_container);
		// On a display 1920 pixels tall, maxHeight is 1152.0 and is passed on as 1152.
		rr.setBound(0, (int)maxHeight);
		
		// 레이어 숨김 버튼
		mShowHideLayerList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideShowLayerMenu(true);
			}
		});
		
		// + 버튼
		mAddLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Layer l = mActivity.getCanvasManager().getLayerManager().addLayer(null,false);
				mActivity.getCanvasManager().getLayerManager().relayoutLayerList(l.getLayerID());
			}
		});
		
		// 초기 상태는 안보이기
		hideShowLayerMenu(false);
	}

	public static void disableLayers() {
	}
	public static void enableLayers() {
	}
	
	/**
	 * 레이어 보여주기 / 숨기기
	 */
	public void hideShowLayerMenu(boolean doShowHide) {
		// The branch is chosen by the current flag. doShowHide only decides whether the views
		// change.
		if (isLayerMenuHidden) {
			// 보일 차례
			if (doShowHide) {
				// Slides from the hidden offset back to 0 while the margin is reset to 0. The two
				// moves happen together, so the layout ends where the animation stops.
				TranslateAnimation a = new TranslateAnimation(-hiddenXDelta, 0, 0, 0);
				a.setDuration(100);
				a.setFillEnabled(true);
				a.setFillAfter(true);
				mBottomInfoLayout.startAnimation(a);
				mHideShowImageView.setImageResource(R.drawable.hide_layer);
				
				FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mBottomInfoLayout.getLayoutParams();
				flp.leftMargin = 0;
				mActivity.getMainFrameLayout().updateViewLayout(mBottomInfoLayout, flp);
				mBottomInfoLayout.postInvalidate();
				mActivity.getMainFrameLayout().postInvalidate();
			}
		}else {
			// 숨겨질 차례
			if (doShowHide) {
				// Read from the add button's current laid-out width. For example, an 80-pixel
				// button gives leftMargin -80, which pushes the panel 80 pixels past the left
				// edge.
				hiddenXDelta = mAddLayer.getWidth();
				TranslateAnimation a = new TranslateAnimation(0, -hiddenXDelta, 0, 0);
				a.setDuration(100);
				a.setFillEnabled(true);
				a.setFillAfter(true);
				mHideShowImageView.setImageResource(R.drawable.show_layer);	// 이미지 바꾸기
				
				FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mBottomInfoLayout.getLayoutParams();
				flp.leftMargin = -hiddenXDelta;
				mActivity.getMainFrameLayout().updateViewLayout(mBottomInfoLayout, flp);
				
				a.setFillAfter(false);
				mBottomInfoLayout.postInvalidate();
				mActivity.getMainFrameLayout().postInvalidate();
			}
		}
		isLayerMenuHidden = (isLayerMenuHidden)?(false):(true);
	}
}
