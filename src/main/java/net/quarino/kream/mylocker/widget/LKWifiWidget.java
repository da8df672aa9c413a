/*
 * Shows a wifi status icon whose tint follows the device's wifi state, and a long press on the
 * icon toggles wifi. The constructor builds a node view holding one image node and wires the
 * long-press handler. startWidget reads the current state, tints the icon and registers a receiver
 * for wifi state broadcasts, which stopWidget unregisters. mWifiOn is the shared state that the
 * long-press handler, the receiver and layoutWidgetProperties all pass to updateWifiState, which
 * picks the on or off colour from the property set.
 */
package net.quarino.kream.mylocker.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.mylocker.widget.node.LKNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.properties.LKImageViewPropSet;
import net.quarino.kream.mylocker.widget.properties.LKWifiWidgetPropSet;

public class LKWifiWidget extends LKWidget {
	/**
	 * Last known wifi state. A long press flips it at once, and the receiver corrects it when the
	 * system reports a different state.
	 */
	boolean mWifiOn = false;
	LKImageNode mWifiIconNode;
	LKNodeView mNodeView;
	
	public LKWifiWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWidgetType = getContext().getString(R.string.lk_widget_type_wifi_widget);
		mWidgetIconView.setImageResource(R.drawable.icon_widget_wifi);
		
		mNodeView = new LKNodeView(context);
		// Bounds are 0..1 fractions of the view, so this icon spans the whole node view.
		mWifiIconNode = new LKImageNode(mNodeView, new RectF(0, 0, 1, 1));
		mWifiIconNode.setOnNodeLongClickListener(new LKNode.OnNodeLongClickListener(){

		@Override
		public boolean onNodeLongClick(LKNode by) {
			// The tint changes before the system call so the press shows at once, even while wifi
			// is still switching.
			mWifiOn = !mWifiOn;
			updateWifiState(mWifiOn);
			// The system wifi is switched only while a container is set. Without one, only the
			// icon toggles. An exception from setWifiEnabled flips the state and icon back.
			if (mContainer != null) {
				try { 
					WifiManager wifiManager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(mWifiOn);
				} 
				catch(Exception e) {
					mWifiOn = !mWifiOn;
					updateWifiState(mWifiOn);
				}
			}
			return true;
		}});

		// updateWifiState reads its colours from this prop set, so it must be set before any long
		// press or layout pass.
		setPropSet(new LKWifiWidgetPropSet(this));
		setWidgetView(mNodeView);
	}
	
	@Override
	public void startWidget() {
		super.startWidget();
		
		WifiManager wifiManager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
    	// A null WifiManager is treated the same as wifi being off.
    	if (wifiManager != null && wifiManager.isWifiEnabled()) {
    		mWifiOn = true;
    	}
    	else mWifiOn = false;
    	updateWifiState(mWifiOn);
    	
    	// Registered after the initial read, so only later changes arrive through the receiver.
    	mContext.registerReceiver(mWifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

	@Override
	public void stopWidget() {
		super.stopWidget();
		
		try {
			// Unregistering a receiver that was never registered throws, for example when
			// stopWidget runs without startWidget, so the exception is ignored.
			mContext.unregisterReceiver(mWifiStateReceiver);
		} catch(Exception e) {}
	}
	
	@Override
	public void layoutWidgetProperties(boolean needLayout) {
		super.layoutWidgetProperties(needLayout);
		LKImageViewPropSet prop = (LKImageViewPropSet)getPropSet().getChildPropSetByName("wifi_icon");
		prop.applyProperty(mWifiIconNode);
		// The icon properties just applied may replace its colour filter, so the current tint is
		// applied again.
		updateWifiState(mWifiOn);
	}
	
    private void updateWifiState(boolean wifiOn) {
    	// The defaults are ARGB: opaque white when on, and white at alpha 0x33 (about 20%) when
    	// off.
    	int colorOn = getPropSet().getProperty("wifi_on_color", 0xFFFFFFFF).getIntegerValue();
    	int colorOff = getPropSet().getProperty("wifi_off_color", 0x33FFFFFF).getIntegerValue();
    	if (wifiOn) {
			// SRC_IN paints the colour only where the icon is opaque, so the icon keeps its shape.
			mWifiIconNode.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}
		else {
			mWifiIconNode.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
		}
	}

	BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				WifiManager wifiManager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
		    	boolean wifiOn;
		    	if (wifiManager != null && wifiManager.isWifiEnabled()) {
		    		wifiOn = true;
		    	}
		    	else wifiOn = false;
		    	
		    	// The broadcast also fires for intermediate states such as enabling, when
		    	// isWifiEnabled is still false, so the icon is repainted only on a real change.
		    	if (wifiOn != mWifiOn) {
		    		mWifiOn = wifiOn;
		    		updateWifiState(mWifiOn);
		    	}
			}
		}
	};
}
