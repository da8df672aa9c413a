/*
 * Fills the screen with a JavaScript-enabled web page listing other apps, chosen by the STORE and
 * LANG intent extras.
 */
package net.quarino.kream.util.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.transform.HNKLinearLayout;

public class HNKMoreAppsActivity extends HNKActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		HNKLinearLayout ll = new HNKLinearLayout(this);
		// STORE defaults to 0 and LANG to "ko" when absent; both values are appended to the query
		// string unencoded.
		int store = getIntent().getIntExtra("STORE", 0);
		String lang = getIntent().getStringExtra("LANG");
		if(lang == null) {
			lang = "ko";
		}
		
		WebView webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl("http://apps.example/moreapps.php?store="+store+"&lang="+lang);
		ll.addView(webview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		setContentView(ll);
	}
}
