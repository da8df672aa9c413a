/*
 * Settings for a plain image widget whose image handling all lives in a child LKImageViewPropSet
 * named "img_main", created in the constructor. getConfigView places that child's options inside
 * one titled component and appends the superclass options below it. showInitConfig opens the crop
 * screen with a full-screen size budget and registers the child, so the cropped file becomes the
 * child's image source.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKImageWidget;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.crop.HNKCropActivity;

public class LKImageWidgetPropSet extends LKWidgetPropSet {

	

	public LKImageWidgetPropSet(LKWidget owner) {
		super(owner);
		
		LKImageViewPropSet ivps = new LKImageViewPropSet(owner);
		ivps.setName("img_main");
		addChildPropSet(ivps);

	}
	
	
	public void applyProperty(Object target) {
		super.applyProperty(target);
			
		if (target == null) 
			return;
		
		if (target instanceof LKImageWidget)
		{
		}
	}
	
	public View getConfigView(LKScreenEditorActivity a, LKWidget caller) {
		LinearLayout ll = new LinearLayout(a);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		
		
		
		
		LKViewPropSet.ConfigComponent cc = new LKViewPropSet.ConfigComponent(a,
				net.quarino.kream.mylocker.R.string.lk_widget_config_image_image_style_title,
				net.quarino.kream.mylocker.R.string.lk_widget_config_image_image_style_subtitle);
		// The child's config view becomes this component's controller view rather than a separate
		// entry in the list.
		cc.setComponentControllerView(((LKViewPropSet) getChildPropSetByName("img_main")).getConfigView(a,caller));

		ll.addView(cc, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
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
	    // The budget is 4 * width * height * 2, for example 16,588,800 on 1080 x 1920. The ratio
	    // passed above is 0.
	    long maxMemory = 4 * pt.x * pt.y * 2;
        i.putExtra("INPUT_IMG_MAX_SIZE",maxMemory);
        i.putExtra("INPUT_IMG_OUT_FOLDER_PATH", LKAppManager.APP_EXTERNAL_TEMP_PATH);
       
        if (LKAppManager.getProjectType() == 0)
        {
	        i.putExtra("INPUT_AD_ENABLE", true);
        }
        
        a.startActivityForResult(i, LKImageViewPropSet.REQUEST_CODE_CROP);
        
        // The cast requires the child to be an LKViewPropSet. The crop result is delivered to that
        // child, not to this set.
        a.setActivityResultWaitingProperty((LKViewPropSet)getChildPropSetByName("img_main"));
        
	}


}
