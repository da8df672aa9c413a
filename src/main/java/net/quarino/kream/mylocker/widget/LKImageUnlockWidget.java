/*
 * Implements a draggable image that unlocks the screen once it is dragged or flung far enough. The
 * constructor wraps one image node in a node view and installs a touch listener. The listener
 * tracks the drag in raw screen coordinates, moves and fades the widget while dragging, and on
 * release either animates it out along the fling or animates it back. layoutWidgetProperties
 * supplies the allowed direction, the fade flag and the image settings, and it must run before the
 * first move event because the listener reads the direction then. startWidget resets position and
 * alpha before starting the image node.
 */
package net.quarino.kream.mylocker.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.properties.LKImageUnlockWidgetPropSet;
import net.quarino.kream.mylocker.widget.properties.LKImageViewPropSet;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.animation.HNKAnimation;

public class LKImageUnlockWidget extends LKUnlockWidget {
	private LKNodeView mNodeView;
	private LKImageNode mImageNode;
	private String mDirection;
	private boolean mFadeOutEnabled;

	/**
	 * Floor, in pixels, for the unlock distance: the listener uses half the widget's width or
	 * height but never less than this, so a small widget still needs a drag at least this long.
	 */
	private final float UNLOCK_RADIUS = getResources().getDimensionPixelSize(R.dimen.unlock_distance); // for minimum size
	
	public LKImageUnlockWidget(Context context, AttributeSet attrs){
		super(context, attrs);
		this.mWidgetType = this.getContext().getString(R.string.lk_widget_type_image_unlock_widget);
		this.mWidgetIconView.setImageResource(R.drawable.icon_widget_image_unlock);

		mNodeView = new LKNodeView(context);
		mImageNode = new LKImageNode(mNodeView, new RectF(0, 0, 1, 1));
		
		
		this.setPropSet(new LKImageUnlockWidgetPropSet(this));
		this.setWidgetView(mNodeView);

		// Per-gesture state lives inside the listener; once mUnlocked is set, later move and
		// release events return false until the next ACTION_DOWN clears it.
		this.setOnTouchListener(new View.OnTouchListener()
        {
            long mTouchDownTime = 0;
            boolean mUnlocked = false;
            float mTouchDownX = 0;
            float mTouchDownY = 0;
            float mDx = 0;
            float mDy = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
				if(mContainer == null)
					return false;

				// Touches are ignored while an animation for this widget, either the fling-out or
				// the return, is still running.
				if(mContainer.getAnimManager().hasAnimation(LKImageUnlockWidget.this))
					return false;

                // Unlock distance is half the widget size; for example, a 400 px wide widget needs
                // a 200 px horizontal drag unless UNLOCK_RADIUS is larger.
                float unlockWidth = getWidth() * 0.5f;
                float unlockHeight = getHeight() * 0.5f;

                if(unlockWidth < UNLOCK_RADIUS)
                    unlockWidth = UNLOCK_RADIUS;

                if(unlockHeight < UNLOCK_RADIUS)
                    unlockHeight = UNLOCK_RADIUS;

                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        mUnlocked = false;
                        mTouchDownTime = System.currentTimeMillis();
                        mTouchDownX = event.getRawX();
                        mTouchDownY = event.getRawY();
                        mDx = 0;
                        mDy = 0;
                    }break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        if(mUnlocked)
                            return false;

                        // Velocity is in pixels per millisecond and uses the last clamped move
                        // offsets, so in a one-direction mode only the allowed axis and sign
                        // count; mDx 150 over 100 ms gives vx 1.5.
                        float dt = System.currentTimeMillis() - mTouchDownTime;
                        float vx = mDx / dt;
                        float vy = mDy / dt;

                        // A release counts as a fling when 200 ms at that speed would pass the
                        // unlock distance: 1.5 px/ms times 200 is 300, which is above a 200 px
                        // threshold.
                        if(Math.abs(vx) * 200.f > unlockWidth || Math.abs(vy) * 200.f > unlockHeight)
                        {
                            float targetTime = 0.f;

                            // The faster axis sets the time needed to cover the unlock distance,
                            // here 200 / 1.5 ≈ 133 ms, and both axes move for that time, so the
                            // faster axis ends exactly at the unlock distance.
                            if(Math.abs(vx) > Math.abs(vy))
                                targetTime = Math.abs(unlockWidth / vx);
                            else
                                targetTime = Math.abs(unlockHeight / vy);

                            float targetX = targetTime * vx;
                            float targetY = targetTime * vy;
							HNKAnimation animation = mContainer.getAnimManager().createAnimation(LKImageUnlockWidget.this);
                            animation.addKey(0, targetTime, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT, new HNKPoint( targetX, targetY));
							if(mFadeOutEnabled)
								animation.addKey(0, targetTime, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT, HNKPoint.POINT_0);
                            // The screen unlocks only when the fling animation finishes, not at
                            // the moment of release.
                            animation.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
                                @Override
                                public void run() {
									unlockScreen();
                                    mUnlocked = true;
                                }
                            });
                        }
                        else
							getReturningAnimator(300.f);

                    }break;
                    case MotionEvent.ACTION_MOVE:
                    {
                        if(mUnlocked)
                            return false;

                        // Offsets are measured from the touch-down point in raw screen
                        // coordinates, so translating the widget itself does not feed back into
                        // them.
                        mDx = event.getRawX() - mTouchDownX;
                        mDy = event.getRawY() - mTouchDownY;

						if(mDirection.equals("left")) {
							if (mDx < -unlockWidth) {
								unlockScreen();
								mUnlocked = true;
								return false;
							}

							// A drag against the allowed direction is clamped to 0 and the other
							// axis is dropped, which also makes the release velocity zero in those
							// cases.
							mDx = mDx < 0 ? mDx : 0;
							mDy = 0;

							// The widget fades in step with progress: a 50 px drag toward a 200 px
							// threshold leaves alpha at 0.75.
							if (mFadeOutEnabled)
								setAlpha(1.0f + mDx / unlockWidth);

							setTranslationX(mDx);
						} else if(mDirection.equals("right")) {
							if (mDx > unlockWidth) {
								unlockScreen();
								mUnlocked = true;
								return false;
							}

							mDx = mDx > 0 ? mDx : 0;
							mDy = 0;

							if (mFadeOutEnabled)
								setAlpha(1.0f - mDx / unlockWidth);

							setTranslationX(mDx);
						} else if(mDirection.equals("up")) {
							if (mDy < -unlockHeight) {
								unlockScreen();
								mUnlocked = true;
								return false;
							}

							mDx = 0;
							mDy = mDy < 0 ? mDy : 0;

							if (mFadeOutEnabled)
								setAlpha(1.0f + mDy / unlockHeight);

							setTranslationY(mDy);
						} else if(mDirection.equals("down")) {
							if (mDy > unlockHeight) {
								unlockScreen();
								mUnlocked = true;
								return false;
							}

							mDx = 0;
							mDy = mDy > 0 ? mDy : 0;

							if (mFadeOutEnabled)
								setAlpha(1.0f - mDy / unlockHeight);

							setTranslationY(mDy);
						} else {
							if (Math.abs(mDx) > unlockWidth || Math.abs(mDy) > unlockHeight) {
								unlockScreen();
								mUnlocked = true;
								return false;
							}

							// Alpha follows whichever axis is closer to unlocking; mDx 100 and mDy
							// 50 with 200 px thresholds give 0.5 and 0.75, so alpha becomes 0.5.
							if (mFadeOutEnabled) {
								float alphaX = 1.f - Math.abs(mDx / unlockWidth);
								float alphaY = 1.f - Math.abs(mDy / unlockHeight);
								setAlpha(alphaX < alphaY ? alphaX : alphaY);
							}

							setTranslationX(mDx);
							setTranslationY(mDy);
						}
					}break;
				}

                return true;
            }
        });

	}
	
	public void layoutWidgetProperties(boolean forceAll){
		super.layoutWidgetProperties(forceAll);
		
		// If no direction is set, it defaults to all, and fading defaults to on.
		mDirection = getPropSet().getProperty("direction", "all").getStringValue();
		mFadeOutEnabled = getPropSet().getProperty("fade_out", true).getBooleanValue();
		
		LKImageViewPropSet imagePropSet = (LKImageViewPropSet)getPropSet().getChildPropSetByName("img_main");
		imagePropSet.applyProperty(mImageNode);
	}
		
	public void startWidget(){		
		super.startWidget();
		// Clears any offset and fade left over from an earlier drag or fling, so the widget starts
		// at its laid-out place.
		this.setTranslationX(0);
        this.setTranslationY(0);
        this.setAlpha(1.f);

		HNKActivity.post(mNodeView, new Runnable(){
			@Override
				public void run() {
				mImageNode.start();
			}
		});
	}
	
	public void stopWidget(){
		super.stopWidget();
		HNKActivity.post(mNodeView, new Runnable(){
			@Override
				public void run() {
				mImageNode.stop();
			}
		});
	}

	/**
	 * Builds an ease-out animation back to zero translation and full alpha over the given number
	 * of milliseconds; returns null when there is no container.
	 */
	private HNKAnimation getReturningAnimator(float duration)
    {
		if(mContainer == null)
			return null;

        HNKAnimation returnAnim = mContainer.getAnimManager().createAnimation(this);
        returnAnim.addKey(0, duration, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT, HNKPoint.POINT_0_0);
        returnAnim.addKey(0, duration, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT, HNKPoint.POINT_1);
        return returnAnim;
    }
}
