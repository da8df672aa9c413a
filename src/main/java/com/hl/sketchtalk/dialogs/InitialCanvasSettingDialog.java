/*
 * Shows the starting menu, which offers either a new canvas or the project named by the
 * "recentproject" preference. "New canvas" opens a CanvasInitializeDialog whose result resizes the
 * canvas and fills its background with the chosen colour. "Load recent" rebuilds the canvas from
 * the stored project. Both paths close this dialog and then report onCancel to the optional
 * OnProcessCallback.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.managers.CanvasManager;

public class InitialCanvasSettingDialog extends Dialog
{
	OnProcessCallback mCallback;
	InitialCanvasSettingDialog self = this;
	HandwritingActivity mActivity;
	LinearLayout mNewCanvas, mLoadRecent;

	public void setCallback(OnProcessCallback callback)
	{
		mCallback = callback;
	}
	
	public InitialCanvasSettingDialog(final HandwritingActivity activity)
	{
		super(activity);
		mActivity = activity;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		android.view.WindowManager.LayoutParams p = getWindow().getAttributes();       
        p.gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
        setContentView(R.layout.initialmenu);
        
        mNewCanvas = (LinearLayout)findViewById(R.id.new_canavs);
        mLoadRecent = (LinearLayout)findViewById(R.id.load_recent);
        
        // no recent project stored yet
        if (mActivity.getSystemManager().getPreference().getString("recentproject", null) == null)
        	mLoadRecent.setEnabled(false);
        
        mNewCanvas.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// The proposed size starts at the canvas holder's current width and height.
				CanvasInitializeDialog d = new CanvasInitializeDialog(mActivity, mActivity.getCanvasHolder().getWidth(), mActivity.getCanvasHolder().getHeight());
				CanvasInitializeDialog.CanvasInitializeCallback colorcallback = new CanvasInitializeDialog.CanvasInitializeCallback()
				{

					@Override
					public void setValues(int color, int width, int height)
					{
						// The size is set before the background is loaded, so the colour fill uses
						// the new dimensions.
						mActivity.getCanvasManager().setNewCanvasSize(width, height);
						mActivity.getCanvasManager().loadBackgroundCanvas(CanvasManager.INITIALIZE_TYPE_COLOR, color);
					}
				};
				
				d.setCallback(colorcallback);
				d.show();	
				// This dialog closes right after showing the size dialog; the size dialog stays
				// open on its own and applies its values later through the callback.
				self.cancel();
				if (mCallback != null)
					mCallback.onCancel();
			}
        });
        mLoadRecent.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				String projectName = mActivity.getSystemManager().getPreference().getString("recentproject", null);
				// When no project name is stored, only a toast is shown and the canvas is left
				// unchanged.
				if (projectName == null)
				{
					mActivity.getSystemManager().showToastLong("Not available");
				}
				else
				{
					// The completion toast is shown before initializeCanvasFromProject is called.
					cancel();
					mActivity.getSystemManager().showToastLong(projectName + " loading completed");
					mActivity.getCanvasManager().initializeCanvasFromProject(projectName);
				}
				// onCancel is reported in both branches, whether or not a project was loaded.
				if (mCallback != null)
					mCallback.onCancel();
			}
		});
	}	
	
	public interface OnProcessCallback
	{
		public void onApply(String projectName);
		public void onCancel();
	}

}
