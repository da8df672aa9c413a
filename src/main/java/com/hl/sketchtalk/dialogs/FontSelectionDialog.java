/*
 * Builds a centred, vertical list of font entries inside the top-menu layout: an "add fonts"
 * entry, five fonts bundled under the assets "fonts/" folder, then custom font files whose paths
 * are stored in preferences. Each entry carries its own Typeface, and a click hands it to the
 * OnFontSelected listener and closes the dialog. A click does nothing when no listener is set.
 * Custom fonts picked through a FileExplorerDialog are appended to the list and recorded as a
 * NUM_CUSTOM_FONTS count plus CUSTOM_FONTS_<index> paths, which later constructions read back. The
 * addComponent methods append further rows to the same layout.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;

import java.io.File;

public class FontSelectionDialog extends Dialog
{
	FontSelectionDialog self = this;
	HandwritingActivity mActivity;
	LinearLayout mLinearLayout;
	/**
	 * Checked at click time, so the listener can be set any time after construction but before the
	 * user picks an entry.
	 */
	OnFontSelected mFontSelected;

	public FontSelectionDialog(HandwritingActivity activity)
	{
		super(activity);
		mActivity = activity;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		setCanceledOnTouchOutside(true);
        p.gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
        setContentView(R.layout.topmenudialog);
        
        mLinearLayout = (LinearLayout)findViewById(R.id.topmenu_main_layout);
        mLinearLayout.setPadding(10, 0, 10, 20);
        mLinearLayout.setGravity(Gravity.CENTER);
        AssetManager am = mActivity.getAssets();       
        
        try
		{
	        // File names relative to the assets "fonts/" folder; the array order is the display
	        // order, and each name is also shown as the entry text.
	        String[] files = new String[]
	        		{
	        			"A_Sensible_Armadillo.ttf",
	        			"aaaiight.ttf",
	        			"AaronHand.ttf",
	        			"accessories.ttf",
	        			"Acens.ttf"
	        		};	        
	        // entry that opens a file browser to add a custom .ttf font
	        TextView tv = new TextView(mActivity);
	        tv.setTextColor(Color.WHITE);
			tv.setText(R.string.add_fonts);
			
			tv.setTextSize(16.0f);
			tv.setPadding(0, 20, 0, 0);
			tv.setGravity(Gravity.CENTER);
			mLinearLayout.addView(tv);
			
			tv.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					// The root path and the ".ttf" extension are passed to the file browser.
					FileExplorerDialog fed = new FileExplorerDialog(mActivity, "/", ".ttf");
					fed.setOnFileSelectedListener(new FileExplorerDialog.OnFileSelected()
					{
						public void onFileSelected(File f)
						{
							// The Typeface is created once here and captured by the click listener
							// below, so every click reuses this instance.
							final Typeface tf = Typeface.createFromFile(f);
							
					        TextView tv = new TextView(mActivity);
					        tv.setTextColor(Color.WHITE);
							tv.setTypeface(tf);
							tv.setText(f.getName());
							tv.setTextSize(18.0f);
							tv.setPadding(0, 15, 0, 0);
							tv.setGravity(Gravity.CENTER);
							mLinearLayout.addView(tv);
							
							// Custom fonts are stored under consecutive indices: with a count of 2
							// the path goes to CUSTOM_FONTS_2 and the count becomes 3, matching
							// the 0..count-1 loop that reads them back. Picking the same file
							// twice stores it twice.
							int numCustoms = mActivity.getSystemManager().getPreference().getInt("NUM_CUSTOM_FONTS", 0);
							mActivity.getSystemManager().getPreferenceEditor().putString("CUSTOM_FONTS_" + numCustoms, f.getPath());
							mActivity.getSystemManager().getPreferenceEditor().putInt("NUM_CUSTOM_FONTS", ++numCustoms);
							// Committing here persists both keys together, so the next dialog
							// built lists this font.
							mActivity.getSystemManager().getPreferenceEditor().commit();
							
							tv.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v) 
								{
									if (mFontSelected != null)
									{
										mFontSelected.onFontSelected(tf);
										cancel();
									}
							    }
							});
					    }
					});
					fed.show();
			    }
			});	        
	        
	        for (int i = 0 ; i < files.length ; i++)
	        {
	        	// If an asset cannot be loaded, the exception jumps to the catch below, skipping
	        	// the remaining bundled entries and the whole custom list.
	        	final Typeface tf = Typeface.createFromAsset(am, "fonts/" + files[i]);
	        	
				        TextView tv1 = new TextView(mActivity);
				        tv1.setTextColor(Color.WHITE);
						tv1.setTypeface(tf);
						tv1.setText(files[i]);
						tv1.setTextSize(18.0f);
						tv1.setPadding(0, 15, 0, 0);
						tv1.setGravity(Gravity.CENTER);
						mLinearLayout.addView(tv1);
						
						tv1.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v) 
							{
								if (mFontSelected != null)
								{
									mFontSelected.onFontSelected(tf);
									cancel();
								}
						    }
						});
	        	
	        	
	        }
			
			int numCustoms = mActivity.getSystemManager().getPreference().getInt("NUM_CUSTOM_FONTS", 0);
			for (int i = 0 ; i < numCustoms ; i++)
			{
				// A missing key yields null, and that index is skipped instead of building an
				// entry.
				String path = mActivity.getSystemManager().getPreference().getString("CUSTOM_FONTS_" + i, null);
				if (path != null)
				{
					final Typeface tf = Typeface.createFromFile(path);				
					
			        TextView tv1 = new TextView(mActivity);
			        tv1.setTextColor(Color.WHITE);
					tv1.setTypeface(tf);
					
					// The entry text is the last path segment, so "/a/b/My.ttf" is shown as
					// "My.ttf".
					String[] name = path.split("/");
					
					tv1.setText(name[name.length - 1]);
					tv1.setTextSize(18.0f);
					tv1.setPadding(0, 15, 0, 0);
					tv1.setGravity(Gravity.CENTER);
					mLinearLayout.addView(tv1);
					
					tv1.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v) 
						{
							if (mFontSelected != null)
							{
								// This toast appears only for custom fonts restored from
								// preferences, not for those added earlier in the same dialog.
								mActivity.getSystemManager().showToastShort(R.string.only_english_ttf);
								mFontSelected.onFontSelected(tf);
								cancel();
							}
					    }
					});
				}
			}
		}
        catch (Exception e)
        {
        	// Entries added before the failure stay in the list, and the dialog is still usable.
        	e.printStackTrace();
        }
	}
	
	public void setOnFontSelectedListener(OnFontSelected callback)
	{
		mFontSelected = callback;
	}
	
	/**
	 * Builds a horizontal, centred row with a 50 by 50 image followed by the text. The whole row
	 * takes the click listener and is appended below the existing entries.
	 */
	public void addComponent(int drawableResId, int stringResId, View.OnClickListener onclick)
	{
		LinearLayout l = new LinearLayout(mActivity);
		l.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView iv = new ImageView(mActivity);
		iv.setImageResource(drawableResId);
		TextView tv = new TextView(mActivity);
		tv.setText(stringResId);
		
		
		
		l.addView(iv, 50, 50);
		
		
		final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		llp.leftMargin = 10;
		
		l.addView(tv);
		
		l.setGravity(Gravity.CENTER);
		// The row is added filling the parent, with a 10 px gap above it.
		final LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		llp1.topMargin = 10;
		
		l.setOnClickListener(onclick);
		
		mLinearLayout.addView(l, llp1);
	}
	
	/**
	 * Wraps the given view in a horizontal row that it fills, vertically centred, and appends that
	 * row to the list.
	 */
	public void addComponent(View v)
	{
		LinearLayout l = new LinearLayout(mActivity);
		l.setGravity(Gravity.CENTER_VERTICAL);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.addView(v, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		mLinearLayout.addView(l);
	}	
	
	/**
	 * Receives the Typeface of the clicked entry; the dialog cancels itself right after the call.
	 */
	public interface OnFontSelected
	{
		public void onFontSelected(Typeface font);
	}

}
