/*
 * Base class for lock-screen unlock effects: an animated layout that registers itself as its own
 * touch listener, so each concrete subclass supplies onTouch. That onTouch decides when a drag
 * counts as an unlock and then runs the Runnable given to setOnUnlockListener. Subclass
 * constructors set the type and name strings and swap the icon image. Callers attach a target
 * view, call startEffect before showing the effect and stopEffect or destroy afterwards, and read
 * or replace the property set.
 */
package net.quarino.kream.mylocker.unlockeffect;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.unlockeffect.properties.LKEffectPropSet;
import net.quarino.kream.util.view.HNKAnimLayout;

public abstract class LKLockScreenUnlockEffect extends HNKAnimLayout implements View.OnTouchListener {
	protected ImageView mEffectIconView;
	
	public static final String EFFECT_TYPE_BLUR = "Blur";
	public static final String EFFECT_TYPE_BUBBLE = "Bubble";
	public static final String EFFECT_TYPE_CIRCLE = "Circle";
	public static final String EFFECT_TYPE_SNOW = "Snow";
	public static final String EFFECT_TYPE_FLOWER = "Flower";
	public static final String EFFECT_TYPE_COLORBALL = "ColorBall";
	public static final String EFFECT_TYPE_CLOUD = "Cloud";
	public static final String EFFECT_TYPE_BRUSH = "Brush";
	public static final String EFFECT_TYPE_HEART = "Heart";
	public static final String EFFECT_TYPE_STAR = "Star";
	public static final String EFFECT_TYPE_MUSIC = "Music";
	

	protected View mTouchView = null;
	protected View mTargetView = null;
	
	protected float mTouchDownX, mTouchDownY;
	protected String mEffectName = "";
	protected String mEffectType = "";
	
	protected boolean mUnlocked = false;

	/**
	 * Set in a field initializer, which runs after super(context) returns, so getResources() is
	 * already usable here; subclasses divide the drag distance by this value.
	 */
	protected final float UNLOCK_RADIUS = getResources().getDimensionPixelSize(R.dimen.unlock_distance);
	
	public LKLockScreenUnlockEffect(Context context, View touchView) {
		super(context);
		mTouchView = touchView;
		
		mEffectIconView = new ImageView(context);
		// This is the default icon, tinted white; subclasses replace only the image resource, so
		// the white tint carries over to their icons.
		mEffectIconView.setImageResource(R.drawable.icon_effect_snow);
		mEffectIconView.setColorFilter(Color.WHITE);
		
		setOnTouchListener(this);
	}
	
	public void setTargetView(View targetView) {
		mTargetView = targetView;
	}
	
	public View getTargetView() {
		return mTargetView;
	}
	
	public void destroy() {
	}
	
	protected Runnable mUnlockListener = null;
	public void setOnUnlockListener(Runnable unlockListener) {
		mUnlockListener = unlockListener;
	}
	
	public void startEffect() {
	}
	
	public void stopEffect() {
	}
	
	public String getEffectName() { return mEffectName; }
	
	public String getEffectType() { return mEffectType; }
	
	public boolean isProEffect() { return false; }
	
	public View getEffectIcon() { return mEffectIconView; }
	
	private LKEffectPropSet mPropSet;
	public LKEffectPropSet getPropSet() {
		return mPropSet;
	}
	
	public void setPropSet(LKEffectPropSet propset) {
		// A null argument is ignored, so an installed prop set can be replaced but never cleared,
		// and getPropSet returns null until the first non-null call.
		if ( propset != null ) mPropSet = propset;
	}
	
	public View getConfigView(final LKEffectPropSet saveTargetPropSet) {
		return null;
	}
	
}
