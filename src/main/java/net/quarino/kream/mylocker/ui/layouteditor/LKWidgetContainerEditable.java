/*
 * Provides the lock-screen layout editor's canvas, built on LKWidgetContainer, with a checkerboard
 * or colored background, an info bar for the unlock widget or effect icon, and drag, snap and tap
 * handling on each widget's configuration cover. Touches on a cover move the widget in grid units
 * or select it in LKScreenEditorActivity, and mEditLocked blocks both. writeToFile drives the
 * save: buildPreview captures the view as JPEGs, then ids, an encoded layout XML, materials and an
 * info file are written into a temp folder. The folder is packed by FileChunkManager, decoded as a
 * check, and copied to the target.
 */
package net.quarino.kream.mylocker.ui.layouteditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.Vector;

import net.quarino.kream.filechunk.FileChunkManager;
import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKProjectManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffect;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectSnow;
import net.quarino.kream.mylocker.widget.LKUnlockWidget;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.mylocker.widget.LKWidgetContainer;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;
import net.quarino.kream.util.image.HNKBitmapManager;

public class LKWidgetContainerEditable extends LKWidgetContainer {
	
	/**
	 * Both sizes are read from resources when the class loads, so LKAppManager.getContext() must
	 * already return a context by then.
	 */
	static final int UNLOCK_INFO_SIZE = (int)LKAppManager.getContext().getResources().getDimension(R.dimen.widget_info_bar_size);
	static final int UNLOCK_INFO_BG_SIZE = (int)LKAppManager.getContext().getResources().getDimension(R.dimen.widget_info_bar_bg_size);
	
	/**
	 * Takes the widget whose configuration layout is to be shown.
	 */
	interface OnShowConfigLayoutListener {
		public void onShowConfigLayout(LKWidget w);
	}
	
	// info bar
	LinearLayout mUnlockInfoView;
	
	// checkerboard / background color view of the editor
	GridView mGridView;
	
	// whether or not to edit
	boolean mEditLocked = false;
	
	// editor
	protected LKScreenEditorActivity mActivity;
	
	/**
	 * Cell counts of the editor grid; updateGrid stores them in mNumGridWidth/mNumGridHeight,
	 * which go into the saved XML as g_width and g_height.
	 */
	static final int NUM_GRID_X = 40;
	static final int NUM_GRID_Y = 80;
	
	/**
	 * Children are added in drawing order: grid first so it sits under every widget, then the info
	 * bar. setUnlockEffect comes last because this class's override fills mUnlockInfoView, which
	 * must exist by then.
	 */
	public LKWidgetContainerEditable(LKScreenEditorActivity activity, float initWidth, float initHeight) {
		super(activity, initWidth, initHeight);
		
		mActivity = activity;
		updateGrid(NUM_GRID_X, NUM_GRID_Y);
		addView(mGridView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		
		mUnlockInfoView = new LinearLayout(activity);
		mUnlockInfoView.setBackgroundResource(R.drawable.bg_unlock_info);
		mUnlockInfoView.setLayerType(LAYER_TYPE_HARDWARE, null);
		
		mUnlockInfoView.setOrientation(LinearLayout.HORIZONTAL);
		mUnlockInfoView.setGravity(Gravity.TOP | Gravity.LEFT);
		
		mUnlockInfoView.setAlpha(0.4f);
		mUnlockInfoView.setVisibility(View.INVISIBLE);
		
		addView(mUnlockInfoView, UNLOCK_INFO_BG_SIZE, UNLOCK_INFO_BG_SIZE);
		
		// default unlock effect
		setUnlockEffect(new LKLockScreenUnlockEffectSnow(LKAppManager.getContext(), null));
	}
	
	@Override
	public void destroy() {

		super.destroy();
	}
	
	/***
	 * Set background color
	 * @param color 0xAARRGGBB format
	 */
	public void setBackgroundColor(int color) {
		// mBgColor is the value saved in the XML; the grid gets it too so the canvas shows the new
		// color at once.
		this.mBgColor = color;
		mGridView.setBgColor(mBgColor);
	}
	
	/**
	 * Set whether or not widgets in this container can be edited
	 * @param lock true to block editing
	 */
	public void setEditLock(boolean lock) {
		// Read by every cover's touch listener; while true, touches are consumed but neither move
		// nor select widgets.
		mEditLocked = lock;	
	}
	
	
	/**
	 * Builds a new GridView and assigns mGridView but does not add it to the layout, so the caller
	 * must call addView afterwards, as the constructor does.
	 */
	private void updateGrid(int numGridX, int numGridY) {
		mGridView = new GridView(getContext(), numGridX, numGridY);
		mGridView.setLongClickable(true);
		
		mGridView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showBgColorDialog();
				return true;
			}
			
		});
		
		mNumGridWidth = numGridX;
		mNumGridHeight = numGridY;
	}
	
	
	/**
	 * The dialog opens on the current mBgColor; only the confirm callback changes the color,
	 * updating the saved value and the grid together.
	 */
	public void showBgColorDialog() {
		HNKColorPickerDialog cpd = new HNKColorPickerDialog(getContext(), mBgColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {

			@Override
			public void onSelected(int color) {
				
				mBgColor = color;
				
				mGridView.setBgColor(mBgColor);
			}
			
		});
		cpd.show();
	}
	
	
	/**
	 * The parent adds the widget first, then the widget's configuration cover gets a listener that
	 * takes every touch, so the widget beneath it never gets raw input in the editor.
	 */
	@Override
	public void addWidget(final LKWidget widget, boolean layout, boolean loadFile) {
		super.addWidget(widget, layout, loadFile);
		
		widget.getConfigurationCover().setOnTouchListener(new View.OnTouchListener() {
			
			// Per-listener state recorded at ACTION_DOWN; each move is measured from these, so the
			// offset never accumulates rounding from earlier moves.
			int mDownPosX;
			int mDownPosY;
			
			float mDownTouchX;
			float mDownTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mEditLocked) return true;
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mDownPosX = widget.getLeft();
					mDownPosY = widget.getTop();
					
					mDownTouchX = event.getRawX();
					mDownTouchY = event.getRawY();
					
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Only widgets in translate mode are dragged; others still reach the tap check
					// on ACTION_UP.
					if (widget.mTranslateMode) {
						
						float dx = event.getRawX() - mDownTouchX;
						float dy = event.getRawY() - mDownTouchY;
						float newPosX = mDownPosX + dx;
						float newPosY = mDownPosY + dy;
						
						// Pixel position becomes grid units, e.g. down at left 120 with cell width
						// 12 and a 17 px drag gives round(137/12) = 11, so widgets snap to cells.
						newPosX = Math.round(newPosX/getGridWidth());
						newPosY = Math.round(newPosY/getGridHeight());
						
						widget.getPropSet().setProperty("position_x", (int)newPosX);
						widget.getPropSet().setProperty("position_y", (int)newPosY);
						widget.layoutWidgetProperties(false);
						
						// Tells the editor activity to place the translate guideline for the
						// widget.
						mActivity.setTranslateGuideline(widget);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (widget.mTranslateMode) {
						// A drag's moves lay the widget out with false; only the release calls it
						// with true.
						widget.layoutWidgetProperties(true);
					}
					
					// A release within 50 raw pixels of the down point on both axes counts as a
					// tap and makes this widget the active target with all modifiers.
					if (Math.abs(mDownTouchX - event.getRawX()) < 50f && Math.abs(mDownTouchY - event.getRawY()) < 50f) {
						mActivity.setActiveModifyTarget(widget, LKScreenEditorActivity.LAYOUT_MODIFIER_ALL, true);
					}
				}
				
				// Returning true for every action, including the locked case, keeps the later
				// events of the gesture coming to this listener.
				return true;
			}
			
		});
		
		widget.setEditMode(true);
		widget.layoutWidgetProperties(false);
		
		// Only widgets added fresh, not loaded from a saved file, open their initial
		// configuration; each confirmed change lays the widget out again.
		if (!loadFile) {
			LKPropSet prop =  widget.getPropSet();
			
			prop.showInitConfig(mActivity, new LKPropSet.OnConfigurationChangedListener() {

				@Override
				public void OnConfigurationChanged(LKPropSet property) {
					widget.layoutWidgetProperties(true);
				}
				
			});
		}
		
		// An unlock widget's icon replaces whatever the info bar showed, effect icon included.
		if (widget instanceof LKUnlockWidget) {
			mUnlockInfoView.removeAllViews();
			mUnlockInfoView.addView(widget.getWidgetIcon(), new FrameLayout.LayoutParams(UNLOCK_INFO_SIZE, UNLOCK_INFO_SIZE));
		}
		
		// Widgets added after the info bar would draw over it, so it is raised after every add.
		mUnlockInfoView.bringToFront();
	}
	
	@Override
	public void removeWidget(LKWidget widget){
		// Removing the unlock widget puts the current effect icon back in the info bar; with no
		// effect set, the old icon stays.
		if (widget instanceof LKUnlockWidget) {
			
			if (getUnlockEffect() != null) {
				mUnlockInfoView.removeAllViews();
				mUnlockInfoView.addView(getUnlockEffect().getEffectIcon(), new FrameLayout.LayoutParams(UNLOCK_INFO_SIZE, UNLOCK_INFO_SIZE));
			}
		}
		
		super.removeWidget(widget);
	}

	
	@Override
	public void setUnlockEffect(LKLockScreenUnlockEffect unlockEffect) {
		super.setUnlockEffect(unlockEffect);
		
		// A null effect leaves the info bar unchanged.
		if (getUnlockEffect() != null) {
			mUnlockInfoView.removeAllViews();
			mUnlockInfoView.addView(getUnlockEffect().getEffectIcon(), new FrameLayout.LayoutParams(UNLOCK_INFO_SIZE, UNLOCK_INFO_SIZE));
		}
	}
	
	/**
	 * Enables or disables the drawing cache of every descendant depth-first before the view
	 * itself, so the whole tree is covered for the capture in buildPreview.
	 */
	private void setDrawingCacheEnabledRecursive(View view, boolean enable) {
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view; 
			for (int i = 0; i < vg.getChildCount(); i++) {
				setDrawingCacheEnabledRecursive(vg.getChildAt(i), enable);
			}
		}

		view.setDrawingCacheEnabled(enable);
		view.invalidate();
	}
	
	/**
	 * Captures the container as it will look on the lock screen: info bar shown, selection
	 * cleared, edit mode off. Then writes a JPEG preview and an optional 240x360 thumbnail, and
	 * restores the editing state in finally.
	 */
	private void buildPreview(File previewPath, File thumbPath) {
		if (previewPath == null)	return;
		
		if (mUnlockInfoView != null) mUnlockInfoView.setVisibility(View.VISIBLE);
		
		// Clearing the active target keeps selection overlays out of the captured image.
		mActivity.setActiveModifyTarget(null, LKScreenEditorActivity.LAYOUT_MODIFIER_NONE, false);
		
		// Turn off edit mode
		for (int i = 0; i < mWidgets.size(); i++) {
			mWidgets.get(i).setEditMode(false);
		}
		
		setDrawingCacheEnabledRecursive(this, true);
		
		// Build view by creating drawing cache
		buildDrawingCache();
		Bitmap bm = getDrawingCache();
		try {
			previewPath.createNewFile();
			FileOutputStream fos;
			fos = new FileOutputStream(previewPath);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			try {
				// Quality 80 of 100; the streams are closed even if compression throws.
				bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			} finally {
				bos.close();
				fos.close();
			}
			
			if (thumbPath != null) {
				thumbPath.createNewFile();
				
				Bitmap thumbBitmap = HNKBitmapManager.createScaledBitmap(bm, 240, 360, true);
				
				FileOutputStream thumbFos = new FileOutputStream(thumbPath);
				BufferedOutputStream thumbBos = new BufferedOutputStream(thumbFos);
				try {
					thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 80, thumbBos);
				} finally {
					thumbBos.close();
					thumbFos.close();
				}
				HNKBitmapManager.recycle(thumbBitmap);
			}
			
		} catch (Exception e) {
			// fail to create
		} finally {
			
			// Cache teardown runs only if a bitmap was obtained; edit mode and info-bar hiding are
			// restored in every case.
			if (bm != null) {
				HNKBitmapManager.recycle(bm);
				destroyDrawingCache();
				setDrawingCacheEnabledRecursive(this, false);
			}
			
			// Turn on edit mode
			for (int i = 0; i < mWidgets.size(); i++) {
				mWidgets.get(i).setEditMode(true);
			}
			
			if (mGridView != null)
				mGridView.setVisibility(View.VISIBLE);
			
			if (mUnlockInfoView != null) mUnlockInfoView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Builds the project in a temp folder whose name is the MD5 of the current millis, packs it
	 * into a temporary .mlk, and copies it to outTarget only if decoding succeeds. A null target
	 * does nothing, and failures show a toast.
	 */
	public void writeToFile(File outTarget) {
		if (outTarget == null) return;
		File tmpCopyingPath = null;
		File tmpOutTarget = null;
		try{
			tmpCopyingPath = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, HNKUtils.getMD5Hash(""+System.currentTimeMillis()));
			tmpCopyingPath.mkdirs();
			
			buildPreview(new File(tmpCopyingPath, "preview.jpg"), new File(tmpCopyingPath, "thumb.jpg"));
			
			// GEN uid and tid, eid
			String uniqueId = LKProjectManager.getLoadedProjectUniqueId();
			
			// A new id is an MD5 of user, project name and time, plus one char whose code is 3 - r
			// or 13 - r, where r is the char-code sum mod 10. So the new sum mod 10 is always 3,
			// e.g. r = 6 appends code 7 and 6 + 7 = 13.
			if (uniqueId == null || !LKProjectManager.checkUniqueIdValidity(uniqueId)) {
				uniqueId = HNKUtils.getMD5Hash(""+LKAppManager.USER_ID+"_uid_"+LKProjectManager.getLoadedProjectName()+"_"+System.currentTimeMillis());
				
				long checkSum = 0L;
				for (int i=0; i<uniqueId.length(); i++) {
					checkSum += (long)uniqueId.charAt(i);
				}
				
				if (checkSum%10 < 3) {
					uniqueId = uniqueId + (String.valueOf((char)(3L-checkSum%10)));
				} else {
					uniqueId = uniqueId + (String.valueOf((char)(13L-checkSum%10)));
				}
			}
			
			// Unique id file
			File f = new File(tmpCopyingPath, ".uid");
			f.createNewFile();
			FileWriter fw = new FileWriter(f);
			fw.write(uniqueId);
			fw.close();
			
			String themeId = LKProjectManager.getLoadedProjectThemeId();
			
			// Same scheme as the unique id, but the appended code is 7 - r or 17 - r, so the final
			// sum mod 10 is always 7.
			if (themeId == null || !LKProjectManager.checkThemeIdValidity(themeId)) {
				themeId = HNKUtils.getMD5Hash(""+LKAppManager.USER_ID+"_tid_"+LKProjectManager.getLoadedProjectName()+"_"+System.currentTimeMillis());
				
				long checkSum = 0L;
				for (int i=0; i<themeId.length(); i++) {
					checkSum += (long)themeId.charAt(i);
				}
				
				if (checkSum%10 < 7) {
					themeId = themeId + String.valueOf((char)(7L-checkSum%10));
				} else {
					themeId = themeId + String.valueOf((char)(17L-checkSum%10));
				}
			}
			
			// Theme Id file
			File f1 = new File(tmpCopyingPath, ".tid");
			f1.createNewFile();
			FileWriter fw1 = new FileWriter(f1);
			fw1.write(themeId);
			fw1.close();
			
			// The .eid file gets the same theme id string as .tid.
			File f2 = new File(tmpCopyingPath, ".eid");
			f2.createNewFile();
			FileWriter fw2 = new FileWriter(f2);
			fw2.write(themeId);
			fw2.close();
			
			
			File copyDirPath = new File(tmpCopyingPath, "materials");
			copyDirPath.mkdirs();
			
			StringWriter sw = new StringWriter();
			
			String unlockerEffect = "";
			if (mUnlockEffect != null) {
				unlockerEffect = " unlock_effect="+"\""+mUnlockEffect.getEffectType()+"\"";
			} 
			
			String bgcolorStr = " g_bgcolor="+"\""+mBgColor+"\"";
			// Root element carrying the grid size, background color and, if set, the effect type;
			// widget elements follow inside it.
			sw.write("<locker g_width=\""+mNumGridWidth+"\" g_height=\""+mNumGridHeight+"\""+bgcolorStr+(unlockerEffect)+">\n");
			
			// Write Unlock Effect Properties
			if (LKAppManager.isPro() && mUnlockEffect != null && mUnlockEffect.getPropSet() != null) {
				mUnlockEffect.getPropSet().writeToXML(sw, null);
			}
			
			for (int i = 0; i < mWidgets.size(); i++) {
				LKWidget w = mWidgets.get(i);
				
				// Each widget writes its element in mWidgets order and copies its files into
				// materials.
				w.writeToXMLFile(sw, copyDirPath);
			}
			
			sw.write("</locker>\n");
			sw.close();
			
			if (sw != null) {
				 String rawXml = sw.toString();
				 // The plain XML never reaches disk; only the AES_Encode output keyed by getAKey
				 // is written as layout.xml.
				 String encryptedXml = HNKUtils.AES_Encode(LKAppManager.getAKey(LKAppManager.getContext().getPackageCodePath(), LKAppManager.MKEY), rawXml);
				
				File xmlFilePath = new File(tmpCopyingPath, "layout.xml");
				 
				FileWriter fw3 = new FileWriter(xmlFilePath);
				fw3.write(encryptedXml);
				fw3.close();
			}
			
			String themeInfo = LKProjectManager.genThemeInfo(LKProjectManager.getLoadedProjectName());
			
			File infoFile = new File(tmpCopyingPath, ".info");
			StringBuffer prevInfoBuf = new StringBuffer();
			
			// A previous .info, if any, is decoded and the new theme info is appended only when
			// not already present, then the whole text is encoded again.
			if (infoFile.exists()) {
				FileReader fr = new FileReader(infoFile);
				BufferedReader br = new BufferedReader(fr);
				String line = null;
				
				while ((line = br.readLine()) != null) {
					prevInfoBuf.append(line+"\n");
				}
				
				br.close();
				fr.close();
			}
			
			String prevInfo = prevInfoBuf.toString();
			if (!prevInfo.equals("")) {
				prevInfo = HNKUtils.AES_Decode(LKAppManager.getAKey(LKAppManager.getContext().getPackageCodePath(), LKAppManager.MKEY), prevInfo);
			}
			
			if (!prevInfo.contains(themeInfo)) {
				themeInfo = prevInfo+"\n\n"+themeInfo;
				themeInfo = HNKUtils.AES_Encode(LKAppManager.getAKey(LKAppManager.getContext().getPackageCodePath(), LKAppManager.MKEY), themeInfo);
				
				FileWriter logWriter = new FileWriter(infoFile);
				logWriter.write(themeInfo);
				logWriter.close();
			}
			
			FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
			tmpOutTarget = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "tmpproject"+System.currentTimeMillis()+".mlk");
			// After packing, decodeTMF reads the result back; an exception or an empty file leaves
			// outTarget untouched.
			fcm.genTMFFile(tmpCopyingPath.getPath(), tmpOutTarget.getPath());
			
			try {
				// check validity of tmp file
				fcm.decodeTMF(tmpOutTarget.getPath());
				
				if (tmpOutTarget.length() > 0)	HNKUtils.copy(tmpOutTarget, outTarget);
			} catch (Exception e) {

				LKAppManager.showToast(R.string.lk_project_list_failed_save);
			}
			
			// Both temp locations are deleted whether or not the copy happened.
			HNKUtils.delete(tmpCopyingPath);
			HNKUtils.delete(tmpOutTarget);
		} catch (Exception e) {
			LKAppManager.showToast(R.string.lk_project_list_failed_save);
			if (tmpCopyingPath != null) HNKUtils.delete(tmpCopyingPath);
			if (tmpOutTarget != null) HNKUtils.delete(tmpOutTarget);
		}
	}
	
	/**
	 * Background view: an opaque color is filled directly; otherwise it draws a mGridX by mGridY
	 * checkerboard and lays the color over it, so transparency shows in the editor.
	 */
	public class GridView extends View {
		int mGridX, mGridY;
		RectF mGridRect;
		Paint mPaint;
		/**
		 * Starts as half-transparent black until setBgColor is called.
		 */
		int mBgColor = 0x80000000;
		
		public GridView(Context context, int x, int y) {
			super(context);
			
			mGridRect = new RectF();
			mPaint = new Paint();
			
			mGridX = x;
			mGridY = y;
			
			mPaint.setColor(0xffcccccc);
			mPaint.setStyle(Paint.Style.FILL);

			setLayerType(LAYER_TYPE_HARDWARE, null);
		}
		
		public void setBgColor(int color) {
			mBgColor = color;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (Color.alpha(mBgColor) == 255) {
				canvas.drawColor(mBgColor);
			} else {
				float w = getWidth()/(float)mGridX;
				float h = getHeight()/(float)mGridY;
				
				canvas.drawColor(0xffeeeeee);
				
				for (int j = 0; j < mGridY; j++) {
					for (int i = 0; i < mGridX; i++) {
						// Cells where i+j is odd get the darker paint, e.g. (1,0) is dark and
						// (0,0) and (1,1) keep the light fill.
						if ((i+j) % 2 != 0) {
							mGridRect.left = i*w;
							mGridRect.top = j*h;
							mGridRect.right = (i+1)*w;
							mGridRect.bottom = (j+1)*h;
							canvas.drawRect(mGridRect, mPaint);
						}
					}
				}
				
				// An alpha of 0 skips the overlay, leaving the bare checkerboard.
				if (Color.alpha(mBgColor) > 0)
					canvas.drawColor(mBgColor);
			}
			
		}
	}
	
	/**
	 * Returns the container's own vector, so changes to it change the container's widgets.
	 */
	public Vector<LKWidget> getAllWidgets() {
		return mWidgets;
	}

	public LKScreenEditorActivity getActivity() {
		return mActivity;
	}
}
