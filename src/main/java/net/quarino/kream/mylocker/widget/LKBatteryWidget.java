/*
 * Shows the battery charge as an icon plus a percentage text on the lock screen, and opens the
 * system battery usage screen on a long press. Battery state arrives through the sticky
 * ACTION_BATTERY_CHANGED broadcast, read once in startWidget and afterwards by the receiver. Both
 * paths store the values in the public fields and then run mUpdateBatteryWidget, which redraws the
 * two nodes from those fields and the property set. layoutWidgetProperties restyles the nodes and
 * redraws, and stopWidget unregisters the receiver.
 */
package net.quarino.kream.mylocker.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.View;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKLockScreenActivity;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.node.LKTextNode;
import net.quarino.kream.mylocker.widget.properties.LKBatteryWidgetPropSet;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.animation.HNKAnimation;

public class LKBatteryWidget extends LKWidget {

	/**
	 * Last battery values; until startWidget reads real data, the defaults give a 50% charging
	 * preview.
	 */
	public int mPlugType;
	public int mCurrentLevel = 50;
	public int mCurrentScale = 100;
	public int mCurrentVoltage;
	public int mCurrentStatus = BatteryManager.BATTERY_STATUS_CHARGING;

	/**
	 * Copies the extras of each battery broadcast into the fields, then asks the lock-screen
	 * activity to redraw on its UI thread. With no container or activity the values are still
	 * kept, so the next refresh shows them.
	 */
	private BroadcastReceiver BatteryInfoReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();

			if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
				mPlugType = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				mCurrentLevel = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				mCurrentScale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				mCurrentVoltage = i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
				mCurrentStatus = i.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

				if( mContainer != null ){
					LKLockScreenActivity la = (LKLockScreenActivity)mContainer.getActivity();
					if( la != null ){
						la.runOnUiThread(mUpdateBatteryWidget);
					}
				}
			}
		}
	};

	LKNodeView mNodeView;

	LKImageNode mBatteryChargeNode;
	LKTextNode mBatteryPercentNode;

	/**
	 * Rebuilds the display from the fields. Integer division truncates: level 199 of scale 200
	 * gives 99%, and level 37 of 50 gives 74%.
	 */
	Runnable mUpdateBatteryWidget = new Runnable(){
		public void run() {
			int percent = mCurrentLevel*100 / mCurrentScale;
			String percent_string = percent+"%";
			boolean is_charging = false;

			// Only STATUS_CHARGING picks the battery_charging look; full, discharging and unknown
			// all use battery_normal.
			if( mCurrentStatus == BatteryManager.BATTERY_STATUS_CHARGING ){
				getPropSet().getChildPropSetByName("battery_charging").applyProperty(mBatteryChargeNode);
				is_charging = true;
			}
			else{
				getPropSet().getChildPropSetByName("battery_normal").applyProperty(mBatteryChargeNode);
			}

			String battery_style = getPropSet().getProperty("battery_style", "image").getStringValue();
			// In image style the icon keeps the left 30% and the text gets the rest. Any other
			// style hides the icon, widens the text to the whole box and adds a word before the
			// number, e.g. "Charging 74%".
			if( battery_style.equals("image")){
				mBatteryChargeNode.setVisibility(true);

				mBatteryPercentNode.setBound(0.3f, 0.0f, 1.0f, 1.0f);
				mBatteryPercentNode.setText(percent_string);
			}
			else{
				mBatteryChargeNode.setVisibility(false);

				mBatteryPercentNode.setBound(0.0f, 0.0f, 1.0f, 1.0f);
				mBatteryPercentNode.setText((is_charging ? "Charging " : "Battery ")+percent_string);
			}
		}
	};


	public LKBatteryWidget(Context context, AttributeSet a) {
		super(context, a);
		mWidgetType = getContext().getString(R.string.lk_widget_type_battery_widget);
		mWidgetIconView.setImageResource(R.drawable.icon_widget_battery);

		mNodeView = new LKNodeView(context);

		// Bounds are fractions of the node view: 0 to 0.3 of the width for the icon, 0.3 to 1 for
		// the text.
		mBatteryChargeNode	= new LKImageNode(mNodeView, new RectF(0.0f, 0.0f, 0.3f, 1.0f));
		mBatteryPercentNode	= new LKTextNode(mNodeView, new RectF(0.3f, 0.0f, 1.0f, 1.0f));
		
		mNodeView.setLongClickable(true);
		// A short tap only hints that a long press is needed, and only once the widget sits in a
		// container.
		mNodeView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if( mContainer != null ){
					LKAppManager.showToast(R.string.lk_general_long_press_to_launch);
				}
			}
		});
		mNodeView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				if( mContainer != null ){
					final LKLockScreenActivity activity = (LKLockScreenActivity)mContainer.getActivity();
					if( activity != null ){
						// Pulse the widget, then open the battery usage screen when the animation ends
						HNKAnimation smallanim = mContainer.getAnimManager().createAnimation(mNodeView);
						// The widget scales to 1.3 over keys 0 to 150, then back to 1.0 over 150
						// to 300; the launch code below runs only from the finish callback.
						smallanim.addKey(0, 150, HNKAnimation.ANIMATION_TYPE_SCALE, HNKAnimation.KEY_EASE_IN_BACK, new HNKPoint(1.3f, 1.3f));
						smallanim.addKey(150, 300, HNKAnimation.ANIMATION_TYPE_SCALE, HNKAnimation.KEY_EASE_OUT_BACK, new HNKPoint(1.0f, 1.0f));

						smallanim.setOnFinishCallback(new HNKAnimation.AnimationCallback(){
							@Override
							public void run() {

								try{
									Intent i = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									// If nothing resolves the intent, a toast is the only result
									// and the screen stays locked.
									if( !HNKUtils.isAvailableIntent(getContext(), i) ){
										LKAppManager.showToast(R.string.lk_general_cannot_find_phone_app);
										return;
									}
					
									// The intent is handed to the activity rather than started
									// here; any exception clears it and stops before unlocking.
									activity.setUnlockStartIntent(i);
								}
								catch(Exception e){
									activity.setUnlockStartIntent(null);
									LKAppManager.showToast(R.string.lk_general_cannot_find_phone_app);
									return;
								}
					
								// Without a password lock the screen unlocks at once; with one,
								// the user is told to unlock first.
								if( mContainer.isPasswordLocked() == false ){
									activity.unlockScreen();		
								} else {
									LKAppManager.showToast(R.string.lk_general_unlock_to_launch);
								}
						
							}
						});

					}
				}
				
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});

		setPropSet(new LKBatteryWidgetPropSet(this));
		setWidgetView(mNodeView);
	}

	@Override
	public void startWidget(){
		super.startWidget();

		// ACTION_BATTERY_CHANGED is sticky, so registering returns the latest broadcast and the
		// widget draws real values at once instead of waiting for the next change.
		Intent i = mContext.registerReceiver(BatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if( i != null ){
			mPlugType = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			mCurrentLevel = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			mCurrentScale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			mCurrentVoltage = i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			mCurrentStatus = i.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

			mUpdateBatteryWidget.run();
		}
	}

	@Override
	public void stopWidget(){
		super.stopWidget();
		// Unregistering a receiver that is not registered throws, so a stop without a matching
		// start is absorbed here.
		try{
			mContext.unregisterReceiver(BatteryInfoReceiver);
		}
		catch(Exception e){}
	}

	@Override
	public void destroy(){
		super.destroy();
	}

	@Override
	public void layoutWidgetProperties(boolean enter){
		super.layoutWidgetProperties(enter);

		LKPropSet propset = getPropSet().getChildPropSetByName("txt_main");
		propset.applyProperty(mBatteryPercentNode);

		// The icon is tinted with battery_color, opaque white by default, before the redraw so the
		// icon and the text both follow the current properties.
		int color = getPropSet().getProperty("battery_color", 0xFFFFFFFF).getIntegerValue();
		mBatteryChargeNode.setColorFilter(color);

		mUpdateBatteryWidget.run();
	}

}
