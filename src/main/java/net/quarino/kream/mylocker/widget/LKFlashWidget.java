/*
 * Turns the camera flash into a torch from the lock screen and shows its state by tinting an icon.
 * A long press flips mLightOn and calls setFlashLight. That method tints the icon and, when the
 * widget is in a container, starts a background thread that opens the camera in torch mode or
 * releases it. Each such thread first joins the one before it, so opens and releases run in call
 * order. startWidget, stopWidget and destroy each switch the light off.
 */
package net.quarino.kream.mylocker.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.properties.LKFlashWidgetPropSet;

public class LKFlashWidget extends LKWidget {

	boolean mLightOn;
	Camera mCamera;
	/**
	 * Last camera thread started; the next toggle waits on it before touching the camera.
	 */
	Thread mCameraThread;

	ImageView mFlashIconView;

	public LKFlashWidget(Context context, AttributeSet a) {
		super(context, a);

		mLightOn = false;
		mCamera = null;

		mWidgetType = getContext().getString(R.string.lk_widget_type_flash_widget);
		mWidgetIconView.setImageResource(R.drawable.icon_widget_light);

		final LinearLayout widgetview = (LinearLayout)mLayoutInflater.inflate(R.layout.layout_widget_flash, null);
		mFlashIconView = (ImageView) widgetview.findViewById(R.id.img_flash_icon);
		widgetview.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				mLightOn = !mLightOn;
				if( mLightOn ){
					setFlashLight(true);
				} 
				else{
					setFlashLight(false);
				}

				return true;
			}
		});


		setPropSet(new LKFlashWidgetPropSet(this));
		setWidgetView(widgetview);
	}

	@Override
	public void startWidget(){
		super.startWidget();

		mLightOn = false;
		setFlashLight(mLightOn);
	}

	@Override
	public void stopWidget(){
		super.stopWidget();
		mLightOn = false;
		setFlashLight(mLightOn);
	}

	@Override
	public void destroy(){
		setFlashLight(false);
		super.destroy();
	}

	@Override
	public void layoutWidgetProperties(boolean enter){
		super.layoutWidgetProperties(enter);

		// Re-applies the current state so the icon picks up changed on and off colours.
		if( mLightOn ){
			setFlashLight(true);
		}
		else{
			setFlashLight(false);
		}
	}

	private void setFlashLight(boolean enable){
		int light_on_color 		= getPropSet().getProperty("light_on_color", 0xFFFFFFFF).getIntegerValue();
		// The off colour defaults to white at low alpha, the on colour to opaque white.
		int light_off_color 	= getPropSet().getProperty("light_off_color", 0x33FFFFFF).getIntegerValue();

		if( enable ) mFlashIconView.setColorFilter(light_on_color, PorterDuff.Mode.SRC_IN);
		else mFlashIconView.setColorFilter(light_off_color, PorterDuff.Mode.SRC_IN);

		// Outside a container only the tint changes and the camera is not touched.
		if( mContainer != null ){
			// Camera access is done off the UI thread, each toggle after the previous one
			final Thread prev = mCameraThread;
			Thread t = new Thread( new Runnable(){
				@Override
				public void run() {
					try{
						if( prev != null ) prev.join();
						// Devices without a flash get no camera work. Exceptions from opening or
						// releasing are swallowed, and the icon keeps the tint set above.
						if( LKAppManager.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) ){
							if( enable ){
								mCamera = Camera.open();
								Camera.Parameters p = mCamera.getParameters();
								p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
								mCamera.setParameters(p);
							} else {
								mCamera.release();
								mCamera = null;
							}
						}
					} catch (Exception e){

					}
				}
			});
			mCameraThread = t;
			t.start();
		}
	}
}
