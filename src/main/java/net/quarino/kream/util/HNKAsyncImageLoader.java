/*
 * Loads a Drawable off the UI thread through a caller-supplied callback, then on the UI thread
 * applies it to a target view, optionally fades it in and runs a finish callback. It is started
 * with execute(). Enable or disable the fade before the task finishes, because onPostExecute reads
 * the flag at that point.
 */
package net.quarino.kream.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import net.quarino.kream.util.view.HNKAnimImageView;

public class HNKAsyncImageLoader extends AsyncTask<Void, Void, Void> {

	Drawable mDrawable;
	int mImageType;
	View mViewTarget;
	boolean mAnimationEnabled = false;
	/**
	 * Both callbacks use the same interface; for the finish callback the returned Drawable is
	 * ignored.
	 */
	ResourceLoaderCallback mLoadingProcess, mOnFinishCallback;

	public interface ResourceLoaderCallback {

		public Drawable run();
	}

	public HNKAsyncImageLoader(View view, ResourceLoaderCallback loadingProcess) {
		
		mViewTarget = view;
		mLoadingProcess = loadingProcess;
	}

	public void setOnLoadingFinish(ResourceLoaderCallback callback) {
		mOnFinishCallback = callback;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		if (mLoadingProcess != null) {
			// Runs on the background thread; a null callback or a null result leaves mDrawable
			// null, so no view is touched afterwards.
			mDrawable = mLoadingProcess.run();
		}
		publishProgress();
		return null;
	}

	@Override
	protected void onCancelled() {
		
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		
		if (mDrawable != null && mViewTarget != null) {
			// ImageViews get the drawable directly. HNKAnimImageView needs a BitmapDrawable,
			// because the drawable is cast to take its bitmap. Any other view gets the drawable as
			// its background.
			if (mViewTarget instanceof ImageView) {
				((ImageView) mViewTarget).setImageDrawable(mDrawable);
			} else if (mViewTarget instanceof HNKAnimImageView) {
				BitmapDrawable bd = (BitmapDrawable)mDrawable; 
				Bitmap bitmap = bd.getBitmap();
				((HNKAnimImageView)mViewTarget).setImageBitmap(bitmap);
			} else {
				mViewTarget.setBackgroundDrawable(mDrawable);
			}
			mViewTarget.postInvalidate();
			if(mAnimationEnabled) {
				// Fades from fully transparent to opaque over 300 ms.
				AlphaAnimation aa = new AlphaAnimation(0, 1);
				aa.setDuration(300);
				mViewTarget.startAnimation(aa);
			}
		}
		// Runs on the UI thread whether or not a drawable was applied.
		if(mOnFinishCallback != null) {
			mOnFinishCallback.run();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}
	
	/**
	 * Drawable 이 로딩될 때 알파 트랜지션 효과를 주도록 활성화합니다. 
	 */
	public void enableAnimation() {
		mAnimationEnabled = true;
	}
	
	/**
	 * Drawable 이 로딩될 때 알파 트랜지션 효과를 주도록 비활성화합니다. 
	 */
	public void disableAnimation() {
		mAnimationEnabled = false;
	}
}
