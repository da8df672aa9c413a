/*
 * Shows a horizontal progress bar from 0 to 100 while a URL is downloaded into a temporary file,
 * and starts the download as soon as the dialog is constructed. The inner AsyncTask streams the
 * response body to disk in 1 KB chunks and sets the bar from the bytes written against the
 * reported content length. When the transfer ends it passes the full file path to the registered
 * OnDownloadFinish listener and dismisses the dialog. Any exception during the transfer dismisses
 * the dialog without calling the listener.
 */
package com.hl.sketchtalk.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadProgressDialog extends ProgressDialog {

	String mDownloadURL;
	String mFilePath;
	
	OnDownloadFinish mDownloadFinishListener;
	
	/**
	 * filePathPrefix is joined directly to the generated file name, so it must end with its own
	 * separator, e.g. "/data/dl/" becomes "/data/dl/123456.tmp".
	 */
	public DownloadProgressDialog(final Context context, String downloadURL, String filePathPrefix) {
		super(context);
		
		mDownloadURL = downloadURL;
		mFilePath = filePathPrefix;
		this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.setMax(100);
		this.setProgress(0);
		
		// The background transfer begins here, before the caller has shown the dialog or set a
		// listener.
		Downloader d = new Downloader();
		d.execute(null, null, null);
	}
	
	public void setOnDownloadFinishListener(OnDownloadFinish onDownloadFinish) {
		mDownloadFinishListener = onDownloadFinish;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	class Downloader extends AsyncTask<Void, Void, Void> {

		int mProgress = 0;
		
		@Override
		protected Void doInBackground(Void... params) {			
			HttpURLConnection c = null;
			FileOutputStream f = null;
			InputStream in = null;
			try {
				URL u = new URL(mDownloadURL);
				c = (HttpURLConnection) u.openConnection();
		        c.setRequestMethod("GET");
		        c.setDoOutput(false);
		        c.connect();
		        // The current time in milliseconds makes the name, so files from separate
		        // downloads do not overwrite each other.
		        String filename = System.currentTimeMillis() + ".tmp";
		        mFilePath += filename;
		        // getContentLength returns -1 when the server sends no length; the fileSize > 0
		        // check below then leaves the bar at 0.
		        final int fileSize = c.getContentLength();
		        
		        f = new FileOutputStream(new File(mFilePath));

		        in = c.getInputStream();
		        final BufferedInputStream bis = new BufferedInputStream(in);
		        final BufferedOutputStream bos = new BufferedOutputStream(f);
		        byte[] buffer = new byte[1024];
		        int len1 = 0;
		        int accumedSize = 0;
		        while ((len1 = bis.read(buffer)) > 0) {
		            bos.write(buffer, 0, len1);
		            accumedSize += len1;
		            if (fileSize > 0) {
		            HandwritingActivity.LOG("progress " + ((float)accumedSize / fileSize * 100));
		            // The percentage is computed in float and truncated, e.g. 512 of 2048 bytes
		            // gives 25.
		            setProgress((int)((float)accumedSize / fileSize * 100));
		            }
		        }
		        // Flushing before closing makes sure the buffered bytes are in the file before its
		        // path is reported.
		        bos.flush();
		        bos.close();
		        bis.close();
		        in.close();
		        f.close();
		        if (mDownloadFinishListener != null) {
		        	mDownloadFinishListener.onDownloadFinish(mFilePath);
		        }
		        DownloadProgressDialog.this.cancel();
			} catch (Exception e) {
				DownloadProgressDialog.this.cancel();
				
			} finally {
				// Closing again here releases a stream or connection that was opened before an
				// exception skipped the closes above.
				util.closeQuietly(f);
				util.closeQuietly(in);
				if (c != null) {
					c.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			setProgress(mProgress);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * Receives the complete path of the written file, including the generated name.
	 */
	public static interface OnDownloadFinish {
		void onDownloadFinish(String filePath);
	}
}
