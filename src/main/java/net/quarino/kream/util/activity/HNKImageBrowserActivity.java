/*
 * An image picker activity: it lists directories under a root (the ROOT_DIR extra, or /mnt/) that
 * directly hold .jpg or .png files, each previewed by its newest image, and tapping one lists that
 * directory's images newest first. The root list comes from an in-memory copy when one exists,
 * otherwise from a .dirs cache file of path/preview line pairs, while a worker thread rescans the
 * tree, merges new directories into mRootComponents and rewrites the cache through a temp file.
 * mCurRootDir records which level is shown; it drives back navigation and decides whether scan
 * results reach the view. mRootComponents is touched by the UI and the scan thread inside blocks
 * synchronised on itself. An optional banner ad follows the activity's resume, pause and destroy.
 */
package net.quarino.kream.util.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.R;
import net.quarino.kream.util.ad.HNKAdBannerView;
import net.quarino.kream.util.ad.HNKAdBannerViewIgaw;
import net.quarino.kream.util.ad.HNKAdManager;
import net.quarino.kream.util.view.HNKImageBrowserView;

public class HNKImageBrowserActivity extends HNKActivity {

	/**
	 * Boolean intent extra; when true, onCreate adds a banner ad to layout_ad.
	 */
	public static final String 		INPUT_AD_ENABLE = "INPUT_AD_ENABLE";
	public static final String		OPTION_MULTI_SELECTABLE = "multi_selectable";
	/**
	 * Result extra key used when more than one image is chosen; the value is the preview paths
	 * joined with newlines.
	 */
	public static final String		RETURN_FILE_LIST = "return_file_list";
	/**
	 * Holds the .dirs cache and its temp file. onResume creates the folder together with a
	 * .nomedia file.
	 */
	public static final File		CACHING_PATH =
			new File( Environment.getExternalStorageDirectory().getPath() + "/.mave/BrowserCache/");
	
	HNKImageBrowserView												mMainView;

	private File													mRootDir = null;
	private File													mCurRootDir = null;
	/**
	 * Root-level directory components, reused when the user returns to the root. The list also
	 * serves as the lock between the UI and the scan thread.
	 */
	private ArrayList<HNKImageBrowserView.ImageComponent>			mRootComponents = new ArrayList<HNKImageBrowserView.ImageComponent>();

	private View													mBtnOk = null;
	private LinearLayout											mScrollViewContainer = null;
	
	private HNKAdBannerView											mBannerAd = null;
	private HNKAdBannerViewIgaw										mBannerAdIgaw = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_ui_image_browser);
		String rootDir = getIntent().getStringExtra("ROOT_DIR");
		// Falls back to /mnt/ when ROOT_DIR is missing or names a path that does not exist.
		if (rootDir != null && new File(rootDir).exists()) mRootDir = new File(rootDir);
		else mRootDir = new File("/mnt/");

		mMainView = new HNKImageBrowserView(this, 3);
		mMainView.setCachingRoot(CACHING_PATH);
		boolean multiSelection = getIntent().getBooleanExtra(OPTION_MULTI_SELECTABLE, false);
		// Multi mode allows multiple selections. In single mode, tapping an image finishes with it.
		mMainView.setSelectionMode(multiSelection ? HNKImageBrowserView.SELECTION_MODE_MULTI : HNKImageBrowserView.SELECTION_MODE_SINGLE);
		mScrollViewContainer = (LinearLayout) findViewById(R.id.layout_scrollview_container);
		mScrollViewContainer.addView(mMainView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// On first creation mRootComponents is empty, so this reads the file cache and starts a
		// fresh scan.
		loadDirectoryList(true);
		
		boolean adShow = getIntent().getBooleanExtra( INPUT_AD_ENABLE, false);
		if (adShow)
		{
			LinearLayout adLayout = (LinearLayout)findViewById(R.id.layout_ad);
			adLayout.removeAllViews();
			
			// Only one kind of banner is ever created, which is why the lifecycle methods use
			// if/else between the two fields.
			if (HNKAdManager.USE_IGAWORKS_BANNER)
			{
				mBannerAdIgaw = new HNKAdBannerViewIgaw(this, HNKAdManager.ID_IGAWORKS_BANNER);
				adLayout.addView(mBannerAdIgaw, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			else
			{
				mBannerAd = new HNKAdBannerView(this);
				adLayout.addView(mBannerAd, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
		}

	}

	@Override
	protected void onResume() {
		// The .nomedia file also makes traverseImageDirectory skip this folder, so the cache never
		// lists itself.
		if (!CACHING_PATH.exists()) {
			CACHING_PATH.mkdirs();
			try { new File(CACHING_PATH, ".nomedia").createNewFile(); } catch (IOException e) { e.printStackTrace(); }
		}
		if (mMainView != null) {
			// Posted to the view's queue so the rebuild runs on the UI thread after onResume
			// returns, undoing the destroy done in onPause.
			mMainView.post(new Runnable() {
				@Override
				public void run() {
					mMainView.initViews(HNKImageBrowserActivity.this, 1.0f);
					mMainView.initComponents(mMainView.getComponentCount(), false);
					mMainView.updateVisibleRows(0);
				}
			});
		}
		if (mBannerAdIgaw != null) mBannerAdIgaw.resume();
		else if (mBannerAd != null) mBannerAd.reloadAd();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Tears down the grid's views; onResume's posted runnable rebuilds them from the current
		// component count.
		mMainView.destroy();
		if (mBannerAdIgaw != null) mBannerAdIgaw.pause();
		else if (mBannerAd != null) mBannerAd.pause();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves multi-select mode, then leaves a directory for the root list, and only
		// at the root closes the activity. From inside a folder, one press shows the root list and
		// the next finishes.
		if (mMainView.getSelectionMode() == HNKImageBrowserView.SELECTION_MODE_MULTI) {
			mMainView.setSelectionMode(HNKImageBrowserView.SELECTION_MODE_SINGLE);
		} else if (mCurRootDir != null && mCurRootDir.getPath().equals(mRootDir.getPath())) {
			super.onBackPressed();
		} else { loadDirectoryList(true); }
	}

	private void loadDirectoryList(boolean useCache) {
		mMainView.clearImageComponents();
		if (mBtnOk != null) mBtnOk.setVisibility(View.INVISIBLE);

		// Memory path: each component is unselected so earlier picks do not carry over into the
		// fresh root view.
		if (useCache && mRootComponents.size() > 0) {
			synchronized (mRootComponents) {
			for (HNKImageBrowserView.ImageComponent comp : mRootComponents) {
				comp.unselectComponent();
				mMainView.addComponent(comp);
			}
			}
			mMainView.initComponents(mRootComponents.size(), true);
			mMainView.updateVisibleRows(0);
			mMainView.scrollTo(0, 0);
			// Marks the root level as shown; onBackPressed and the scan thread compare its path
			// with mRootDir.
			mCurRootDir = new File(mRootDir, "");
		} else {
			synchronized (mRootComponents) { mRootComponents.clear(); }
			// load cache
			final File cache = new File(CACHING_PATH, ".dirs");
			// The file holds line pairs, a directory path followed by its preview path. A pair is
			// dropped when either file no longer exists.
			if (useCache && cache.exists()) {
				BufferedReader br = null;
				try {
					FileReader fr = new FileReader(cache);
					br = new BufferedReader(fr);
					ArrayList<HNKImageBrowserView.ImageComponent> components = new ArrayList<HNKImageBrowserView.ImageComponent>();
					String line = null;
					while ((line = br.readLine()) != null) {
						String filePath = new String(line);
						String previewPath = new String(br.readLine());
						File file = new File(filePath);
						File preview = new File(previewPath);
						if (file.exists() && preview.exists()) {
							// For a directory, the preview is replaced by its newest current
							// image. If it has none, the cached preview path is kept.
							if (file.isDirectory()) {
								FilenameFilter ff = new FilenameFilter() {
									@Override
									public boolean accept(File dir, String filename) {
										String name = filename.toLowerCase(Locale.ENGLISH);
										return (name.endsWith(".jpg") || name.endsWith(".png"));
									}
								};
								File[] fileList = file.listFiles(ff);
								Arrays.sort(fileList, new Comparator() {
									@Override
									public int compare(Object o1, Object o2) {
										// Sorts by lastModified, newest first, so index 0 is the
										// latest image; times 300, 100, 200 become 300, 200, 100.
										return (((File)o1).lastModified() > ((File)o2).lastModified()? -1:
												(((File)o1).lastModified() < ((File)o2).lastModified()? 1: 0));
									}
								});

								if (0 < fileList.length) preview = fileList[0];
							}
							final File f = file;
							HNKImageBrowserView.ImageComponent comp = new HNKImageBrowserView.ImageComponent(file, file.getName());
							comp.setOnClickedListener(new Runnable() {
								@Override
								public void run() {
									loadImageList(f);
								}
							});
							comp.mPreviewPath = preview.getPath();
							components.add(comp);
						}
					}
					br.close();
					synchronized (mRootComponents) {
					for (HNKImageBrowserView.ImageComponent comp : components) {
						mRootComponents.add(comp);
						mMainView.addComponent(comp);
					}
					}
					final int compSize = components.size();
					// Called from onCreate or onBackPressed on the UI thread, so this runnable
					// runs at once rather than being queued.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMainView.initComponents(compSize, true);
							mMainView.updateVisibleRows(0);
						}
					});
				} catch (Exception e1) { e1.printStackTrace(); }
				finally {
					if (br != null) try { br.close(); } catch (IOException e2) { e2.printStackTrace(); }
				}
			}
			// caching
			new Thread(new Runnable() {
				@Override
				public void run() {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							ArrayList<HNKImageBrowserView.ImageComponent> components = new ArrayList<HNKImageBrowserView.ImageComponent>();
							BufferedWriter bw = null;
							try {
								traverseImageDirectory(mRootDir, components);
								ArrayList<HNKImageBrowserView.ImageComponent> sorted = new ArrayList<HNKImageBrowserView.ImageComponent>();
								// Insertion sort by total entry count (all files, not only
								// images), largest first. An equal count is placed before the
								// existing entry, so counts 5a, 9, 5b end as 9, 5b, 5a.
								for (int i = 0; i < components.size(); i++) {
									if (sorted.size() != 0) {
										boolean added = false;
										for (int j = 0; j < sorted.size(); j++) {
											if (components.get(i).mFilePath.listFiles().length >=
												sorted.get(j).mFilePath.listFiles().length) {
												sorted.add(j, components.get(i)); added = true; break;
											}
										}
										if (!added) sorted.add(components.get(i));
									} else sorted.add(components.get(i));
								}
								
								File cacheTmp = new File(CACHING_PATH, ".dirs_tmp");
								FileWriter fw = new FileWriter(cacheTmp);
								bw = new BufferedWriter(fw);
								for (HNKImageBrowserView.ImageComponent comp : sorted) {
									// Deduplicates by path against mRootComponents, which may
									// already hold entries from the cache file. New directories
									// reach the view only while the root level is shown, but every
									// sorted entry is written to the temp file.
									synchronized (mRootComponents) {
									boolean hasSame = false;
									for (HNKImageBrowserView.ImageComponent extComp : mRootComponents) {
										if (comp.mFilePath.getPath().equals(extComp.mFilePath.getPath())) {
											hasSame = true; break;
										}
									}
									if (!hasSame) {
										mRootComponents.add(comp);
										if (mCurRootDir.getPath().equals(mRootDir.getPath())) {
											mMainView.addComponent(comp);
										}
									}
									}
									bw.write(comp.mFilePath.getPath() + "\n");
									bw.write(comp.mPreviewPath + "\n");
								}
								bw.close(); fw.close();
								
								// Refreshes the grid only while the user is still at the root;
								// inside a directory the merged entries appear on the next return
								// to the root.
								if (mCurRootDir.getPath().equals(mRootDir.getPath())) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mMainView.initComponents(mMainView.getComponentCount(), true);
											mMainView.updateVisibleRows(0);
										}
									});
								}
								
								// The cache is written to .dirs_tmp and copied over .dirs only at
								// the end, so a scan that throws earlier leaves the old cache in
								// place.
								HNKUtils.delete(cache);
								HNKUtils.copy(cacheTmp, cache);
								HNKUtils.delete(cacheTmp);
							} catch (Exception e) { e.printStackTrace(); }
							finally {
								if (bw != null) try { bw.close(); } catch (IOException e2) { e2.printStackTrace(); }
							}
						}
					});
					t.start();
				}
			}).start();
			// Set at once on the calling thread, so the scan thread treats the root as shown
			// unless the user opens a directory first.
			mCurRootDir = new File(mRootDir, "");
		}
	}

	private void loadImageList(final File dir) {
		// Returns without changing the view when dir is null, missing or not a directory.
		if (dir == null || dir.exists() == false || dir.isDirectory() == false) return;
		mMainView.clearSelection();
		mMainView.scrollTo(0, 0);
		mMainView.clearImageComponents();
		// load image list under image directory
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Keeps only names ending in .jpg or .png. A subdirectory therefore appears only
				// if its name has such an ending, and the click handler below then opens it.
				File[] child = dir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						String file = filename.toLowerCase(Locale.ENGLISH);
						return (file.endsWith(".jpg") || file.endsWith(".png"));
					}
				});
				// listFiles returns null on an I/O error; the null checks then leave an empty
				// grid.
				if (child != null) {
					Arrays.sort(child, new Comparator<File>() {
						@Override
						public int compare(File lhs, File rhs) {
							return (lhs.lastModified() > rhs.lastModified()? -1:
								lhs.lastModified() < rhs.lastModified()? 1: 0);
						}
					});
				}
				// Cleared again on the worker right before adding, so the grid holds only this
				// directory's files from this point on.
				mMainView.clearImageComponents();
				for (int i=0; child != null && i<child.length; i++) {
					final File f = child[i];
					HNKImageBrowserView.ImageComponent component = new HNKImageBrowserView.ImageComponent(f, null);
					component.setOnClickedListener(new Runnable() {
						@Override
						public void run() {
							if (f.isDirectory()) loadImageList(f);
							else if (mMainView.getSelectionMode() == HNKImageBrowserView.SELECTION_MODE_SINGLE) {
								finishSelection(mMainView.getSelectedComponents());
							}
						}
					});
					mMainView.addComponent(component);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mMainView.initComponents(mMainView.getComponentCount(), true);
						mMainView.updateVisibleRows(0);
					}
				});
			}
		});
		t.start();

		// Set on the calling thread before the worker has listed anything.
		mCurRootDir = new File(dir, "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both ad views are destroyed and released, so a later call finds the fields null.
		if (mBannerAdIgaw != null) mBannerAdIgaw.destroy();
		if (mBannerAd != null) mBannerAd.destroy();
		mBannerAdIgaw = null;
		mBannerAd = null;
	}

	private void traverseImageDirectory(final File root, ArrayList<HNKImageBrowserView.ImageComponent> dirs) throws Exception {
		// Hidden, missing and non-directory paths are skipped. A folder with .nomedia is skipped
		// together with its whole subtree, because the return comes before the recursion.
		if (root == null || !root.exists() || !root.isDirectory()
				|| root.isHidden() || dirs == null) return;
		
		if (new File(root, ".nomedia").exists()) return;
		HNKImageBrowserView.ImageComponent comp = new HNKImageBrowserView.ImageComponent(root, root.getName());
		comp.setOnClickedListener(new Runnable() {
			@Override
			public void run() {
				loadImageList(root);
			}
		});

		File[] child = root.listFiles();
		boolean hasImage = false;
		for (int i=0; child != null && i<child.length; i++) {
			File f = child[i];
			String filename = f.getName().toLowerCase(Locale.ENGLISH);
			if (filename.endsWith(".jpg") || filename.endsWith(".png")) {
				// get the newest image
				Arrays.sort(child, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						return (((File)o1).lastModified() > ((File)o2).lastModified()? -1:
								(((File)o1).lastModified() < ((File)o2).lastModified()? 1: 0));
					}
				});
				for (File imgFile : child) {
					String fileName = imgFile.getName().toLowerCase(Locale.ENGLISH);
					if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
						comp.mPreviewPath = imgFile.getPath();
						hasImage = true;
						break;
					}
				}
				if (hasImage) break;
			}
		}
		// A folder with no direct images is left out, but its subdirectories are still scanned.
		if (hasImage) dirs.add(comp);

		for (int i=0; child != null && i<child.length; i++) {
			File f = child[i];
			if (f.isDirectory()) {
				// An exception in one subdirectory is only printed, so the scan goes on with its
				// siblings.
				try { traverseImageDirectory(f, dirs); } catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void finishSelection(ArrayList<HNKImageBrowserView.ImageComponent> selectedImages) {
		// More than one image returns newline-joined mPreviewPath values in RETURN_FILE_LIST.
		// Exactly one returns a Uri from HNKUtils as the result data. With none, no result is set
		// and the activity stays open.
		if (selectedImages.size() > 1) {
			StringBuffer fileList = new StringBuffer();
			for (HNKImageBrowserView.ImageComponent comp : selectedImages) {
				fileList.append(comp.mPreviewPath + "\n");
			}
			final Intent i = new Intent();
			i.putExtra(RETURN_FILE_LIST, fileList.toString());
			setResult(RESULT_OK, i);
			finish();
		} else if (selectedImages.size() == 1) {
			// 단일
			String filePath = selectedImages.get(0).mPreviewPath;
			Uri uri = HNKUtils.getImageUriFromFile(HNKImageBrowserActivity.this, new File(filePath));
			Intent i = new Intent();
			i.setData(uri);
			setResult(RESULT_OK, i);
			finish();
		}
		// Runs in every case, including the empty selection that does not finish.
		mMainView.destroy();
	}

}
