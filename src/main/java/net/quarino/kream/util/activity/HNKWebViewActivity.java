/*
 * Opens the address given in the URL intent extra in a full-screen WebView.
 */
package net.quarino.kream.util.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.quarino.kream.util.transform.HNKLinearLayout;

public class HNKWebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getIntent().getStringExtra("TITLE");
		String url = getIntent().getStringExtra("URL");

		HNKLinearLayout ll = new HNKLinearLayout(this);
		WebView webview = new WebView(this);
		// Scripts run in the loaded page, while file access is turned off for this view.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAllowFileAccess(false);
		webview.loadUrl(url);
		ll.addView(webview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		setContentView(ll);
	}
}
