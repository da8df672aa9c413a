/*
 * Centered, untitled menu dialog whose rows are supplied by the caller at run time. After
 * construction, each addComponent call appends one row to the container from the layout, so rows
 * appear in the order they are added. One form builds an icon-and-label row with a click listener;
 * the other wraps any given view.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;

public class TopMenuOptionDialog extends Dialog{
	HandwritingActivity mActivity;
	TopMenuOptionDialog self = this;
	LinearLayout mLinearLayout;
	
	public TopMenuOptionDialog(HandwritingActivity activity){
		super(activity);
		this.mActivity=activity;
		
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		this.setCanceledOnTouchOutside(true);

		// setPositon
		params.gravity = Gravity.CENTER;
		getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);

		this.setContentView(R.layout.topmenudialog);

		this.mLinearLayout = (LinearLayout) this.findViewById(R.id.topmenu_main_layout);
		// Padding is in pixels, not density-independent units, so the visual margin shrinks on
		// denser screens.
		this.mLinearLayout.setPadding(10, 0, 10, 10);
		mLinearLayout.setGravity(Gravity.CENTER);
	}
	
	 
	
	/**
	 * Builds a centered horizontal row with an icon and a white label, and attaches onclick to the
	 * whole row so that both icon and text trigger it. icon must be a drawable resource id and
	 * strid a string resource id.
	 */
	public void addComponent(int icon, int strid, View.OnClickListener onclick){
		LinearLayout l = new LinearLayout(mActivity);
		l.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView iv = new ImageView(mActivity);
		iv.setImageResource(icon);
		TextView t = new TextView(mActivity);
		t.setText(strid);
		t.setTextColor(Color.WHITE);
		
		// This addView overload takes pixels, so the icon is 50 by 50 pixels whatever its source
		// size; the label below sits 10 pixels to its right.
		l.addView(iv, 50, 50);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin=10;
		l.addView(t, lp);
		l.setGravity(Gravity.CENTER);
		
		// Each row fills the container's width and height, with a 10 pixel gap above that
		// separates consecutive rows.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		params.topMargin=10;
		l.setOnClickListener(onclick);
		mLinearLayout.addView(l, params);
	}
	
	/**
	 * Wraps the given view in a row that fills the container, with no top margin and no click
	 * handling of its own, so the view must handle its own events.
	 */
	public void addComponent(View v){
		LinearLayout l = new LinearLayout(mActivity);
		l.setGravity(Gravity.CENTER_VERTICAL);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.addView(v, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		mLinearLayout.addView(l);
	}

}
