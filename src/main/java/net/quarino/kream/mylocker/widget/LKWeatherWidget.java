/*
 * Shows current weather for a configured city on the lock screen: an icon, the city name above it
 * and the temperature below. Starting the widget requests data from the OpenWeatherMap find API
 * through the property set, and the callback fills the nodes when data arrives. Layout passes
 * apply text style, icon tint and the city name from properties, and destroy recycles the default
 * icon bitmap.
 */
package net.quarino.kream.mylocker.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.net.URLEncoder;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.node.LKTextNode;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.mylocker.widget.properties.LKWeatherWidgetPropSet;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.image.HNKBitmapManager;

/**
 * 
 * 날씨 정보를 알려주는 위젯
 * 
 * 
 */
public class LKWeatherWidget extends LKWidget {

	LKImageNode mWeatherIconNode;
	LKTextNode mWeatherInfoNode;
	LKTextNode mWeatherCityNode;

	LKNodeView mNodeView;

	Bitmap mDefaultWeatherBitmap;

	public LKWeatherWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		mWidgetType = getContext().getString(R.string.lk_widget_type_weather_widget);
		mWidgetIconView.setImageResource(R.drawable.icon_widget_weather);

		mDefaultWeatherBitmap = HNKBitmapManager.decodeResource(getResources(), R.drawable.weather_default);

		mNodeView = new LKNodeView(context);
		// Rectangles are fractions of the view: the icon fills it, the city label takes the top
		// quarter and the temperature the bottom quarter, so both labels sit over the icon's
		// edges.
		mWeatherIconNode = new LKImageNode(mNodeView, new RectF(0, 0, 1, 1));
		mWeatherCityNode = new LKTextNode(mNodeView, new RectF(0, 0, 1, 0.25f));
		mWeatherInfoNode = new LKTextNode(mNodeView, new RectF(0, 0.75f, 1, 1));

		// Placeholder reading that stays until a fetch succeeds.
		mWeatherInfoNode.setText("20" + getContext().getString(R.string.weather_celsius));
		mWeatherIconNode.setImageBitmap(mDefaultWeatherBitmap);
		mWeatherIconNode.setMode(LKImageNode.MODE_FIT_CENTER);

		setWidgetView(mNodeView);
		setPropSet(new LKWeatherWidgetPropSet(this));
	}

	public void startWidget() {
		super.startWidget();

		// Each start sends a fresh request, so the weather shown is from the most recent start.
		updateWeather();
	}

	public void stopWidget() {
		super.stopWidget();
	}

	public void destroy() {
		// Only the default bitmap is recycled here; icons set from weather data are not released
		// by this method.
		if (mDefaultWeatherBitmap != null && !mDefaultWeatherBitmap.isRecycled()) {
			HNKBitmapManager.recycle(mDefaultWeatherBitmap);
			mDefaultWeatherBitmap = null;
		}
		super.destroy();
	}

	private void updateWeather() {

		try {
			String city = getPropSet().getProperty("city", "seoul").getStringValue();

			final String requestUrl;

			// An empty or null city falls back to the seoul query; otherwise the name is
			// URL-encoded as UTF-8, so "new york" becomes "new+york".
			if (city == null || city.equals("")) {
				requestUrl = "http://api.openweathermap.org/data/2.5/find?units=metric&mode=xml&q=seoul";
			} else {
				requestUrl = "http://api.openweathermap.org/data/2.5/find?units=metric&mode=xml&q=" + URLEncoder.encode(city, "UTF-8");
			}

			LKWeatherWidgetPropSet lkpropset = (LKWeatherWidgetPropSet)getPropSet();
			lkpropset.getWeatherDataFromServer(requestUrl, new LKWeatherWidgetPropSet.OnDataReceivedCallback() {
				@Override
				public void onReceived(final LKWeatherWidgetPropSet.WeatherData data) {
					// A null result changes nothing, leaving the placeholder or the last values
					// shown.
					if (data != null) {
						HNKActivity.post(LKWeatherWidget.this, new Runnable() {
							@Override
							public void run() {
								mWeatherIconNode.setImageBitmap(data.mIcon);
								mWeatherCityNode.setText(data.mCity);

								String tempUnitId = getPropSet().getProperty("temperature_unit", "celsius").getStringValue();

								String temp;
								// The unit is read when data arrives, not when the request is
								// made. Fahrenheit converts the Celsius value as c × 1.8 + 32, so
								// 20 becomes "68.00" followed by the fahrenheit string; any other
								// unit shows Celsius with two decimals.
								if (tempUnitId.equals("fahrenheit")) {
									temp = String.format("%.2f%s", data.mTempurature * 1.8f + 32, getContext().getString(R.string.weather_fahrenheit));
								} else {
									temp = String.format("%.2f%s", data.mTempurature, getContext().getString(R.string.weather_celsius));
								}

								mWeatherInfoNode.setText(temp);
							}
						});
					}
				}
			});

		} catch (Exception e) {

		}
	}

	@Override
	public void layoutWidgetProperties(boolean firstLayouting) {
		super.layoutWidgetProperties(firstLayouting);

		LKPropSet textStyleProp = getPropSet().getChildPropSetByName("txt_main");

		// Text style is applied only when a property has changed, then marked processed so later
		// passes skip it.
		if (textStyleProp.hasDirtyProperty()) {
			textStyleProp.applyProperty(mWeatherCityNode);
			textStyleProp.applyProperty(mWeatherInfoNode);
			textStyleProp.setAllPropertyProcessed();
		}

		// The tint is applied on every pass; SRC_IN keeps the icon's shape and replaces its colors
		// with iconColor.
		int iconColor = getPropSet().getProperty("icon_color", 0x88ffffff).getIntegerValue();
		mWeatherIconNode.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		mWeatherIconNode.invalidate();

		// Each layout resets the city label to the configured name, replacing the name the server
		// returned until the next fetch.
		String city = getPropSet().getProperty("city", "seoul").getStringValue();
		if (city == null || city.equals("")) {
			mWeatherCityNode.setText("");
		} else {
			mWeatherCityNode.setText(city);
		}
	}
}
