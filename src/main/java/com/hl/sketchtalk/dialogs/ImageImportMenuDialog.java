/*
 * Shows a two-button menu for choosing where an image comes from. Each button reports FROM_CAMERA
 * or FROM_GALLERY to the callback and then closes the dialog. The callback is called without a
 * null check, so setCallback must run before either button can be pressed.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.hl.sketchtalk.R;

public class ImageImportMenuDialog extends Dialog
{
	ImageImportMenuCallback callback;
	ImageImportMenuDialog self = this;

	public ImageImportMenuDialog(Context context)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		setCanceledOnTouchOutside(true);
		p.gravity = Gravity.CENTER;
		getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
		setContentView(R.layout.imageimportmenu);
		
		TextView fromCamera  = (TextView)findViewById(R.id.btn_import_from_camera);
		TextView fromGallery = (TextView)findViewById(R.id.btn_import_from_gallery);
		
		fromCamera.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				callback.process(ImageImportMenuCallback.FROM_CAMERA);
				self.cancel();
			}
		});
		fromGallery.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				callback.process(ImageImportMenuCallback.FROM_GALLERY);
				self.cancel();
			}
		});		
	}
	
	public void setCallback(ImageImportMenuCallback cb)
	{
		callback = cb;
	}
	
	public interface ImageImportMenuCallback
	{
		/**
		 * The codes handed to process: 0 for the camera button and 1 for the gallery button.
		 */
		public static final int FROM_CAMERA  = 0;
		public static final int FROM_GALLERY = 1;
		
		public void process(int from);
	}	
}
