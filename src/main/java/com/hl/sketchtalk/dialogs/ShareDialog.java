/*
 * Builds a dark, untitled share popup at given screen coordinates, with one general share button
 * and buttons for specific messaging apps. The constructor asks the package manager which
 * activities accept an image send intent. It records the package and activity name of any entry
 * that matches one of three fixed package-name substrings. Each button hands its stored pair to
 * the activity's IO manager and then cancels the dialog.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;

import java.util.List;

public class ShareDialog extends Dialog {
	HandwritingActivity mActivity;
	ShareDialog self;
	/**
	 * Package and activity names of a matching share target; both stay null until the scan in the
	 * constructor finds one.
	 */
	String katokPackage = null;
	String katokActivity = null;
	
	String myplPackage = null;
	String myplActivity = null;
	
	String tictokPackage = null;
	String tictocActivity = null;
	
	
	
	/**
	 * xpos and ypos become window offsets from the screen's top-left corner, because gravity is
	 * set to TOP|LEFT below.
	 */
	public ShareDialog(HandwritingActivity activity, int xpos, int ypos){
		super(activity);
		this.mActivity = activity;
		this.self = this;
		
		// Must come before setContentView, because the platform rejects window features requested
		// after content is set.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		this.setCanceledOnTouchOutside(true);

		// setPositon
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = xpos;
		params.y = ypos;

		// Translucent black backdrop: alpha 150 of 255, about 59 percent opaque.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(150, 0, 0, 0)));

		this.setContentView(R.layout.share);

		TextView tSaveShare = (TextView) findViewById(R.id.btn_setting_save_share);		
		TextView tSaveKakao = (TextView) findViewById(R.id.btn_setting_save_kakao);
		TextView tSaveMyPeople = (TextView) findViewById(R.id.btn_setting_save_mypeople);
		TextView tSaveTictoc = (TextView) findViewById(R.id.btn_setting_save_tictok);
		
		tSaveShare.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Passes no target, unlike the app-specific buttons, which pass the package and
				// activity pair found by the scan below.
				mActivity.getIOManager().doShareAction(null, null);
				self.cancel();
			}			
		});

		// Matches a send of any image type, so only activities able to receive an image are
		// returned.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");

		List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities(intent, 0);

		boolean isKakao = false;
		boolean isMyPeople = false;
		boolean isTicToc = false;
		
		// Each matching entry overwrites the stored pair, so the later of two entries from one
		// package is kept. The loop stops early only once all three packages have been seen. For
		// example, with entries K1, K2, M, T, the pair from K2 is stored, then M and T, and the
		// loop breaks.
		for(int i =0; i< list.size(); i++){
			ResolveInfo ri = list.get(i);
			// Entries with a null package name are skipped before any substring test.
			if(ri.activityInfo.packageName != null){
				if(ri.activityInfo.packageName.contains("com.kakao.talk")){ // kakao
					isKakao = true;
					katokActivity = ri.activityInfo.name;
					katokPackage = ri.activityInfo.packageName;
				}else if(ri.activityInfo.packageName.contains("net.daum.android.air")){// my pl
					isMyPeople = true;
					myplActivity = ri.activityInfo.name;
					myplPackage = ri.activityInfo.packageName;
				}else if(ri.activityInfo.packageName.contains("kr.co.tictocplus")){
					isTicToc = true;
					tictocActivity = ri.activityInfo.name;
					tictokPackage = ri.activityInfo.packageName;
				}
				
				if(isKakao && isMyPeople && isTicToc){
					break;
				}
			}
		}
		

		tSaveKakao.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.getIOManager().doShareAction(katokPackage, katokActivity);
				self.cancel();
			}			
		});

		tSaveMyPeople.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.getIOManager().doShareAction(myplPackage, myplActivity);
				self.cancel();
			}			
		});
		
		tSaveTictoc.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.getIOManager().doShareAction(tictokPackage, tictocActivity);
				self.cancel();
			}			
		});
		
		// GONE removes the button from the layout, so the remaining buttons close up instead of
		// leaving a gap.
		if(!isKakao){
			tSaveKakao.setVisibility(View.GONE);
		}
		if(!isMyPeople){
			tSaveMyPeople.setVisibility(View.GONE);
		}
		tSaveTictoc.setVisibility(View.GONE);
	}

}
