/*
 * A floating circular menu: clicking a centre button opens a round wheel whose item buttons spin
 * outward from the button, and the open wheel can be dragged or flicked to rotate. Each added
 * button gets a text label, and both are kept at the same index in mIconList and mIconTextList.
 * Every position is a translation from the point mCenterX/mCenterY. wheelMenuOpenStep lays items
 * out for an opening ratio, wheelIconsRotate lays them out fully open at a given rotation, and the
 * background's touch listener drives dragging and a decelerating spin. mRotationAnim, mOpenAnim
 * and mTextAlphaAnim hold running animations so that a newer animation can stop them first.
 */
package net.quarino.kream.util.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.R;
import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.animation.HNKAnimationManager;
import net.quarino.kream.util.transform.HNKFrameLayout;
import net.quarino.kream.util.transform.HNKImageView;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKTextView;
import net.quarino.kream.util.transform.HNKTransformerWrapper;

/**
 * 플로팅형식 원형휠 메뉴뷰입니다.<br />
 * 중앙버튼과 이 위에 보여지는 원형휠로 이루어져 있습니다.<br />
 * 중앙버튼을 누르면 이 위에 원형휠이 펼쳐져 메뉴 아이템이 보이고 아이템을 누를 수 있음과 동시에 드래그로 회전시킬 수 있습니다.
 * 
 */
public class HNKWheelMenuView extends HNKFrameLayout {

	/**
	 * 원형휠 버튼의 클릭시 콜백입니다.
	 * 
	 */
	public interface OnButtonClickCallback {
		/**
		 * 버튼이 클릭됐을 때 컨트롤러로 콜백시킵니다.
		 */
		public void onButtonClicked();
	}

	private final int ACTIVATION_DELAY = 50;
	private final int ANIM_WHEEL_OPEN_TIME = 500;
	private final int ANIM_TOUCH_TIME = 50;
	private final int ANIM_TEXT_FADEIN_TIME = 200;

	private final boolean TEXT_ON = true;

	private boolean mIsOpen = false;
	/**
	 * Starts true because the centre button begins opaque and clickable.
	 */
	private boolean mIsActive = true;
	private Context mContext;
	private HNKAnimationManager mAnimationManager;

	private HNKAnimation mRotationAnim;
	private HNKAnimation mTextAlphaAnim;
	private HNKAnimation mOpenAnim;

	/**
	 * Committed wheel rotation in radians, added to every item's base angle. mTouchRotation is the
	 * touch angle at ACTION_DOWN, and mLastTheta is the previous angle within the same gesture.
	 */
	private double mIconRotation;
	private double mTouchRotation;
	private double mLastTheta;

	private long mTouchTime;

	private float mCenterX;
	private float mCenterY;

	private int mButtonRadius;
	private int mBgRadius;

	/**
	 * Parallel lists: index i in both belongs to the same addButton call.
	 */
	private ArrayList<View> mIconList;
	private ArrayList<View> mIconTextList;

	private HNKImageView mWheelBackGround;

	private FrameLayout mIconLayout;

	private HNKImageView mCenterButton;

	/**
	 * 생성자입니다.
	 * 
	 * @param context
	 *            컨텍스트
	 * @param am
	 *            애니메이션 메니저
	 * @param x
	 *            중앙위치 x
	 * @param y
	 *            중앙위치 y
	 * @param btnRadius
	 *            버튼의 반지름
	 * @param bgRadius
	 *            원형휠의 반지름
	 */
	public HNKWheelMenuView(Context context, HNKAnimationManager am, float x,
			float y, int btnRadius, int bgRadius) {
		super(context);

		mContext = context;

		mAnimationManager = am;

		mIconRotation = 0;
		mTouchRotation = 0;
		mTouchTime = 0;

		mCenterX = x;
		mCenterY = y;

		mButtonRadius = btnRadius;
		mBgRadius = bgRadius;

		mIconList = new ArrayList<View>();
		mIconTextList = new ArrayList<View>();

		mWheelBackGround = new HNKImageView(context);

		mWheelBackGround.setImageResource(R.drawable.shape_round_bg);

		// Sized to the wheel's diameter; setCenterPosition moves it into place by translation.
		addView(mWheelBackGround, 2 * mBgRadius, 2 * mBgRadius);

		mIconLayout = new HNKFrameLayout(context);
		addView(mIconLayout, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		mCenterButton = new HNKImageView(context);
		mCenterButton.setImageResource(android.R.drawable.ic_menu_add);
		mCenterButton.setScaleType(ImageView.ScaleType.FIT_XY);
		mCenterButton.setBackgroundResource(R.drawable.shape_round);
		if (HNKTransformerWrapper.isHigherAPI())
			mCenterButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// Added last, so the centre button is drawn above the wheel and the items.
		addView(mCenterButton, 2 * mButtonRadius, 2 * mButtonRadius);

		// The scale pulse and the open/close animation run together.
		mCenterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKAnimation a = mAnimationManager.createAnimation(mCenterButton);
				a.addKey(0, ANIM_TOUCH_TIME, HNKAnimation.ANIMATION_TYPE_SCALE,
						HNKAnimation.KEY_EASE_LINEAR, new HNKPoint(1.5f,
								1.5f));
				a.addKey(ANIM_TOUCH_TIME, ANIM_TOUCH_TIME,
						HNKAnimation.ANIMATION_TYPE_SCALE,
						HNKAnimation.KEY_EASE_LINEAR, new HNKPoint(1.0f, 1.0f));

				animWheelMenuOpen(!mIsOpen);
			}
		});

		mWheelBackGround.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, final MotionEvent event) {

				// Returning false leaves touches to other handling while the wheel is closed.
				if (!mIsOpen)
					return false;

				// Coordinates are measured from the background's centre, so the ACTION_DOWN check
				// against mBgRadius limits touches to the circle itself.
				float x = event.getX() - mWheelBackGround.getWidth() / 2;
				float y = event.getY() - mWheelBackGround.getHeight() / 2;
				double theta = Math.atan2(y, x);
				// atan2 jumps by 2π on the wheel's left side, so theta is kept continuous with the
				// previous touch of the gesture.
				if (event.getAction() != MotionEvent.ACTION_DOWN)
					theta += 2 * Math.PI * Math.round((mLastTheta - theta) / (2 * Math.PI));
				// Example: a previous angle of 3.10 and a raw angle of -3.10 give round(6.20/6.28)
				// = 1, so theta becomes 3.18 and the drag carries on smoothly past π.
				mLastTheta = theta;

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					if (x * x + y * y > mBgRadius * mBgRadius) {
						// Refusing the down event leaves the rest of that gesture unhandled by
						// this listener.
						return false;
					}

					// A new touch stops a running spin; mIconRotation keeps the last value the
					// spin wrote, so the wheel halts where it is.
					if (mRotationAnim != null) {
						mRotationAnim.stopAnimation();
						mRotationAnim = null;
					}
					mTouchRotation = theta;

					// The spin disabled item clicks, so clickability is restored here.
					wheelIconsRotate(mIconRotation);

					for (int i = 0; i < mIconList.size(); i++) {
						mIconList.get(i).setClickable(true);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// The drag angle is committed here; ACTION_MOVE only previews it.
					mIconRotation += theta - mTouchRotation;

					wheelIconsRotate(mIconRotation);

					// v0 is the average angular speed over the whole gesture since the down event.
					long tt = event.getEventTime() - event.getDownTime();
					float v0 = (float) Math.abs(theta - mTouchRotation)
							/ (float) tt;
					float ac = 0.000005f;
					boolean direction = (theta - mTouchRotation) > 0 ? true
							: false;
					// With constant deceleration ac, the spin lasts tf = v0/ac and adds v0²/(2ac)
					// radians in the drag direction. Example: 1 rad in 100 gives v0 = 0.01, tf =
					// 2000 and 10 extra radians. The threshold below, tf > 300, needs v0 > 0.0015.
					float tf = v0 / ac;
					final double d0 = mIconRotation;
					final double d2 = ((direction) ? 1 : -1)
							* (0.5f * v0 * v0 / ac);

					// flick fast enough: keep spinning with deceleration
					if (tf > 300) {
						// Items ignore clicks while the spin runs; they regain them, and the
						// labels fade back in, when it finishes.
						for (int i = 0; i < mIconList.size(); i++) {
							mIconList.get(i).setClickable(false);
						}

						mRotationAnim = mAnimationManager.createAnimation();
						// With ease-out, ratio goes from 0 to 1, so rotation runs from d0 to d0 +
						// d2 and slows down near the end.
						mRotationAnim.addKey(0, tf,
								HNKAnimation.KEY_EASE_OUT,
								new HNKAnimation.CustomAnimCallback() {

									@Override
									public void step(float ratio) {
										mIconRotation = d0 + d2 * ratio;
										wheelIconsRotate(mIconRotation);
									}
								});
						mRotationAnim.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
							@Override
							public void run() {
								for (int i = 0; i < mIconList.size(); i++) {
									mIconList.get(i).setClickable(true);
								}
								wheelIconTextFadeIn(ANIM_TEXT_FADEIN_TIME);
							}
						});
					} else {
						// On a slow release there is no spin, and the labels fade back in at once.
						wheelIconTextFadeIn(ANIM_TEXT_FADEIN_TIME);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					wheelIconsRotate((mIconRotation + theta - mTouchRotation));
					// A duration of 0 hides the labels at once on every move.
					wheelIconTextFadeOut(0);
					break;
				}
				return true;
			}
		});

		post(new Runnable() {
			@Override
			public void run() {
				mIsOpen = false;

				setCenterPosition(mCenterX, mCenterY);
			}
		});
	}

	/**
	 * 중앙 버튼 이미지를 설정합니다.
	 * 
	 * @param resId
	 *            설정할 리소스의 id
	 */
	public void setCenterImage(int resId) {
		mCenterButton.setImageResource(resId);
	}

	/**
	 * 원형휠 메뉴뷰의 중심위치(버튼의 좌상단, 휠은 이지점에서 실제 사용될 때 위치 변화)를 설정합니다.
	 * 
	 * @param x
	 *            위치 x
	 * @param y
	 *            위치 y
	 */
	public void setCenterPosition(float x, float y) {
		// x and y are the button's top-left corner. The background is shifted by mButtonRadius -
		// mBgRadius so the two circles share a centre. Example: point (100,100), button 20 and
		// wheel 100 put the background at (20,20), and both centres fall at (120,120).
		mCenterX = x;
		mCenterY = y;

		HNKTransformerWrapper.setTranslationX(mCenterButton, mCenterX);
		HNKTransformerWrapper.setTranslationY(mCenterButton, mCenterY);
		HNKTransformerWrapper
				.setTranslationX(mWheelBackGround, mCenterX + mButtonRadius
						- mBgRadius);
		HNKTransformerWrapper
				.setTranslationY(mWheelBackGround, mCenterY + mButtonRadius
						- mBgRadius);

		// Ratio 0 draws the closed layout: the wheel and items get zero alpha and scale, and the
		// items are gathered at the centre point.
		wheelMenuOpenStep(0);
	}

	/**
	 * 원형휠에 버튼을 삽입합니다.
	 * 
	 * @param v
	 *            버튼에 삽입될 뷰
	 * @param name
	 *            버튼 설명
	 * @param cb
	 *            콜백 콜백함수
	 */
	public void addButton(View v, String name, final OnButtonClickCallback cb) {
		// The wrapper takes the clicks and the pulse, and the given view fills it. cb runs only
		// after the pulse finishes and may be null.
		final LinearLayout ll = new HNKLinearLayout(mContext);
		ll.addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKAnimation a = mAnimationManager.createAnimation(ll);
				a.addKey(0, ANIM_TOUCH_TIME, HNKAnimation.ANIMATION_TYPE_SCALE,
						HNKAnimation.KEY_EASE_LINEAR, new HNKPoint(1.5f,
								1.5f));
				a.addKey(ANIM_TOUCH_TIME, ANIM_TOUCH_TIME,
						HNKAnimation.ANIMATION_TYPE_SCALE,
						HNKAnimation.KEY_EASE_LINEAR, new HNKPoint(1.0f, 1.0f));
				a.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
					@Override
					public void run() {
						if (cb != null)
							cb.onButtonClicked();
					}
				});
			}
		});
		TextView tv = new HNKTextView(mContext);
		if (HNKTransformerWrapper.isHigherAPI())
			tv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		tv.setText(name);
		tv.setTextColor(0xFFFFFFFF);
		tv.setShadowLayer(1, 1, 1, 0x7F000000);

		// Items use the centre button's size. Because items are spaced 2π/count apart, adding one
		// changes every item's angle, and the new views stay untransformed until the next layout
		// step.
		mIconLayout.addView(ll, 2 * mButtonRadius, 2 * mButtonRadius);
		mIconLayout.addView(tv, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		mIconList.add(ll);
		mIconTextList.add(tv);
	}

	/**
	 * 원형휠의 애니메이션 실행 기능을 담당합니다. 원형휠을 보여주거나 감춥니다. (메뉴를 열거나, 닫습니다.)
	 * 
	 * @param open
	 *            보여주거나 감출 값
	 */
	public void animWheelMenuOpen(boolean open) {
		// A request for the current state does nothing. The spin and any previous open/close are
		// stopped, so only the newest animation drives wheelMenuOpenStep.
		if (open != mIsOpen) {
			if (mRotationAnim != null) {
				mRotationAnim.stopAnimation();
				mRotationAnim = null;
			}
			if (mOpenAnim != null) {
				mOpenAnim.stopAnimation();
			}

			HNKAnimation a = mAnimationManager.createAnimation();
			mOpenAnim = a;
			if (open) {
				// This easing can carry the ratio past 1, and wheelMenuOpenStep handles that case.
				a.addKey(0, ANIM_WHEEL_OPEN_TIME, HNKAnimation.KEY_EASE_OUT_BACK,
						new HNKAnimation.CustomAnimCallback() {
							@Override
							public void step(float ratio) {
								wheelMenuOpenStep(ratio);
							}
						});

				// Items become clickable only once the wheel is fully open.
				a.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
					@Override
					public void run() {
						for (int i = 0; i < mIconList.size(); i++) {
							mIconList.get(i).setClickable(true);
						}
					}
				});
			} else {
				// Closing blocks items at once, then plays the layout backwards from 1 to 0.
				for (int i = 0; i < mIconList.size(); i++) {
					mIconList.get(i).setClickable(false);
				}

				a.addKey(0, ANIM_WHEEL_OPEN_TIME,
						HNKAnimation.KEY_EASE_IN_BACK,
						new HNKAnimation.CustomAnimCallback() {
							@Override
							public void step(float ratio) {
								wheelMenuOpenStep(1f - ratio);
							}
						});
			}
			// The state flips when the animation starts, so a second click during the animation
			// reverses it.
			mIsOpen = open;
		}
	}

	/**
	 * 원형휠 메뉴뷰의 활성화 애니메이션을 실행합니다.
	 * 
	 * @param activate
	 *            활성화 여부
	 */
	public void animActivate(boolean activate) {
		// The centre button fades between 0.5 and 1 instead of disappearing. Activation starts
		// after ANIM_TOUCH_TIME and restores clicks at the end. Deactivation closes the menu and
		// blocks clicks at once.
		if (activate != mIsActive) {
			HNKAnimation a = mAnimationManager.createAnimation();
			if (activate) {
				a.addKey(ANIM_TOUCH_TIME, ANIM_WHEEL_OPEN_TIME,
						HNKAnimation.KEY_EASE_IN_BACK, new HNKAnimation.CustomAnimCallback() {
							@Override
							public void step(float ratio) {
								HNKTransformerWrapper.setAlpha(mCenterButton,
										0.5f + 0.5f * ratio);
							}
						});
				a.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
					@Override
					public void run() {
						mCenterButton.setClickable(true);
					}
				});
			} else {
				animWheelMenuOpen(false);
				mCenterButton.setClickable(false);
				a.addKey(0, ANIM_WHEEL_OPEN_TIME, HNKAnimation.KEY_EASE_OUT_BACK,
						new HNKAnimation.CustomAnimCallback() {
							@Override
							public void step(float ratio) {
								HNKTransformerWrapper.setAlpha(mCenterButton,
										1f - 0.5f * ratio);
							}
						});
			}
			mIsActive = activate;
		}
	}

	/**
	 * Extra angle ratio·4π makes items turn twice while opening. At ratio 1 this adds 4π, so the
	 * final angles match wheelIconsRotate(mIconRotation). Example with 4 items at ratio 0.5: item
	 * 1 sits at π/2 + mIconRotation + 2π, in its open direction but at half radius.
	 */
	private void wheelMenuOpenStep(float ratio) {
		HNKTransformerWrapper.setAlpha(mWheelBackGround, ratio);
		HNKTransformerWrapper.setScaleX(mWheelBackGround, ratio);
		HNKTransformerWrapper.setScaleY(mWheelBackGround, ratio);

		float x, y;
		double theta;
		float cx = mCenterX;
		float cy = mCenterY;
		// Translations set top-left corners, and items match the centre button's size, so item
		// centres lie on radius r around the button's centre. Example: wheel 100 and button 20
		// give r = 70, and the items' outer edge at 90 stays inside the wheel.
		float r = mBgRadius - 1.5f * mButtonRadius;
		for (int i = 0; i < mIconList.size(); i++) {
			// Alpha is capped at 1 when the ratio overshoots; scale is not capped, so items
			// briefly grow past full size.
			if (ratio > 1f) {
				HNKTransformerWrapper.setAlpha(mIconList.get(i), 1f);
				HNKTransformerWrapper.setAlpha(mIconTextList.get(i), 1f);
			} else {
				HNKTransformerWrapper.setAlpha(mIconList.get(i), ratio);
				HNKTransformerWrapper.setAlpha(mIconTextList.get(i), ratio);
			}
			HNKTransformerWrapper.setScaleX(mIconList.get(i), ratio);
			HNKTransformerWrapper.setScaleY(mIconList.get(i), ratio);

			HNKTransformerWrapper.setScaleX(mIconTextList.get(i), ratio);
			HNKTransformerWrapper.setScaleY(mIconTextList.get(i), ratio);

			theta = 2f * Math.PI / mIconList.size() * i + mIconRotation
					+ ratio * 4.0f * Math.PI;
			x = cx + (float) (r * Math.cos(theta) * ratio);
			y = cy + (float) (r * Math.sin(theta) * ratio);

			HNKTransformerWrapper.setTranslationX(mIconList.get(i), x);
			HNKTransformerWrapper.setTranslationY(mIconList.get(i), y);

			// The label sits just right of its item, shifted down by one button radius.
			HNKTransformerWrapper.setTranslationX(mIconTextList.get(i),
					mButtonRadius * 2 + x);
			HNKTransformerWrapper.setTranslationY(mIconTextList.get(i),
					mButtonRadius + y);
		}
	}

	/**
	 * Same layout as fully open, with no alpha or scale change. rad is used in place of
	 * mIconRotation, so drags can preview without committing.
	 */
	private void wheelIconsRotate(double rad) {
		float x, y;
		double theta;
		float cx = mCenterX;
		float cy = mCenterY;
		float r = mBgRadius - 1.5f * mButtonRadius;
		for (int i = 0; i < mIconList.size(); i++) {
			theta = 2f * Math.PI / mIconList.size() * i + rad;
			x = cx + (float) (r * Math.cos(theta));
			y = cy + (float) (r * Math.sin(theta));

			HNKTransformerWrapper.setTranslationX(mIconList.get(i), x);
			HNKTransformerWrapper.setTranslationY(mIconList.get(i), y);

			HNKTransformerWrapper.setTranslationX(mIconTextList.get(i),
					mButtonRadius * 2 + x);
			HNKTransformerWrapper.setTranslationY(mIconTextList.get(i),
					mButtonRadius + y);
		}
	}

	private void wheelIconTextFadeIn(float duration) {

		// Any running label animation is stopped first, so a fade-in and a fade-out never drive
		// alpha at the same time.
		if (mTextAlphaAnim != null) {
			mTextAlphaAnim.stopAnimation();
			mTextAlphaAnim = null;
		}

		if (duration == 0) {
			for (int i = 0; i < mIconList.size(); i++) {
				{
					HNKTransformerWrapper.setAlpha(mIconTextList.get(i), 0);
				}
			}
		} else {
			mTextAlphaAnim = mAnimationManager.createAnimation();
			// Alpha rises linearly from 0 to 1 over the duration for every label; the finish
			// callback clears the field so the next call has nothing to stop.
			mTextAlphaAnim.addKey(0, duration, HNKAnimation.KEY_EASE_LINEAR, new HNKAnimation.CustomAnimCallback() {
				@Override
				public void step(float ratio) {
					for (int i = 0; i < mIconList.size(); i++) {
						{
							HNKTransformerWrapper.setAlpha(
									mIconTextList.get(i), ratio);
						}
					}
				}
			});
			mTextAlphaAnim.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
				@Override
				public void run() {
					mTextAlphaAnim = null;
				}
			});
		}
	}

	/**
	 * The mirror of the fade-in: alpha falls from 1 to 0, and a duration of 0 hides labels at
	 * once, as drags use it.
	 */
	private void wheelIconTextFadeOut(float duration) {

		if (mTextAlphaAnim != null) {
			mTextAlphaAnim.stopAnimation();
			mTextAlphaAnim = null;
		}

		if (duration == 0) {
			for (int i = 0; i < mIconList.size(); i++) {
				{
					HNKTransformerWrapper.setAlpha(mIconTextList.get(i), 0);
				}
			}
		} else {
			mTextAlphaAnim = mAnimationManager.createAnimation();
			mTextAlphaAnim.addKey(0, duration, HNKAnimation.KEY_EASE_LINEAR, new HNKAnimation.CustomAnimCallback() {
				@Override
				public void step(float ratio) {
					for (int i = 0; i < mIconList.size(); i++) {
						{
							HNKTransformerWrapper.setAlpha(
									mIconTextList.get(i), 1 - ratio);
						}
					}
				}
			});
			mTextAlphaAnim.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
				@Override
				public void run() {
					mTextAlphaAnim = null;
				}
			});
		}
	}

	/**
	 * 원형휠 메뉴뷰가 열려있는지 여부를 알려줍니다.
	 * 
	 * @return 열려있는지 여부
	 */
	public boolean isOpened() {
		return mIsOpen;
	}

	/**
	 * 원형휠 메뉴뷰가 활성화돼있는지 여부를 알려줍니다.
	 * 
	 * @return 활성화 여부
	 */
	public boolean isActive() {
		return mIsActive;
	}
}
