/*
 * Holds running HNKAnimation objects in one list and drives them a frame at a time. Each created
 * animation points back at this manager and is tagged with a transaction string. doAnimations
 * advances the list and prunes it, and the stop, finish, pause and resume calls act on it by view,
 * transaction or object. Between bindTransaction and unbind, every new animation shares the bound
 * string.
 */
package net.quarino.kream.util.animation;

import android.view.View;

import java.util.Vector;

/*
 * 현재 Alpha, 이동속도, Scale 등의 애니메이션 요소들을 담당하는 클래스.
 */
public class HNKAnimationManager {
	private Vector<HNKAnimation> mAnims; 
	private boolean mStopFlag;
	private long mStopBeginTime;
	private boolean mFixedFrameMode;
	private ActivatorCallback mActivator;
	public final static String NO_TRANSACTION = "";
	/**
	 * Compared by reference in createAnimation, so only the NO_TRANSACTION constant itself counts
	 * as unbound.
	 */
	private String mBoundTransaction = NO_TRANSACTION;

	public interface ActivatorCallback { void run(); }
	public HNKAnimationManager(ActivatorCallback cb) {
		mAnims = new Vector<HNKAnimation>();
		mStopFlag = false;
		mStopBeginTime = -1;
		mFixedFrameMode = false;
		mActivator = cb;
	}
	
	public HNKAnimation createAnimation() {
		// With nothing bound, the creation time in milliseconds, as a string, becomes the
		// transaction. Otherwise the bound string is reused, so the group can be tested or stopped
		// together.
		HNKAnimation newAnimation = new HNKAnimation(null, mFixedFrameMode, this, mBoundTransaction == NO_TRANSACTION ? System.currentTimeMillis() +"" : mBoundTransaction);
		mAnims.add(newAnimation);
		mActivator.run();
		return newAnimation;
	}
	public HNKAnimation createAnimation(View target) {
		HNKAnimation newAnimation = new HNKAnimation(target, mFixedFrameMode, this, mBoundTransaction == NO_TRANSACTION ? System.currentTimeMillis() +"" : mBoundTransaction);
		mAnims.add(newAnimation);
		mActivator.run();
		return newAnimation;
	}
	
	public boolean isTransactionFinished(String transaction) {
		if(transaction == null || transaction == HNKAnimation.NO_TRANSACTION) return true;
		for(int i=0;i<mAnims.size();i++) {
			if(mAnims.get(i).getTransaction().equals(transaction)) return false;
		}
		return true;
	}
	
	public void unbind(String transaction) {
		if(mBoundTransaction.equals(transaction))
			mBoundTransaction = NO_TRANSACTION;
	}
	/**
	 * Only the first bind sticks: while a transaction is bound, later calls are ignored until
	 * unbind is called with that same string.
	 */
	public void bindTransaction(String transaction) {
		if(mBoundTransaction == NO_TRANSACTION || mBoundTransaction.equals(NO_TRANSACTION))
			mBoundTransaction = transaction;
	}
	
	/**
	 * Negative ids never match; otherwise the first animation with that id wins.
	 */
	public HNKAnimation getAnimationFromID(int id) {
		if(id >= 0) {
			for(int i=0;i<mAnims.size();i++) {
				if(mAnims.get(i).getID() == id) return mAnims.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Advances each animation once. A finished one is removed and the index is not advanced, so
	 * the next entry, shifted into its slot, is not skipped.
	 */
	public void doAnimations() {
		if(mStopFlag == false) {
			int i=0;
			while(i<mAnims.size()) {
				mAnims.get(i).doAnimation();
				// Guards against the list having shrunk during doAnimation, which would make
				// get(i) fail.
				if(i >= mAnims.size()) break;
				if(mAnims.get(i).isFinished()) {
					mAnims.remove(i);
					continue;
				}
				i++;
			}
		}
	}
	
	public void setFixFrameMode(boolean fixedFrame) {
		mFixedFrameMode = fixedFrame;
	}
	
	public boolean hasAnimation() { return mAnims.size() > 0;  }
	public boolean hasAnimation(View v) {
		boolean value = false;
		for(int i=0;i<mAnims.size();i++) {
			if(mAnims.get(i).getTargetObj() == v) {
				value = true;
				break;
			}
		}
		return value;
	}
	
	public void stopAnimations(View v) {
		int i=0;
		while(i<mAnims.size()) {
			if(mAnims.get(i).getTargetObj() == v) {
				mAnims.remove(i);
				continue;
			}
			i++;
		}
	}
	
	public void stopTransactions(String transaction) {
		if(transaction == null || transaction == NO_TRANSACTION || transaction.equals(NO_TRANSACTION)) return;
		int i=0;
		while(i<mAnims.size()) {
			if(mAnims.get(i).getTransaction().equals(transaction)) {
				mAnims.remove(i);
				continue;
			}
			i++;
		}
	}
	
	public void stopAnimation(HNKAnimation ani) {
		mAnims.remove(ani);
	}
	public void stopAllAnimations() {
		mAnims.clear();
	}
	public void finishAllAnimations() {
		for(int i=0;i<mAnims.size();i++) {
			mAnims.get(i).forceFinish();
		}
	}
	public void finishAnimations(View v) {
		for(int i=0;i<mAnims.size();i++) {
			if(mAnims.get(i).getTargetObj() == v) mAnims.get(i).forceFinish();
		}
	}
	public void pauseAnimations() {
		for(int i=0;i<mAnims.size();i++) { mAnims.get(i).pauseAnimation(); }
	}
	public void resumeAnimations() {
		for(int i=0;i<mAnims.size();i++) { mAnims.get(i).resumeAnimation(); }
	}
}
