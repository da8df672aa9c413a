/*
 * Shows a static image. The constructor wraps one image node in a node view, and
 * layoutWidgetProperties copies the img_main settings onto that node. Start and stop are passed to
 * the node through HNKActivity.post.
 */
package net.quarino.kream.mylocker.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.properties.LKImageViewPropSet;
import net.quarino.kream.mylocker.widget.properties.LKImageWidgetPropSet;
import net.quarino.kream.util.HNKActivity;

public class LKImageWidget extends LKWidget{
	LKNodeView mNodeView;
	LKImageNode mImageNode;
	
	public LKImageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWidgetType = getContext().getString(R.string.lk_widget_type_image_widget);
		mWidgetIconView.setImageResource(R.drawable.icon_widget_image);

		mNodeView = new LKNodeView(context);		
		mImageNode = new LKImageNode(mNodeView, new RectF(0, 0, 1, 1));
		setPropSet(new LKImageWidgetPropSet(this));
		setWidgetView(mNodeView);
				
	}

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
	public void startWidget(){
		super.startWidget();
		// The node is not started here directly; the start call is handed to HNKActivity.post
		// together with the node view.
		HNKActivity.post(mNodeView, new Runnable(){
			@Override
				public void run() {
				mImageNode.start();
			}
		});		
	}

	@Override
	public void stopWidget(){
		super.stopWidget();
		HNKActivity.post(mNodeView, new Runnable(){
			@Override
				public void run() {
				mImageNode.stop();
			}
		});		
	}
	
	@Override
	public void layoutWidgetProperties(boolean forceAll){
		super.layoutWidgetProperties(forceAll);
		
		LKImageViewPropSet imagePropSet = (LKImageViewPropSet)getPropSet().getChildPropSetByName("img_main");		
		// On a full layout, the stored img_src is read and set again before the settings are
		// applied to the node.
		if(forceAll){			
			String imgSrc = imagePropSet.getProperty("img_src", null).getStringValue();
			imagePropSet.setProperty("img_src", imgSrc);
		}		
		imagePropSet.applyProperty(mImageNode);
	}
	
}
