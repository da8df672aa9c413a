/*
 * Shows the current time as text with an optional AM/PM marker. The hour and minute live in two
 * fields: the constructor sets them to a 17:30 preview, and updateCurrentTime refreshes them from
 * the system clock at start and on each ACTION_TIME_TICK. mUpdateClockWidgetText then formats them
 * with the clock_format property. layoutWidgetProperties sets where the marker sits and redraws.
 */
package net.quarino.kream.mylocker.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import java.util.Calendar;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKClockNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.properties.LKClockWidgetPropSet;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.util.HNKUtils;

public class LKClockWidget extends LKWidget {

	/**
	 * Hour in 24-hour form, 0 to 23; the 12-hour conversion happens only when drawing.
	 */
	private int mCurrentHour;
	private int mCurrentMinute;

	BroadcastReceiver mClockReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent.getAction().equals(Intent.ACTION_TIME_TICK) ){
				HNKUtils.LOG("LKClockWidget Receiver");
				updateCurrentTime();
				mUpdateClockWidgetText.run();
			}
		}
	};

	/**
	 * clock_format is a comma list of the pattern followed by the AM and PM markers, e.g.
	 * "hh:mm,AM,PM".
	 */
	Runnable mUpdateClockWidgetText = new Runnable(){
		public void run() {
			String[] clock_format = getPropSet().getProperty("clock_format", "hh:mm,AM,PM").getStringValue().split(",");
			boolean ampm_enable = getPropSet().getProperty("ampm_enable", true).getBooleanValue();
			
			if( mNodeView != null ){
				String timestring = clock_format[0];

				int hour = mCurrentHour;
				int minute = mCurrentMinute;
				// With AM/PM on, 17 becomes 5 and 0 becomes 12, while 12 stays 12; with it off,
				// 17:30 prints as "17:30".
				if( ampm_enable == true ){
					if( hour > 12 ) hour -= 12;
		            else if ( hour == 0 ) hour = 12;
				}
				// Hours are not padded but minutes are: 17:05 gives "5:05".
				timestring = timestring.replace("hh", String.format("%d", hour));
				timestring = timestring.replace("mm", String.format("%02d", minute));

				mClockNode.setTimeText(timestring);
				// The marker uses the unconverted hour, so 12:xx is PM and 0:xx is AM. A format
				// without both markers leaves the marker text unchanged.
				if( clock_format.length >= 3 ){
					mClockNode.setAMPMText(mCurrentHour < 12 ? clock_format[1] : clock_format[2]);
				}
			}
		}
	};

	private LKNodeView mNodeView;
	private LKClockNode mClockNode;


	public LKClockWidget(Context context, AttributeSet a) {
		super(context, a);
		mCurrentHour = 17;
		mCurrentMinute = 30;

		mWidgetType = getContext().getString(R.string.lk_widget_type_clock_widget);
		mWidgetIconView.setImageResource(R.drawable.icon_widget_dclock);
		mNodeView = new LKNodeView(context);

		mClockNode = new LKClockNode(mNodeView);
		
		setPropSet(new LKClockWidgetPropSet(this));
		setWidgetView(mNodeView);
	}

	public void updateCurrentTime(){
		// Update time
		Calendar c = Calendar.getInstance();
		mCurrentHour = c.get(Calendar.HOUR_OF_DAY);			// 24-hour
		mCurrentMinute = c.get(Calendar.MINUTE);
	}

	@Override
	public void startWidget(){
		super.startWidget();

		updateCurrentTime();
		mUpdateClockWidgetText.run();

		// The receiver is registered after the first draw; from then on ticks arrive once a
		// minute.
		mContext.registerReceiver(mClockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public void stopWidget(){
		super.stopWidget();
		try{
			mContext.unregisterReceiver(mClockReceiver);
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
		LKPropSet ps_txt_main = getPropSet().getChildPropSetByName("txt_main");
		boolean ampm_enable = getPropSet().getProperty("ampm_enable", true).getBooleanValue();
		String ampm_type = getPropSet().getProperty("ampm_type", "front").getStringValue();

		// With ampm_enable off the marker is hidden whatever ampm_type says; a type other than
		// front or back keeps the previous placement.
		if( ampm_enable == false ){
			mClockNode.setAMPMType(LKClockNode.AMPM_TYPE_NONE);
		}
		else{
			if( ampm_type.equals("front") ){
				mClockNode.setAMPMType(LKClockNode.AMPM_TYPE_FRONT);
			}
			else if( ampm_type.equals("back")){
				mClockNode.setAMPMType(LKClockNode.AMPM_TYPE_BACK);
			}
		}
		ps_txt_main.applyProperty(mClockNode);

		mUpdateClockWidgetText.run();
	}

}
