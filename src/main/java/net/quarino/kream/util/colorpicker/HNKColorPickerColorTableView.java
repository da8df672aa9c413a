/*
 * Palette of 30 fixed swatches in five rows of six, plus a sixth row of six recent-color slots
 * that start white. Every swatch stores its color in its tag. One shared click listener reads the
 * tag, hands the color to the callback and pushes it into the recent row.
 */
package net.quarino.kream.util.colorpicker;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/*
 * Color Picker에서 색상을 빠르게 지정할 수 있는 Table View
 */
public class HNKColorPickerColorTableView extends LinearLayout {
	final int TABLE_ROW = 5;
	final int TABLE_COL = 6;
		
	/**
	 * Read row by row: cell (i, j) uses index i * TABLE_COL + j, so the array needs TABLE_ROW *
	 * TABLE_COL entries.
	 */
	final int[] TABLE_COLORS = {
			0xFFFFFFFF, 0xFF808080, 0xFF000000, 0xFFFF0000, 0xFFFFFF00, 0xFF0000FF,
			0xFF61BD6D, 0xFF1ABC9C, 0xFF54ACD2, 0xFF2C82C9, 0xFF9365B8, 0xFF475577,
			0xFF41A85F, 0xFF00A885, 0xFF3D8EB9, 0xFF2969B0, 0xFF553982, 0xFF28324E,
			0xFFF7DA64, 0xFFFBA026, 0xFFEB6B56, 0xFFE14938, 0xFFA38F84, 0xFFEFEFEF,
			0xFFFAC51C, 0xFFF37934, 0xFFD14841, 0xFFB8312F, 0xFF75706B, 0xFFD1D5D8,
	};
	private LinearLayout mShortcutContainer;
	
	public interface OnColorTableCallback { public void onColorSelected(int selectedColor); };
	
	public HNKColorPickerColorTableView(Context context, final OnColorTableCallback callback) {
		super(context);
		setOrientation(VERTICAL);
		
		final View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				int color = (Integer)v.getTag();
				if(callback != null) {
					callback.onColorSelected(color);
					// The recent row is updated only when a callback was supplied.
					setRecentShortcutColor(color);
				}
			}
		};
		
		for(int i=0;i<TABLE_ROW;i++) {
			LinearLayout rowContainer = new LinearLayout(context);
			rowContainer.setOrientation(HORIZONTAL);
			for(int j=0;j<TABLE_COL;j++) {
				View item = new View(context);
				item.setBackgroundColor(TABLE_COLORS[i * TABLE_COL + j]);
				item.setTag(TABLE_COLORS[i * TABLE_COL + j]);

				// Equal weights share the row's width among its cells, and the 1 px margins leave
				// visible gaps.
				LayoutParams lparam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
				lparam.topMargin = 1; lparam.leftMargin = 1; lparam.bottomMargin = 1; lparam.rightMargin = 1;
				rowContainer.addView(item, lparam);
				item.setOnClickListener(clickListener);
			}
			LayoutParams lparam2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
			addView(rowContainer, lparam2);
		}
		
		mShortcutContainer = new LinearLayout(context);
		mShortcutContainer.setOrientation(HORIZONTAL);
		for(int j=0;j<TABLE_COL;j++) {
			View item = new View(context);
			
			LayoutParams lparam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
			lparam.topMargin = 1; lparam.leftMargin = 1; lparam.bottomMargin = 1; lparam.rightMargin = 1;
			item.setBackgroundColor(0xFFFFFFFF);
			item.setTag(0xFFFFFFFF);
			mShortcutContainer.addView(item, lparam);
			
			item.setOnClickListener(clickListener);
		}
		LayoutParams lparam2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
		addView(mShortcutContainer, lparam2);		
	}
	
	public void setRecentShortcutColor(int color) {
		// Only the first slot is compared; picking the color already there changes nothing.
		if(((Integer)mShortcutContainer.getChildAt(0).getTag()).intValue() == color) return;
	
		// Shifts every slot one step right and drops the last one. For example, recent [A, B, C,
		// D, E, F] and a pick of G give [G, A, B, C, D, E].
		for(int i=mShortcutContainer.getChildCount() - 1;i>0;i--) {
			int prevColor = (Integer)mShortcutContainer.getChildAt(i - 1).getTag();
			mShortcutContainer.getChildAt(i).setBackgroundColor(prevColor);
			mShortcutContainer.getChildAt(i).setTag(prevColor);
		}

		mShortcutContainer.getChildAt(0).setBackgroundColor(color);
		mShortcutContainer.getChildAt(0).setTag(color);		
	}
}
