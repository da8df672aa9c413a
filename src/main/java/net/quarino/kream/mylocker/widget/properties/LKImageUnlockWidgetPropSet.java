/*
 * Holds the settings of an image-based unlock widget: a drag direction, a fade-out flag and a
 * child image property set named "img_main". getConfigView stacks four sections from top to
 * bottom: the direction radio group, the fade-out toggle, the child's own image options, and the
 * superclass options. Each change stores the property at once and asks the calling widget to lay
 * itself out again. showInitConfig opens the crop screen and hands the pending result to the child
 * set, so the cropped file ends up as the child's image source.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.crop.HNKCropActivity;

public class LKImageUnlockWidgetPropSet extends LKUnlockWidgetPropSet {
	public final static String PROPERTY_DIRECTION = "direction";
	public final static String PROPERTY_FADEOUT = "fade_out";
	
	public LKImageUnlockWidgetPropSet(LKWidget owner) {
		super(owner);
		
		setProperty(PROPERTY_DIRECTION, "all");
		setProperty(PROPERTY_FADEOUT, Boolean.valueOf(true));

		// The name "img_main" is the key that getConfigView and showInitConfig use to find this
		// child again, so all three places must use the same string.
		LKPropSet pv = new LKImageViewPropSet(owner);
		pv.setName("img_main");
		addChildPropSet(pv);


	}


	public View getConfigView(LKScreenEditorActivity a, final LKWidget caller) {
		LinearLayout ll = new LinearLayout(a);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		// The two arrays are parallel. The radio listener uses checkedId as an index into both, so
		// a new direction needs its label at the same position.
		String[] directions	= new String[] {"all", "left", "right", "up", "down" };
		int[] directionResIds = new int[]	{ R.string.lk_widget_config_imageunlock_direction_all ,
											R.string.lk_widget_config_imageunlock_direction_left,
											R.string.lk_widget_config_imageunlock_direction_right,
											R.string.lk_widget_config_imageunlock_direction_up,
											R.string.lk_widget_config_imageunlock_direction_down };
		int i = 0;
		
		String curDirection = getProperty(PROPERTY_DIRECTION, "all").getStringValue();
		int directionResId = 0;
		
		// If the stored direction matches none of the five values, directionResId stays 0 and the
		// component is built with 0 as its subtitle id.
		for (i = 0 ; i < directions.length ;  i++)
		{
			if (directions[i].equals(curDirection))
			{
				directionResId = directionResIds[i];
				break;
			}
		}
	
		final LKViewPropSet.ConfigComponent directionComponentv3 = new LKViewPropSet.ConfigComponent(a,
					R.string.lk_widget_config_imageunlock_direction_title,
					directionResId);
		LKViewPropSet.ConfigComponent ccv3= directionComponentv3;
	

		
		ccv3.setRadioGroupOnConfigBox(directionResIds,
											directions, 
											curDirection,
											new RadioGroup.OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// The subtitle is updated by hand because the component does not re-read the
				// property after it is built.
				directionComponentv3.mSubtitleView.setText(directionResIds[checkedId]);
				
				setProperty(PROPERTY_DIRECTION, directions[checkedId]);
				
				caller.layoutWidgetProperties(false);
			
			}
		});
		ll.addView(ccv3, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		
		
		{
			boolean fadeout = getProperty(PROPERTY_FADEOUT,true).getBooleanValue();
			final LKViewPropSet.ConfigComponent fadeoutComponent = new LKViewPropSet.ConfigComponent(a,
					R.string.lk_widget_config_imageunlock_fadeout_title,
					fadeout? 	R.string.lk_widget_config_default_enabled  :   R.string.lk_widget_config_default_disabled);
			
			ll.addView(fadeoutComponent, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			fadeoutComponent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
							
					// Each click reads the stored value instead of the captured fadeout. This
					// keeps repeated clicks alternating true, false, true rather than always
					// writing the same value.
					boolean bOldValue = getProperty(PROPERTY_FADEOUT,true).getBooleanValue();
					boolean bNewValue = !bOldValue;
					TextView subtitleTv = (TextView) fadeoutComponent.findViewById(R.id.txt_component_subtitle);
					
					if (bNewValue)
						subtitleTv.setText(R.string.lk_widget_config_default_enabled);
					else
						subtitleTv.setText(R.string.lk_widget_config_default_disabled);
					
					setProperty(PROPERTY_FADEOUT, bNewValue);
					
					caller.layoutWidgetProperties(false);
				}
			});
		}
		

		
		// The cast requires the child to be an LKViewPropSet. Its section sits between the
		// fade-out toggle and the superclass options.
		View ccv2 = ((LKViewPropSet) getChildPropSetByName("img_main")).getConfigView(a,caller);
		ll.addView(ccv2, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	
		
		
		View ccv = super.getConfigView(a, caller);
		ll.addView(ccv, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		
		return ll;
	
	}
	
	
	public void showInitConfig(LKScreenEditorActivity a, LKPropSet.OnConfigurationChangedListener l)
	{
		Intent i = new Intent(a, HNKCropActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				   Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        i.putExtra("INPUT_IMG_RATIO", (float) 0);
        i.putExtra("INPUT_IMG_ALLOW_JPG_OUTPUT", true);
        Point pt = HNKUtils.getScreenSize(LKAppManager.getContext());
	    // The budget is 4 * width * height * 2. On a 1080 x 1920 screen that gives 16,588,800, the
	    // same full-screen figure LKImageViewPropSet starts from before scaling by widget size.
	    long maxMemory = 4 * pt.x * pt.y * 2;
	    
        i.putExtra("INPUT_IMG_MAX_SIZE",maxMemory);
        i.putExtra("INPUT_IMG_OUT_FOLDER_PATH", LKAppManager.APP_EXTERNAL_TEMP_PATH);
       
        if (LKAppManager.getProjectType() == 0)
        {
	        i.putExtra("INPUT_AD_ENABLE", true);
        }
        
        a.startActivityForResult(i, LKImageViewPropSet.REQUEST_CODE_CROP);
        
        // Registering the child set after starting the activity routes the result to the child's
        // onActivityResult. On REQUEST_CODE_CROP that method stores the cropped file path as the
        // image source.
        a.setActivityResultWaitingProperty((LKViewPropSet) getChildPropSetByName("img_main"));
        
	}

}
