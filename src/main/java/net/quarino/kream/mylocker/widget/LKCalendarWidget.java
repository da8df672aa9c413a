/*
 * Shows a month or week calendar on the lock screen through one LKCalendarNode. The constructor
 * fills the node with a fixed preview day. startWidget switches it to today and registers for
 * ACTION_TIME_TICK, whose once-a-minute broadcasts keep resetting it to the current time, so the
 * day rolls over within a minute of midnight. stopWidget unregisters, and layoutWidgetProperties
 * pushes the weekday style, colours and calendar type into the node.
 */
package net.quarino.kream.mylocker.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import java.util.Calendar;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKCalendarNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.properties.LKCalendarWidgetPropSet;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;

public class LKCalendarWidget extends LKWidget {

	BroadcastReceiver mCalendarChangeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent.getAction().equals(Intent.ACTION_TIME_TICK) ){
				Calendar c = Calendar.getInstance();
				mCalendarNode.setCalendar(c);
		
			}
		}
	};

	LKNodeView mCalendarWidgetView;
	LKCalendarNode mCalendarNode;

	public LKCalendarWidget(Context context, AttributeSet a) {
		super(context, a);
		mWidgetType = getContext().getString(R.string.lk_widget_type_calendar_widget);
		mWidgetIconView.setImageResource(R.drawable.icon_widget_calendar);

		mCalendarWidgetView = new LKNodeView(context);

		mCalendarNode = new LKCalendarNode(mCalendarWidgetView);
		// Only year, month and day are overridden below; the time of day stays the current one.
		Calendar c  = Calendar.getInstance();
		// Preview date is 25 December 2013.
		c.set(Calendar.YEAR, 2013);
		c.set(Calendar.MONTH, Calendar.DECEMBER);
		c.set(Calendar.DAY_OF_MONTH, 25);
		mCalendarNode.setCalendar(c);

		setPropSet( new LKCalendarWidgetPropSet(this) );
		setWidgetView(mCalendarWidgetView);
	}

	@Override
	public void startWidget(){
		super.startWidget();
		
		// The node is set to now here rather than on the first tick, which can be up to a minute
		// away.
		Calendar c = Calendar.getInstance();
		mCalendarNode.setCalendar(c);
		mContext.registerReceiver(mCalendarChangeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public void stopWidget(){
		super.stopWidget();
		try{
			// An unregister without a prior register throws; the exception is ignored so stop can
			// run alone.
			mContext.unregisterReceiver(mCalendarChangeReceiver);
		}
		catch(Exception e){}
	}

	@Override
	public void layoutWidgetProperties(boolean enter){
		super.layoutWidgetProperties(enter);

		LKPropSet ps_weekday = getPropSet().getChildPropSetByName("weekday_style");
		int sunday_color = getPropSet().getProperty("sunday_color", 0xFFFF0000).getIntegerValue();
		int saturday_color = getPropSet().getProperty("saturday_color", 0xFF0000FF).getIntegerValue();
		int today_color = getPropSet().getProperty("today_color", 0xFFFFFF00).getIntegerValue();
		String cal_type = getPropSet().getProperty("cal_type","month").getStringValue();

		// The weekday style goes in first, then the three highlight colours, which default to
		// opaque red for Sunday, blue for Saturday and yellow for today.
		ps_weekday.applyProperty(mCalendarNode);

		mCalendarNode.setSundayColor(sunday_color);
		mCalendarNode.setSaturdayColor(saturday_color);
		mCalendarNode.setTodayColor(today_color);
		// Any cal_type other than week or month leaves the node's type as it was.
		if( cal_type.equals("week") ){
			mCalendarNode.setCalendarType(LKCalendarNode.TYPE_WEEK);
		}
		else if( cal_type.equals("month")){
			mCalendarNode.setCalendarType(LKCalendarNode.TYPE_MONTH);
		}

	}

}
