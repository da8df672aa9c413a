/*
 * Shows the guide page from the server configuration in a full-size WebView with JavaScript
 * enabled, and picks the page language from the device locale.
 */
package net.quarino.kream.mylocker.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.Locale;

import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.util.HNKActivity;

public class LKGuideActivity extends HNKActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_ui_guide);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.guide_body);
        WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        String lang = Locale.getDefault().getLanguage();
        String url = null;
        // Korean and Japanese locales add a lang parameter; every other language gets the page
        // with only fold=1.
        if (lang.contains("ko")) url =  LKServerIOUtils.getServerConfig().GUIDE_SERVER_PATH+"?fold=1&lang=ko";
        else if (lang.contains("ja")) url =  LKServerIOUtils.getServerConfig().GUIDE_SERVER_PATH+"?fold=1&lang=ja";
        else url =  LKServerIOUtils.getServerConfig().GUIDE_SERVER_PATH+"?fold=1";
        webview.loadUrl(url);
        ll.addView(webview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
