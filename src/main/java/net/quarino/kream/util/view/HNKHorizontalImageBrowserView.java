/*
 * Shows a horizontally scrolling strip of image thumbnails for a list of ImageComponents, reusing
 * a fixed pool of ImageSlot cells laid out in columns. initViews must run first: it sizes each
 * cell from the view height and a ratio, builds the column container and creates enough slots to
 * cover the view width plus two spare columns. As the scroll position changes, updateVisibleCols
 * moves any column that has left one edge over to the other edge and gives its slots the
 * components for that new position. Each slot loads its thumbnail on its own worker thread: the
 * component writes a downscaled PNG into a cache directory, the slot draws that PNG into a reused
 * bitmap, and then fades the image in on the UI thread. Selection flags live on the components,
 * and the overlays are redrawn by reloading the columns in place.
 */
package net.quarino.kream.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.R;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.transform.HNKHorizontalScrollView;
import net.quarino.kream.util.transform.HNKTransformerWrapper;

public class HNKHorizontalImageBrowserView extends
		HNKHorizontalScrollView {

	/**
	 * One entry in the strip: a local file or a URL, plus a title, a selection flag, click
	 * callbacks and an optional custom cover view.
	 */
	public static class ImageComponent {
		public static final int SOURCE_TYPE_FILE = 1;
		public static final int SOURCE_TYPE_URL = 2;

		/**
		 * Decides how isPreviewValid and buildPreview treat mPreviewPath.
		 */
		private int mSourceType = SOURCE_TYPE_FILE;
		public File mFilePath;
		/**
		 * Holds the file path for file sources. For URL sources it holds the URL until
		 * buildPreview downloads it, and then the local cache path.
		 */
		public String mPreviewPath;
		String mTitle;
		public boolean mSelected = false; 
		private Runnable mOnClickedListener;
		private Runnable mOnLongClickedListener;
		
		private View mCustomCover;
		
		public ImageComponent(File f, String title) {
			this.mFilePath = f;
			// Dereferences the file, so a null file throws NullPointerException here.
			mPreviewPath = mFilePath.getPath();
			this.mTitle = title;
			mSourceType = SOURCE_TYPE_FILE;
		}

		/**
		 * mFilePath stays null for URL components.
		 */
		public ImageComponent(String url, String title) {
			this.mTitle = title;
			mPreviewPath = url;
			mSourceType = SOURCE_TYPE_URL;
		}
		
		public int getSourceType() {
			return mSourceType;
		}
		
		public void setOnClickedListener(Runnable listener) {
			mOnClickedListener = listener;
		}
		
		public void setOnLongClickedListener(Runnable listener) {
			mOnLongClickedListener = listener;
		}

		/**
		 * A file source needs its file to exist. A URL source only needs a non-null string, and
		 * nothing here checks the network.
		 */
		public boolean isPreviewValid() {
			if (mSourceType == SOURCE_TYPE_FILE) {
				if (mPreviewPath != null) {
					File previewFile = new File(mPreviewPath);
					if (previewFile.exists()) {
						return true;
					}
				}
			} else if (mSourceType == SOURCE_TYPE_URL) {
				if (mPreviewPath != null) {
					return true;
				}
			}
			return false;
		}
		
		public void unselectComponent() {
			mSelected = false;
		}
		
		public void selectComponent() {
			mSelected = true;
		}
		
		public boolean isSelected() {
			return mSelected;
		}
		
		public void setCustomCover(View customCover) {
			mCustomCover = customCover;
		}
		
		/**
		 * Returns the cache file name relative to cachingRoot, or null when the preview is
		 * invalid. The name encodes the target size and an MD5 of the path, so a different size
		 * gets its own entry; for files the modification time is hashed too, so an edited file
		 * gets a new entry. Example: a 100x100 cell gives ".100_100_<hash>.png". Does blocking
		 * network and disk I/O, so it is called from a slot's worker thread.
		 */
		public String buildPreview(int componentWidth, int componentHeight, File cachingRoot) {
		    String cacheName = null;
		    if (isPreviewValid()) {
		        cacheName = "";
		        if (mSourceType == SOURCE_TYPE_FILE) {
		            File previewFile = new File(mPreviewPath);
		            cacheName = "." + componentWidth + "_" + componentHeight + "_"  + 
		                    HNKUtils.getMD5Hash(previewFile.getPath() + previewFile.lastModified() + "HNKImageBrowser")
		                    + ".png";
		        } else if (mSourceType == SOURCE_TYPE_URL) {
		            cacheName = "." + componentWidth + "_" + componentHeight + "_"  + 
		                    HNKUtils.getMD5Hash(mPreviewPath + "HNKImageBrowser")
		                    + ".png";
		        }
		        
		        File cacheFile = new File(cachingRoot, cacheName);
		        // An existing cache file is reused as is, and its name is returned without
		        // rebuilding.
		        if (!cacheFile.exists()) {
	                // For URLs, the raw bytes are first downloaded into cacheFile, with 2000 ms
	                // connect and read timeouts, and that file then serves as the decode source.
	                if (mSourceType == SOURCE_TYPE_URL) {
	                    HttpURLConnection c = null;
	                    FileOutputStream fos = null;
	                    InputStream in = null;
	                    try {
	                        URL url = new URL(mPreviewPath);

	                        c = (HttpURLConnection) url.openConnection();
	                        c.setConnectTimeout(2000);
	                        c.setReadTimeout(2000);
	                        c.setRequestMethod("GET");
	                        c.setDoOutput(false);
	                        c.connect();

	                        if (!cacheFile.exists()) {
	                            cacheFile.createNewFile();
	                        }
	                        
	                        fos = new FileOutputStream(cacheFile);
	                        
	                        in = c.getInputStream();
	                        BufferedInputStream bis = 
	                                new BufferedInputStream(in);
	                        BufferedOutputStream bos = 
	                                new BufferedOutputStream(fos);
	                        byte[] buffer = new byte[1024];
	                        int len1 = 0;
	                        while ((len1 = bis.read(buffer)) > 0) {
	                            bos.write(buffer, 0, len1);
	                        }
	                        bos.flush();
	                        bos.close();
	                        bis.close();
	                        in.close();
	                        fos.close();
	                        
	                        // Points the decode below at the downloaded local copy instead of the
	                        // URL.
	                        mPreviewPath = cacheFile.getPath();
	                    } catch (Exception e) {
	                        // Removes a partial download, so the cache check fails again and the
	                        // next call retries.
	                        cacheFile.delete();
	                    } finally {
	                        try {
	                            if (in != null) in.close();
	                            if (fos != null) fos.close();
	                        } catch (Exception e) {
	                        }
	                        if (c != null) c.disconnect();
	                    }
	                }
	                    
	                // The size argument is the byte count of one ARGB_8888 bitmap at cell size,
	                // e.g. 100x100 gives 40,000.
	                Bitmap bm = HNKBitmapManager.decodeFile(mPreviewPath,componentWidth * componentHeight * 4);
	                if (bm != null) {
	                    FileOutputStream fos = null;
	                    BufferedOutputStream bos = null;
	                    
	                    try {
	                        // Writes to the same cacheFile, so for URL sources the full download
	                        // is overwritten by the encoded thumbnail.
	                        fos = new FileOutputStream(cacheFile);
	                        bos = new BufferedOutputStream(fos);
	                    } catch (FileNotFoundException e) {
	                        e.printStackTrace();
	                    }
	                    // PNG is lossless, so the quality value does not reduce the image.
	                    if (bos != null) bm.compress(Bitmap.CompressFormat.PNG, 50, bos);
	                    try {
	                        bos.close();
	                        fos.close();
	                    } catch (Exception e) {
	                    }
	                    
	                    // Only the encoded file is kept; the decoded bitmap is released at once.
	                    HNKBitmapManager.recycle(bm);
	                }		            
		        }
		        
		    }
            return cacheName;
		}		

	}

	/**
	 * Single mode keeps at most one selected component after a click; multi mode toggles each one
	 * independently.
	 */
	public static final int SELECTION_MODE_SINGLE = 1;
	public static final int SELECTION_MODE_MULTI = 2;
	/**
	 * Default thumbnail cache under external storage; the constructor applies it through
	 * setCachingRoot.
	 */
	private static final File DEFAULT_CACHE_ROOT = new File(
			Environment.getExternalStorageDirectory().getPath() + "/.mave/BrowserCache/");
	private static final int NUM_COMP_PER_ROW = 1;
	/**
	 * Number of slots stacked vertically in each column; set by the constructor.
	 */
	private int mNumCompPerCol = NUM_COMP_PER_ROW;

	private OnScrollChangedCallback mOnScrollChanged;

	/**
	 * Columns are placed inside this FrameLayout by leftMargin, so moving a column only changes
	 * its margin and tag.
	 */
	private FrameLayout mColContainer = null;
	/**
	 * Column that receives new slots until it holds mNumCompPerCol of them.
	 */
	private LinearLayout mLastCol = null;
	/**
	 * Slots in creation order, filled column by column, so slot mNumCompPerCol*i+j is row j of
	 * child column i.
	 */
	private ArrayList<ImageSlot> mImageSlots = new ArrayList<ImageSlot>();
	private ArrayList<ImageComponent> mImageComponents = new ArrayList<ImageComponent>();
	/**
	 * Placeholder sizes; initViews replaces both from the view height and the ratio.
	 */
	private int mComponentSizeWidth = 100;
	private int mComponentSizeHeight = 100;
	private int mVisibleComponentCount = 0;
	private boolean mViewInitialized = false;
	protected int mSelectionMode = SELECTION_MODE_SINGLE;
	protected boolean mOptionMultiSelectable = false;
	private File mCachingRoot = null;
	private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER_CROP;	
	/**
	 * Shared by every slot, so only one decode-and-draw runs at a time across the whole strip.
	 */
	private Object mFileLoadingLock = new Object();
	
	public void setScaleType(ImageView.ScaleType scaleType) {
		mScaleType = scaleType;
	}
	
	/**
	 * Adds one slot. The existing count is the full columns times mNumCompPerCol plus the last
	 * column's children. Example with 2 per column: 3 existing slots give 3 % 2 = 1, so the slot
	 * joins the last column; 4 give 0, so a new column with tag 2 is placed at leftMargin 2 *
	 * width.
	 */
	private synchronized void createImageSlots() {
		int numComponent = 0;
		if (mColContainer.getChildCount() > 0) {
			numComponent = (mColContainer.getChildCount() - 1) * mNumCompPerCol  + 
					((ViewGroup)mColContainer.getChildAt(mColContainer.getChildCount() - 1)).getChildCount();
		}
		
		LayoutInflater li = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		FrameLayout slotView = (FrameLayout) li.inflate(
				R.layout.layout_ui_image_browser_component, null);	
		
		ImageSlot slot = new ImageSlot(slotView);
		mImageSlots.add(slot);
		
		if (mLastCol != null && (numComponent % mNumCompPerCol) != 0) {
			// add component to last column
			mLastCol.addView(slotView, mComponentSizeWidth, mComponentSizeHeight);
		} else {
			// initialize new column and add the component
			mLastCol = new LinearLayout(getContext());
			mLastCol.setOrientation(LinearLayout.VERTICAL);
			// The tag is the column's logical index in the component grid; updateVisibleCols reads
			// and rewrites it.
			mLastCol.setTag(mColContainer.getChildCount());
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					mComponentSizeWidth, FrameLayout.LayoutParams.FILL_PARENT);
			flp.gravity = Gravity.LEFT | Gravity.TOP;
			flp.leftMargin = mComponentSizeWidth * mColContainer.getChildCount();
			mColContainer.addView(mLastCol, flp);
			mLastCol.addView(slotView, mComponentSizeWidth, mComponentSizeHeight);
		}
	}
	
	/**
	 * In single mode the clear runs before the toggle, so clicking an already selected item
	 * unselects it and then selects it again, leaving exactly that component selected.
	 */
	private void handleSelection(ImageComponent component) {
		if (mSelectionMode == SELECTION_MODE_SINGLE) {
			clearSelection();
			toggleSelection(component);
		} else if (mSelectionMode == SELECTION_MODE_MULTI) {
			toggleSelection(component);
		}
	}
	
	private void toggleSelection(ImageComponent comp) {
		if (comp != null) {
			if (comp.isSelected()) {
				unselectImage(comp);
			} else {
				selectImage(comp);
			}
		}
	}
	
	/**
	 * Reloading with dx 0 keeps the same components in each slot and only refreshes the selection
	 * overlays.
	 */
	private void selectImage(ImageComponent comp) {
		if (mSelectionMode == SELECTION_MODE_SINGLE) {
			clearSelection();	
		}
		
		if (comp != null) {
			comp.selectComponent();
			updateVisibleCols(0);
			
			for (ImageComponent component : mImageComponents) {
				if (component.isSelected()) {
					{
					}					
				}				
			}
		}

	}
	
	/**
	 * Refreshes every visible overlay after clearing all flags.
	 */
	public void clearSelection() {
		for (ImageComponent component : mImageComponents) {
			component.unselectComponent();
		}
		updateVisibleCols(0);
	}
	
	private void unselectImage(ImageComponent comp) {
		if (comp != null) {
			comp.unselectComponent();
			updateVisibleCols(0);
			
			for (ImageComponent component : mImageComponents) {
				if (component.isSelected()) {
					{
					}					
				}				
			}
		}
	}
	
	/**
	 * Returns a new list in component order; an empty list means nothing is selected.
	 */
	public ArrayList<ImageComponent> getSelectedComponents() {
		ArrayList<ImageComponent> selectedImage = new ArrayList<ImageComponent>();
		for (ImageComponent comp : mImageComponents) {
			if (comp.isSelected()) {
				selectedImage.add(comp);
			}
		}
		return selectedImage;
	}
	
	/**
	 * Switching to single mode redraws but keeps any existing multiple selection.
	 */
	public void setSelectionMode(int selectionMode) {
		mSelectionMode = selectionMode;
		if (mSelectionMode == SELECTION_MODE_SINGLE) {
			updateVisibleCols(0);
		}
	}
	
	public int getSelectionMode() {
		return mSelectionMode;
	}
	
	/**
	 * One recycled thumbnail cell. It owns a reused bitmap that it draws into, and a worker thread
	 * that runs the queued jobs one at a time in order.
	 */
	public class ImageSlot {
		public View mView;
		public ImageView mImageView;
		public TextView mTextView;
		public View mSelectedView;
		/**
		 * Current assignment; the loading job reads it when it runs, not when it is queued.
		 */
		public ImageComponent mLoadedComponent;
		public LinearLayout mCustomViewContainer;
		
		public Bitmap mBitmap = null;
		public Canvas mBitmapCanvas = null;
		/**
		 * Also the monitor for wait and notify between loadComponent, destroy and the worker.
		 */
		private Queue<Runnable> mJobQueue = new LinkedList<Runnable>();
		private Thread mJobThread;
		private boolean mDestroyed = false;
		
		private Paint mOverwritePaint = null;
		
		Runnable mCacheLoadingRunnable = null;
		Runnable mApplyRunnable = null;
		Runnable mWaitRunnable = null;
		
		public ImageSlot(View container) {			
			mView = container;
			
			// Sets a hardware layer on the whole browser view, not on this slot, and repeats for
			// every slot created.
			if (HNKTransformerWrapper.isHigherAPI()) {				
				HNKHorizontalImageBrowserView.this.setLayerType(View.LAYER_TYPE_HARDWARE,null);
			}
			
			mView.findViewById(R.id.layout_component).setBackgroundColor(Color.TRANSPARENT);
			mImageView = (ImageView) mView.findViewById(R.id.img_preview);
			mTextView = (TextView) mView.findViewById(R.id.txt_name);
			mSelectedView = mView.findViewById(R.id.bg_selection);
			mCustomViewContainer = (LinearLayout) mView.findViewById(R.id.layout_custom_view_container);
			
			// Waits under the queue lock while the queue is empty and checks again after waking,
			// since a wake-up can find the queue still empty. It polls one job and runs it after
			// leaving the lock, so loadComponent can enqueue meanwhile.
			mJobThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						Runnable job;
						synchronized (mJobQueue) {
						if (mJobQueue.size() == 0) {
							// Stops once destroyed and drained, so the final job from destroy
							// still runs.
							if (mDestroyed) break;
							try {
								synchronized (mJobQueue) {
									mJobQueue.wait();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						if (mJobQueue.size() == 0) {
							continue;
						}
						
						job = mJobQueue.poll();
						}
						// Runs outside the lock so a long decode does not block new jobs being
						// queued.
						if (job != null) job.run();
					}
				}
			});
			mJobThread.start();
		}
		
		/**
		 * Returns true only when load jobs were queued; the caller then hides the image until the
		 * apply job fades it in. It returns false for null, for the component already loaded, and
		 * for an invalid preview.
		 */
		public boolean loadComponent(final ImageComponent component, final long sleepTime) {
			if (component == null) return false;
			// Because of this early return, reloading columns in place only refreshes the overlays
			// of slots whose component has not changed.
			if (component == mLoadedComponent) return false;
			if (mImageView == null) return false;
			
			// A custom cover takes precedence over the title. It is detached from its previous
			// parent first, because a view can have only one parent.
			if (component.mCustomCover != null) {
				mTextView.setVisibility(View.GONE);
				mCustomViewContainer.setVisibility(View.VISIBLE);
				mCustomViewContainer.removeAllViews();
				if (component.mCustomCover.getParent() != null) {
					((LinearLayout)component.mCustomCover.getParent()).removeView(component.mCustomCover);
				}
				mCustomViewContainer.addView(component.mCustomCover, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			} else if (component.mTitle != null && mTextView != null) {
				mTextView.setVisibility(View.VISIBLE);
				mTextView.setText(component.mTitle);
				mCustomViewContainer.setVisibility(View.GONE);
			} else {
				mTextView.setVisibility(View.GONE);
				mCustomViewContainer.setVisibility(View.GONE);
			}
			
			// Listeners are replaced on each load so that they act on the newly assigned
			// component.
			mImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleSelection(component);
					mImageView.invalidate();
					if (component.mOnClickedListener != null) {
						component.mOnClickedListener.run();
					}
				}
			});
			
			// Runs the callback first, then selects in single mode only; returning true keeps the
			// click listener from firing as well.
			mImageView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (component.mOnLongClickedListener != null) {
						component.mOnLongClickedListener.run();
					} 
						
					if (mSelectionMode == SELECTION_MODE_SINGLE) {
						handleSelection(component);
					}
					return true;
				}
			});
			
			// Set before the validity check, so an invalid component still counts as loaded and is
			// not reloaded.
			mLoadedComponent = component;
			
			// Erases the old thumbnail to transparent so the previous component's image does not
			// remain visible.
			if (!component.isPreviewValid()) {
				if (mBitmap != null) mBitmap.eraseColor(0);
				return false;
			}
			
			// Created once per slot at cell size. SRC mode replaces pixels, alpha included,
			// instead of blending over the previous thumbnail.
			if (mBitmap == null) {
				mBitmap = HNKBitmapManager.createBitmap(mComponentSizeWidth, mComponentSizeHeight, Bitmap.Config.ARGB_8888);
				mBitmapCanvas = new Canvas(mBitmap);
				mImageView.setImageBitmap(mBitmap);
				mOverwritePaint = new Paint();
				mOverwritePaint.setFilterBitmap(true);
				mOverwritePaint.setDither(true);
				mOverwritePaint.setAntiAlias(true);
				mOverwritePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			}
			
			// Created once and reused. Because it reads mLoadedComponent when it runs, a job
			// started after a reassignment loads the newest component.
			if (mCacheLoadingRunnable == null) {
				mCacheLoadingRunnable = new Runnable() {
					@Override
					public void run() {						
						final ImageComponent loadedComponent = mLoadedComponent;
						if (mCachingRoot == null || loadedComponent == null) return;						
						String cacheFileName = loadedComponent.buildPreview(mComponentSizeWidth, mComponentSizeHeight, mCachingRoot);
						
						if (cacheFileName == null) return;
						File cacheFile = new File(mCachingRoot, cacheFileName);
						
						// Holds the shared lock across the decode, the draw and the pause below.
						synchronized (mFileLoadingLock) {							
							Bitmap bm = BitmapFactory.decodeFile(cacheFile.getPath());
					        
							if (bm != null) {								
								float imgWidth = bm.getWidth();
								float imgHeight = bm.getHeight();
								
								// Center crop takes a square from the middle of the longer side
								// and scales it into the whole canvas. Example: 300x200 gives src
								// 50..250 across and 0..200 down.
								if (mScaleType == ImageView.ScaleType.CENTER_CROP) {									
									if (imgWidth > imgHeight) {
										Rect src = new Rect();
										src.left = (int) ((imgWidth - imgHeight) * 0.5f);
										src.top = 0;
										src.right = (int) (src.left + imgHeight);
										src.bottom = (int) imgHeight;
									
										mBitmapCanvas.drawBitmap(bm, src, 
													new Rect(0, 0, mBitmapCanvas.getWidth(), mBitmapCanvas.getHeight()), 
													mOverwritePaint);
									} else {
										Rect src = new Rect();
										src.left = 0;
										src.top = (int) ((imgHeight - imgWidth) * 0.5f);
										src.right = (int) imgWidth;
										src.bottom = (int) (src.top + imgWidth);
										
										mBitmapCanvas.drawBitmap(bm, src, 
												new Rect(0, 0, mBitmapCanvas.getWidth(), mBitmapCanvas.getHeight()), 
												mOverwritePaint);
									}
								} else if (mScaleType == ImageView.ScaleType.FIT_XY) {
									Rect src = new Rect();
									src.left = 0;
									src.top = 0;
									src.right = (int) imgWidth;
									src.bottom = (int) imgHeight;

									mBitmapCanvas.drawBitmap(bm, src, 
												new Rect(0, 0, mBitmapCanvas.getWidth(), mBitmapCanvas.getHeight()), 
												mOverwritePaint);
								}
								
								HNKBitmapManager.recycle(bm);
							}
							
							try {
								// Pauses 20 to 99 ms while still holding the shared lock, which
								// spaces out loads across slots.
								Thread.sleep(20 + (int)(Math.random() * 80));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				};
			} 
			
			final ImageComponent curComp = component;
			
			// Hops to the UI thread, shows the image and fades it in over 250 ms, but only if the
			// slot still holds the component this job was made for.
			mApplyRunnable = new Runnable() {
				@Override
				public void run() {	
					post(new Runnable() {
						@Override
						public void run() {	
							mImageView.setVisibility(View.VISIBLE);
							mImageView.postInvalidate();
                            if (curComp == mLoadedComponent) {
                                AnimationSet anim = new AnimationSet(true);
                                anim.setInterpolator(new LinearInterpolator());			                        
                                Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                                alphaAnim.setDuration(250);
                                anim.addAnimation(alphaAnim);
                                mImageView.setAnimation(anim);
                            }							            								
						}
					});
				}
			};
			
			synchronized (mJobQueue) {
			// Drops pending jobs for an earlier component; a job that is already running still
			// finishes.
			mJobQueue.clear();
			if (sleepTime > 0) {
				// Delays the load, but any notify on the queue, such as one from a newer
				// loadComponent, ends the wait early.
				mWaitRunnable = new Runnable() {
					@Override
					public void run() {
						try {
							synchronized (mJobQueue) {
								mJobQueue.wait(sleepTime);
							}
						} catch (Exception e) {
						}
					}
				};
				
				mJobQueue.add(mWaitRunnable);
			}
						

			// Order matters: the optional wait, then the draw, then the fade-in that reveals the
			// drawn bitmap.
			mJobQueue.add(mCacheLoadingRunnable);	
			mJobQueue.add(mApplyRunnable);			
			
			synchronized (mJobQueue) {
				mJobQueue.notify();	
			}
			}
			
			return true;
		}
		
		/**
		 * Replaces pending jobs with one final job and sets mDestroyed, so the worker exits once
		 * that job has run. The job detaches the bitmap on the UI thread, waits for that step if
		 * the drawable is still set, and then recycles the bitmap.
		 */
		private void destroy() {
			synchronized (mJobQueue) {
			mJobQueue.clear();
			mJobQueue.add(new Runnable() {
				@Override
				public void run() {
						
					post(new Runnable() {
						@Override
						public void run() {
							mImageView.setImageBitmap(null);
							synchronized (mJobQueue) {
								mJobQueue.notify();
							}
						}
					});
					
					try {
						synchronized (mJobQueue) {
							if (mImageView.getDrawable() != null) {
								mJobQueue.wait();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
					
					if (mBitmap != null && !mBitmap.isRecycled()) {
						HNKBitmapManager.recycle(mBitmap);
						mBitmap = null;
					}
						
				}
			});
			
			mDestroyed = true;
			
			synchronized (mJobQueue) {
				mJobQueue.notify();	
			}
			}
		}
	}

	/**
	 * width sets how many columns are pooled; height becomes the cell height in initViews.
	 */
	public HNKHorizontalImageBrowserView(Context context, int numCompPerCol, int width, int height) {
		super(context);
		
		mNumCompPerCol = numCompPerCol;
		mWidth = width;
		mHeight = height;
		
		setCachingRoot(DEFAULT_CACHE_ROOT);
	}
	
	/**
	 * Field initializers run before the constructor body, so the values assigned in the
	 * constructor are kept.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	
	/**
	 * Stops every slot's worker and empties the pool; clearing mViewInitialized lets initViews run
	 * again.
	 */
	public void destroy() {
		if (mViewInitialized) {
			mColContainer.removeAllViews();
			this.removeAllViews();
			for (int i = 0; i < mImageSlots.size(); i++) {
				mImageSlots.get(i).destroy();
			}
			mImageSlots.clear();
			mViewInitialized = false;
		}
	}
	
	/**
	 * The sign of dx gives the scroll direction. On an empty container it only builds the pool:
	 * round(width / cellWidth) + 2 columns, e.g. 720 / 100 gives 7 + 2 = 9 columns, which is 18
	 * slots with 2 per column.
	 */
	public void updateVisibleCols(int dx) {
		if (mColContainer == null) return;

		
		if (mColContainer.getChildCount() == 0) {	
			int containerWidth = mWidth;
			int numColsVisible = (Math.round((float) containerWidth / (float) mComponentSizeWidth) + 2);
			mVisibleComponentCount = numColsVisible * mNumCompPerCol;
			for (int i = 0; i < mVisibleComponentCount; i++) {				
				createImageSlots();
			}
			
		} else { 
			int startIndex = 0;
			int endIndex = mColContainer.getChildCount();
			for (int i = startIndex; i < endIndex; i++) { // from beginning to
															// end
				ViewGroup col = (ViewGroup) mColContainer.getChildAt(i);
				int colIndex = (Integer) col.getTag();

				// A column whose right edge is at or left of scrollX is fully off the left side;
				// it moves to colIndex + column count, just past the last pooled column. Example:
				// 9 columns of width 100 at scrollX 100 move column 0 to index 9, leftMargin 900.
				if (dx > 0) { // swap left to right
					if ((colIndex + 1) * mComponentSizeWidth
							- getScrollX() <= 0) {
						int newIndex = colIndex + mColContainer.getChildCount();

						// No move when the new index is past the last component column, ceil(size
						// / mNumCompPerCol).
						if (newIndex >= Math
								.ceil((float) mImageComponents.size()
										/ (float) mNumCompPerCol)) {
						} else {

							FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) col
									.getLayoutParams();
							flp.leftMargin = mComponentSizeWidth * newIndex;
							col.setTag(newIndex);
							col.requestLayout();
							colIndex = newIndex;
							// invalidate comp
							for (int j = 0; j < mNumCompPerCol; j++) {
								int componentIndex = mNumCompPerCol * colIndex
										+ j;

								// Indexed by child position i, since columns are moved in place
								// and never reordered among the children.
								ImageSlot slot = mImageSlots
										.get(mNumCompPerCol * i + j);

								if (componentIndex >= 0
										&& componentIndex < mImageComponents
												.size()) {
									
									// Stops a running fade so it does not carry over onto the new
									// content.
									slot.mImageView.clearAnimation();

									// Hidden until the apply job fades the new thumbnail in.
									if (slot.loadComponent(
											mImageComponents.get(componentIndex), 0)) {
										slot.mImageView
												.setVisibility(View.INVISIBLE);
									}
									
									slot.mView.setVisibility(View.VISIBLE);
									
									if (mImageComponents.get(componentIndex).isSelected()) {
										slot.mSelectedView.setVisibility(View.VISIBLE);
									} else {
										slot.mSelectedView.setVisibility(View.INVISIBLE);
									}
								} else {
									// A position past the end of the list hides the slot and
									// forgets its component, so a later assignment loads again.
									slot.mLoadedComponent = null;
									slot.mView.setVisibility(View.INVISIBLE);
								}
							}
						}
					}
				} else if (dx < 0) {
					// A column whose left edge is at or beyond scrollX + mWidth is off the right
					// side; it moves back by the column count.
					if (mComponentSizeWidth * colIndex - getScrollX() >= mWidth) {
						int newIndex = colIndex - mColContainer.getChildCount();

						// Index 0 is the leftmost column, so nothing moves below it.
						if (newIndex < 0) {
						} else {
							FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) col
									.getLayoutParams();
							flp.leftMargin = mComponentSizeWidth * newIndex;
							col.setTag(newIndex);
							col.requestLayout();
							for (int j = 0; j < mNumCompPerCol; j++) {
								int componentIndex = mNumCompPerCol * newIndex
										+ j;

								ImageSlot slot = mImageSlots
										.get(mNumCompPerCol * i + j);

								if (componentIndex >= 0
										&& componentIndex < mImageComponents
												.size()) {
									slot.mImageView.clearAnimation();
									
									if (slot.loadComponent(
											mImageComponents.get(componentIndex), 0)) {
										slot.mImageView
												.setVisibility(View.INVISIBLE);
									}
									
									slot.mView.setVisibility(View.VISIBLE);
									
									if (mImageComponents.get(componentIndex).isSelected()) {
										slot.mSelectedView.setVisibility(View.VISIBLE);
									} else {
										slot.mSelectedView.setVisibility(View.INVISIBLE);
									}
								} else {
									slot.mLoadedComponent = null;
									slot.mView.setVisibility(View.INVISIBLE);
								}
							}
						}
					}
				} else { // reload columns in place
					// Reassigns each column at its current index, which picks up list changes and
					// selection state.
					for (int j = 0; j < mNumCompPerCol; j++) {
						int componentIndex = mNumCompPerCol * colIndex + j;

						ImageSlot slot = mImageSlots
								.get(mNumCompPerCol * i + j);

						if (componentIndex >= 0
								&& componentIndex < mImageComponents.size()) {
							
							if (slot.loadComponent(
									mImageComponents.get(componentIndex), 0)) {
								slot.mImageView.setVisibility(View.INVISIBLE);
							}
							
							slot.mView.setVisibility(View.VISIBLE);
							
							if (mImageComponents.get(componentIndex).isSelected()) {
								slot.mSelectedView.setVisibility(View.VISIBLE);
							} else {
								slot.mSelectedView.setVisibility(View.INVISIBLE);
							}
						} else {
							slot.mLoadedComponent = null;
							slot.mView.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
	}

	/**
	 * On an empty container it builds the pool as updateVisibleCols does. Otherwise it sets the
	 * scrollable width to ceil(n / perCol) * cellWidth, e.g. 25 components, 2 per column and width
	 * 100 give 13 columns, 1300.
	 */
	public void initComponents(int numComponent, boolean initColPosition) {
		if (mColContainer == null) return;
		
		if (mColContainer.getChildCount() == 0) {
			int containerWidth = mWidth;
			int numColsVisible = (Math.round((float) containerWidth / (float) mComponentSizeWidth) + 2);
			mVisibleComponentCount = numColsVisible * mNumCompPerCol;
			for (int i = 0; i < mVisibleComponentCount; i++) {				
				createImageSlots();
			}

		} else {			
			int width = (int) (Math.ceil((float) numComponent
					/ (float) mNumCompPerCol) * mComponentSizeWidth);

			// The cast relies on the container sitting inside the LinearLayout built by initViews.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mColContainer
					.getLayoutParams();
			lp.width = width;
			mColContainer.requestLayout();
			
			
			// Resets the columns to indices 0, 1, 2 and so on from the left, undoing earlier
			// recycling moves.
			if (initColPosition) {
				int startIndex = 0;
				int endIndex = mColContainer.getChildCount();
				for (int i = startIndex; i < endIndex; i++) {
					ViewGroup col = (ViewGroup) mColContainer.getChildAt(i);
					FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) col
							.getLayoutParams();
					flp.leftMargin = mComponentSizeWidth * i;
					col.setTag(i);
					col.requestLayout();
				}
			}
		}
	}


	/**
	 * Runs once until destroy. The cell height equals the view height and the width is height *
	 * ratio, e.g. 200 * 0.75 gives 150.
	 */
	public void initViews(Context context, float componentRatio) {
		if (mViewInitialized) return;
		mComponentSizeHeight = mHeight;
		mComponentSizeWidth = (int) (mHeight * componentRatio);

		setVerticalScrollBarEnabled(false);

		// The LinearLayout wrapper is the scroll view's single child, so the container's width
		// drives the scroll range.
		LinearLayout dummy = new LinearLayout(context);
		mColContainer = new FrameLayout(context);
		addView(dummy, FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		
		dummy.addView(mColContainer, llp);
		
		// Builds the slot pool only; slots stay empty until updateVisibleCols assigns components.
		initComponents(0, true);

		setOnScrollChangedListener(new OnScrollChangedCallback() {
			@Override
			public void onScrollChanged(int x, int y, int oldx, int oldy) {
				if (mOnScrollChanged != null) {
					mOnScrollChanged.onScrollChanged(x, y, oldx, oldy);
				}

				// Every change reaches the external listener, but moves of at most 1 px skip
				// recycling.
				if (Math.abs(x - oldx) <= 1.0f) {
					return;
				}
				
				updateVisibleCols(x - oldx);
			}
		});
		
		mViewInitialized = true;
	}

	public void setImageBrowserScrollChangedListener(
			OnScrollChangedCallback listener) {
		mOnScrollChanged = listener;
	}

	/**
	 * Clears the data only; slots keep showing their content until the columns are reloaded.
	 */
	public void clearImageComponents() {
		mImageComponents.clear();
	}

	public void addComponent(ImageComponent component) {
		mImageComponents.add(component);
	}

	public void deleteComponent(ImageComponent component) {
		if (component != null) {
			mImageComponents.remove(component);
		}
	}

	public int getComponentCount() {
		return mImageComponents.size();
	}

	/**
	 * Ignores null and any existing path that is not a directory, and creates missing directories.
	 */
	public void setCachingRoot(File path) {
		if (path == null)
			return;
		if (path.exists() && !path.isDirectory())
			return;

		mCachingRoot = path;
		if (!mCachingRoot.exists()) {
			mCachingRoot.mkdirs();
		}
	}
}
