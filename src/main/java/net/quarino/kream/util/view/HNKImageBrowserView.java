/*
 * Shows a scrolling grid of image thumbnails while keeping only a fixed pool of row views: when a
 * row scrolls fully out of the viewport it is moved one pool length to the other end and its slots
 * are rebound to the components now at that position. Each slot owns a job thread that waits a
 * short delay, builds or reuses a cached preview file for its bound component, draws it into the
 * slot's own bitmap, and posts a fade-in to the UI thread. Components carry the image source (file
 * or URL), title, selection flag, click callbacks and an optional custom cover. The expected call
 * order is: construct, add components, call initViews once the view has a width and height, call
 * initComponents again with the component count so the scroll area gets its full height, then call
 * updateVisibleRows(0) to bind; destroy releases the slots.
 */
package net.quarino.kream.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import net.quarino.kream.util.transform.HNKScrollView;

/**
 * Row and slot views are recycled; components are pure data. The link between them is each row's
 * Integer tag, which holds the grid row it currently shows.
 */
public class HNKImageBrowserView extends HNKScrollView {

	/**
	 * The only constructor shown replaces this default with its argument.
	 */
	private static final int NUM_COMP_PER_ROW = 3;
	/**
	 * The constructor passes this to setCachingRoot, which creates the directory if it does not
	 * exist.
	 */
	private static final File DEFAULT_CACHE_ROOT = new File(Environment.getExternalStorageDirectory().getPath() + "/.mave/BrowserCache/");

	/**
	 * External listener; the internal scroll listener installed by initViews calls it before doing
	 * its own row updates.
	 */
	private OnScrollChangedCallback mOnScrollChanged;

	private int mNumCompPerRow = NUM_COMP_PER_ROW;
	/**
	 * Children are row LinearLayouts placed by topMargin, so moving a row means changing its
	 * margin. This stays null until initViews.
	 */
	private FrameLayout mRowContainer = null;
	/**
	 * The row that createImageSlots is currently filling.
	 */
	private LinearLayout mLastRow = null;
	/**
	 * Slots are created in row order, so the slot at column j of the row at child index i is at
	 * index i * mNumCompPerRow + j. updateVisibleRows depends on this.
	 */
	private ArrayList<ImageSlot> mImageSlots = new ArrayList<HNKImageBrowserView.ImageSlot>();
	/**
	 * A row tagged r with column j shows component r * mNumCompPerRow + j.
	 */
	private ArrayList<ImageComponent> mImageComponents = new ArrayList<HNKImageBrowserView.ImageComponent>();
	/**
	 * Pixel size of one cell, recalculated in initViews from the view width.
	 */
	private int mComponentSizeWidth = 100;
	private int mComponentSizeHeight = 100;
	/**
	 * Number of slots created, which is columns × pooled rows.
	 */
	private int mVisibleComponentCount = 0;
	/**
	 * Set by initViews and cleared by destroy, so each runs only once until the other is called.
	 */
	private boolean mViewInitialized = false;
	public static final int SELECTION_MODE_SINGLE = 1;
	public static final int SELECTION_MODE_MULTI = 2;

	protected int mSelectionMode = SELECTION_MODE_SINGLE;

	protected boolean mOptionMultiSelectable = false;
	/**
	 * When this is null, the cache-loading job draws nothing.
	 */
	private File mCachingRoot = null;
	/**
	 * Only CENTER_CROP and FIT_XY are handled by the drawing code. Any other value leaves the slot
	 * bitmap unchanged.
	 */
	private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER_CROP;
	
	/**
	 * Shared by all slots' job threads, so only one slot decodes and draws at a time, including
	 * the random pause that follows each load.
	 */
	private Object mFileLoadingLock = new Object();

	public HNKImageBrowserView(Context context, int numComponentsPerRow) {
		super(context);

		mNumCompPerRow = numComponentsPerRow;
		setCachingRoot(DEFAULT_CACHE_ROOT);
	}
	
	/**
	 * Affects only loads that happen later; bitmaps already drawn stay as they are.
	 */
	public void setScaleType(ImageView.ScaleType scaleType) {
		mScaleType = scaleType;
	}

	/**
	 * Counts existing slots from the rows: full rows × columns, plus the last row's children. For
	 * example, with 3 columns and 2 rows whose last row holds 1 slot, (2-1)*3+1 = 4. Since 4 % 3 ≠
	 * 0, the new slot joins the last row.
	 */
	private synchronized void createImageSlots() {
		int numComponent = 0;
		if (mRowContainer.getChildCount() > 0)
			numComponent = ((mRowContainer.getChildCount() - 1) * mNumCompPerRow) + ((ViewGroup) mRowContainer.getChildAt(mRowContainer.getChildCount() - 1)).getChildCount();

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout slotView = (FrameLayout) li.inflate(R.layout.layout_ui_image_browser_component, null);
		ImageSlot slot = new ImageSlot(slotView);
		mImageSlots.add(slot);

		// When the slot count is a multiple of the column count, a new row is started.
		if (mLastRow == null || numComponent % mNumCompPerRow == 0) {
			mLastRow = (LinearLayout) li.inflate(R.layout.layout_ui_image_browser_row, null);
			// The tag is the row's index, and the row is placed at index × cell height. For
			// example, the third row (index 2) with 360 px cells gets topMargin 720.
			mLastRow.setTag(mRowContainer.getChildCount());
			
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mComponentSizeHeight);
			flp.gravity = Gravity.LEFT | Gravity.TOP;
			flp.topMargin = mComponentSizeHeight * mRowContainer.getChildCount();
			mRowContainer.addView(mLastRow, flp);
			
			mLastRow.addView(slotView, mComponentSizeWidth, mComponentSizeHeight);
		} else {
			mLastRow.addView(slotView, mComponentSizeWidth, mComponentSizeHeight);
		}
	}

	/**
	 * Returns the bottom edge of the lowest row, or Integer.MIN_VALUE when there are no rows.
	 */
	private int getLowestRowPos() {
		int pos = Integer.MIN_VALUE;
		for (int i = 0; i < mRowContainer.getChildCount(); i++) {
			View v = mRowContainer.getChildAt(i);
			if (v.getTop() + v.getHeight() > pos) {
				pos = v.getTop() + v.getHeight();
			}
		}
		return pos;
	}

	/**
	 * Returns the top edge of the highest row, or Integer.MAX_VALUE when there are no rows.
	 */
	private int getHighestRowPos() {
		int pos = Integer.MAX_VALUE;
		for (int i = 0; i < mRowContainer.getChildCount(); i++) {
			View v = mRowContainer.getChildAt(i);
			if (v.getTop() < pos) {
				pos = v.getTop();
			}
		}
		return pos;
	}

	/**
	 * Handles selection when user tapped an image.
	 * @param comp
	 */
	private void handleSelection(ImageComponent comp) {
		// In single mode, clearSelection resets the tapped item first, so the toggle always leaves
		// it selected, even if it was already selected. Other mode values do nothing.
		if (mSelectionMode == SELECTION_MODE_SINGLE) {
			clearSelection();
			toggleSelection(comp);
		} else if (mSelectionMode == SELECTION_MODE_MULTI) {
			toggleSelection(comp);
		}
	}

	/**
	 * A null component is ignored.
	 */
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
	 * In single mode, other selections are cleared first.
	 */
	private void selectImage(ImageComponent comp) {
		if (mSelectionMode == SELECTION_MODE_SINGLE) {
			clearSelection();
		}

		if (comp != null) {

			comp.selectComponent();
			// Refreshes the selection overlays of bound slots. With dy 0, loadComponent returns
			// false for components already bound, so nothing is reloaded.
			updateVisibleRows(0);

			for (ImageComponent c : mImageComponents) {
				if (c.isSelected()) {
					return;
				}
			}
		}
	}

	/**
	 * Resets every component, then refreshes the overlays.
	 */
	public void clearSelection() {
		for (ImageComponent c : mImageComponents) {
			c.unselectComponent();
		}
		updateVisibleRows(0);
	}

	/**
	 * A null component is ignored. Other selections are left as they are.
	 */
	private void unselectImage(ImageComponent comp) {
		if (comp != null) {

			comp.unselectComponent();
			updateVisibleRows(0);

			for (ImageComponent c : mImageComponents) {
				if (c.isSelected()) {
					return;
				}
			}
		}
	}

	/**
	 * Builds a new list in component order on each call, so changing it does not affect the
	 * browser.
	 */
	public ArrayList<ImageComponent> getSelectedComponents() {
		ArrayList<ImageComponent> selectedImage = new ArrayList<HNKImageBrowserView.ImageComponent>();

		for (ImageComponent comp : mImageComponents) {
			if (comp.isSelected()) {
				selectedImage.add(comp);
			}
		}

		return selectedImage;
	}

	/**
	 * Existing selections are kept when switching modes. The next tap in single mode clears them.
	 */
	public void setSelectionMode(int selectionMode) {
		mSelectionMode = selectionMode;
		if (mSelectionMode == SELECTION_MODE_SINGLE) {
			updateVisibleRows(0);
		}
	}

	public int getSelectionMode() {
		return mSelectionMode;
	}

	/**
	 * Removes all views and queues each slot's bitmap release on that slot's thread. The component
	 * list is kept, and initViews can run again afterwards.
	 */
	public void destroy() {
		if (mViewInitialized) {

			mRowContainer.removeAllViews();
			removeAllViews();

			for (int i = 0; i < mImageSlots.size(); i++) {
				mImageSlots.get(i).destroy();
			}
			mImageSlots.clear();

			mViewInitialized = false;
		}

	}

	/**
	 * One reusable cell. It holds its view references, a bitmap the ImageView displays, and a job
	 * queue worked by a dedicated thread.
	 */
	public class ImageSlot {
		/**
		 * The component currently bound to this cell, compared by identity to skip reloads and to
		 * drop stale fade-ins. updateVisibleRows sets it to null for empty cells.
		 */
		public ImageComponent mLoadedComponent;
		/**
		 * Created at the first valid load and given to the ImageView, so drawing through
		 * mBitmapCanvas changes what is displayed.
		 */
		public Bitmap mBitmap = null;
		public Canvas mBitmapCanvas = null;
		/**
		 * Also serves as the monitor for wait and notify between the job thread, loadComponent and
		 * destroy.
		 */
		private Queue<Runnable> mJobQueue = new LinkedList<Runnable>();
		private boolean mDestroyed = false;
		private Paint mOverwritePaint = null;

		/**
		 * Created once and reused. It reads mLoadedComponent when it runs, not when it is queued,
		 * so it loads whatever component is bound at that moment.
		 */
		Runnable mCacheLoadingRunnable = null;
		Runnable mApplyRunnable = null;
		Runnable mWaitRunnable = null;

		public View mView = null;
		public ImageView mImageView = null;
		public TextView mTextView = null;
		public View mSelectedView = null;
		public LinearLayout mCustomViewContainer = null;

		private Thread mJobThread;

		public ImageSlot(View container) {
			mView = container;
			mImageView = (ImageView) mView.findViewById(R.id.img_preview);
			mTextView = (TextView) mView.findViewById(R.id.txt_name);
			mSelectedView = mView.findViewById(R.id.bg_selection);
			mCustomViewContainer = (LinearLayout) mView.findViewById(R.id.layout_custom_view_container);

			// The job thread waits while the queue is empty and checks again after waking, since a
			// timed or spurious wake can leave the queue empty. It exits only when destroyed and
			// the queue is empty.
			mJobThread = new Thread(new Runnable() {

				@Override
				public void run() {
					while (true) {
						Runnable r = null;
						synchronized (mJobQueue) {
							if (mJobQueue.size() == 0) {
								if (mDestroyed)
									break;
								try {
									mJobQueue.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							if (mJobQueue.size() != 0) {
								r = mJobQueue.poll();
							}
						}
						// Jobs run outside the lock, so loadComponent can replace the queue while
						// a job is running.
						if (r != null)
							r.run();
					}
				}
			});

			mJobThread.start();
		}

		/**
		 * Returns true only when load jobs were queued, which tells the caller to hide the image
		 * until the fade-in. It returns false for a null component, the same component, a missing
		 * ImageView, or an invalid preview. In the last case the component is still bound and the
		 * bitmap is cleared to transparent.
		 */
		public boolean loadComponent(final ImageComponent component, final long sleepTime) {
			if (component == null) {
				return false;
			}
			if (component == mLoadedComponent) {
				return false;
			}
			if (mImageView == null) {
				return false;
			}

			final ImageComponent curComp = component;

			// A view can have only one parent, so a cover previously shown in another slot's
			// container is detached first.
			if (component.mCustomCover != null) { // custom view has priority
				mTextView.setVisibility(View.GONE);
				mCustomViewContainer.setVisibility(View.VISIBLE);
				mCustomViewContainer.removeAllViews();

				if (component.mCustomCover.getParent() != null) {
					((LinearLayout) component.mCustomCover.getParent()).removeView(component.mCustomCover);
				}

				mCustomViewContainer.addView(component.mCustomCover, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			} else {
				// Without a cover, the title is shown if present; otherwise both the text and the
				// cover container are hidden.
				if (component.mTitle != null && mTextView != null) {
					mTextView.setVisibility(View.VISIBLE);
					mTextView.setText(component.mTitle);
					mCustomViewContainer.setVisibility(View.GONE);
				} else {
					mTextView.setVisibility(View.GONE);
					mCustomViewContainer.setVisibility(View.GONE);
				}
			}

			// Listeners are set again on each load because the cell is reused for other
			// components. Each listener captures the component being bound now.
			mImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handleSelection(component);
					mImageView.invalidate();

					if (component.mOnClickedListener != null) {
						component.mOnClickedListener.run();
					}
				}
			});

			// Returning true consumes the long press, so the click listener does not also fire.
			mImageView.setOnLongClickListener(new View.OnLongClickListener() {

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

			// Set before the validity check, so an invalid component still replaces the previous
			// binding.
			mLoadedComponent = component;

			if (!component.isPreviewValid()) {
				if (mBitmap != null) {
					mBitmap.eraseColor(0);
				}
				return false;
			}

			// create bitmap
			if (this.mBitmap == null) {
				// Sized to the cell size at first creation.
				mBitmap = HNKBitmapManager.createBitmap(mComponentSizeWidth, mComponentSizeHeight, Bitmap.Config.ARGB_8888);
				mBitmapCanvas = new Canvas(mBitmap);
				mImageView.setImageBitmap(mBitmap);
				mOverwritePaint = new Paint();
				mOverwritePaint.setFilterBitmap(true);
				mOverwritePaint.setDither(true);
				mOverwritePaint.setAntiAlias(true);
				// SRC mode replaces destination pixels, including alpha, so the previous image
				// does not show through transparent areas.
				mOverwritePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			}

			if (mCacheLoadingRunnable == null) {
				mCacheLoadingRunnable = new Runnable() {
					@Override
					public void run() {
						ImageComponent loaded = mLoadedComponent;
						if (mCachingRoot != null && loaded != null) {
							// This may download and decode on this background thread and returns a
							// file name inside mCachingRoot.
							String cacheFileName = loaded.buildPreview(mComponentSizeWidth, mComponentSizeHeight, mCachingRoot);
							if (cacheFileName != null) {
								File cacheFile = new File(mCachingRoot, cacheFileName);
								synchronized (mFileLoadingLock) {
								Bitmap bm = BitmapFactory.decodeFile(cacheFile.getPath());
								if (bm != null) {
									float imgWidth = bm.getWidth();
									float imgHeight = bm.getHeight();

									if (mScaleType == ImageView.ScaleType.CENTER_CROP) {
										// Crops a centred square from a landscape image. For
										// 400×300: left = (400-300)*0.5 = 50, right = 350, bottom
										// = 300. The square is then scaled to the whole canvas.
										if (imgWidth > imgHeight) {
											Rect src = new Rect();
											src.left = (int) ((imgWidth - imgHeight) * 0.5f);
											src.top = 0;
											src.right = (int) (src.left + imgHeight);
											src.bottom = (int) imgHeight;
											mBitmapCanvas.drawBitmap(bm, src, new Rect(0, 0, mBitmapCanvas.getWidth(), mBitmapCanvas.getHeight()), mOverwritePaint);
										} else {
											// Portrait case. For 300×500: top = 100 and bottom =
											// 400, giving a centred 300×300 square.
											Rect src = new Rect();
											src.left = 0;
											src.top = (int) ((imgHeight - imgWidth) * 0.5f);
											src.right = (int) (imgWidth);
											src.bottom = (int) (src.top + imgWidth);
											mBitmapCanvas.drawBitmap(bm, src, new Rect(0, 0, mBitmapCanvas.getWidth(), mBitmapCanvas.getHeight()), mOverwritePaint);
										}
									} else if (mScaleType == ImageView.ScaleType.FIT_XY) {
										// Stretches the whole image to the canvas without keeping
										// the aspect ratio.
										Rect src = new Rect();
										src.left = 0;
										src.top = 0;
										src.right = (int) imgWidth;
										src.bottom = (int) imgHeight;
										mBitmapCanvas.drawBitmap(bm, src, new Rect(0, 0, mBitmapCanvas.getWidth(), mBitmapCanvas.getHeight()), mOverwritePaint);
									}

									HNKBitmapManager.recycle(bm);
								}
								try {
									// Pauses for 20 to 99 ms while holding the shared lock, which
									// spaces out loads across slots.
									Thread.sleep((int) ((Math.random() * 80.0) + 20));
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								}
							}
						}
					}
				};
			}

			// The last job in the queue. It hops to the UI thread to show the image, and fades it
			// in only if the slot is still bound to the component this load was started for.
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

								Animation alphaAnim = new AlphaAnimation(0, 1);
								alphaAnim.setDuration(250);

								anim.addAnimation(alphaAnim);

								mImageView.setAnimation(anim);
							}
						}
					});
				}
			};

			// A timed wait on the queue monitor. The notify from the next loadComponent or destroy
			// ends it early, so a slot rebound during a fast scroll skips the rest of the delay.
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

			synchronized (mJobQueue) {
				// Drops any jobs still pending for a previous component. The order is: delay, then
				// load and draw, then show.
				mJobQueue.clear();
				mJobQueue.add(mWaitRunnable);
				mJobQueue.add(mCacheLoadingRunnable);
				mJobQueue.add(mApplyRunnable);
				mJobQueue.notify();
			}

			return true;
		}

		/**
		 * Queues a final job that releases the bitmap, and sets the flag that lets the thread exit
		 * once the queue is empty.
		 */
		private void destroy() {
			synchronized (mJobQueue) {
			mJobQueue.clear();
			mJobQueue.add(new Runnable() {
				@Override
				public void run() {
					// Detaches the bitmap on the UI thread, then wakes the job thread. The job
					// thread waits until the drawable is gone so that the bitmap is not recycled
					// while the view still uses it.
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

			// Set after enqueueing: the job thread stops only once the queue is empty, so the
			// queued job still runs.
			mDestroyed = true;

				// Wakes the job thread if it is idle so it can run the final job.
				mJobQueue.notify();
			}
		}
	}

	/**
	 * Row update
	 * @param dy
	 */
	public void updateVisibleRows(int dy) {
		// With dy > 0 (content moving up), a row whose bottom is at or above scrollY moves down
		// one pool length. With dy < 0, a row whose top is at or below the viewport bottom moves
		// up one pool length. With dy 0, every row rebinds in place. Rows not moved are skipped in
		// the non-zero cases, and each row moves at most once per call.
		if (mRowContainer != null) {
			int endIndex = mRowContainer.getChildCount();
			for (int i=0 ; i<endIndex ; i++) {
				ViewGroup row = (ViewGroup) mRowContainer.getChildAt(i);
				int rowIndex = (Integer) row.getTag();
				if (dy > 0) {
					// Example: with 100 px rows, a 5-row pool and scrollY 120, row 0 gives 100-120
					// = -20 ≤ 0 and becomes row 5 at topMargin 500.
					if ((rowIndex + 1) * mComponentSizeHeight - getScrollY() <= 0) {
						rowIndex = rowIndex + mRowContainer.getChildCount();
						// Rows past the last grid row are not moved. For example, 14 components in
						// 3 columns gives ceil(4.67) = 5 rows (0 to 4), so index 5 is skipped.
						if (rowIndex >= Math.ceil((float) mImageComponents.size() / (float) mNumCompPerRow))
							continue;

						// move row
						FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) row.getLayoutParams();
						flp.topMargin = mComponentSizeHeight * rowIndex;
						row.setTag(rowIndex);
						row.requestLayout();
					} else {
						continue;
					}

					for (int j=0 ; j<mNumCompPerRow ; j++) {
						int componentIndex = rowIndex * mNumCompPerRow + j;
						// Slot index from the row's child position, not from its grid row.
						ImageSlot slot = mImageSlots.get(mNumCompPerRow * i + j);

						if (componentIndex >= 0 && componentIndex < mImageComponents.size()) {
							slot.mImageView.clearAnimation();
							
							// Clamps |dy| to 1..100 and multiplies by a random factor, with a
							// floor of 10. The result, times 10, is a 100 to 990 ms wait. For
							// example, dy 40 with random 0.5 gives 20, so 200 ms.
							float absDy = Math.abs(dy);
							if (absDy < 1.0f)
								absDy = 1.0f;
							if (absDy > 100f)
								absDy = 100f;
							
							int delay = (int) (absDy * Math.random());
							if (delay < 10)
								delay = 10;
							
							if (slot.loadComponent(mImageComponents.get(componentIndex), (int) (delay * 10f))) {
								// Kept hidden until the apply job fades it in.
								slot.mImageView.setVisibility(View.INVISIBLE);
							}
							slot.mView.setVisibility(View.VISIBLE);
							
							if (mImageComponents.get(componentIndex).isSelected())
								slot.mSelectedView.setVisibility(View.VISIBLE);
							else
								slot.mSelectedView.setVisibility(View.INVISIBLE);

						} else {
							// Clearing the binding means the next component given to this slot is
							// not mistaken for one already loaded.
							slot.mLoadedComponent = null;
							slot.mView.setVisibility(View.INVISIBLE);
						}
					}
				} else if (dy < 0) {
					if (rowIndex * mComponentSizeHeight - getScrollY() >= getHeight()) {
						// Rows above index 0 do not exist, so a negative result leaves the row
						// where it is.
						rowIndex = rowIndex - mRowContainer.getChildCount();
						if (rowIndex < 0)
							continue;

						// move row
						FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) row.getLayoutParams();
						flp.topMargin = mComponentSizeHeight * rowIndex;
						row.setTag(rowIndex);
						row.requestLayout();
					} else {
						continue;
					}

					for (int j=0 ; j<mNumCompPerRow ; j++) {
						int componentIndex = rowIndex * mNumCompPerRow + j;
						ImageSlot slot = mImageSlots.get(mNumCompPerRow * i + j);

						if (componentIndex >= 0 && componentIndex < mImageComponents.size()) {
							slot.mImageView.clearAnimation();
							
							float absDy = Math.abs(dy);
							if (absDy < 1.0f)
								absDy = 1.0f;
							if (absDy > 100f)
								absDy = 100f;
							
							int delay = (int) (absDy * Math.random());
							if (delay < 10)
								delay = 10;
							
							if (slot.loadComponent(mImageComponents.get(componentIndex), (int) (delay * 10f))) {
								slot.mImageView.setVisibility(View.INVISIBLE);
							}
							slot.mView.setVisibility(View.VISIBLE);
							
							if (mImageComponents.get(componentIndex).isSelected())
								slot.mSelectedView.setVisibility(View.VISIBLE);
							else
								slot.mSelectedView.setVisibility(View.INVISIBLE);

						} else {
							slot.mLoadedComponent = null;
							slot.mView.setVisibility(View.INVISIBLE);
						}
					}
				} else {

					// With dy 0, absDy becomes 1 and the delay is always 10, so each new load
					// waits 20 ms. This path binds all rows after selection changes or the first
					// layout.
					for (int j=0 ; j<mNumCompPerRow ; j++) {
						int componentIndex = rowIndex * mNumCompPerRow + j;
						ImageSlot slot = mImageSlots.get(mNumCompPerRow * i + j);

						if (componentIndex >= 0 && componentIndex < mImageComponents.size()) {

							float absDy = Math.abs(dy);
							if (absDy < 1.0f)
								absDy = 1.0f;
							if (absDy > 100f)
								absDy = 100f;
							
							int delay = (int) (absDy * Math.random());
							if (delay < 10)
								delay = 10;
							
							if (slot.loadComponent(mImageComponents.get(componentIndex), delay * 2)) {
								slot.mImageView.setVisibility(View.INVISIBLE);
							}
							slot.mView.setVisibility(View.VISIBLE);
							
							if (mImageComponents.get(componentIndex).isSelected())
								slot.mSelectedView.setVisibility(View.VISIBLE);
							else
								slot.mSelectedView.setVisibility(View.INVISIBLE);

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
	 * If there are no rows yet, this creates the slot pool and ignores numComponent. Otherwise it
	 * sizes the container for numComponent items and can reset rows to the top.
	 */
	public void initComponents(int numComponent, boolean initRowPosition) {
		if (mRowContainer != null) {
			if (mRowContainer.getChildCount() == 0) {
				int containerHeight = getHeight();

				// Two extra rows beyond what fits. For example, height 1000 with 360 px cells
				// gives ceil(2.78) + 2 = 5 rows, or 15 slots with 3 columns.
				int numRowsVisible = (int) Math.ceil((float) containerHeight / (float)mComponentSizeHeight) + 2;

				mVisibleComponentCount =  mNumCompPerRow * numRowsVisible;

				for (int i = 0; i < mVisibleComponentCount; i++) {
					createImageSlots();
				}
			} else {
				// Full grid height. For example, 14 components in 3 columns with 360 px cells
				// gives 5 × 360 = 1800.
				int height = (int) (Math.ceil((float) numComponent / (float)mNumCompPerRow) * mComponentSizeHeight);
				// The container's parent is the LinearLayout added in initViews, so this cast
				// holds.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRowContainer.getLayoutParams();
				lp.height = height;
				mRowContainer.requestLayout();
				
				// Puts rows back at grid rows 0, 1, 2 and so on, matching a scroll position at the
				// top.
				if (initRowPosition) {
					for (int i = 0 ; i < mRowContainer.getChildCount() ; i++) {
						ViewGroup row = (ViewGroup) mRowContainer.getChildAt(i);
						FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) row.getLayoutParams();
						flp.topMargin = mComponentSizeHeight * i;
						row.setTag(i);
						row.requestLayout();
					}
				}
			}
		}
	}

	/**
	 * Needs a measured width. For example, 1080 px wide with 3 columns gives 360 px cells, and
	 * sizeRatio 1.0 makes them 360 px tall. A width of 0 gives 0-sized cells.
	 */
	public void initViews(Context context, float sizeRatio) {
		if (!mViewInitialized) {
			mComponentSizeWidth = (int) ((float) getWidth() / mNumCompPerRow);
			mComponentSizeHeight = (int) ((float) mComponentSizeWidth * sizeRatio);
			setVerticalScrollBarEnabled(false);

			LinearLayout dummy = new LinearLayout(context);
			mRowContainer = new FrameLayout(context);

			addView(dummy, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			dummy.addView(mRowContainer, llp);

			// The container is new here, so this always creates the slot pool.
			initComponents(0, true);

			setOnScrollChangedListener(new OnScrollChangedCallback() {
				@Override
				public void onScrollChanged(int l, int t, int oldl, int oldt) {
					if (mOnScrollChanged != null)
						mOnScrollChanged.onScrollChanged(l, t, oldl, oldt);

					// Moves of one pixel or less are passed to the external listener but do not
					// trigger row updates.
					if (Math.abs(t - oldt) <= 1) {
						return;
					}

					updateVisibleRows(t - oldt);
				}

			});
			mViewInitialized = true;
		}
	}

	public void setImageBrowserScrollChangedListener(OnScrollChangedCallback listener) {
		mOnScrollChanged = listener;
	}

	/**
	 * Changes only the list. Bound slots keep showing their images until updateVisibleRows runs.
	 */
	public void clearImageComponents() {
		mImageComponents.clear();
	}

	/**
	 * The new item is not displayed until initComponents resizes the grid and updateVisibleRows
	 * rebinds.
	 */
	public void addComponent(ImageComponent component) {
		mImageComponents.add(component);
	}

	public void deleteComponent(ImageComponent component) {
		if (component != null) {
			// ImageComponent does not override equals, so this removes the same instance.
			mImageComponents.remove(component);
		}
	}

	public int getComponentCount() {
		return mImageComponents.size();
	}
	
	/**
	 * Accepts a path that does not exist yet, or a directory. Null or a regular file leaves the
	 * previous root unchanged.
	 */
	public void setCachingRoot(File path) {
		if (path != null) {
			if (!path.exists() || path.isDirectory()) {
				mCachingRoot = path;
				if (!mCachingRoot.exists()) {
					mCachingRoot.mkdirs();
				}
			}
		}
	}
	
	public int getScrollHeight() {
		// Requires initViews first, since the container is null before that.
		return mRowContainer.getHeight();
	}

	/**
	 * One grid item: its source, title, selection flag, callbacks and optional custom cover.
	 */
	public static class ImageComponent {
		String mTitle;
		public String mPreviewPath;
		public boolean mSelected = false;

		public static final int SOURCE_TYPE_FILE = 1;
		public static final int SOURCE_TYPE_URL = 2;

		/**
		 * Set only by the file constructor and null for URL items.
		 */
		public File mFilePath;

		private int mSourceType = SOURCE_TYPE_FILE;
		private Runnable mOnClickedListener;
		private Runnable mOnLongClickedListener;
		private View mCustomCover;

		public ImageComponent(File f, String title) {
			mFilePath = f;
			// f must not be null, since its path is read here.
			mPreviewPath = f.getPath();
			mTitle = title;

			mSourceType  = SOURCE_TYPE_FILE;
		}

		public ImageComponent(String url, String title) {
			mTitle = title;
			mPreviewPath = url;
			mSourceType  = SOURCE_TYPE_URL;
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
		 * For files, the path must exist. For URLs, only non-null is checked; nothing is fetched.
		 */
		public boolean isPreviewValid() {
			if (mSourceType == SOURCE_TYPE_FILE) {
				if (mPreviewPath != null) {
					File f = new File(mPreviewPath);
					if (f.exists())
						return true;
				}
			} else if (mSourceType == SOURCE_TYPE_URL) {
				if (mPreviewPath != null)
					return true;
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

		/**
		 * A cover takes priority over the title when the item is bound in loadComponent.
		 */
		public void setCustomCover(View customCover) {
			mCustomCover = customCover;
		}

		/**
		 * Returns the cache file name relative to cachingRoot, or null when the preview is
		 * invalid. An existing cache file is reused without further work.
		 */
		public String buildPreview(int componentWidth, int componentHeight, File cachingRoot) {
			if (!isPreviewValid())
				return null;

			String cacheName = "";
			if (mSourceType == SOURCE_TYPE_FILE) {
				File f = new File(mPreviewPath);
				// The name includes the cell size and a hash of path, last-modified time and a
				// fixed suffix, so a changed file or a new cell size produces a new cache entry.
				cacheName = "." + componentWidth + "_" + componentHeight + "_" + HNKUtils.getMD5Hash(f.getPath() + f.lastModified() + "HNKImageBrowser") + ".png";
			} else if (mSourceType == SOURCE_TYPE_URL) {
				cacheName = "." + componentWidth + "_" + componentHeight + "_" + HNKUtils.getMD5Hash(mPreviewPath + "HNKImageBrowser") + ".png";
			}

			File cacheFile = new File(cachingRoot, cacheName);
			if (!cacheFile.exists()) {

				// The download is written straight into the cache file, and mPreviewPath is
				// pointed at it so the decode below reads the local copy. On any error the partial
				// file is deleted and mPreviewPath keeps the URL.
				if (mSourceType == SOURCE_TYPE_URL) {
					HttpURLConnection c = null;
					FileOutputStream fos = null;
					InputStream in = null;
					try {
						c = (HttpURLConnection) (new URL(mPreviewPath)).openConnection();
						c.setConnectTimeout(2000);
						c.setReadTimeout(2000);
						c.setRequestMethod("GET");
						c.setDoOutput(false);
						c.connect();
						
						if (!cacheFile.exists())
							cacheFile.createNewFile();
						
						fos = new FileOutputStream(cacheFile);
						in = c.getInputStream();

						final int BUFFER_SIZE = 1024;
						BufferedInputStream bis = new BufferedInputStream(in);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						byte[] buffer = new byte[BUFFER_SIZE];
						int len;
						while ((len = bis.read(buffer)) > 0) {
							bos.write(buffer, 0, len);
						}

						bos.flush();
						bos.close();
						bis.close();
						in.close();
						fos.close();
						
						mPreviewPath = cacheFile.getPath();
					} catch (Exception e) {
						cacheFile.delete();
					} finally {
						try {
							if (fos != null)
								fos.close();
						} catch (Exception e) {
						}
						try {
							if (in != null)
								in.close();
						} catch (Exception e) {
						}
						if (c != null)
							c.disconnect();
					}
				}
				
				// Passes the byte size of a cell-sized ARGB_8888 bitmap (4 bytes per pixel), for
				// example 360×360×4 = 518400.
				Bitmap bm = HNKBitmapManager.decodeFile(mPreviewPath, componentWidth * componentHeight * 4);
				if (bm != null) {

					BufferedOutputStream bos = null;

					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(cacheFile);
						bos = new BufferedOutputStream(fos);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					if (bos != null) {
						// Writes JPEG at quality 50 under the .png name. BitmapFactory detects the
						// format from the content, so decoding still works. For URLs, this
						// replaces the downloaded original.
						bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
					}

					try {
						bos.close();
						fos.close();
					} catch (Exception e) {
					}
					
					HNKBitmapManager.recycle(bm);
				}
			}

			// Returned even if decoding failed. In that case the file does not exist, the caller's
			// decodeFile returns null, and nothing is drawn.
			return cacheName;
		}
	}

}
