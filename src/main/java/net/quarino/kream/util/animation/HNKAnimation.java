/*
 * Drives keyframe animations of an Android View's translation, scale, rotation and alpha, or of a
 * caller-supplied callback, by easing between a start and a target point over a time window.
 * Callers add keys through the addKey overloads, and doAnimation is then called repeatedly,
 * usually by the owning HNKAnimationManager. Each call measures progress either in wall-clock
 * milliseconds or in counted calls, subtracts paused time, steps every key whose window contains
 * that progress, and finishes and pools keys whose window has passed. Keys come from a static pool
 * shared by all instances and go back to it when finished. Pausing, timed pauses and the begin,
 * step, pause, resume and finish callbacks all hang off this loop.
 */
package net.quarino.kream.util.animation;

import android.support.v4.util.Pools;
import android.view.View;

import java.util.Vector;

import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.HNKVector;
import net.quarino.kream.util.transform.HNKTransformerWrapper;

public class HNKAnimation {
	/**
	 * Frame rate used to turn milliseconds into frame counts when the animation runs in fixed-time
	 * mode, where each doAnimation call counts as one frame.
	 */
	final static public float REFERENCE_FPS 						= 60;
	
	final static public int ANIMATION_TYPE_CUSTOM 					= 0x100;
	final static public int ANIMATION_TYPE_TRANSLATE 				= 0x101;
	final static public int ANIMATION_TYPE_SCALE 					= 0x102;
	final static public int ANIMATION_TYPE_ACCUMULATIVE_ROTATION 	= 0x103;
	final static public int ANIMATION_TYPE_ALPHA 					= 0x104;

	/**
	 * Sentinel start coordinate; when Key.doAnimationStep sees it in any axis of the start point,
	 * it reads the view's present property value as the start instead.
	 */
	final static public float CURRENT_VALUE                         = -1000000f;
	final static public HNKPoint CURRENT_POINT                      = new HNKPoint(CURRENT_VALUE,CURRENT_VALUE,CURRENT_VALUE);
	
	final static public int KEY_EASE_LINEAR							= 0;
	
	/**
	 * Direction codes are bit flags: IN is 1, OUT is 2, INOUT is both bits (3) and OUTIN is 4. The
	 * curve family is added in higher bits: 0x20 for elastic, 0x10 for bounce and 0x30 for back.
	 */
	final static public int KEY_EASE_IN 							= 1;
	final static public int KEY_EASE_OUT							= KEY_EASE_IN<<1;
	final static public int KEY_EASE_INOUT							= KEY_EASE_OUT|KEY_EASE_IN;
	final static public int KEY_EASE_OUTIN							= KEY_EASE_OUT<<1;
	
	final static public int KEY_EASE_IN_ELASTIC						= KEY_EASE_IN|0x20;
	final static public int KEY_EASE_OUT_ELASTIC					= KEY_EASE_OUT|0x20;
	final static public int KEY_EASE_INOUT_ELASTIC					= KEY_EASE_INOUT|0x20;
	final static public int KEY_EASE_OUTIN_ELASTIC					= KEY_EASE_OUTIN|0x20;
	
	final static public int KEY_EASE_IN_BOUNCE						= KEY_EASE_IN|0x10;
	final static public int KEY_EASE_OUT_BOUNCE						= KEY_EASE_OUT|0x10;
	final static public int KEY_EASE_INOUT_BOUNCE					= KEY_EASE_INOUT|0x10;
	final static public int KEY_EASE_OUTIN_BOUNCE					= KEY_EASE_OUTIN|0x10;
	
	
	final static public int KEY_EASE_IN_BACK						= KEY_EASE_IN|0x30;
	final static public int KEY_EASE_OUT_BACK						= KEY_EASE_OUT|0x30;
	final static public int KEY_EASE_INOUT_BACK						= KEY_EASE_INOUT|0x30;
	final static public int KEY_EASE_OUTIN_BACK						= KEY_EASE_OUTIN|0x30;
	
	public interface AnimationCallback {
		void run();
	}
	
	public interface CustomAnimCallback {
		/**
		 * Step of animation. step sizes are 0.0f to 1.0f;
		 * @param step
         */
		void step(float step);
	}

	/**
	 * Spare keys shared across every animation instance, holding at most 10; addKey takes from it
	 * before allocating and doAnimation and forceFinish return finished keys to it.
	 */
	private static Pools.SynchronizedPool<Key> mKeyPool = new Pools.SynchronizedPool<Key>(10);
	private Vector<Key> mKeyFrames				= new Vector<Key>();
	private View  mTargetObj                    = null;
	private long mPrevTime                      = 0;
	/**
	 * -1 means doAnimation has not run yet; the first call stores the current time or frame here
	 * and steps nothing.
	 */
	private long mAnimLoopStartTime             = -1 ;
	private boolean isFinished					= false;
    /**
     * Total time spent paused (milliseconds or frames, depending on mode), subtracted from elapsed
     * time so keys resume where they stopped.
     */
    private int mPausedTime                     = 0;
	/**
	 * Length of an automatic pause in the same unit as the clock; zero or less means a pause only
	 * ends through resumeAnimation.
	 */
	private int mPauseTimerTime                 = -1;
	private boolean mIsPaused                   = false;
	private HNKAnimationManager mAnimMgr        = null;
	private boolean usingCache					= false;
	/**
	 * Call counter that serves as the clock in fixed-time mode; it advances on every doAnimation
	 * call, paused or not, so pause lengths can be measured in frames.
	 */
	private int mFrameCount						= 0;
	private boolean mIsFixedTimeAnimation 		= false;
	private int mKeyAccumedTime					= 0;
	private int mID								= -1;
	private String mTransaction					= NO_TRANSACTION;
	private boolean mIsFirstAnimCall			= true;
	
	private int mStartPauseTime;
	/**
	 * Source of instance ids; each constructor call takes the current value and increments it.
	 */
	static private int mIDAcum 					= 0;
	
	final static public String NO_TRANSACTION = null;
	
	public HNKAnimation(View object, boolean isFixedTimeAnimation, HNKAnimationManager mgr, String transaction) {
		mTargetObj = object;
		mIsFixedTimeAnimation = isFixedTimeAnimation;

		// Ids start at 0 and increase by one for each animation constructed in the process.
		mID = mIDAcum++;
		mAnimMgr = mgr;
		mTransaction = transaction;
	}
	
	public View getTargetObj() {
		return mTargetObj;
	}
	
	public int getID() {
		return mID;
	}
	
	public String getTransaction() {
		return mTransaction;
	}
	
	/**
	 * Truncates toward zero, so 500 ms gives 60 * 500 / 1000 = 30 frames, while 10 ms gives 0.6,
	 * which becomes 0.
	 */
	public static int getFrameFromTime(float millitime) {
		return (int) (REFERENCE_FPS * millitime / 1000);
	}
	
	private AnimationCallback mBeginCallback , mPauseCallback, mResumeCallback , mFinishCallback, mStepCallback;
	
	/**
     * Set animation start callback
     * You can add only one callback per animation
     * @param cb
     */
	public void setOnBeginCallback(AnimationCallback cb) { mBeginCallback = cb; }
	
	/**
	 * Set animation pause callback
	 * You can add only one callback per animation
	 * @param cb
     */
	public void setOnPauseCallback(AnimationCallback cb) { mPauseCallback = cb; }
	/**
	 * Set animation resume callback
	 * You can add only one callback per animation
	 * @param cb
     */
	public void setOnResumeCallback(AnimationCallback cb) { mResumeCallback = cb; }
	/**
	 * Set animation finish callback
	 * You can add only one callback per animation
	 * @param cb
     */
	public void setOnFinishCallback(AnimationCallback cb) { mFinishCallback = cb; }
	/**
     * Set animation step callback
     * You can add only one callback per animation
     * @param cb
     */
	public void setOnStepCallback(AnimationCallback cb) { mStepCallback = cb; }
	
	public HNKAnimationManager getAnimationManager() { return mAnimMgr; }
	
    /**
     * Pause animation
     * You can resume animation with resumeAnimation method
     */
	public void pauseAnimation() {
		// A second pause while already paused is ignored, so the recorded pause start is not moved
		// forward.
		if (!mIsPaused) {
			if (!mIsFixedTimeAnimation) {
				// Wall-clock mode stores the pause start in milliseconds; fixed-time mode stores
				// the current frame count, matching the clock doAnimation uses.
				mStartPauseTime = (int) System.currentTimeMillis();
			} else {
				mStartPauseTime = mFrameCount;
			}
			if (mPauseCallback != null) mPauseCallback.run();
			mIsPaused = true;
		}
	}

	/**
	 * Stop animation
	 */
	public void stopAnimation() {
		mAnimMgr.stopAnimation(this);
	}
	
    /**
     * Resume paused animation
     */
	public void resumeAnimation() {
		// Folds the pause length into mPausedTime. For example, if the loop started at frame 0,
		// was paused at frame 30 and resumed at frame 50, mPausedTime grows by 20, and at frame 60
		// the keys see 60 - 0 - 20 = 40.
		if (mIsPaused) {
			// Clears any pending timer so a later manual pause is not resumed automatically.
			mPauseTimerTime = -1;
			if (!mIsFixedTimeAnimation) {
				mPausedTime += (int) (System.currentTimeMillis() - mStartPauseTime);
			} else {
				mPausedTime += mFrameCount - mStartPauseTime;
			}
			mIsPaused = false;
			if (mResumeCallback != null) mResumeCallback.run();
		}
	}
	
	/**
	 * Set a animation sleep time  
	 * 
	 * ex) if you set 3000 , after 3 seconds disapeared from now, this animation will be restart
	 * 
	 * @param milliseconds a duration to sleep animation 
	 */
	public void setPauseTimer(int milliseconds) {
		if (!mIsPaused) {
			// In fixed-time mode the timer is stored in frames, so 3000 ms becomes 180 frames; a
			// value of zero or less is stored but starts no pause.
			mPauseTimerTime = mIsFixedTimeAnimation ? getFrameFromTime(milliseconds) : milliseconds;
			if (mPauseTimerTime > 0) {
				pauseAnimation();
			}
		}
	}
	
	/**
	 * Same as setPauseTimer; has no effect while the animation is already paused.
	 *  
	 * @param milliseconds
	 */
	public void addPauseTimeNow(int milliseconds) {
		setPauseTimer(milliseconds);
	}
	
	public boolean isFinished() {
		return isFinished;
	}
	
	public void doAnimation() {
	    long curTime = 0;

		if (mIsFixedTimeAnimation) {
			// The post-increment makes the first call read 0, which then becomes the loop start.
			curTime = mFrameCount++;
		} else {
			curTime = System.currentTimeMillis();
		}

		if (mAnimLoopStartTime == -1) {
			mAnimLoopStartTime = curTime;
		} else {

			// Progress since the first call with paused time removed; keys compare it against
			// their own start and end, which use the same unit.
			long timeProgressed = curTime - mAnimLoopStartTime - mPausedTime;
			
			if (mIsPaused) {
				// A timer of zero or less marks a manual pause that waits for resumeAnimation.
				if (mPauseTimerTime>0) {
					// Measured from the moment of pausing on the same clock; once it reaches the
					// timer, resumeAnimation adds the pause to mPausedTime, and stepping continues
					// on the next call.
					int pausedTime = (int) (curTime-mStartPauseTime); 
 					if (pausedTime>=mPauseTimerTime) {
						resumeAnimation();
					}
				}
			} else {
				for (int i=0;i<mKeyFrames.size();i++) {

					Key key = mKeyFrames.get(i);

                    // Both ends of the window are inclusive, so a key is stepped at exactly its
                    // end time before it is finished on a later call; keys whose start lies in the
                    // future are left untouched.
                    if (timeProgressed >= key.mStTime && timeProgressed <= key.mEdTime) {

						// The begin callback fires when the first key is first stepped, not on the
						// first doAnimation call, so a delayed first key delays it too.
						if (mIsFirstAnimCall) {
							mIsFirstAnimCall = false;
							// begins animation
							if (mBeginCallback != null) mBeginCallback.run();
						}

						// Passes time relative to the key's own start, which Key turns into a
						// 0-to-1 ratio.
						key.doAnimationStep(timeProgressed - key.mStTime);
						if (mStepCallback != null) mStepCallback.run();
					} else if (timeProgressed > key.mEdTime) {
						// finishKey snaps the property to the exact target before the key goes
						// back to the pool, so frames skipped near the end do not leave the view
						// short of its target.
						key.finishKey();
						mKeyPool.release(key);
						mKeyFrames.remove(key);
						// Steps the index back after removal so the key that slid into this slot
						// is not skipped.
						i--;

					}
				}

				// The animation counts as finished only once every key has passed its end; the
				// finish callback runs at that point.
				if (mKeyFrames.size()==0) {
					isFinished = true;
					if (mFinishCallback != null) mFinishCallback.run();
				} else {
					mPrevTime = curTime;
				}
			}
		}
	}
	
	// finish current animation.
	public void forceFinish() {
		// Snaps every remaining key to its target and pools it regardless of progress, then marks
		// the animation finished and runs the finish callback.
		for (int i=0;i<mKeyFrames.size();i++) {
			Key key = mKeyFrames.get(i);
			key.finishKey();
			mKeyPool.release(key);
		}
		mKeyFrames.clear();
		isFinished = true;
		if (mFinishCallback != null) mFinishCallback.run();
	}

	/**
	 * Maps an easing name to its code; unrecognised names fall back to 0, which is linear. The
	 * argument must be non-null because equals is called on it.
	 */
	private int getEasefuncFromString(String easefunc) {
		int eFunc = 0;
		if (easefunc.equals("ease_in")) {
			eFunc = KEY_EASE_IN;
		} else if (easefunc.equals("ease_out")) {
			eFunc = KEY_EASE_OUT;
		} else if (easefunc.equals("ease_inout")) {
			eFunc = KEY_EASE_INOUT;
		} else if (easefunc.equals("ease_outin")) {
			eFunc = KEY_EASE_OUTIN;
		} else if (easefunc.equals("elastic_in")) {
			eFunc = KEY_EASE_IN_ELASTIC;
		} else if (easefunc.equals("elastic_out")) {
			eFunc = KEY_EASE_OUT_ELASTIC;
		} else if (easefunc.equals("elastic_inout")) {
			eFunc = KEY_EASE_INOUT_ELASTIC;
		} else if (easefunc.equals("elastic_outin")) {
			eFunc = KEY_EASE_OUTIN_ELASTIC;
		} else if (easefunc.equals("bounce_in")) {
			eFunc = KEY_EASE_IN_BOUNCE;
		} else if (easefunc.equals("bounce_out")) {
			eFunc = KEY_EASE_OUT_BOUNCE;
		} else if (easefunc.equals("bounce_inout")) {
			eFunc = KEY_EASE_INOUT_BOUNCE;
		} else if (easefunc.equals("bounce_outin")) {
			eFunc = KEY_EASE_OUTIN_BOUNCE;
		} else if (easefunc.equals("back_in")) {
			eFunc = KEY_EASE_IN_BACK;
		} else if (easefunc.equals("back_out")) {
			eFunc = KEY_EASE_OUT_BACK;
		} else if (easefunc.equals("back_inout")) {
			eFunc = KEY_EASE_INOUT_BACK;
		} else if (easefunc.equals("back_outin")) {
			eFunc = KEY_EASE_OUTIN_BACK;
		} else if (easefunc.equals("linear")) {
			eFunc = KEY_EASE_LINEAR;
		}
		return eFunc;
	}
	
	/**
	 * Maps a type name to its code; unrecognised names fall back to translate. The argument must
	 * be non-null because equals is called on it.
	 */
	private int getAnimTypeFromString(String str_animType) {
		int aType = ANIMATION_TYPE_TRANSLATE;
		if (str_animType.equals("scale")) {
			aType = ANIMATION_TYPE_SCALE;
		} else if (str_animType.equals("translate")) {
			aType = ANIMATION_TYPE_TRANSLATE;
		} else if (str_animType.equals("alpha")) {
			aType = ANIMATION_TYPE_ALPHA;
		} else if (str_animType.equals("rotate")) {
			aType = ANIMATION_TYPE_ACCUMULATIVE_ROTATION;
		}
		return aType;
	}
	
	public Key addKey(float sttime, float duration, int easefunc, CustomAnimCallback callback) {
		// Custom keys use a zero target, and their start becomes CURRENT_POINT through the shorter
		// setKey; the custom branch never reads the view, so the callback receives only the eased
		// ratio.
		return addKey(sttime, duration,  ANIMATION_TYPE_CUSTOM, easefunc, HNKPoint.POINT_0, callback);
	}

	public Key addKey(float sttime, float duration, String easefunc, CustomAnimCallback callback) {
		return addKey(sttime, duration, getEasefuncFromString(easefunc), callback);
	}
	
	public Key addKey(float sttime, float duration, String animType, String easefunc, HNKPoint target) {
		return addKey(sttime, duration, getAnimTypeFromString(animType), getEasefuncFromString(easefunc), target, (CustomAnimCallback)null);
	}
	
	public Key addKey(float sttime, float duration, int animType, int easefunc, HNKPoint target) {
		return addKey(sttime, duration, animType, easefunc, target, (CustomAnimCallback)null);
	}
	
	/**
	 * sttime is measured in milliseconds from the loop start, and the key ends at sttime +
	 * duration; a duration of zero or less adds nothing and returns null.
	 */
	public Key addKey(float sttime, float duration, int animType, int easefunc, HNKPoint target, CustomAnimCallback customAnimCallback) {
		Key newKey = null;
		if (duration <= 0) {
			return null;
		}

		// A pooled key is reinitialised completely by setKey, so nothing left over from its
		// previous use reaches the new animation.
		newKey = mKeyPool.acquire();
		if (newKey==null) newKey = new Key();
		newKey.setKey(mTargetObj, sttime, sttime + duration, animType, easefunc, target, customAnimCallback); 
		mKeyFrames.add(newKey);
		return newKey;
	}
	
	public Key addKey(float sttime, float duration, String animType, String easefunc, HNKPoint start, HNKPoint target) {
		return addKey(sttime, duration, getAnimTypeFromString(animType), getEasefuncFromString(easefunc), start, target);
	}

	public Key addKey(float sttime, float duration, int animType, int easefunc, HNKPoint start, HNKPoint target) {
		Key newKey = null;
		if (duration <= 0) {
			return null;
		}
		
		newKey = mKeyPool.acquire();
		if (newKey==null) newKey = new Key();
		newKey.setKey( mTargetObj, sttime, sttime + duration, animType, easefunc, start, target, (CustomAnimCallback)null);
		mKeyFrames.add(newKey);
		return newKey;
	}
	
	/**
	 * Same as the overload above, but the key drives the given view instead of this animation's
	 * target; a null view is rejected, so no key is added.
	 */
	public Key addKey(View targetObj, float sttime, float duration, int animType, int easefunc, HNKPoint start, HNKPoint target) {
		Key newKey = null;
		if (duration <= 0 || targetObj == null) {
			return null;
		}
		
		newKey = mKeyPool.acquire();
		if (newKey==null) newKey = new Key();
		newKey.setKey(targetObj, sttime, sttime + duration, animType, easefunc, start, target, (CustomAnimCallback)null); 
		mKeyFrames.add(newKey);
		return newKey;
	}


	/**
	 * One keyframe: a time window, a property type, an easing code, and a start and target point,
	 * interpolated on a single view.
	 */
	public class Key {
		private int mAnimType = ANIMATION_TYPE_TRANSLATE;
		private int mEasyFunc = KEY_EASE_LINEAR;
		private float mDuration = 0f;
		private float mStTime, mEdTime;
		private int mFrameCount = 0;
		private HNKPoint mStPoint = new HNKPoint();
		private HNKPoint mTargetPoint = new HNKPoint();
		private HNKVector mProceedVector = new HNKVector();
		private View mTargetObj = null;
		private boolean mIsInitialized = false;
		private boolean mIsFinished = false;
		private Vector<Vector<Float>> mEasyFunctions = null;
		private CustomAnimCallback mCustomAnimCallback;
		
		public Key() {

		}

		/**
		 * In fixed-time mode the window is converted to frames, so a key from 0 to 500 ms gets
		 * start 0, end 30 and duration 30. Otherwise it stays in milliseconds.
		 */
		public void setKey(View obj, float st_milliseconds, float ed_milliseconds, int animType, int easyfunc, HNKPoint start, HNKPoint target, CustomAnimCallback customAnimCallback) {
			this.mAnimType = animType;
			this.mEasyFunc = easyfunc;
			
			if (!HNKTransformerWrapper.isHigherAPI()) {
			}
			if (mIsFixedTimeAnimation) {
				this.mDuration = getFrameFromTime(ed_milliseconds-st_milliseconds);
				this.mStTime = getFrameFromTime(st_milliseconds);
				this.mEdTime = getFrameFromTime(ed_milliseconds);
			} else {
				this.mDuration = ed_milliseconds-st_milliseconds;
				this.mStTime = st_milliseconds;
				this.mEdTime = ed_milliseconds;
			}
			this.mFrameCount = 0;
			// Start and target are copied into the key's own points, so later changes to the
			// caller's points do not affect the key.
			this.mStPoint.set(start);
			this.mTargetPoint.set(target);
			this.mTargetObj = obj;
			this.mIsInitialized = false;
			this.mIsFinished = false;
			this.mEasyFunctions = null;
			this.mCustomAnimCallback = customAnimCallback;
		}

		public void setKey(View obj, float st_milliseconds, float ed_milliseconds, int animType, int easyfunc, HNKPoint target, CustomAnimCallback customAnimCallback) {
			setKey(obj, st_milliseconds, ed_milliseconds, animType, easyfunc, CURRENT_POINT, target,customAnimCallback);
		}
		
		/**
		 * Copies another key's settings but resets the initialised and finished flags, so the copy
		 * starts fresh; the easing-function list is shared by reference rather than copied.
		 */
		public void setKey(Key key) {
			this.mAnimType = key.mAnimType;
			this.mEasyFunc = key.mEasyFunc;
			this.mDuration = key.mDuration;
			this.mStTime = key.mStTime;
			this.mEdTime = key.mEdTime;
			this.mFrameCount = key.mFrameCount;
			this.mStPoint.set(key.mStPoint);
			this.mTargetPoint.set(key.mTargetPoint);
			this.mTargetObj = key.mTargetObj;
			this.mIsInitialized = false;
			this.mIsFinished = false;
			this.mEasyFunctions = key.mEasyFunctions;	
			this.mCustomAnimCallback = key.mCustomAnimCallback;
		}

		public void doAnimationStep(float mTimeProgress) {
			// Without a view, only custom keys can do anything, so every other type returns here.
			if (mTargetObj == null && mAnimType != ANIMATION_TYPE_CUSTOM) {
				return;
			}

			if (!mIsInitialized) {
				// a start point of CURRENT_VALUE means "start from the view's current value"
				if (mStPoint.x == -1000000 || mStPoint.y == -1000000 || mStPoint.z == -1000000) {
					switch (mAnimType) {
						case ANIMATION_TYPE_TRANSLATE:
							mStPoint.set(HNKTransformerWrapper.getTranslationX(mTargetObj),HNKTransformerWrapper.getTranslationY(mTargetObj));
							break;
						case ANIMATION_TYPE_SCALE:
							mStPoint.set(HNKTransformerWrapper.getScaleX(mTargetObj),HNKTransformerWrapper.getScaleY(mTargetObj));
							break;
						case ANIMATION_TYPE_ACCUMULATIVE_ROTATION:
							mStPoint.set(HNKTransformerWrapper.getRotation(mTargetObj));
							break;
						case ANIMATION_TYPE_ALPHA:
							mStPoint.set(HNKTransformerWrapper.getAlpha(mTargetObj));
							break;
						case ANIMATION_TYPE_CUSTOM:
							break;
						default:
							mStPoint.set(HNKTransformerWrapper.getTranslationX(mTargetObj),HNKTransformerWrapper.getTranslationY(mTargetObj));
					}
				}

				// The interpolation below adds this vector, scaled by the eased ratio, to the
				// start point, so the property lands on the target when the ratio reaches 1.
				mProceedVector.setVector(mTargetPoint, mStPoint);
			}

			// doAnimation only calls this while the progress lies inside the window, so the ratio
			// runs from 0 to 1. Example: 15 of 30 frames gives 0.5, which ease-in turns into
			// 0.125, so a translation from 0 to 200 sits at 25.
			float easyFuncRes = getEasyFunction( mTimeProgress / mDuration );
			
			float x,y;
			switch (mAnimType) {
				case ANIMATION_TYPE_TRANSLATE:
					x = mStPoint.x + mProceedVector.x * easyFuncRes;
					y = mStPoint.y + mProceedVector.y * easyFuncRes;
					HNKTransformerWrapper.setTranslationX(mTargetObj,x);
					HNKTransformerWrapper.setTranslationY(mTargetObj,y);
					break;
				case ANIMATION_TYPE_SCALE:
					x = mStPoint.x + mProceedVector.x * easyFuncRes;
					y = mStPoint.y + mProceedVector.y * easyFuncRes;
					HNKTransformerWrapper.setScaleX( mTargetObj, x);
					HNKTransformerWrapper.setScaleY( mTargetObj, y);
					break;
				case ANIMATION_TYPE_ACCUMULATIVE_ROTATION:
					// Rotation and alpha only use the x coordinate of the start, vector and
					// target.
					float r = mStPoint.x + mProceedVector.x * easyFuncRes;
					HNKTransformerWrapper.setRotation(mTargetObj, r);
					break;
				case ANIMATION_TYPE_ALPHA:
					float a = mStPoint.x + mProceedVector.x * easyFuncRes;
					HNKTransformerWrapper.setAlpha(mTargetObj, a);
					break;
				case ANIMATION_TYPE_CUSTOM:
					if (mCustomAnimCallback != null) {
						// Custom keys receive the eased ratio itself, which some curves such as
						// back and elastic push below 0 or above 1.
						mCustomAnimCallback.step(easyFuncRes);
					}
					break;
				default:
					x = mStPoint.x + mProceedVector.x * easyFuncRes;
					y = mStPoint.y + mProceedVector.y * easyFuncRes;
					HNKTransformerWrapper.setTranslationX(mTargetObj,x);
					HNKTransformerWrapper.setTranslationY(mTargetObj,y);
			}			
		}

		public void finishKey()  {
			// The flag makes repeated finishes harmless, so the final value and a custom step(1)
			// are applied only once per setKey.
			if (!mIsFinished) {
				switch (mAnimType) {
					case ANIMATION_TYPE_TRANSLATE:
						HNKTransformerWrapper.setTranslationX(mTargetObj,mTargetPoint.x);
						HNKTransformerWrapper.setTranslationY(mTargetObj,mTargetPoint.y);
						break;
					case ANIMATION_TYPE_SCALE:
						HNKTransformerWrapper.setScaleX( mTargetObj, mTargetPoint.x);
						HNKTransformerWrapper.setScaleY( mTargetObj, mTargetPoint.y);
						break;
					case ANIMATION_TYPE_ACCUMULATIVE_ROTATION:
						HNKTransformerWrapper.setRotation(mTargetObj, mTargetPoint.x);
						break;
					case ANIMATION_TYPE_ALPHA:
						HNKTransformerWrapper.setAlpha(mTargetObj, mTargetPoint.x);
						break;
					case ANIMATION_TYPE_CUSTOM:
						if (mCustomAnimCallback != null) {
							mCustomAnimCallback.step(1);
						}
						break;
					default:
						HNKTransformerWrapper.setTranslationX(mTargetObj,mTargetPoint.x);
						HNKTransformerWrapper.setTranslationY(mTargetObj,mTargetPoint.y);
				}				
				mIsFinished = true;
			}
		}
		
		public boolean isFinished() {
			return mIsFinished;
		}
		
		private float easeInBounce(float ratio) {
			// Mirrors the out-bounce curve in time and value: in(t) = 1 - out(1 - t).
			return 1 - easeOutBounce(1 - ratio);
		}
		
		/**
		 * Four parabolic arcs meeting at 1/2.75, 2/2.75 and 2.5/2.75; at ratio 1 the last arc
		 * gives 7.5625 * (0.125/2.75)^2 + 0.984375 = 1.
		 */
		private float easeOutBounce(float ratio) {
			if (ratio < 1 / 2.75f) {
				return 7.5625f * (float)Math.pow(ratio,2);
			} else if (ratio < 2 / 2.75f) {
				return 7.5625f * (float)Math.pow(ratio - (1.5f / 2.75f),2) + 0.75f;
			} else if (ratio < 2.5f / 2.75f) {
				return 7.5625f * (float)Math.pow(ratio - (2.25f / 2.75f),2) + 0.9375f;
			} else {
				return 7.5625f * (float)Math.pow(ratio - (2.625f / 2.75f),2) + 0.984375f;
			}
		}
		
		private float easeInElastic(float ratio) {
			// The endpoints are returned exactly, so the curve starts at 0 and ends at 1 without
			// rounding error.
			if (ratio == 0 || ratio == 1) return ratio;
			// Period 0.3 of the oscillation; s shifts its phase by a quarter period, and the
			// amplitude 2^(10(t-1)) grows to 1 at the end.
			float p = 0.3f;
			float s = p / 4f;
			double postFix = Math.pow(2,10 * (ratio -= 1));
			return -(float) (postFix * Math.sin((ratio-s) * 2 * Math.PI / p));
		}
		
		private float easeOutElastic(float ratio) {
			return -easeInElastic(-ratio + 1) + 1;
		}
		
		private float easeInBack(float ratio) {
			// Overshoot constant; the curve dips below zero before rising, e.g. ratio 0.5 gives
			// 0.25 * (2.70158 * 0.5 - 1.70158) ≈ -0.088, and ratio 1 gives exactly 1.
			float s= 1.70158f;
			return ratio * ratio * ((s + 1) * ratio - s);
		}
		
		private float easeOutBack(float ratio) {
			return -easeInBack(-ratio + 1) + 1;
		}
		
		/**
		 * Converts linear progress into eased progress for the key's easing code; codes without a
		 * case, and linear, return the ratio unchanged.
		 */
		private float getEasyFunction(float ratio) {
			switch (mEasyFunc) {
			case KEY_EASE_IN: ratio = (float) Math.pow(ratio,3); break; // ease_in
			case KEY_EASE_OUT: ratio = (float) Math.pow(ratio-1,3) + 1; break; // ease_out
			// Cosine curve through 0, 0.5 and 1: ratio 0.5 gives -0.5 * (cos(π/2) - 1) = 0.5.
			case KEY_EASE_INOUT: ratio = (float) (-0.5 * (Math.cos(Math.PI * ratio) - 1)); break; // ease_inout
			case KEY_EASE_OUTIN: break; // ease_outin
			case KEY_EASE_LINEAR:	break; // linear
			case KEY_EASE_IN_ELASTIC: ratio = easeInElastic(ratio); break;
			case KEY_EASE_OUT_ELASTIC: ratio = easeOutElastic(ratio); break;
			case KEY_EASE_INOUT_ELASTIC:
				// Combined curves run the first curve over the first half, squeezed into 0 to 0.5,
				// and the second over the second half, shifted into 0.5 to 1, so both halves meet
				// at 0.5.
				if (ratio < 0.5) ratio = 0.5f * easeInElastic(ratio * 2);
				else ratio = 0.5f * easeOutElastic((ratio-0.5f) * 2) + 0.5f;
				break;
				case KEY_EASE_OUTIN_ELASTIC:
				if (ratio < 0.5)
					ratio = 0.5f * easeOutElastic(ratio * 2);
				else
					ratio = 0.5f * easeInElastic((ratio-0.5f) * 2) + 0.5f;
				break;
			case KEY_EASE_IN_BOUNCE: ratio = easeInBounce(ratio); break;
			case KEY_EASE_OUT_BOUNCE: ratio = easeOutBounce(ratio); break;
			case KEY_EASE_INOUT_BOUNCE:
				if (ratio < 0.5)
					ratio = 0.5f * easeInBounce(ratio * 2);
				else
					ratio = 0.5f * easeOutBounce((ratio-0.5f) * 2) + 0.5f;
				break;
			case KEY_EASE_OUTIN_BOUNCE:
				if (ratio < 0.5)
					ratio = 0.5f * easeOutBounce(ratio * 2);
				else
					ratio = 0.5f * easeInBounce((ratio-0.5f) * 2) + 0.5f;
				break;
			case KEY_EASE_IN_BACK: ratio = easeInBack(ratio); break;
			case KEY_EASE_OUT_BACK: ratio = easeOutBack(ratio); break;
			case KEY_EASE_INOUT_BACK:
				if (ratio < 0.5)
					ratio = 0.5f * easeInBack(ratio * 2);
				else
					ratio = 0.5f * easeOutBack((ratio-0.5f) * 2) + 0.5f;
				break;
			case KEY_EASE_OUTIN_BACK:
				if (ratio < 0.5)
					ratio = 0.5f * easeOutBack(ratio * 2);
				else
					ratio = 0.5f * easeInBack((ratio-0.5f) * 2) + 0.5f;
				break;
				default:
			}		
			
			return ratio;
		}
	}

}
