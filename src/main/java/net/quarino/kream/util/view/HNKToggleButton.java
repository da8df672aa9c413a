/*
 * A two-image toggle laid out horizontally: an "up" image and a "down" image of equal weight,
 * split by a 1-pixel grey divider. Each click flips the clicked state, plays a short scale pulse,
 * dims the other side's image with a translucent black filter and calls onButtonDown or onButtonUp
 * on the listener. Activation is separate: it controls visibility and clickability, either at once
 * through setActivate or as a fade through animSetActivate. The constructor posts its initial
 * state, so both setters first run on the view's message queue after construction.
 */
package net.quarino.kream.util.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.LinearLayout;

import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.R;
import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.animation.HNKAnimationManager;
import net.quarino.kream.util.transform.HNKImageView;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKTransformerWrapper;

public class HNKToggleButton extends HNKLinearLayout implements View.OnClickListener {

	public interface OnButtonClickedListener {
		public void onButtonUp();

		public void onButtonDown();
	}

	/**
	 * Touch pulse length: the scale grows for this long and then shrinks back for the same length.
	 * ACTIVATION_DELAY is the start offset of the fade key.
	 */
	private final int ANIM_TOUCH_TIME = 50;
	private final int ACTIVATION_DELAY = 50;
	private final int ANIM_TOGGLE_TIME = 500;

	HNKImageView mButtonUp = null;
	HNKImageView mButtonDown = null;

	boolean mIsClicked = false;
	boolean mIsActive = false;

	OnButtonClickedListener mButtonClickedListener = null;

	HNKAnimationManager mAnimationManager = null;

	public HNKToggleButton(Context context, HNKAnimationManager am,
			int resIdUp, int resIdDown, final boolean activate) {
		super(context);

		setOrientation(HORIZONTAL);
		// The sum of 2 matches the two 1.0-weighted images; the divider has no weight and keeps
		// its fixed width.
		setWeightSum(2.0f);

		mAnimationManager = am;

		mButtonUp = new HNKImageView(context);
		mButtonDown = new HNKImageView(context);

		mButtonUp.setImageResource(resIdUp);
		mButtonDown.setImageResource(resIdDown);

		HNKImageView separator = new HNKImageView(context);
		separator.setBackgroundColor(0xFFCCCCCC);

		setBackgroundResource(R.drawable.shape_roundrect_bg);

		addView(mButtonUp, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1.0f));
		// Width 1 and full height give a thin divider between the two halves.
		addView(separator, 1, LayoutParams.MATCH_PARENT);
		addView(mButtonDown, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1.0f));

		setOnClickListener(this);

		// Setting the opposite values first gets past the change guards, so both setters apply
		// their full effects. This plays a pulse and, if a listener is already set, reports
		// onButtonUp.
		post(new Runnable() {
			@Override
			public void run() {
				mIsClicked = true;
				setClicked(false);
				mIsActive = !activate;
				setActivate(activate);
			}
		});
	}

	public void setOnButtonClickedListener(OnButtonClickedListener l) {
		mButtonClickedListener = l;
	}

	/**
	 * Nothing happens when the value is unchanged, so repeated calls neither animate nor notify.
	 * The pulse scales to 1.5 and then back to 1.0 in a second key that starts when the first one
	 * ends.
	 */
	public void setClicked(boolean clicked) {
		if (clicked != mIsClicked) {
			HNKAnimation a = mAnimationManager.createAnimation(this);
			a.addKey(0, ANIM_TOUCH_TIME, HNKAnimation.ANIMATION_TYPE_SCALE,
					HNKAnimation.KEY_EASE_LINEAR, new HNKPoint(1.5f, 1.5f));
			a.addKey(ANIM_TOUCH_TIME, ANIM_TOUCH_TIME,
					HNKAnimation.ANIMATION_TYPE_SCALE, HNKAnimation.KEY_EASE_LINEAR,
					new HNKPoint(1.0f, 1.0f));
			// The state is stored before the listener runs, so isClicked() inside the callback
			// already returns the new value.
			mIsClicked = clicked;

			if (mIsClicked) {
				mButtonDown.setColorFilter(null);
				// SRC_ATOP tints only the image's own opaque pixels, which leaves the down side
				// highlighted.
				mButtonUp.setColorFilter(0x90000000, PorterDuff.Mode.SRC_ATOP);
				if (mButtonClickedListener != null)
					mButtonClickedListener.onButtonDown();
			} else {
				mButtonUp.setColorFilter(null);
				mButtonDown
						.setColorFilter(0x90000000, PorterDuff.Mode.SRC_ATOP);
				if (mButtonClickedListener != null)
					mButtonClickedListener.onButtonUp();
			}
		}
	}

	public boolean isClicked() {
		return mIsClicked;
	}

	public boolean isActivate() {
		return mIsActive;
	}

	/**
	 * An inactive button is fully transparent and ignores clicks; alpha and clickability change
	 * together, with no animation.
	 */
	public void setActivate(boolean activate) {
		if (activate != mIsActive) {
			if (activate) {
				setClickable(true);
				HNKTransformerWrapper.setAlpha(this, 1.0f);
			} else {
				setClickable(false);
				HNKTransformerWrapper.setAlpha(this, 0.0f);
			}
			mIsActive = activate;
		}
	}

	/**
	 * mIsActive flips at once, although the fade starts after ACTIVATION_DELAY. When turning on,
	 * clicks come back only in the finish callback. When turning off, clicks are blocked before
	 * the fade begins.
	 */
	public void animSetActivate(boolean activate) {
		if (activate != mIsActive) {
			HNKAnimation a = mAnimationManager.createAnimation(this);
			if (activate) {
				a.addKey(ACTIVATION_DELAY, ANIM_TOGGLE_TIME,
						HNKAnimation.ANIMATION_TYPE_ALPHA,
						HNKAnimation.KEY_EASE_IN_BACK, new HNKPoint(
								1.0f));
				a.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
					@Override
					public void run() {
						setClickable(true);
					}
				});
			} else {
				setClickable(false);
				a.addKey(ACTIVATION_DELAY, ANIM_TOGGLE_TIME,
						HNKAnimation.ANIMATION_TYPE_ALPHA,
						HNKAnimation.KEY_EASE_IN_BACK, new HNKPoint(0.0f));
			}
			mIsActive = activate;
		}
	}

	@Override
	public void onClick(View view) {
		// Each click alternates between the down and up states.
		setClicked(!mIsClicked);
	}

}
