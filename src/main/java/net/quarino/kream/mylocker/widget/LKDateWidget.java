/*
 * Shows the date as text built from a user-chosen pattern. The constructor seeds a preview day,
 * and updateCurrentDate refreshes the four date fields from the system calendar at start and on
 * every ACTION_TIME_TICK. mUpdateDateWidget reads the date_format, dayofweek_format and
 * show_oneline properties, turns the fields into text with getCurrentDateString and puts that text
 * on the node. layoutWidgetProperties applies the text style and redraws.
 */
package net.quarino.kream.mylocker.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.Calendar;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.node.LKTextNode;
import net.quarino.kream.mylocker.widget.properties.LKDateWidgetPropSet;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.util.HNKUtils;

public class LKDateWidget extends LKWidget {

	private int mCurrentYear;
	private int mCurrentMonth;
	private int mCurrentDay;
	/**
	 * Day of week as a 0-based index, 0 for Sunday through 6 for Saturday, used directly into the
	 * comma-separated weekday list.
	 */
	private int mCurrentDayOfWeek;

	public LKDateWidget(Context context, AttributeSet a) {
		super(context, a);

		Calendar c = Calendar.getInstance();
		mCurrentYear  = c.get(Calendar.YEAR);
		mCurrentMonth = Calendar.DECEMBER;
		mCurrentDay   = 25;
		// Index 3 is what updateCurrentDate yields for Calendar.WEDNESDAY.
		mCurrentDayOfWeek = 3;

		mWidgetType = getContext().getString(R.string.lk_widget_type_date_widget);
		mWidgetIconView.setImageResource(R.drawable.icon_widget_date);

		mNodeView = new LKNodeView(context);
		mDateTextNode = new LKTextNode(mNodeView, new RectF(0.0f, 0.0f, 1.0f, 1.0f));

		setPropSet(new LKDateWidgetPropSet(this));
		setWidgetView(mNodeView);
	}

	BroadcastReceiver mDateReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent.getAction().equals(Intent.ACTION_TIME_TICK) ){
				HNKUtils.LOG("LKDateWidget Receiver");
				updateCurrentDate();
				mUpdateDateWidget.run();
			}
		}
	};

	Runnable mUpdateDateWidget = new Runnable(){
		public void run() {
			String[] dfs = LKAppManager.getContext().getResources().getStringArray(R.array.config_date_format_array);
			// When a property is unset, the default is the first entry of the matching resource
			// array.
			String df = getPropSet().getProperty("date_format", dfs[0]).getStringValue();

			String[] dws = LKAppManager.getContext().getResources().getStringArray(R.array.config_dayofweek_format_array);
			String ws = getPropSet().getProperty("dayofweek_format", dws[0]).getStringValue();

			boolean show_oneline = getPropSet().getProperty("show_oneline", true).getBooleanValue();
			if( mDateTextNode != null ){
				String date = getCurrentDateString(df, ws);

				// When show_oneline is set, which is the default, line breaks in the pattern
				// become spaces.
				if( show_oneline ){
					date = date.replace("\n", " ");
				}

				mDateTextNode.setText(date);
			}
		}
	};

	private LKNodeView mNodeView;
	private LKTextNode mDateTextNode;

	private void updateCurrentDate(){
		Calendar c = Calendar.getInstance();
		mCurrentYear  = c.get(Calendar.YEAR);
		mCurrentMonth = c.get(Calendar.MONTH);
		mCurrentDay   = c.get(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives a 0 to 6 index.
		mCurrentDayOfWeek = c.get(Calendar.DAY_OF_WEEK)-1;
	}

	private String getCurrentDateString(String format, String dayofweek_format){
		String[] month_name = mContext.getString(R.string.config_month_format).split(",");
		String[] dayofweek_str_array = dayofweek_format.split(",");
		String date_string;

		if( format != null && !format.equals("") ){
			date_string = format;
			// Tokens are replaced in this order and case matters. "mm" is the 1-based, zero-padded
			// month, so index 11 gives "12"; "MM" is the name from config_month_format, a list
			// indexed 0 to 11. With pattern "yyyy-mm-dd", year 987, month index 0 and day 5, the
			// text is "0987-01-05".
			date_string = date_string.replace("yyyy", String.format("%04d", mCurrentYear) );
			date_string = date_string.replace("mm", String.format("%02d", mCurrentMonth+1) );
			date_string = date_string.replace("MM", month_name[mCurrentMonth] );
			date_string = date_string.replace("dd", String.format("%02d", mCurrentDay) );
			// A list with fewer than 7 entries drops the "ww" token.
			if( dayofweek_str_array == null || dayofweek_str_array.length < 7 || dayofweek_str_array[mCurrentDayOfWeek] == null ){
				date_string = date_string.replace("ww", "");
			}
			else{
				date_string = date_string.replace("ww", dayofweek_str_array[mCurrentDayOfWeek]);
			}
		}
		else{
			// A null or empty pattern yields empty text.
			date_string = "";
		}

		return date_string;
	}

	@Override
	public void startWidget(){
		super.startWidget();

		updateCurrentDate();
		mUpdateDateWidget.run();

		mContext.registerReceiver(mDateReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public void stopWidget(){
		super.stopWidget();
		try{
			mContext.unregisterReceiver(mDateReceiver);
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
		ps_txt_main.applyProperty(mDateTextNode);

		mUpdateDateWidget.run();
	}

}
