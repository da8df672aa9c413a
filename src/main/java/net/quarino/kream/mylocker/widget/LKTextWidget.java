/*
 * Shows one line of text on the lock screen by drawing a single text node that fills a node view.
 * The constructor builds the node and the property set before any layout happens. Each
 * layoutWidgetProperties pass first styles the node from the "txt_main" child property set, then
 * sets its text from the "text" property.
 */
package net.quarino.kream.mylocker.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.net.URLDecoder;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.node.LKTextNode;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.mylocker.widget.properties.LKTextWidgetPropSet;

/**
 * 
 * 
 * LKWidget을 구현한 텍스트를 표시하는 위젯
 * 
 * 
 */
public class LKTextWidget extends LKWidget {

	LKTextNode mTextNode;
	LKNodeView mNodeView;

	public LKTextWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		mWidgetType = getContext().getString(R.string.lk_widget_type_text_widget);
		mWidgetIconView.setImageResource(R.drawable.icon_widget_text);

		mNodeView = new LKNodeView(context);
		// The node covers the whole unit rectangle, so the text area is the full widget view.
		mTextNode = new LKTextNode(mNodeView, new RectF(0, 0, 1, 1));

		setPropSet(new LKTextWidgetPropSet(this));
		setWidgetView(mNodeView);
	}

	public void startWidget() {
		super.startWidget();

	}

	public void stopWidget() {
		super.stopWidget();
	}

	public void destroy() {
		super.destroy();
	}

	public void layoutWidgetProperties(boolean firstLayouting) {
		super.layoutWidgetProperties(firstLayouting);

		LKPropSet textProperties = getPropSet().getChildPropSetByName("txt_main");
		textProperties.applyProperty(mTextNode);

		LKPropSet props = getPropSet();

		if (props != null) {
			try {
				// The text is stored raw; the project file encodes and decodes each value itself.
				String txt = props.getProperty("text", "").getStringValue();
				// An unset property gives the empty string; if reading it throws, setText is
				// skipped and the node keeps its previous text.
				mTextNode.setText(txt);
			} catch (Exception e) {

			}
		}

	}

}
