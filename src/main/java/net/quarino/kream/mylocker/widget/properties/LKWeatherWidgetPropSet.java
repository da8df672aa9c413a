/*
 * Holds the settings of a weather widget (city, temperature unit, icon colour and a nested text
 * style) and fetches weather from an XML web service. getWeatherDataFromServer parses the reply on
 * its own thread into a WeatherData, downloads the icon, hands the result to a callback and keeps
 * it as the last loaded data, which destroy recycles. checkCityValidity does a blocking lookup of
 * a city name. getConfigView builds the editor panel whose controls write straight into the
 * properties and ask the calling widget to relayout. The city checks and the location consent run
 * through the same panel.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKWeatherWidget;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKAppManager;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.image.HNKBitmapManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LKWeatherWidgetPropSet extends LKWidgetPropSet {
	/**
	 * Its query names no place, so the caller's address must supply one before it is passed to
	 * getWeatherDataFromServer.
	 */
	public static final String WEATHER_SERVER_ADDRESS_POS = "http://api.openweathermap.org/data/2.5/weather?units=metric&mode=xml";
	/**
	 * Ends with "q=", so a URL-encoded city name is appended directly, as checkCityValidity does.
	 */
	public static final String WEATHER_SERVER_ADDRESS_CITY = "http://api.openweathermap.org/data/2.5/find?units=metric&mode=xml&q=";

	/** The preference WEATHER_ROOT (in "pref"), e.g. http://127.0.0.1:8580/, replaces the weather service's root; unset, the code's own stays. */
	static String weatherAddress(String addr) {
		// The preference is read again on each request, so a change applies to the next fetch.
		String root = HNKAppManager.getSharedPreferences().getString("WEATHER_ROOT", null);
		// String.replace swaps every occurrence of the prefix, and the prefix ends with a slash,
		// so the replacement root needs a trailing slash to keep the path intact.
		return root == null ? addr : addr.replace("http://api.openweathermap.org/", root);
	}

	/**
	 * An empty city means the current location, as the config panel shows and the current-location
	 * button stores.
	 */
	public static final String PROPERTY_CITY = "city";
	public static final String PROPERTY_TEMPERATURE_UNIT = "temperature_unit";
	public static final String PROPERTY_ICON_COLOR = "icon_color";

	/**
	 * Written from the fetch thread after each successful parse and released in destroy; a failed
	 * fetch leaves the previous value in place.
	 */
	private WeatherData mLastLoadedWeatherData = null;

	/**
	 * Filled field by field from the XML; a tag or attribute that is missing or unparsable leaves
	 * that field at its default (empty string, 0 or null).
	 */
	public static class WeatherData {
		public String mCity = "";
		public float mTempurature;
		public float mHumidity;
		public float mWind;
		public String mWeather = "";
		public String mIconPath = null;
		public Bitmap mIcon = null;

		/**
		 * Recycles the icon only once and nulls it, so calling destroy twice is harmless.
		 */
		public void destroy() {
			if (mIcon != null && !mIcon.isRecycled()) {
				HNKBitmapManager.recycle(mIcon);
				mIcon = null;
			}
		}
	}

	/**
	 * Called on the fetch thread, not the UI thread, with null when the request or parsing fails.
	 */
	public static interface OnDataReceivedCallback {
		void onReceived(final WeatherData _weatherData);
	}

	/**
	 * 생성자
	 * 
	 * @param _widget
	 */
	public LKWeatherWidgetPropSet(LKWidget _widget) {
		super(_widget);

		// These defaults apply until stored properties replace them.
		setProperty(PROPERTY_CITY, "seoul");
		setProperty(PROPERTY_TEMPERATURE_UNIT, "celsius");
		setProperty(PROPERTY_ICON_COLOR, 0xAAFFFFFF);

		// The name "txt_main" is how getConfigView finds this child again, so both must stay the
		// same.
		LKPropSet textViewPropset = new LKTextViewPropSet(_widget);
		textViewPropset.setName("txt_main");
		addChildPropSet(textViewPropset);
	}

	/**
	 * 소멸자
	 */
	public void destroy() {
		super.destroy();

		// Frees the bitmap of the last fetch; bitmaps from older fetches were already recycled
		// when they were replaced.
		if (mLastLoadedWeatherData != null) {
			mLastLoadedWeatherData.destroy();
			mLastLoadedWeatherData = null;
		}
	}

	/**
	 * 서버로 부터 날씨정보를 읽어들입니다.
	 * @param _serverAddr 받아들일 서버주소
	 * @param _onDataReceived 받은 정보 수신 Callback 'WeatherData'가 null로 들어올 경우 정보 수신에 실패한 것일 수 있습니다.
	 */
	public void getWeatherDataFromServer(String _serverAddr, OnDataReceivedCallback _onDataReceived) {
		// A null address returns without a thread or callback, so the caller gets no reply at all.
		if (_serverAddr == null) {
			return;
		}

		final String serverAddr = _serverAddr;
		final OnDataReceivedCallback onDataReceived = _onDataReceived;
		// Created once per request and filled only by the worker thread below.
		final WeatherData weatherData = new WeatherData();

		// Network and parsing run off the caller's thread; the method returns at once and the
		// result arrives only through the callback.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Any failure from here on (bad URL, I/O or XML error) reaches the outer catch
					// and becomes onReceived(null).
					URL url = new URL(weatherAddress(serverAddr));
					InputStream is = url.openStream();
					try {
					XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
					parser.setInput(is, "utf-8");
					int parserEvent = parser.getEventType();
					boolean done = false;

					// The "find" reply lists cities inside item elements, so the loop stops at the
					// first closing item and keeps only the first match; a reply without items is
					// read to the end.
					while (!done && parserEvent != XmlPullParser.END_DOCUMENT) {
						switch (parserEvent) {
						case XmlPullParser.START_TAG:
							String tag = parser.getName();
							// compareTo(...) == 0 is a plain string equality test here.
							if (tag.compareTo("city") == 0) {
								try {
									// A missing attribute gives null, new String(null) throws, and
									// the catch keeps the old value.
									String name = new String(parser.getAttributeValue(null, "name"));
									weatherData.mCity = new String(name);
								} catch (Exception e) {
								}
							} else if (tag.compareTo("temperature") == 0) {
								try {
									// For example, value="21.5" becomes 21.5f, while a non-numeric
									// value throws NumberFormatException and leaves 0.
									float value = Float.parseFloat(new String(parser.getAttributeValue(null, "value")));
									weatherData.mTempurature = value;
								} catch (Exception e) {
								}
							} else if (tag.compareTo("humidity") == 0) {
								try {
									float value = Float.parseFloat(new String(parser.getAttributeValue(null, "value")));
									weatherData.mHumidity = value;
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (tag.compareTo("weather") == 0) {
								try {
									weatherData.mWeather = new String(parser.getAttributeValue(null, "value"));
									// Stores the path without an extension; ".png" is added only
									// when the icon is downloaded.
									weatherData.mIconPath = new String(LKServerIOUtils.getServerConfig().WEATHER_ICONS_DIRECTORY_PATH + parser.getAttributeValue(null, "icon"));
								} catch (Exception e) {
								}
							}
							break;
						case XmlPullParser.END_TAG:
							String endTag = parser.getName();
							if (endTag.compareTo("item") == 0) {
								done = true;
							}
							break;
						}
						// next() advances one event, so without it the loop would handle the same
						// tag forever.
						parserEvent = parser.next();
					}
					} finally {
						// The stream is closed even when parsing throws, before the error goes to
						// the outer catch.
						is.close();
					}

					// The icon is downloaded only when someone will receive it.
					if (onDataReceived != null) {
						try {
							// With no weather tag the path is null, giving "null.png", whose
							// MalformedURLException is an IOException; the catch then delivers the
							// data without an icon.
							URL imgUrl = new URL(weatherData.mIconPath + ".png");
							URLConnection conn = imgUrl.openConnection();
							conn.connect();
							InputStream bitmapIs = conn.getInputStream();
							BufferedInputStream bis = new BufferedInputStream(bitmapIs);

							weatherData.mIcon = HNKBitmapManager.decodeStream(bis);
							bis.close();
							bitmapIs.close();
						} catch (IOException e) {
						}
						// The callback gets this object before it becomes the last loaded data, so
						// its icon is recycled when the next successful fetch finishes.
						onDataReceived.onReceived(weatherData);
					}

					// Frees the previous fetch's icon before replacing the reference, so only one
					// fetched bitmap is kept at a time.
					if (mLastLoadedWeatherData != null) {
						mLastLoadedWeatherData.destroy();
					}
					mLastLoadedWeatherData = weatherData;
				} catch (Exception e) {
					if (onDataReceived != null) {
						onDataReceived.onReceived(null);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * 해당 도시 이름이 유효한 것인지 검증합니다
	 * 
	 * @param _city
	 *            검증할 도시 이름
	 * @return 유효성 여부
	 */
	private boolean checkCityValidity(String _city) {
		// Null or empty names return false without any network access.
		if (_city != null && !_city.equals("")) {
			try {
				// Encoding keeps spaces and non-ASCII names valid in the query, e.g. "New York"
				// becomes "New+York".
				String serverAddr = WEATHER_SERVER_ADDRESS_CITY + URLEncoder.encode(_city, "UTF-8");
				URL url = new URL(weatherAddress(serverAddr));
				InputStream is = url.openStream();
				try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(is, "utf-8");
				int parserEvent = parser.getEventType();

				// Blocks on the network, so it must be called off the UI thread, as the check
				// button does.
				while (parserEvent != XmlPullParser.END_DOCUMENT) {
					switch (parserEvent) {
					case XmlPullParser.START_TAG:
						// Any city element in the reply counts as valid; returning from inside the
						// try still closes the stream through finally.
						if (parser.getName().compareTo("city") == 0) {
							return true;
						}
						break;
					}
					parserEvent = parser.next();
				}
				} finally {
					is.close();
				}
			} catch (Exception e) {
				return false;
			}
		}

		return false;
	}

	@Override
	public View getConfigView(final LKScreenEditorActivity activity, final LKWidget caller) {
		LinearLayout container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);
		{
			LKViewPropSet.ConfigComponent component = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_weather_text_style_title, R.string.lk_widget_config_weather_text_style_subtitle);
			// Reuses the nested text property set's own panel, found by the name given in the
			// constructor.
			component.setComponentControllerView(((LKViewPropSet) getChildPropSetByName("txt_main")).getConfigView(activity, caller));
			container.addView(component, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		{
			final LKViewPropSet.ConfigComponent component = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_weather_text_icon_color_title, null);
			// Both the preview and the picker start from the stored colour, with the same default
			// as the constructor.
			component.mColorPreview.setBackgroundColor(getProperty(PROPERTY_ICON_COLOR, 0xAAFFFFFF).getIntegerValue());
			component.mColorPreviewContainer.setVisibility(View.VISIBLE);
			component.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int initColor = getProperty(PROPERTY_ICON_COLOR, 0xAAFFFFFF).getIntegerValue();
					HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, initColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {
						@Override
						public void onSelected(int _color) {
							component.mColorPreview.setBackgroundColor(_color);
							// The preview and the property are updated together, then the widget
							// is relaid so the change shows.
							setProperty(PROPERTY_ICON_COLOR, _color);
							caller.layoutWidgetProperties(true);
						}
					});
					cd.show();
				}
			});
			container.addView(component, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		{
			// get proper locale text
			final String[] unitTemps = new String[] { "celsius", "fahrenheit" };
			final int[] unitTempsRes = new int[] { R.string.weather_celsius, R.string.weather_fahrenheit };
			int initTempUnitRes = R.string.weather_celsius;
			// A stored unit not in the list keeps the Celsius label as the subtitle.
			String initTempUnit = getProperty(PROPERTY_TEMPERATURE_UNIT, "celsius").getStringValue();

			for (int i = 0; i < unitTemps.length; i++) {
				if (unitTemps[i].equals(initTempUnit)) {
					initTempUnitRes = unitTempsRes[i];
					break;
				}
			}

			final LKViewPropSet.ConfigComponent component = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_weather_temperature_unit_title, initTempUnitRes);
			component.setRadioGroupOnConfigBox(unitTempsRes, unitTemps, initTempUnit, new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					component.mSubtitleView.setText(unitTempsRes[checkedId]);
					// Stores the unit string, not its resource id, so the property stays "celsius"
					// or "fahrenheit".
					setProperty(PROPERTY_TEMPERATURE_UNIT, unitTemps[checkedId]);
					caller.layoutWidgetProperties(true);
				}
			});
			container.addView(component, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		{
			String cityName = getProperty(PROPERTY_CITY, "seoul").getStringValue();
			// A null stored city is shown as "seoul" in the title; an empty one as the current location.
			if (cityName == null) {
				cityName = "seoul";
			}
			final LKViewPropSet.ConfigComponent component = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_weather_city_name_title, cityName);
			// An empty city is labelled as the current location instead of showing a blank
			// subtitle.
			if (cityName.equals("")) {
				component.mSubtitleView.setText(R.string.lk_widget_config_weather_city_name_current_location);
			}

			View configView = activity.getLayoutInflater().inflate(R.layout.layout_ui_widget_weather_config, null);
			component.setComponentControllerView(configView);

			final EditText editCityName = (EditText) configView.findViewById(R.id.et_city_name);
			final TextView btnCheckValidity = (TextView) configView.findViewById(R.id.btn_check_validity);
			TextView btnCurrentLocation = (TextView) configView.findViewById(R.id.btn_current_location);

			btnCheckValidity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The check runs on a new thread because checkCityValidity blocks; UI changes
					// are posted back to the button's thread.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							// An invalid name or a network error does nothing, so the button stays
							// enabled and the stored city is unchanged.
							if (checkCityValidity(editCityName.getText().toString())) {
								HNKActivity.post(btnCheckValidity, new Runnable() {
									public void run() {
										btnCheckValidity.setText(editCityName.getText().toString() + activity.getString(R.string.lk_widget_config_weather_city_name_valid));
										btnCheckValidity.setBackgroundColor(0xFF949494);
										btnCheckValidity.setEnabled(false);
									}
								});
								// Re-reads the field, so the stored name is whatever the text
								// holds at this point.
								String newCity = editCityName.getText().toString();
								setProperty(PROPERTY_CITY, newCity);
								HNKActivity.post(btnCheckValidity, new Runnable() {
									public void run() {
										caller.layoutWidgetProperties(false);
										btnCheckValidity.setEnabled(false);
										component.mSubtitleView.setText(editCityName.getText().toString());
									}
								});
							}
						}
					});
					t.start();
				}
			});

			// Any edit re-enables the check button, so a changed name has to pass the check again
			// before it is stored.
			editCityName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					btnCheckValidity.setText(R.string.lk_widget_config_weather_city_name_check_validity);
					btnCheckValidity.setBackgroundColor(0xFF5ABFA1);
					btnCheckValidity.setEnabled(true);
				}
			});

			btnCurrentLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The consent dialog appears only until the user agrees once; refusing leaves
					// the city and the flag untouched.
					if (!HNKPreferences.getPreferences().getBoolean("LOCATION_INFO_AGREE", false)) {
						HNKDialog hd = new HNKDialog(activity);
						hd.setTitle(R.string.lk_widget_config_weather_location_info_agreement_title);
						hd.setMessage(R.string.lk_widget_config_weather_location_info_agreement_messege);
						hd.setPositiveButton(R.string.hnk_agree, new HNKDialog.OnClickListener() {
							@Override
							public void onClick(Dialog dialog, int which) {
								editCityName.setText("");
								btnCheckValidity.setText(R.string.lk_widget_config_weather_city_name_check_validity);
								btnCheckValidity.setBackgroundColor(0xFF5ABFA1);
								btnCheckValidity.setEnabled(true);

								// The empty string selects the current location, which the
								// subtitle shows.
								setProperty(PROPERTY_CITY, "");
								component.mSubtitleView.setText(R.string.lk_widget_config_weather_city_name_current_location);
								caller.layoutWidgetProperties(false);

								// The flag is saved only after agreeing, so later presses skip the
								// dialog.
								HNKPreferences.getPreferences().putBoolean("LOCATION_INFO_AGREE", true);
							}
						});
						hd.setNegativeButton(R.string.hnk_no, null);
						hd.show();
					} else {
						editCityName.setText("");
						btnCheckValidity.setText(R.string.lk_widget_config_weather_city_name_check_validity);
						btnCheckValidity.setBackgroundColor(0xFF5ABFA1);
						btnCheckValidity.setEnabled(true);
						
						setProperty(PROPERTY_CITY, "");
						component.mSubtitleView.setText(R.string.lk_widget_config_weather_city_name_current_location);
						caller.layoutWidgetProperties(false);
					}
				}
			});

			container.addView(component, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		// The parent's settings come last, below the weather-specific controls.
		container.addView(super.getConfigView(activity, caller), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		return container;
	}

	@Override

	public void applyProperty(Object _object) {
		super.applyProperty(_object);
		// Beyond the parent's handling nothing is applied; objects that are not weather widgets
		// return early.
		if (_object == null || !(_object instanceof LKWeatherWidget)) {
			return;
		}
	}
}
