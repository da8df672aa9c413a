/*
 * A borderless dialog that hosts a JavaScript-enabled WebView, browses from a start page and
 * intercepts downloads. Links open inside the same WebView. When a download starts and its URL
 * passes the filter, the dialog opens a DownloadProgressDialog that writes under the "savepath"
 * preference, closes itself, and forwards the finished file path to the OnFileDownloaded callback.
 * Downloads are ignored while no callback is set.
 */
package com.hl.sketchtalk.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;

@SuppressLint("SetJavaScriptEnabled")
public class DownloaderDialog extends Dialog {

	WebView mWebView;
	HandwritingActivity mActivity;
	
	OnFileDownloaded mOnFileDownload;
	DownloaderDialog self = this;
	String mFileNameFilter;
	
	public DownloaderDialog(HandwritingActivity activity, String initPage, String filenameFilter) {
		super(activity);
		mActivity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		mFileNameFilter = filenameFilter;
		setCanceledOnTouchOutside(true);
		p.gravity = Gravity.CENTER;
		getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
		setContentView(R.layout.downloader_webview);
		
		// Width is 90% of the canvas holder, e.g. 1000 px gives 900; the height matches it in
		// full.
		p.width = (int)(mActivity.getCanvasHolder().getWidth() * 0.9f);
		p.height = mActivity.getCanvasHolder().getHeight();
		
		mWebView = (WebView) findViewById(R.id.main_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading every link in this view keeps navigation inside the dialog; returning
				// true tells the WebView the URL was handled.
				view.loadUrl(url);
				return true;
			}
		});
		
		refreshList(initPage);
	}
	
	public void refreshList(String initPage) {
		mWebView.loadUrl(initPage);
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// A null filter accepts every download; otherwise the URL must contain the filter
				// text, compared case-sensitively.
				if (mFileNameFilter != null && !url.contains(mFileNameFilter)) {
					return;
				}
				if (mOnFileDownload != null) {
					// The stored save path is used as a prefix, and DownloadProgressDialog appends
					// a timestamp file name to it.
					String path = mActivity.getSystemManager().getPreference().getString("savepath", "");
					DownloadProgressDialog dpd = new DownloadProgressDialog(mActivity, url, path);
					dpd.setOnDownloadFinishListener(new DownloadProgressDialog.OnDownloadFinish() {
						@Override
						public void onDownloadFinish(final String filepath) {
							mOnFileDownload.onFileDownloaded(filepath);
						}
					});
					dpd.show();
					// The browser closes once the progress dialog takes over; the callback fires
					// later, when the file is complete.
					cancel();
				}
			}
		});
	}
	
	public void setOnFileDownloadedListener(OnFileDownloaded callback) {
		mOnFileDownload = callback;
	}
	
	
	public static interface OnFileDownloaded {
		void onFileDownloaded(String filePath);
	}
}
