/*
 * Builds a font picker dialog that lists, in one vertical scroll column, a system-default row,
 * fonts already copied into the app font directory with a custom__ prefix, and fonts offered by
 * the server shown as preview images. Picking a row reports a file name, or null for the default,
 * through OnApplyTypefaceListener, then releases preview bitmaps with clearResources and
 * dismisses. A server font that is not yet in the font directory is downloaded as a zip, unpacked
 * and copied there before it is applied. Preview images load lazily: scroll events are debounced
 * into updateScrollView, which loads only rows near the viewport and recycles the bitmaps of rows
 * that leave it. The list is filled in a post to the root layout so that its width is known when
 * row heights are computed.
 */
package net.quarino.kream.mylocker.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKResourceManager;
import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.LKServerIOUtils.FontInfo;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKAsyncImageLoader;
import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.dialog.HNKDownloadProgressDialog;
import net.quarino.kream.util.dialog.HNKFileBrowseDialog;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.transform.HNKScrollView;
import net.quarino.kream.util.view.HNKAnimLayout;

public class LKFontSelectDialog extends HNKDialog
{
	/**
	 * Callback that receives the chosen font's file name inside the app font directory, or null to
	 * mean the system default font.
	 */
	public interface OnApplyTypefaceListener 
	{
		public void onApplyTypeface(String filename);
	}
	private OnApplyTypefaceListener mApplyTypefaceListener;
	public void setOnApplyTypefaceListener(OnApplyTypefaceListener callback)
	{
		mApplyTypefaceListener = callback;
	}
	
	
	// 뷰들 
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Scroll container for mMainScrollViewLayout, which stacks every row; mAnimLayout wraps it and
	 * supplies the animation manager used for preview fade-ins.
	 */
	private HNKScrollView mMainScrollView;
	private LinearLayout mMainScrollViewLayout;
	private HNKAnimLayout mAnimLayout;
	/**
	 * Handler and runnable that collapse a burst of scroll events into a single
	 * updateScrollView(0) call.
	 */
	private Handler mScrollHandler;
	private Runnable mScrollCallback;
	
	/**
	 * Preview ImageViews for server fonts, kept in the same order as mServerFontInfoList so that
	 * index i in one list matches index i in the other; updateScrollView depends on this pairing.
	 */
	private Vector<View> mFontPreviewList = new Vector<View>();
	private Vector<FontInfo> mServerFontInfoList = new Vector<FontInfo>();
	
	// 생성자
	public LKFontSelectDialog(Context context) 
	{
		super(context);
		
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mMainScrollViewLayout = new LinearLayout(mContext);
		mMainScrollViewLayout.setOrientation(LinearLayout.VERTICAL);
		mMainScrollView = new HNKScrollView(mContext);
		mMainScrollView.addView(mMainScrollViewLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		mAnimLayout = new HNKAnimLayout(mContext);
		mAnimLayout.addView(mMainScrollView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		mScrollHandler = new Handler();
		mScrollCallback = new Runnable() {
			@Override
			public void run() {
				updateScrollView(0);
			}
		};
		
		mMainScrollView.setOnScrollChangedListener(new HNKScrollView.OnScrollChangedCallback() {
			@Override
			public void onScrollChanged(int x, int y, int oldx, int oldy) {
				// Ignores moves of 0 or 1 pixel and jumps of 100 pixels or more; for any other
				// move, the pending refresh is dropped and a new one is queued 10 ms later, so a
				// run of scroll events triggers one refresh.
				if ((Math.abs(y-oldy) <= 1) || (Math.abs(y-oldy) >= 100)) return;
				mScrollHandler.removeCallbacks(mScrollCallback);
				mScrollHandler.postDelayed(mScrollCallback, 10);
			}
		});
		
		setTitle(R.string.lk_widget_config_textview_select_font);

		setView(mAnimLayout);
		// The load button lets the user pick a .ttf or .otf file from external storage. The file
		// is copied into the font directory with a custom__ prefix, so the custom-font scan below
		// lists it, and the copy's name is reported to the listener; copy errors are swallowed.
		setPositiveButton(R.string.hnk_load, new HNKDialog.OnClickListener() {
			@Override
			public void onClick(Dialog dialog, int which) {
				
				// 폰트 파일 선택하고 창을 종료한다. 
				final HNKFileBrowseDialog fbd = new HNKFileBrowseDialog(mContext, Environment.getExternalStorageDirectory().getPath());
				fbd.setTitle(R.string.lk_widget_config_textview_select_font_file);
				fbd.setFileFilterString(new String[] { "ttf", "otf" });
				fbd.setOnPathSelectedCallback(new HNKFileBrowseDialog.OnPathSelectedCallback() {
					@Override
					public void onPathSelected(String path) {
						
						File srcFile = new File(path);
						if (srcFile.exists() == false) return;
						
						try 
						{
							File dstFile = new File(LKAppManager.APP_FONT_DATA_PATH + "/" + "custom__" + srcFile.getName());
							HNKUtils.copy(srcFile, dstFile);
							
							// Null is reported when the copy left no file behind.
							if (mApplyTypefaceListener != null)
							{
								if ((dstFile == null) || (dstFile.exists() == false)) mApplyTypefaceListener.onApplyTypeface(null);
								else mApplyTypefaceListener.onApplyTypeface(dstFile.getName());
							}
						}
						catch (Exception e)
						{
						}
					}
				});
				fbd.show();
				
			}
		});
		// Cancel releases preview bitmaps and clears both lists.
		setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
			@Override
			public void onClick(Dialog dialog, int which) {
				clearResources();
			}
		});
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		
		// Runs after layout so that getWidth returns the real width used for row heights.
		mAnimLayout.post(new Runnable() {
			@Override
			public void run() {

				// Rows are 30% of the layout width; for example, 1080 px gives 324 px. If the
				// width is still 0, a fixed 250 px is used.
				int itemHeight = (int) (mAnimLayout.getWidth()*0.3f);
				if (itemHeight == 0) itemHeight = 250;
				
				// 1. 시스템 기본 폰트를 불러옵니다. 
				LinearLayout item = (LinearLayout) mInflater.inflate(R.layout.layout_ui_textimporter_fontlist_item, null);
				TextView fontName = (TextView) item.findViewById(R.id.font_name);
				fontName.setText(R.string.tm_project_manager_font_system_default);
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						
						if (mApplyTypefaceListener != null) mApplyTypefaceListener.onApplyTypeface(null);
						clearResources();
						dismiss();
					}
				});
				mMainScrollViewLayout.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
				
				// 2. 사용자 커스텀 폰트를 불러옵니다. 
				File fontDirectory = new File(LKAppManager.APP_FONT_DATA_PATH);
				// Only regular files whose name starts with custom__ become rows here; other files
				// in the directory, such as unpacked server fonts, are skipped.
				if ((fontDirectory.exists() == true) && (fontDirectory.isDirectory() == true))						
				{
					for (int i=0; i<fontDirectory.listFiles().length; i++)
					{
						final File fontFile = fontDirectory.listFiles()[i];
						if ((fontFile == null) || (fontFile.isFile() == false) || (fontFile.getName().startsWith("custom__") == false)) continue;
						
						item = (LinearLayout) mInflater.inflate(R.layout.layout_ui_textimporter_fontlist_item, null);
						TextView installFontName = (TextView) item.findViewById(R.id.font_name);
						TextView installFontPreview = (TextView) item.findViewById(R.id.font_preview);
						String name = fontFile.getName();
						// The display name drops the prefix and extension; for example,
						// custom__MyFont.ttf shows as MyFont.
						name = name.replace("custom__", "");
						name = name.replace(".ttf", "");
						name = name.replace(".otf", "");
						installFontName.setText(name);
						
					    if (fontFile.exists() == true)
					    {	
					    	// If the typeface cannot be loaded, the row keeps the default typeface
					    	// instead of breaking the list.
					    	try
					    	{
					    		Typeface tf = LKResourceManager.getFontTypeface(fontFile.getName());
					    		installFontName.setTypeface(tf);
					    		installFontPreview.setTypeface(tf);
					    	}
					    	catch (Exception e) { 
					    		
					    	}
					    } 
						
					    item.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
								
								if (mApplyTypefaceListener != null) 
								{
									if ((fontFile == null) || (fontFile.exists() == false)) mApplyTypefaceListener.onApplyTypeface(null);
									else mApplyTypefaceListener.onApplyTypeface(fontFile.getName());
								}
								clearResources();
								dismiss();
							}
						});
					    // A long press asks for confirmation and deletes the file; the row stays
					    // in the list until the dialog is built again.
					    item.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								
								// ** 삭제 확인 
								HNKDialog hd = new HNKDialog(mContext);
								hd.setTitle(R.string.tm_project_manager_font_delete_title);
								hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
									@Override
									public void onClick(Dialog dialog, int which) {
								    	if (fontFile.exists() == true) HNKUtils.delete(fontFile);
									}
								});
								hd.setNegativeButton(R.string.hnk_cancel, null);
								hd.show();
								
								return true;
							}
					    });
						mMainScrollViewLayout.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
					}
				}

				// 3. 서버에 있는 폰트를 검색해 다운로드를 받은 후, 설치하는 UI를 제공합니다. 
				mServerFontInfoList = LKServerIOUtils.getServerFontList();
				if (mServerFontInfoList != null)
				{
					for (int i=0; i<mServerFontInfoList.size(); i++)
					{
						ImageView previewItem = new ImageView(mContext);
						final FontInfo fontInfo = mServerFontInfoList.get(i);
						previewItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
								
								// getFontDataFile returns null when the name would resolve outside
								// the font directory, and then the click does nothing.
								final File fontFile = getFontDataFile(fontInfo.mFontFileName);
								if (fontFile == null) return;
								// A missing file with a known name opens the install dialog; in
								// every other case the font is treated as installed and applied at
								// once.
								if ((fontFile.exists() == false) && (fontInfo.mFontFileName != null))
								{
									// 일단, 폰트를 다운로드 받은 후 Apply합니다.
									HNKDialog hd = new HNKDialog(mContext);
									
									LinearLayout preview = (LinearLayout)mInflater.inflate(R.layout.layout_ui_textimporter_font_download, null);
									TextView previewName = (TextView) preview.findViewById(R.id.font_name);
									TextView previewAuthor = (TextView) preview.findViewById(R.id.font_author);
									TextView previewLink = (TextView) preview.findViewById(R.id.font_link);
									previewName.setText(fontInfo.mFontName);
									if ((fontInfo.mFontAuthor != null) && (fontInfo.mFontAuthor.equals("") == false))
									{
										previewAuthor.setText("Designed by "+fontInfo.mFontAuthor);
									}
									if ((fontInfo.mFontLink != null) && (fontInfo.mFontLink.equals("") == false))
									{
										previewLink.setText(fontInfo.mFontLink);
									}
									
									String installStr = mContext.getString(R.string.hnk_install);
									// Size label on the install button. Above 512 KB it shows
									// megabytes, e.g. 600000 bytes gives (0.57MB); above 1 KB it
									// shows whole kilobytes, e.g. 200000 bytes gives (195KB); 1024
									// bytes or less adds nothing.
									if (fontInfo.mFontSize > 512*1024)
									{
										float mbSize = ((float)fontInfo.mFontSize / 1024f / 1024f);
										installStr += " (" + String.format("%.2fMB", mbSize) + ")";
									}
									else if (fontInfo.mFontSize > 1024)
									{
										long kbSize = fontInfo.mFontSize / 1024;
										installStr += " (" + kbSize + "KB)";
									}
									hd.setView(preview);
									hd.setTitle(R.string.lk_widget_config_textview_install_font);
									hd.setPositiveButton(installStr, new HNKDialog.OnClickListener() {
										@Override
										public void onClick(Dialog dialog, int which) {
											
											HNKActionTracker.pushTrackingItem(Thread.currentThread());
											
											// Font를 다운로드 받습니다. 
											HNKDownloadProgressDialog dpd = 
													new HNKDownloadProgressDialog(mContext, fontInfo.mFontDownloadPath, LKAppManager.APP_EXTERNAL_TEMP_PATH + "/" + "font_" + System.currentTimeMillis() + ".zip");
											dpd.setOnDownloadFinishListener(new HNKDownloadProgressDialog.OnDownloadFinish() {
												@Override
												public void onDownloadFinish(String filepath) {
													
													// 다운로드 받아진 압축 폰트 파일 압축을 풉니다. 
													File sourceFile = new File(filepath);
													File targetFile = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "font_ext"+System.currentTimeMillis());
													File runtimeFontFile = null;
													targetFile.mkdirs();
													
													try 
													{
														HNKUtils.unzip(sourceFile.getPath(), targetFile.getPath()+"/");
														// Only the first extracted entry is installed,
														// copied under its own name into the font directory.
														File fontFile = targetFile.listFiles()[0];
														runtimeFontFile = new File(LKAppManager.APP_FONT_DATA_PATH, fontFile.getName());
														HNKUtils.copy(fontFile, runtimeFontFile);
													} catch (Exception e) {
														e.printStackTrace();
													}
													
													// The listener is given fontInfo.mFontFileName. The
													// dialog closes only when the copy produced a file;
													// otherwise the font dialog stays open.
													if ((runtimeFontFile != null) && (runtimeFontFile.exists() == true))
													{
														if (mApplyTypefaceListener != null) mApplyTypefaceListener.onApplyTypeface(fontInfo.mFontFileName);
														clearResources();
														dismiss();
													}
												}
											});
											dpd.show();
										}
									});
									hd.setNegativeButton(R.string.hnk_cancel, null);
									hd.show();
								}
								else
								{
									// 이미 폰트가 다운로드 되어있는 경우, Apply처리하고 창을 닫습니다. 
									if (mApplyTypefaceListener != null) mApplyTypefaceListener.onApplyTypeface(fontInfo.mFontFileName);
									clearResources();
									dismiss();
								}
							}
						});
						// A long press offers deletion only for fonts already present in the font
						// directory.
						previewItem.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								
								// 폰트가 이미 설치되어 있다면, 삭제를 권유합니다. 
								final File fontFile = getFontDataFile(fontInfo.mFontFileName);
								if ((fontFile != null) && (fontFile.exists() == true))
								{
									HNKDialog hd = new HNKDialog(mContext);
									hd.setTitle(R.string.tm_project_manager_font_delete_title);
									hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
										@Override
										public void onClick(Dialog dialog, int which) {
									    	if (fontFile.exists() == true) HNKUtils.delete(fontFile);
										}
									});
									hd.setNegativeButton(R.string.hnk_cancel, null);
									hd.show();
								}
								
								return true;
							}
						});
						
						// NOTE: 폰트 이미지를 불러오기 때문에, 내부적으로 Visibility 설정을 합니다. 
						previewItem.setVisibility(View.INVISIBLE);
						previewItem.setAlpha(0f);
						mFontPreviewList.add(previewItem);
						mMainScrollViewLayout.addView(previewItem, ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
					}
					// Forces the first 8 previews to load regardless of position, because the rows
					// just added have not been laid out yet.
					updateScrollView(8);		
				}
			}
		});
	}
	

	/**
	 * Resolves fileName inside APP_FONT_DATA_PATH. Returns null if the canonical path falls
	 * outside that directory (e.g. ../x.ttf) or if canonicalisation throws. The separator appended
	 * to the base keeps a sibling such as fonts2 from matching a base of fonts.
	 */
	private static File getFontDataFile(String fileName)
	{
		File base = new File(LKAppManager.APP_FONT_DATA_PATH);
		File file = new File(LKAppManager.APP_FONT_DATA_PATH + "/" + fileName);
		try
		{
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) basePath += File.separator;
			if (!file.getCanonicalPath().startsWith(basePath)) return null;
		}
		catch (IOException e)
		{
			return null;
		}
		return file;
	}
	

	// 서버에서 폰트 미리보기 이미지를 가져옵니다. 
	public Bitmap loadFontPreview(final String url)
	{
		// Previews are cached in the temp directory as the MD5 of the URL plus .png; a file
		// already cached is decoded with no network access.
		Bitmap bitmap = null;
		
		final File cachedFile = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, HNKUtils.getMD5Hash(url) + ".png");
		if (cachedFile.exists() == false) 
		{
			try 
			{
				// The download runs in its own thread and the caller waits at most 3 seconds. If
				// it is still running, this call returns null while the thread goes on filling the
				// cache for a later call; an interrupted wait also returns null.
				Thread t = new Thread(new Runnable() {
					public void run() {
						HttpURLConnection conn = null;
						InputStream is = null;
						FileOutputStream fos = null;
						File partFile = null;
						boolean done = false;
						try 
						{
							// 미리보기 이미지를 다운로드 받습니다. 
							URL imgUrl = new URL(url);
							conn = (HttpURLConnection)imgUrl.openConnection();		
							conn.setDoInput(true);
							conn.connect();
							is = conn.getInputStream();
							// Data is written to a .part file in the cache directory and renamed
							// only after a full read, so the cached name never points to a
							// half-written image. A failed rename or an error deletes the part
							// file.
							partFile = File.createTempFile("preview", ".part", cachedFile.getParentFile());
							fos = new FileOutputStream(partFile);
							
							byte[] buffer = new byte[1024];
							int byteReads = 0;
							// read returns -1 at end of stream, which ends the loop.
							while ((byteReads = is.read(buffer)) > 0)
							{
								fos.write(buffer , 0, byteReads);
							}
							fos.close();
							fos = null;
							done = partFile.renameTo(cachedFile);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (fos != null) try { fos.close(); } catch (IOException e) { }
							if (is != null) try { is.close(); } catch (IOException e) { }
							if (conn != null) conn.disconnect();
							if ((partFile != null) && (done == false)) partFile.delete();
						}
					}
				});
				t.start();
				t.join(3000); // 쓰레드는 최대 3초간 기다립니다.
			} catch (Exception e1) {
				return bitmap;
			}
		}
		if (cachedFile.exists() == false) return bitmap;
		bitmap = HNKBitmapManager.decodeFile(cachedFile.getPath());
		
		return bitmap;
	}
	
	
	// 폰트 미리보기 이미지 추가 다운로드 
	public void updateScrollView(int forceLoadCount)
	{
		// A positive count scrolls to the top and forces that many leading previews to load.
		if (forceLoadCount > 0) mMainScrollView.scrollTo(0, 0);
		
		// 현재 화면에 표시되어야 하는 폰트만 다운로드 합니다. 
		int[] scrollPos = new int[2];
		int[] itemPos = new int[2];

		mMainScrollView.getLocationOnScreen(scrollPos);
		float scrollHeight = (float)mMainScrollView.getHeight();
		
		for (int i=0; i<mFontPreviewList.size(); i++)
		{
			final ImageView item = (ImageView) mFontPreviewList.get(i);
			item.getLocationOnScreen(itemPos);
			
			// A row loads when it lies in a band reaching two row heights above the scroll view's
			// top and one row height below its bottom. With 324 px rows, a scroll top of 200 and a
			// height of 1500, rows whose top is between -448 and 2024 load.
			if ((i < forceLoadCount) ||
				(((itemPos[1] + item.getHeight()*2f) > scrollPos[1]) && ((itemPos[1] - item.getHeight()*1f) < (scrollPos[1]+scrollHeight))))
			{
				// Index i is valid here only because both lists were filled in step.
				final FontInfo fontInfo = mServerFontInfoList.get(i);
				
				// 로딩이 되어야 한다. 
				if ((item.getTag() == null) && (item.getVisibility() != View.VISIBLE))
				{
					HNKAsyncImageLoader il = new HNKAsyncImageLoader(item, new HNKAsyncImageLoader.ResourceLoaderCallback() {
						@Override
						public Drawable run() {
							Bitmap thumb = loadFontPreview(fontInfo.mFontPreviewPath);
							return ((thumb == null) ? null : new BitmapDrawable(mContext.getResources(), thumb));
						}
					});
					// When loading ends, the image is shown and faded from alpha 0 to 1 over 300.
					// The tag is cleared so the row can be unloaded later.
					il.setOnLoadingFinish(new HNKAsyncImageLoader.ResourceLoaderCallback() {
						@Override
						public Drawable run() 
						{
							if (item.getVisibility() == View.INVISIBLE) 
							{
								item.setVisibility(View.VISIBLE);
								
								HNKAnimation a = mAnimLayout.getAnimManager().createAnimation(item);
								a.addKey(0f, 300f, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_LINEAR, new HNKPoint(0f), new HNKPoint(1f));
							}
							item.setTag(null); 
							return null; 
						}
					});
					il.execute();
					item.setTag(il);
				}
			}
			else
			{
				// 로딩이 중지되어야 한다.
				if (item.getTag() != null)
				{
					((HNKAsyncImageLoader)item.getTag()).cancel(true);
					item.setTag(null);
				}
				// Off-screen rows drop and recycle their bitmap and return to the invisible,
				// transparent state, so scrolling back loads them again; any running loader is
				// cancelled first.
				if (item.getVisibility() == View.VISIBLE) 
				{
					item.setVisibility(View.INVISIBLE);
					
					mAnimLayout.getAnimManager().finishAnimations(item);
					item.setAlpha(0f);

					BitmapDrawable bd = (BitmapDrawable) item.getDrawable();
					if ((bd != null) && (bd.getBitmap() != null) && (bd.getBitmap().isRecycled() == false))
					{
						Bitmap bm = bd.getBitmap();
						item.setImageBitmap(null);
						HNKBitmapManager.recycle(bm);
					}
				}
			}
		}
	}
	
	
	/**
	 * Stops all animations, recycles every preview bitmap and empties both lists, which leaves
	 * updateScrollView nothing to iterate. Called before each dismiss and by the cancel button.
	 */
	public void clearResources()
	{
		mAnimLayout.getAnimManager().finishAllAnimations();
		for (int i=0; i<mFontPreviewList.size(); i++)
		{
			ImageView item = (ImageView) mFontPreviewList.get(i);
			item.setVisibility(View.INVISIBLE);

			BitmapDrawable bd = (BitmapDrawable) item.getDrawable();
			if ((bd != null) && (bd.getBitmap() != null) && (bd.getBitmap().isRecycled() == false))
			{
				Bitmap bm = bd.getBitmap();
				item.setImageBitmap(null);
				HNKBitmapManager.recycle(bm);
			}
		}
		mFontPreviewList.clear();
		if (mServerFontInfoList != null) mServerFontInfoList.clear();
	}
}
