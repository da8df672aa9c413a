/*
 * Root view of the lock screen. It sizes a widget container to the usable screen, loads the
 * applied locker layout into it, and connects whichever unlock path that layout offers to the
 * activity's unlockScreen.
 */
package net.quarino.kream.mylocker.widget;

import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKLockScreenActivity;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffect;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.transform.HNKFrameLayout;

public class LKLockScreenView extends HNKFrameLayout {
	LKLockScreenActivity mActivity;			
	LKWidgetContainer mWidgetContainer;
	
	public LKLockScreenView(LKLockScreenActivity activity) {
		super(activity);		
				
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);		

		// An opaque status bar takes space from the top, so its height is subtracted; for example,
		// 1920 minus 72 leaves 1848 px of height for the container.
		if(LKAppManager.isShowLockerNotibar() && !LKAppManager.isTransparentLockerNotibar() ){
			int notibarHeight = HNKUtils.getStatusBarHeight(activity);
			if(notibarHeight > 0){
				screenSize.y -= notibarHeight;
			}
		}
		
		
		mWidgetContainer = new LKWidgetContainer(activity, screenSize.x, screenSize.y);
		addView(mWidgetContainer,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		// Called after the container exists, so the container also receives the activity.
		setActivity(activity);
		
		
		if(mWidgetContainer.loadFromFile(new File(LKAppManager.APP_APPLIED_LOCKER_PATH))){
			LKLockScreenUnlockEffect e = mWidgetContainer.getUnlockEffect();
			// The unlock effect is used only when the layout has no unlock widget; because it is
			// added after the container, it sits above it and gets touches first.
			if(e != null && !mWidgetContainer.hasUnlockWidget()){				
				addView(e, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				e.setOnUnlockListener(new Runnable(){
					@Override
					public void run() {
						if(mActivity != null)
							mActivity.unlockScreen();
					}				
				});		
			}
		} else {
			// If the layout file cannot be loaded, any touch on the container unlocks, so the
			// screen can still be dismissed.
			mWidgetContainer.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(mActivity != null)
						mActivity.unlockScreen();
						
					return true;
				}
			});
		}
		
		
	}
	
	public void setActivity(LKLockScreenActivity activity){
		mActivity = activity;
		if(mWidgetContainer != null)
			mWidgetContainer.setActivity(activity);			
	}	
	
	public void destroy(){		
		if(mWidgetContainer != null)
			mWidgetContainer.destroy();		
	}
	
	public LKWidgetContainer getWidgetContainer(){
		return mWidgetContainer;
	}
}
