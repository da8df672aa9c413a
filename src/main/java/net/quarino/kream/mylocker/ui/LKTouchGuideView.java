/*
 * Dims the screen with an overlay that walks through numbered guide steps, one per tap, each a
 * child view tagged "touch_guide_action_N" in an inflated guide layout. setGuide inflates one of
 * three layouts only the first time its index is recorded in the named preferences, then starts at
 * step 1. showNextAction reveals steps until no tagged view is found, then hides the overlay, and
 * resetGuide clears the record so guides show again.
 */
package net.quarino.kream.mylocker.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.transform.HNKTransformerWrapper;
import net.quarino.kream.util.view.HNKAnimLayout;

public class LKTouchGuideView extends HNKAnimLayout{	
	public static final int GUIDE_INDEX_SCREEN_EDITOR= 1;
	public static final int GUIDE_INDEX_ADD_WIDGET	= 2;
	public static final int GUIDE_INDEX_WIDGET_OPTION = 3;
	
	/**
	 * Holds one GUIDE_<index> key per guide already shown.
	 */
	private SharedPreferences	mPref				= null;
	private LayoutInflater		mLayoutInflater		= null;
	/**
	 * Tag number of the next step to reveal; it returns to 0 when a tag is missing.
	 */
	private int					mCurGuideActionIndex= 0;
	
	public LKTouchGuideView(Context context, String prefName ) {
		super( context );
		
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE );

		setBackgroundColor( 0x88000000 );
		setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				showNextAction();
			}});
		
		hideGuide();
	}
	
	/**
	 * On newer APIs the step grows from 10% scale and full transparency to full size and opacity.
	 * Earlier "touch_guide" transactions are stopped first so quick taps do not stack animations.
	 * Returns false when no view carries the tag.
	 */
	private boolean showAction( final int index ){
		View actionView = findViewWithTag("touch_guide_action_"+ index );
		if ( actionView != null ){
			if ( HNKTransformerWrapper.isHigherAPI() ){
				HNKTransformerWrapper.setAlpha(actionView, 0.0f);
				HNKTransformerWrapper.setScaleX(actionView, 0.1f);
				HNKTransformerWrapper.setScaleY(actionView, 0.1f);
				actionView.setVisibility(View.VISIBLE);
				
				getAnimManager().stopTransactions("touch_guide");
				getAnimManager().bindTransaction("touch_guide");
				HNKAnimation anim = getAnimManager().createAnimation(actionView);
				anim.addKey(0.0f, 200.0f, HNKAnimation.ANIMATION_TYPE_SCALE, HNKAnimation.KEY_EASE_OUT_BACK, new HNKPoint(1.0f,1.0f) );
				anim.addKey(0.0f, 200.0f, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_LINEAR,  new HNKPoint(1.0f) );
				getAnimManager().unbind("touch_guide");
			}else{
				actionView.setVisibility( View.VISIBLE );
				actionView.invalidate();
			}
			
			return true;
		}
		return false;
	}
	
	public void showNextAction(){
		if ( showAction( mCurGuideActionIndex ) ){
			++mCurGuideActionIndex;
		}else{
			hideGuide();
			mCurGuideActionIndex = 0;
		}
	}
	
	public boolean isGuideShown(){
		return getVisibility() == View.VISIBLE;
	}
	
	public void hideGuide(){
		setVisibility(GONE);
	}
	
	/**
	 * Clears every stored guide key and removes the children, but leaves visibility unchanged.
	 */
	public void resetGuide(){
		removeAllViews();
		SharedPreferences.Editor edit = mPref.edit();
		edit.clear();
		edit.commit();
	}
	
	public void setGuide( final int guideIndex ){
		SharedPreferences.Editor edit = mPref.edit();
		// The key is written before inflating, so each guide shows once per preferences file. An
		// unknown index is still recorded and shows the overlay with no layout, starting at step
		// 0.
		if ( mPref.contains("GUIDE_"+guideIndex) == false ){
			edit.putBoolean("GUIDE_"+guideIndex, true );
			edit.commit();
			removeAllViews();
			setVisibility(View.VISIBLE);
			switch( guideIndex ){
			case GUIDE_INDEX_SCREEN_EDITOR:
			{
				mLayoutInflater.inflate(R.layout.layout_ui_touch_guide_screen_editor, this );
				mCurGuideActionIndex = 1;
				break;
			}
			case GUIDE_INDEX_ADD_WIDGET:
			{
				mLayoutInflater.inflate(R.layout.layout_ui_touch_guide_add_widget, this );
				mCurGuideActionIndex = 1;
				break;
			}
			case GUIDE_INDEX_WIDGET_OPTION:
			{
				mLayoutInflater.inflate(R.layout.layout_ui_touch_guide_widget_option, this );
				mCurGuideActionIndex = 1;
				break;
			}
			default:
				mCurGuideActionIndex = 0;
				break;
			}
		}	
	}
}
