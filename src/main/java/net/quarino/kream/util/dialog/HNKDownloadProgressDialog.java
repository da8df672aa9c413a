/*
 * Shows a non-cancellable dialog with a progress bar while an AsyncTask downloads a URL to a local
 * file path. The constructor builds the view and starts the download at once, so the finish
 * listener has to be set before the task completes. The background thread writes the file in 1 KB
 * chunks and hands the kilobyte count to the UI through publishProgress. onPostExecute reports the
 * path only if no exception occurred.
 */
package net.quarino.kream.util.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.R;

public class HNKDownloadProgressDialog extends HNKDialog{
	
	public interface OnDownloadFinish{
		
		public void onDownloadFinish(String filePath);
		
	}
	
	String mDownloadURL;
	String mFilePath;
	ProgressBar mProgressBar;
	TextView mProgressPercent;
	TextView mProgressInfo;
	LinearLayout mProgressViewContainer;
	OnDownloadFinish mDownloadFinishListener;
	
	public HNKDownloadProgressDialog(Context context, 
			final String url,
			String filename){
		super(context);

		HNKUtils.LOG(filename);
		
		mDownloadURL = url;
		mFilePath 	 = filename;
		
		setTitle(R.string.hnk_downloading);
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mProgressViewContainer = (LinearLayout)inflater
				.inflate(R.layout.layout_hnk_progress_bar, null);
		
		mProgressBar	 = (ProgressBar)mProgressViewContainer.findViewById(R.id.pb_progress);
		mProgressPercent = (TextView)mProgressViewContainer.findViewById(R.id.txt_percent);
		mProgressInfo    = (TextView)mProgressViewContainer.findViewById(R.id.txt_info);
		
		setView(mProgressViewContainer);
		setCancelable(false);
		
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		
		Downloader d = new Downloader();
		d.execute(null,null,null);
	}
	
	public void setOnDownloadFinishListener(OnDownloadFinish onDownloadFinish){
		mDownloadFinishListener = onDownloadFinish;
	}
	
	/**
	 * Runs the download on a background thread, while onProgressUpdate and onPostExecute run on
	 * the UI thread.
	 */
	class Downloader extends AsyncTask<Void, Void, Void>{
		
		int mProgress = 0;
		boolean mDownloadSucceed = true;
		@Override
		protected Void doInBackground(Void... params) {
			HttpURLConnection c = null;
			FileOutputStream fos = null;
			InputStream in = null;
			try{
				URL u = new URL(mDownloadURL);				
				c = (HttpURLConnection) u.openConnection();
				
				// The connect phase and each read are limited to 2 s.
				c.setConnectTimeout(2000); //set timeout to 2sec
				c.setReadTimeout(2000);
				
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
				
				int fileSize = c.getContentLength();
				
				
				// Progress is counted in KB: a 5000-byte body gives a max of 4. An unknown length
				// of -1 gives 0, which onProgressUpdate checks before it computes a percent.
				mProgressBar.setMax(fileSize / 1024);
				
				
				HNKUtils.LOG("FILE DOWNLOAD TO : "  + mFilePath);
				
				// An existing file is overwritten, because FileOutputStream truncates it.
				File f = new File(mFilePath);
				if(!f.exists())
				{
					f.createNewFile();
				}
				fos = new FileOutputStream(f);
				in = c.getInputStream();
			
				BufferedInputStream bis = new BufferedInputStream(in);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				
				byte[] buffer = new byte[1024];
			
				int len = 0;
				int accumedSize = 0;
				
				
				
				// read returns -1 at the end of the stream, which ends the loop.
				while( (len = bis.read(buffer)) > 0)
				{
					bos.write(buffer, 0, len);
					accumedSize += len;
					
					HNKUtils.LOG("progress " + 
							((float)accumedSize/fileSize) * 100);
					
					mProgressBar.setProgress(accumedSize / 1024);
					
					// mProgress carries the count to onProgressUpdate, because publishProgress is
					// called with no values.
					mProgress = accumedSize / 1024;
					publishProgress();
				}
				
				bos.flush();
				bos.close();
				bis.close();
				in.close();
				
				fos.close();
				
				// Closes the dialog only after all streams are closed, so the listener sees a
				// complete file. On an exception the listener is not called.
				HNKDownloadProgressDialog.this.cancel();
			}
			catch(Exception e)
			{
				// This is the only place the flag is cleared, so onPostExecute skips the listener
				// after any failure.
				mDownloadSucceed = false;
				HNKUtils.LOG(e.toString());
				// The dialog has no buttons and can't be cancelled, so a failure closes it too.
				HNKDownloadProgressDialog.this.cancel();
			}
			finally
			{
				// Closing again after the success path does no harm; this block covers exceptions
				// thrown before the explicit closes.
				try { if(fos != null) fos.close(); } catch(Exception ex) {}
				try { if(in != null) in.close(); } catch(Exception ex) {}
				if(c != null) c.disconnect();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			if(mDownloadFinishListener != null && mDownloadSucceed)
			{
				mDownloadFinishListener.onDownloadFinish(mFilePath);
			}
						
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			mProgressBar.setProgress(mProgress);
			
			if(mProgressBar.getMax() > 0)
				mProgressPercent.setText((int)(mProgress*100.0f / mProgressBar.getMax()) + "%");
			mProgressInfo.setText(mProgress +"KB");
		}
		
		@Override
		protected void onCancelled() {

			super.onCancelled();
		}
	}
	
}
