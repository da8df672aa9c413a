/*
 * Shows a single text memo kept in preferences under MEMO_WIDGET_TEXT. A tap only shows a hint
 * toast. A long press opens a dialog whose edit field is filled from the stored memo, and OK saves
 * the text and updates the node. startWidget reloads the memo each time the widget starts and
 * shows a placeholder string when the memo is empty.
 */
package net.quarino.kream.mylocker.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.net.URLDecoder;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKLockScreenActivity;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.node.LKTextNode;
import net.quarino.kream.mylocker.widget.properties.LKMemoWidgetPropSet;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.dialog.HNKDialog;

public class LKMemoWidget extends LKWidget {
	LKNodeView mNodeView;
	LKTextNode mTextNode;
	
	public LKMemoWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		mWidgetType =this.getContext().getString(R.string.lk_widget_type_memo_widget);
		mWidgetIconView.setImageResource(R.drawable.icon_widget_memo);
		
		mNodeView = new LKNodeView(context);    
		mTextNode = new LKTextNode(mNodeView, new RectF(0,0, 1,1));
		// The node starts with an edit prompt until startWidget replaces it with the memo or the
		// placeholder.
		mTextNode.setText(R.string.lk_widget_config_memo_write_memo_edit);
		mTextNode.setOnNodeClickListener(new LKNode.OnNodeClickListener() {			
			@Override
			public boolean onNodeClick(LKNode node) {
				// Without a container, the tap is not consumed.
				if(mContainer == null)
					return false;
				LKAppManager.showToast(R.string.lk_general_long_press_to_change_memo);
				return true;
			}
		});
		mTextNode.setOnNodeLongClickListener(new LKNode.OnNodeLongClickListener() {
			
			@Override
			public boolean onNodeLongClick(LKNode node) {
				// With no container or no activity nothing opens, yet the long press is still
				// reported as handled.
				if(mContainer != null){
					final LKLockScreenActivity activity = (LKLockScreenActivity)mContainer.getActivity();
					if(activity == null)
						return true;
					
					HNKDialog hd = new HNKDialog(activity);
					final EditText et = new EditText(activity);
                    String memo = getMemo();
                    // An empty memo is shown as a hint, so the field starts empty instead of
                    // holding placeholder text.
                    if(memo == null || memo.equals(""))
                        et.setHint(R.string.lk_widget_config_memo_write_memo);
                    else
					    et.setText(getMemo());

                    // Runs 100 ms later, after hd.show() below, so focus and the forced keyboard
                    // go to a field that is already in the dialog; selectAll lets new typing
                    // replace the old memo.
                    et.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager m = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            m.showSoftInput(et, InputMethodManager.SHOW_FORCED);
                            et.selectAll();
                            et.requestFocus();
                        }
                    }, 100L);
										
					hd.setTitle(R.string.lk_widget_config_memo_write_memo);
					hd.setView(et);
					hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {
							// Saving an empty string is allowed: it is stored, and the node falls
							// back to the placeholder.
							String memo = et.getText().toString();
							setMemo(memo);
                            if(memo == null || memo.equals(""))
                                mTextNode.setText(R.string.lk_widget_config_memo_write_memo);
                            else
							    mTextNode.setText(memo);
							
							// Both buttons hide the keyboard that was forced open.
							InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(et.getWindowToken(), 0);							
						}
					});
					hd.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {
							InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(et.getWindowToken(), 0);							
						}
					});
					hd.show();
				}
				return true;
			}
		});


		setPropSet(new LKMemoWidgetPropSet(this));
		setWidgetView(mNodeView);	

	}
	
	/**
	 * Returns an empty string when nothing has been saved.
	 */
	private String getMemo(){
		HNKPreferences pref = HNKPreferences.getPreferences();
		return pref.getString("MEMO_WIDGET_TEXT", "");
	}
	/**
	 * A null memo leaves the stored value unchanged.
	 */
	private void setMemo(String memo){
		if(memo != null){
			HNKPreferences pref = HNKPreferences.getPreferences();
			pref.putString("MEMO_WIDGET_TEXT", memo);
		}
	}
    @Override
    public void startWidget(){
        super.startWidget();
        // Any exception while reading leaves the node's current text in place.
        try {
            // The memo is stored raw, as setMemo writes it.
            String tmp = getMemo();
            if(tmp == null || tmp.equals(""))
                mTextNode.setText(R.string.lk_widget_config_memo_write_memo);
            else
                mTextNode.setText(tmp);
        } catch(Exception e){}
    }
    @Override
	public void stopWidget(){
		super.stopWidget();
	}
	@Override
	public void destroy(){
		super.destroy();
	}
	@Override
	public void layoutWidgetProperties(boolean forceAll){
		super.layoutWidgetProperties(forceAll);
		
		LKPropSet textProperties = getPropSet().getChildPropSetByName("txt_main");

		textProperties.applyProperty(mTextNode);
	}
	
}
