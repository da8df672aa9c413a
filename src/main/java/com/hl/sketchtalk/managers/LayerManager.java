/*
 * Keeps the ordered stack of drawing layers for the handwriting canvas and mirrors it in two
 * places: the canvas FrameLayout that shows the bitmaps, and the layer rows in the bottom menu.
 * Index 0 of the layer vector is the bottom of the stack. Activating a layer flattens the visible
 * layers below it into one merged layer and those above it into another, so the canvas then holds
 * four views: lower merged, active, temporary drawing layer, upper merged. Most structural edits
 * end in relayoutLayerList, which rebuilds both views and activates a layer again. The active
 * layer is also published in SystemManager.mActiveLayer, which the effect threads read.
 */
package com.hl.sketchtalk.managers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.components.BitmapWrapper;
import com.hl.sketchtalk.components.BottomMenu;
import com.hl.sketchtalk.components.Layer;
import com.hl.sketchtalk.dialogs.ColorConverterDialog;
import com.hl.sketchtalk.dialogs.LayerEffectDialog;
import com.hl.sketchtalk.dialogs.LayerMenuDialog;
import com.hl.sketchtalk.dialogs.RenameDialog;
import com.hl.sketchtalk.dialogs.ShadowSettingDialog;
import com.hl.sketchtalk.functions.BitmapEffects;

import java.util.Calendar;
import java.util.Vector;

public class LayerManager {
	HandwritingActivity mActivity;
	private Vector<Layer> mLayers = new Vector<Layer>();
	private Layer mTemporalDrawingLayer = null; // 활성 레이어 바로 위에 놓이는 임시 그리기 레이어이다.
	private Layer mActiveLayer = null; // 활성상태인 선택된 레이어이다.
	private Layer mUpperMergedLayer; // 활성 레이어보다 위의 레이어들을 합쳐 보여주는 레이어이다.
	private Layer mLowerMergedLayer; // 활성 레이어보다 아래의 레이어들을 합쳐 보여주는 레이어이다.
	/**
	 * Static, so other classes can read the canvas size without a manager reference; each
	 * constructor call overwrites them, so the most recently built manager sets the size for every
	 * reader.
	 */
	public static int CANVAS_WIDTH, CANVAS_HEIGHT;
	private FrameLayout mCanvasLayout;

	/**
	 * Needs the activity's canvas manager and pen manager to exist already, because the temporary
	 * layer's view alpha is read from the pen's current alpha at the end.
	 */
	public LayerManager(HandwritingActivity activity, FrameLayout canvases, int width, int height) {
		mActivity = activity;
		CANVAS_WIDTH = width;
		CANVAS_HEIGHT = height;

		mCanvasLayout = canvases;
		mUpperMergedLayer = new Layer(mActivity, CANVAS_WIDTH, CANVAS_HEIGHT, canvases);
		mLowerMergedLayer = new Layer(mActivity, CANVAS_WIDTH, CANVAS_HEIGHT, canvases);
		mTemporalDrawingLayer = new Layer(mActivity, CANVAS_WIDTH, CANVAS_HEIGHT, canvases);

		// This order is provisional: the first setActiveLayer call clears the canvas layout and
		// adds the views back in stack order.
		mCanvasLayout.addView(mUpperMergedLayer.getImageView());
		mCanvasLayout.addView(mTemporalDrawingLayer.getImageView());
		mCanvasLayout.addView(mLowerMergedLayer.getImageView());
		mTemporalDrawingLayer.getImageView().setAlpha(activity.getCanvasManager().getPenManager().getCurrentAlpha());
	}

	/**
	 * Returns the field itself, so changes a caller makes to it skip the canvas and bottom-menu
	 * updates the other methods perform.
	 */
	public Vector<Layer> getLayers() {
		return mLayers;
	}

	public Layer getTemporalDrawingLayer() {
		return mTemporalDrawingLayer;
	}

	/**
	 * The memory check runs before the bitmap-backed Layer is built; a null result is how addLayer
	 * and copyLayer detect low memory.
	 */
	private Layer createLayer() {// 새로운 레이어를 생성한다. 메모리가 부족하면 null을 반환한다.
		Layer l = null;
		if (MemoryManager.isBitmapAvailable(CANVAS_WIDTH, CANVAS_HEIGHT)) {
			l = new Layer(mActivity, CANVAS_WIDTH, CANVAS_HEIGHT, mCanvasLayout);
		}
		return l;
	}

	/**
	 * Appends a new layer at the top of the stack, or returns null and changes nothing when
	 * createLayer reports low memory. A null name becomes "Layer N", where N is the layer count
	 * after adding; with two layers present the new one is named "Layer 3".
	 */
	public Layer addLayer(String sLayerName, boolean autoRelayoutMode) {// 레이어를 추가한다.
		Layer l = createLayer();
		if (l == null) {

		} else {
			if (sLayerName != null) {
				l.setLayerName(sLayerName);
			} else {
				l.setLayerName("Layer " + (mLayers.size() + 1));
			}

			mCanvasLayout.addView(l.getImageView());
			// invalidate may only be called on the UI thread, so calls from other threads use
			// postInvalidate, which queues the redraw onto it.
			if (HandwritingActivity.UI_THREAD == Thread.currentThread()) {
				mCanvasLayout.invalidate();
			} else {
				mCanvasLayout.postInvalidate();
			}

			mLayers.add(l);

			// The zoom refresh goes through the view's message queue, so it runs on the UI thread
			// after this call finishes; any exception it throws is printed and ignored.
			l.getImageView().post(new Runnable() {
				@Override
				public void run() {
					try {
						mActivity.getCanvasManager().updateZoom();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// With relayout on, the layer that is already active stays active; the new layer
			// becomes active only when none is.
			if (autoRelayoutMode) {
				if (mActiveLayer != null) {
					relayoutLayerList(mActiveLayer.getLayerID());
				} else {
					relayoutLayerList(l.getLayerID());
				}
			}
		}
		return l;
	}

	/**
	 * index may range from 0 to the layer count inclusive, where the count appends at the top; a
	 * null layer or an index outside that range returns with nothing changed.
	 */
	public void addLayerAt(Layer l, int index, boolean autoRelayoutMode) {

		if (l == null || index < 0 || index > mLayers.size()) {
			return;
		}
		// The view goes into the canvas layout at the same index even though that layout also
		// holds helper views; with relayout off, this order stays until a later relayout or
		// activation rebuilds the canvas.
		mCanvasLayout.addView(l.getImageView(), index);
		if (HandwritingActivity.UI_THREAD == Thread.currentThread()) {
			mCanvasLayout.invalidate();
		} else {
			mCanvasLayout.postInvalidate();
		}

		mLayers.add(index, l);

		l.getImageView().post(new Runnable() {
			@Override
			public void run() {
				try {
					mActivity.getCanvasManager().updateZoom();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		if (autoRelayoutMode) {
			if (mActiveLayer != null) {
				relayoutLayerList(mActiveLayer.getLayerID());
			} else {
				relayoutLayerList(l.getLayerID());
			}
		}
	}

	/*
	 * 레이어 메뉴를 새로 갱신한다. 현재 UI를 전부 초기화시키고 다시 그려준다. 부하가 클 수 있으므로 너무 자주 호출되지 않도록
	 * 한다.
	 */
	public void relayoutLayerList(int nActiveLayerID) {
		// The add-layer button is fetched before clearing and put back as child 0, so every layer
		// row sits from child 1 onward; setActiveLayer relies on that offset when clearing
		// highlights.
		TextView tv = (TextView) BottomMenu.mLayerLayout.findViewById(R.id.add_layer);
		BottomMenu.mLayerLayout.removeAllViews();

		BottomMenu.mLayerLayout.addView(tv);

		// Puts every content layer's view back in stack order; the activation at the end of this
		// method replaces this with the four-view arrangement.
		mCanvasLayout.removeAllViews();
		for (int i = 0; i < mLayers.size(); i++) {
			mCanvasLayout.addView(mLayers.get(i).getImageView());
		}

		// 텍스트에디터와 이미지에디터는 최상단에 위치한다.
		// 레이어를 새로 붙일 때 텍스트에디터를 무조건 최상단으로 올려준다.
		if (SystemManager.mActiveTextAttacher != null) {
			// Removing the view and adding it again makes it the last child of its parent, which
			// is drawn above its siblings.
			ViewParent v = SystemManager.mActiveTextAttacher.getView().getParent();

			if (v != null) {
				ViewGroup vg = (ViewGroup) v;
				if (vg != null) {
					vg.removeView(SystemManager.mActiveTextAttacher.getView());
					vg.addView(SystemManager.mActiveTextAttacher.getView(),
							SystemManager.mActiveTextAttacher.getView().getLayoutParams());
				}
			}
		}

		// The transformer view is moved to the top of its parent in the same way as the text
		// attacher.
		if (SystemManager.mActiveTransformer != null) {
			ViewParent v = SystemManager.mActiveTransformer.getView().getParent();

			if (v != null) {
				ViewGroup vg = (ViewGroup) v;
				if (vg != null) {
					vg.removeView(SystemManager.mActiveTransformer.getView());
					vg.addView(SystemManager.mActiveTransformer.getView(),
							SystemManager.mActiveTransformer.getView().getLayoutParams());
				}
			}
		}

		// Rows are built from the top layer down, so the list shows the topmost layer first under
		// the add button; with three layers, index 2 becomes child 1 and index 0 becomes child 3.
		for (int i = mLayers.size() - 1; i >= 0; i--) {
			final Layer l = mLayers.get(i);

			final ViewGroup v = (ViewGroup) mActivity.getSystemManager().getLayoutInflater().inflate(R.layout.layer,
					null);
			// The row is tagged with the layer ID, not its index, because indexes shift when
			// layers move.
			v.setTag(Integer.valueOf(l.getLayerID()));
			final ImageView visibleBtn = (ImageView) v.findViewById(R.id.layer_visible);
			TextView layerName = (TextView) v.findViewById(R.id.layer_name);
			final ImageView preview = (ImageView) v.findViewById(R.id.layer_preview);

			layerName.setText(l.getLayerName());

			// The layer keeps references to its row controls; rename later updates the name view
			// through them, and setActiveLayer highlights the row group.
			l.setControllers(visibleBtn, layerName, v, preview);

			// The listener keeps its own flag, seeded from the layer when the row is built; each
			// click flips it and calls setLayerVisible, which rebuilds the list, so a new listener
			// replaces this one after every click.
			visibleBtn.setOnClickListener(new View.OnClickListener() {
				boolean isVisible = l.isVisible();

				@Override
				public void onClick(View arg0) {
					isVisible = !isVisible;
					setLayerVisible(l.getLayerID(), isVisible);
				}
			});

			// Hidden layers get a dimmed eye icon (alpha 80 of 255) rather than losing the icon.
			if (l.isVisible()) {
				visibleBtn.setAlpha(255);
			} else {
				visibleBtn.setAlpha(80);
			}

			// A tap only activates the layer. The first tap ever also shows the layer-option hint
			// and stores "layerexplain" as true, so the hint never shows again.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					{
						// 레이어를 한번 누르면 해당 레이어가 활성화된다.
						LayerManager.this.setActiveLayer(l);

						// 처음 한번만 레이어 옵션 안내를 보여준다.
						if (!LayerManager.this.mActivity.getSystemManager().getPreference().getBoolean("layerexplain",
								false)) {
							LayerManager.this.mActivity.getSystemManager().showToastLongAt(R.string.layer_option,
									300);
							LayerManager.this.mActivity.getSystemManager().getPreferenceEditor()
									.putBoolean("layerexplain", true);
							LayerManager.this.mActivity.getSystemManager().getPreferenceEditor().commit();
						}
					}

				}
			});

			// A long press activates the layer first, so SystemManager.mActiveLayer is this layer
			// when the effect threads read it. The dialog gets the inverse of the alpha (255 -
			// alpha), so a fully opaque layer shows 0.
			View.OnLongClickListener listener = new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					LayerManager.this.setActiveLayer(l);

					// 그리고 그 레이어의 옵션 메뉴를 보여준다.
					final LayerMenuDialog lmd = new LayerMenuDialog(mActivity, 255 - l.getAlpha(), l);

					lmd.setCallback(new LayerMenuDialog.LayerMenuCallback() {

						@Override
						public void processLayer(int nFunction, int nValue) {
							// Each menu function acts on the captured layer l by its ID; up, down,
							// delete, copy and merge each end in a relayout through the methods
							// they call.
							if (nFunction == LAYER_UP) {
								LayerManager.this.setLayerToUp(l.getLayerID());
							} else if (nFunction == LAYER_DOWN) {
								LayerManager.this.setLayerToDown(l.getLayerID());
							} else if (nFunction == LAYER_DELETE) {
								LayerManager.this.deleteLayer(l.getLayerID());
							} else if (nFunction == LAYER_COPY) {
								LayerManager.this.copyLayer(l.getLayerID());
							} else if (nFunction == LAYER_OPACITY) {
								// Converts the dialog's value back to alpha; a value of 55 gives
								// alpha 200.
								l.setAlpha(255 - nValue);
							} else if (nFunction == LAYER_RENAME) {
								// Rename updates the layer and its row text directly, with no
								// relayout.
								RenameDialog rd = new RenameDialog(mActivity, l.getLayerName());

								rd.setCallback(new RenameDialog.OnProcessCallback() {

									@Override
									public void onCancel() {
									}

									@Override
									public void onApply(String sFileName) {
										l.setLayerName(sFileName);

										l.getLayerNameTextView().setText(sFileName);
										l.getLayerNameTextView().postInvalidate();

									}

								});
								rd.show();
							} else if (nFunction == LAYER_EFFECTS) {
								// 이펙트 다이얼로그를 보여준다.

								final LayerEffectDialog lmd = new LayerEffectDialog(mActivity);

								lmd.setCallback(new LayerEffectDialog.LayerEffectCallback() {

									@Override
									public void processLayer(int nFunction, int nValue) {
										if (nFunction == EFFECT_BLUR) {
											// 블러 이펙트 실행!

											LayerManager.this.mActivity.getSystemManager()
													.showProgressDialog("Applying blur effect..");
											// Blur runs over the rectangle from (0, 0) to the
											// bitmap's width and height with a radius argument of
											// 10; the undo push follows the filter, so the
											// snapshot holds the blurred pixels.
											Thread t = new Thread(new Runnable() {
												@Override
												public void run() {
													if (SystemManager.mActiveLayer != null) {
														if (SystemManager.mActiveLayer.getBitmapWrapper() != null) {
															BitmapEffects.fastBlur(
																	SystemManager.mActiveLayer.getBitmapWrapper(), false,
																	0, 0,
																	SystemManager.mActiveLayer.getBitmapWrapper()
																			.getWidth(),
																	SystemManager.mActiveLayer.getBitmapWrapper()
																			.getHeight(),
																	10);

															LayerManager.this.mActivity.getSystemManager()
																	.hideProgressDialog();
															try {
																LayerManager.this.mActivity.getCanvasManager()
																		.getUndoManager()
																		.pushUndoStack(0, 0,
																				SystemManager.mActiveLayer
																						.getBitmapWrapper().getWidth(),
																				SystemManager.mActiveLayer
																						.getBitmapWrapper().getHeight());
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													}
												}
											});
											t.start();
										} else if (nFunction == EFFECT_SHARPEN) {
											// 샤픈 이펙트 실행!

											LayerManager.this.mActivity.getSystemManager()
													.showProgressDialog("Applying sharpen effect..");
											Thread t = new Thread(new Runnable() {
												@Override
												public void run() {
													if (SystemManager.mActiveLayer != null) {
														if (SystemManager.mActiveLayer.getBitmapWrapper() != null) {
															// Sharpen uses the same full-bitmap rectangle as
															// blur but takes no strength argument.
															BitmapEffects.fastSharpen(
																	SystemManager.mActiveLayer.getBitmapWrapper(), false,
																	0, 0,
																	SystemManager.mActiveLayer.getBitmapWrapper()
																			.getWidth(),
																	SystemManager.mActiveLayer.getBitmapWrapper()
																			.getHeight());

															LayerManager.this.mActivity.getSystemManager()
																	.hideProgressDialog();
															try {
																LayerManager.this.mActivity.getCanvasManager()
																		.getUndoManager()
																		.pushUndoStack(0, 0,
																				SystemManager.mActiveLayer
																						.getBitmapWrapper().getWidth(),
																				SystemManager.mActiveLayer
																						.getBitmapWrapper().getHeight());
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													}
												}
											});
											t.start();
										} else if (nFunction == EFFECT_MOSAIC) {

											LayerManager.this.mActivity.getSystemManager()
													.showProgressDialog("Applying mosaic effect..");
											Thread t = new Thread(new Runnable() {
												@Override
												public void run() {
													// Mosaic is applied over the same full-bitmap
													// rectangle as blur and sharpen.
													BitmapEffects.fastMosaic(
															SystemManager.mActiveLayer.getBitmapWrapper(), false, 0, 0,
															SystemManager.mActiveLayer.getBitmapWrapper().getWidth(),
															SystemManager.mActiveLayer.getBitmapWrapper().getHeight());
													LayerManager.this.mActivity.getSystemManager()
															.hideProgressDialog();
													try {
														LayerManager.this.mActivity.getCanvasManager().getUndoManager()
																.pushUndoStack(0, 0,
																		SystemManager.mActiveLayer.getBitmapWrapper()
																				.getWidth(),
																		SystemManager.mActiveLayer.getBitmapWrapper()
																				.getHeight());
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});
											t.start();
										} else if (nFunction == EFFECT_DESATURATE) {

											LayerManager.this.mActivity.getSystemManager()
													.showProgressDialog("Applying desaturate effect..");
											Thread t = new Thread(new Runnable() {
												@Override
												public void run() {
													// Desaturate and invert take only the wrapper and
													// change every pixel of it.
													BitmapEffects.desaturate(
															SystemManager.mActiveLayer.getBitmapWrapper());
													LayerManager.this.mActivity.getSystemManager()
															.hideProgressDialog();
													try {
														LayerManager.this.mActivity.getCanvasManager().getUndoManager()
																.pushUndoStack(0, 0,
																		SystemManager.mActiveLayer.getBitmapWrapper()
																				.getWidth(),
																		SystemManager.mActiveLayer.getBitmapWrapper()
																				.getHeight());
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});
											t.start();
										} else if (nFunction == EFFECT_INVERT) {
											LayerManager.this.mActivity.getSystemManager()
													.showProgressDialog("Applying invsersion effect..");
											Thread t = new Thread(new Runnable() {
												@Override
												public void run() {
													BitmapEffects.invert(SystemManager.mActiveLayer.getBitmapWrapper());
													LayerManager.this.mActivity.getSystemManager()
															.hideProgressDialog();
													try {
														LayerManager.this.mActivity.getCanvasManager().getUndoManager()
																.pushUndoStack(0, 0,
																		SystemManager.mActiveLayer.getBitmapWrapper()
																				.getWidth(),
																		SystemManager.mActiveLayer.getBitmapWrapper()
																				.getHeight());
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});
											t.start();
										} else if (nFunction == EFFECT_COLOR) {
											// The color dialog is built from a wrapper made from
											// the active layer's bitmap with these arguments; the
											// layer itself changes only when the dialog reports
											// values through its callback.
											BitmapWrapper bm = new BitmapWrapper(
													SystemManager.mActiveLayer.getBitmapWrapper(), 78, 130, true);

											ColorConverterDialog c = new ColorConverterDialog(LayerManager.this.mActivity,
													bm);

											bm.recycle();

											c.setCallback(new ColorConverterDialog.ColorConverterCallback() {

												@Override
												public void processConvert(float nContrast, float nBrightness,
														float nSaturation, float nHue) {
													LayerManager.this.mActivity.getSystemManager()
															.showProgressDialog("Applying..");
													Thread t = new Thread(new Runnable() {
														@Override
														public void run() {
															// The same wrapper is passed as source and
															// destination, so the conversion is written back
															// into the layer's bitmap. The argument order here
															// (hue, saturation, brightness, contrast) is the
															// reverse of the callback's.
															BitmapEffects.changeHSVC(
																	SystemManager.mActiveLayer.getBitmapWrapper(),
																	SystemManager.mActiveLayer.getBitmapWrapper(),
																	nHue, nSaturation, nBrightness, nContrast);
															LayerManager.this.mActivity.getSystemManager()
																	.hideProgressDialog();
															try {
																LayerManager.this.mActivity.getCanvasManager()
																		.getUndoManager()
																		.pushUndoStack(0, 0,
																				SystemManager.mActiveLayer
																						.getBitmapWrapper().getWidth(),
																				SystemManager.mActiveLayer
																						.getBitmapWrapper().getHeight());
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													});
													t.start();
												}
											});
											c.show();
										} else if (nFunction == EFFECT_SHADOW) {

											// The shadow dialog receives the active layer's bitmap
											// and the temporary layer's bitmap. When it finishes,
											// whatever the temporary layer holds is stamped onto
											// the active layer, the temporary layer is cleared,
											// and a full-canvas undo snapshot is pushed.
											BitmapWrapper bm = SystemManager.mActiveLayer.getBitmapWrapper();

											ShadowSettingDialog sd = new ShadowSettingDialog(LayerManager.this.mActivity,
													bm, LayerManager.this.getTemporalDrawingLayer().getBitmapWrapper());

											sd.setCallback(new ShadowSettingDialog.setOnFinishCallback() {

												@Override
												public void onFinished() {
													if (SystemManager.mActiveLayer != null) {

														SystemManager.mActiveLayer.getCanvas()
																.drawBitmap(LayerManager.this
																		.getTemporalDrawingLayer().getBitmapWrapper()
																		.getBitmap(), 0, 0, null);
														LayerManager.this.getTemporalDrawingLayer().getCanvas()
																.drawPaint(PenManager.CLEAR_PAINT);

														try {
															LayerManager.this.mActivity.getCanvasManager()
																	.getUndoManager()
																	.pushUndoStack(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}

											});

											sd.show();

										}
									}
								});
								lmd.show();
							} else if (nFunction == LAYER_MERGE_UP) {
								// Merge up keeps l as master and removes the layer just above it
								// (index k + 1). On the top layer, get throws, the exception is
								// swallowed, and no other index matches, so nothing happens.
								for (int k = 0; k < LayerManager.this.mLayers.size(); k++) {
									if (LayerManager.this.mLayers.get(k) == l) {
										try {
											LayerManager.this.mergeLayer(l.getLayerID(),
													LayerManager.this.mLayers.get(k + 1).getLayerID());
											return;
										} catch (Exception e) {

										}
									}
								}
							} else if (nFunction == LAYER_MERGE_DOWN) {
								// Merge down removes the layer just below (index k - 1) into l. On
								// the bottom layer, get(-1) throws and is swallowed, leaving the
								// stack unchanged.
								for (int k = 0; k < LayerManager.this.mLayers.size(); k++) {
									if (LayerManager.this.mLayers.get(k) == l) {
										try {
											LayerManager.this.mergeLayer(l.getLayerID(),
													LayerManager.this.mLayers.get(k - 1).getLayerID());
											return;
										} catch (Exception e) {

										}
									}
								}
							}
						}
					});
					lmd.show();
					return true;
				}
			};
			// A fresh long-click listener is handed to the layer on every relayout, since the
			// previous one captured the row of the list that was just cleared.
			l.setLongClickListener(listener);
			l.enableLongClickListener();

			// Rows are added after the add-layer button, so they stay in top-to-bottom order from
			// child 1.
			BottomMenu.mLayerLayout.addView(v);
		}

		// 위에서 전부 날렸으므로 본래 있던 레이어를 다시 활성 레이어로 설정해준다.
		setActiveLayer(nActiveLayerID);
	}

	/**
	 * Swaps the layer with the one above it by removing it and inserting it one index higher; [A,
	 * B, C] with A moved becomes [B, A, C]. An unknown ID or the top layer returns with nothing
	 * changed. The moved layer is the one activated by the relayout.
	 */
	public void setLayerToUp(int nLayerID) {
		Layer l = null;
		int prev = 0;
		for (int i = 0; i < mLayers.size(); i++) {
			if (mLayers.get(i).getLayerID() == nLayerID) {
				l = mLayers.get(i);
				prev = i;
				break;
			}
		}
		if (l == null) {
			return;
		}
		if (prev == mLayers.size() - 1 || prev == -1) {
			return;
		}

		l.deleteAutoSavedFile();

		int next = prev + 1;
		mLayers.remove(prev);
		mLayers.add(next, l);

		relayoutLayerList(nLayerID);
	}

	/**
	 * Mirror of setLayerToUp: [A, B, C] with C moved becomes [A, C, B]. An unknown ID or the
	 * bottom layer (index 0) returns with nothing changed.
	 */
	public void setLayerToDown(int nLayerID) {
		Layer l = null;
		int prev = 0;
		for (int i = 0; i < mLayers.size(); i++) {
			if (mLayers.get(i).getLayerID() == nLayerID) {
				l = mLayers.get(i);
				prev = i;
				break;
			}
		}
		if (l == null) {
			return;
		}
		if (prev == 0 || prev == -1) {
			return;
		}

		l.deleteAutoSavedFile();

		int next = prev - 1;
		mLayers.remove(prev);
		mLayers.add(next, l); // next 번째에 이 엘리먼트가 들어가고 그 위치의 기존 엘리먼트는 next+1로
								// 시프트된다.

		relayoutLayerList(nLayerID);
	}

	/**
	 * Besides toggling visibility, the relayout activates this layer, so hiding or showing a layer
	 * also selects it.
	 */
	public void setLayerVisible(int nLayerID, boolean visible) {
		Layer l = null;

		for (int i = 0; i < mLayers.size(); i++) {
			if (mLayers.get(i).getLayerID() == nLayerID) {
				l = mLayers.get(i);
				break;
			}
		}
		if (l == null) {
			return;
		}

		l.setVisible(visible);

		relayoutLayerList(nLayerID);
	}

	/**
	 * A null layer falls back to the bottom layer (index 0); with no layers, nothing happens.
	 */
	private void setActiveLayer(Layer l) {
		if (l == null) {
			if (mLayers.size() > 0) {
				l = mLayers.firstElement();
			} else {
				return;
			}
		}

		setActiveLayer(l.getLayerID());
	}

	/**
	 * An unknown ID returns before any state is touched. Otherwise the previous active layer is
	 * deactivated, the new one is published, both merged bitmaps are redrawn from the stack, and
	 * the canvas views are re-added in drawing order.
	 */
	private void setActiveLayer(int nLayerID) {
		Layer l = null;
		int nMatchedIndex = 0;

		for (int i = 0; i < mLayers.size(); i++) {
			if (mLayers.get(i).getLayerID() == nLayerID) {
				// 이 레이어가 액티브가 되면 기존의 액티브 레이어는 비활성화가 된다.
				l = mLayers.get(i);
				nMatchedIndex = i;
				break;
			}
		}

		if (l == null) {
			return;
		}

		// 기존의 Active Layer가 존재하였다면 deactivate 해준다.
		if (mActiveLayer != null) {
			mActiveLayer.deactivate();
		}

		// The static copy is what the effect threads and other managers read as the current layer.
		SystemManager.mActiveLayer = mLayers.get(nMatchedIndex);
		mActiveLayer = mLayers.get(nMatchedIndex);

		// 그리고 레이어 선택 배경화면을 갱신한다.
		for (int i = 0; i < mLayers.size(); i++) {
			// Clears the highlight on each layer row, starting at child 1 to skip the add-layer
			// button; this needs one row per layer to exist already, which relayoutLayerList
			// provides.
			BottomMenu.mLayerLayout.getChildAt(i + 1).setBackgroundColor(0);
		}

		mActiveLayer.getLayerInfoViewGroup().setBackgroundColor(Color.argb(100, 255, 255, 255));

		// Both merged bitmaps are wiped before redrawing, otherwise layers that moved to the other
		// side of the active one would remain in them.
		mLowerMergedLayer.getCanvas().drawPaint(PenManager.CLEAR_PAINT);
		mUpperMergedLayer.getCanvas().drawPaint(PenManager.CLEAR_PAINT);

		// Every layer is activated so its bitmap can be read; visible layers drawn into a merged
		// bitmap are deactivated again, while the active layer itself is skipped by both branches
		// and stays activated.
		for (int i = 0; i < mLayers.size(); i++) {
			Layer layer = mLayers.get(i);
			layer.activate();

			if (layer.isVisible()) {
				// Each layer's alpha is applied while drawing, so the merged bitmaps already
				// contain every layer's opacity; a layer at alpha 128 lands at half strength.
				Paint p = new Paint();
				p.setAlpha(layer.getAlpha());

				if (i < nMatchedIndex) { // 활성 레이어보다 아래이다.
					mLowerMergedLayer.getCanvas().drawBitmap(layer.getBitmapWrapper().getBitmap(), 0, 0, p);
					layer.deactivate();
				} else if (i > nMatchedIndex) { // 활성 레이어보다 위에 있다.
					mUpperMergedLayer.getCanvas().drawBitmap(layer.getBitmapWrapper().getBitmap(), 0, 0, p);
					layer.deactivate();
				}
			}
		}

		// Later children draw on top, so from bottom to top the stack shown is: lower merged,
		// active layer, temporary drawing layer, upper merged. Strokes in progress therefore show
		// above the active layer but below the layers over it.
		mCanvasLayout.removeAllViews();
		mCanvasLayout.addView(mLowerMergedLayer.getImageView());
		mCanvasLayout.addView(mActiveLayer.getImageView());
		mCanvasLayout.addView(mTemporalDrawingLayer.getImageView());
		mCanvasLayout.addView(mUpperMergedLayer.getImageView());

		mTemporalDrawingLayer.getImageView().postInvalidate();
		mUpperMergedLayer.getImageView().postInvalidate();
		mLowerMergedLayer.getImageView().postInvalidate();
		mActiveLayer.getImageView().postInvalidate();

		// The temporary layer previews drawing on the active layer, so it copies that layer's
		// visibility; strokes on a hidden layer stay hidden too.
		mTemporalDrawingLayer.setVisible(l.isVisible()); // 레이어가 변경되면 그리려고
															// 하는 레이어가 본래 미리보기가
															// 되고 있는 상태이므로 그
															// 비지빌리티를 동일하게 적용시켜 주어야 한다.

		mActivity.getCanvasManager().getUndoManager().setActivatedTo(mActiveLayer);

		// 이 레이어를 저장할 레이어로 표시한다.
		l.setNeedStoreToFile();
	}

	/**
	 * Destroys and removes only the first layer whose ID matches; an unknown ID removes nothing
	 * but still leads to a relayout.
	 */
	public void deleteLayer(int nLayerID) {
		boolean bDeletedLayerActive = false;
		for (int i = 0; i < mLayers.size(); i++) {
			if (mLayers.get(i).getLayerID() == nLayerID) { // 이 삭제할 대상이
															// 지금 선택된 레이어인
															// 경우도 존재할
															// 수 있다.
				if (mActiveLayer != null && mActiveLayer == mLayers.get(i)) { // 액티브가
																				// 선택된
																				// 레이어인가?
					bDeletedLayerActive = true;
				}

				mLayers.get(i).destroy();
				mLayers.remove(i);
				break;
			}
		}

		BottomMenu.mLayerLayout.requestLayout();

		// Asks the VM for a collection right after the layer's bitmap is released.
		System.gc();
		// If the active layer was deleted and layers remain, the bottom layer becomes active.
		// Otherwise the list is rebuilt without the deleted layer's row and the current active
		// layer re-activated, so the merged layers no longer contain the deleted one.
		if (bDeletedLayerActive && mLayers.size() > 0) {
			relayoutLayerList(mLayers.get(0).getLayerID());
		} else if (bDeletedLayerActive) {
			// With no layers left, both active references are cleared, and the relayout's closing
			// activation finds no match and returns early.
			mActiveLayer = null;
			SystemManager.mActiveLayer = null;
			relayoutLayerList(nLayerID);
		} else {
			relayoutLayerList(mActiveLayer.getLayerID());
		}
	}

	/**
	 * Releases every content layer and all three helper layers; nothing here recreates the
	 * helpers, so later calls on this manager would work on destroyed layers.
	 */
	public void destroy() {
		// 모든 레이어와 캔버스를 제거한다.
		for (int i = 0; i < mLayers.size(); i++) {
			mLayers.get(i).destroy();
		}
		mLayers.clear();

		mTemporalDrawingLayer.destroy();
		mUpperMergedLayer.destroy();
		mLowerMergedLayer.destroy();

	}

	/**
	 * Returns the merged bitmap of the layers above the active one, as last built by
	 * setActiveLayer.
	 */
	public Layer getUpperLayer() {
		return this.mUpperMergedLayer;
	}

	public Layer getActiveLayer() {
		return this.mActiveLayer;
	}

	/**
	 * Returns the merged bitmap of the layers below the active one, as last built by
	 * setActiveLayer.
	 */
	public Layer getLowerLayer() {
		return this.mLowerMergedLayer;
	}

	/**
	 * Copying is allowed only while the stack has fewer than 6 layers when getAuthCode() returns
	 * 1, or fewer than 4 otherwise. For example, with another code and 4 layers, it shows the
	 * avail_in_full toast instead; at the cap with code 1, nothing is shown.
	 */
	public void copyLayer(int nLayerID) {
		if (mLayers.size() < (mActivity.getSystemManager().getAuthCode() == 1 ? 6 : 4)) {
			for (int i = 0; i < mLayers.size(); i++) {
				if (mLayers.get(i).getLayerID() == nLayerID) {
					Layer original = mLayers.get(i);
					Layer l = createLayer();

					if (l == null) {
						mActivity.getSystemManager().showToastLong(R.string.low_memory);
						return;
					}

					l.setLayerName(original.getLayerName() + " copy");

					// The copy gets the original's pixels and alpha; the original is also drawn
					// onto the undo manager's shared canvas.
					l.getCanvas().drawBitmap(original.getBitmapWrapper().getBitmap(), 0, 0, null);
					UndoManager.getCanvas().drawBitmap(original.getBitmapWrapper().getBitmap(), 0, 0, null);
					l.setAlpha(original.getAlpha());

					// The copy goes to the top of the stack, not next to the original; relayout is
					// off here and done explicitly next, so the current active layer stays active.
					addLayerAt(l, mLayers.size(), false);

					relayoutLayerList(mActiveLayer.getLayerID());
					return;
				}
			}
		} else {
			if (mActivity.getSystemManager().getAuthCode() != 1) {
				mActivity.getSystemManager().showToastLong(R.string.avail_in_full);
			}
		}
	}

	/*
	 * slave 레이어의 비트맵이 master 레이어로 합쳐지고 slave 레이어는 삭제된다. 각 레이어의 Alpha는 합칠 때
	 * 비트맵에 적용된다.
	 */
	public void mergeLayer(int nMasterLayer, int nSlaveLayer) {

		if (nMasterLayer == nSlaveLayer) { // 동일한 레이어끼리는 merge가 불가능하다.
			return;
		}

		// Both layers are composited bottom-first into the temporary layer, each at its own alpha,
		// then copied into master. Master keeps its ID and position, and slave is removed through
		// deleteLayer, which also relayouts.
		Layer master = null;
		Layer slave = null;

		for (int i = 0; i < mLayers.size(); i++) {
			Layer l = mLayers.get(i);

			if (l.getLayerID() == nMasterLayer) {
				master = l;
			} else if (l.getLayerID() == nSlaveLayer) {
				slave = l;
			}

			if (master != null && slave != null) { // 둘다 찾아냈으면 더이상 루프를
													// 돌 필요가 없다.
				break;
			}

		}

		if (master == null || slave == null) { // 둘중 하나를 찾을수가 없다.
			return;
		}

		// Indexes decide the draw order: the lower layer goes first so the upper layer's pixels
		// end on top, matching what was on screen.
		int nMasterIndex = -1;
		int nSlaveIndex = -1;

		for (int i = 0; i < mLayers.size(); i++) {
			if (mLayers.get(i) == master) {
				nMasterIndex = i;
			}
			if (mLayers.get(i) == slave) {
				nSlaveIndex = i;
			}

			if (nMasterIndex > -1 && nSlaveIndex > -1) {
				break;
			}
		}

		if (nMasterIndex == -1 || nSlaveIndex == -1) {
			return;
		}

		Paint alpha = new Paint();

		// The temporary layer is cleared first so only the two merged layers end up in it.
		getTemporalDrawingLayer().getCanvas().drawPaint(PenManager.CLEAR_PAINT);

		if (nMasterIndex > nSlaveIndex) { // 슬레이브가 아래에 있으므로 슬레이브를
											// 먼저 임시레이어에 복사해야한다.
			slave.activate();
			alpha.setAlpha(slave.getAlpha());
			getTemporalDrawingLayer().getCanvas().drawBitmap(slave.getBitmapWrapper().getBitmap(), 0, 0, alpha);
			if (slave != mActiveLayer) {
				slave.deactivate();
			} else {
				slave.deactivate();
			}

			master.activate();
			alpha.setAlpha(master.getAlpha());
			getTemporalDrawingLayer().getCanvas().drawBitmap(master.getBitmapWrapper().getBitmap(), 0, 0, alpha);
			if (master != mActiveLayer) {
				master.deactivate();
			}
		}

		else { // 마스터가 아래에 있으므로 마스터를 먼저 복사한다.
			master.activate();
			alpha.setAlpha(master.getAlpha());
			getTemporalDrawingLayer().getCanvas().drawBitmap(master.getBitmapWrapper().getBitmap(), 0, 0, alpha);
			if (master != mActiveLayer) {
				master.deactivate();
			}

			slave.activate();
			alpha.setAlpha(slave.getAlpha());
			getTemporalDrawingLayer().getCanvas().drawBitmap(slave.getBitmapWrapper().getBitmap(), 0, 0, alpha);
			if (slave != mActiveLayer) {
				slave.deactivate();
			} else {
				slave.deactivate();
			}
		}

		// Master is cleared before the copy because the composite already contains master's old
		// pixels; without clearing, they would be drawn twice.
		master.activate();
		master.getCanvas().drawPaint(PenManager.CLEAR_PAINT);
		master.getCanvas().drawBitmap(getTemporalDrawingLayer().getBitmapWrapper().getBitmap(), 0, 0, null);
		// Both alphas are now in the pixels, so master shows them at full opacity.
		master.setAlpha(255);
		if (master != mActiveLayer) {
			master.deactivate();
		}
		// Clearing the temporary layer again stops the composite from showing on screen as if it
		// were an unfinished stroke.
		getTemporalDrawingLayer().getCanvas().drawPaint(PenManager.CLEAR_PAINT);

		// If slave was the active layer, deleteLayer makes the bottom layer active; otherwise the
		// current active layer is kept.
		deleteLayer(slave.getLayerID());

		System.gc();
	}

	/**
	 * Flattens all visible layers, bottom to top and each at its own alpha, into a new ARGB_8888
	 * bitmap the size of the canvas. Returns null when the memory check fails.
	 */
	public BitmapWrapper getLayerMergedResult() throws Exception {
		BitmapWrapper bottomBitmap = null;

		if (!MemoryManager.isBitmapAvailable(CANVAS_WIDTH, CANVAS_HEIGHT)) {
		} else {
			bottomBitmap = new BitmapWrapper(CANVAS_WIDTH, CANVAS_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bottomBitmap.getBitmap());
			bottomBitmap.getBitmap().eraseColor(0); // 배경을 초기화한다.

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);

			for (int i = 0; i < mLayers.size(); i++) {
				Layer l = mLayers.get(i);

				{

					// Layers other than the active one are activated before their bitmap is read,
					// and deactivated after a successful draw.
					if (l != mActiveLayer) {
						l.activate();
					}

					if (l.isVisible()) {
						// An exception while drawing one layer is swallowed, so that layer is
						// simply missing from the result while the rest are still drawn.
						try {
							paint.setAlpha(l.getAlpha());
							c.drawBitmap(l.getBitmapWrapper().getBitmap(), 0, 0, paint);

							if (l != mActiveLayer) {
								l.deactivate();
							}

						} catch (Exception e) {

						}
					}

				}
			}
			// The watermark is added unless one of the two editor-mode flags is set.
			if (!SystemManager.KTM_EDITOR_MODE && !SystemManager.EDITOR_MODE) {
				putWaterMark(bottomBitmap);
			}
		}

		return bottomBitmap;
	}

	/**
	 * On first use, stores a default watermark text with the current year in preferences; later
	 * calls reuse the stored text. It is drawn near the bottom-right corner: x = width - ceil(text
	 * width) - 10 and baseline y = height - 15, so on an 800-pixel-wide bitmap a 180.3-pixel text
	 * starts at x = 609.
	 */
	private void putWaterMark(BitmapWrapper bm) {
		if (!mActivity.getSystemManager().getPreference().contains("watermark")) {
			int year = Calendar.getInstance().get(Calendar.YEAR);

			mActivity.getSystemManager().getPreferenceEditor()
					.putString("watermark", "Drawn with SketchTalk, " + year);
			mActivity.getSystemManager().getPreferenceEditor().commit();
		}

		Paint p = new Paint();

		p.setColor(Color.WHITE);
		p.setShadowLayer(1.0f, 1.0f, 1.0f, Color.argb(150, 0, 0, 0));
		p.setAlpha(130);
		p.setTextSize(15);

		String sWaterMark = mActivity.getSystemManager().getPreference().getString("watermark", "");

		Canvas c = new Canvas(bm.getBitmap());

		c.drawText(sWaterMark, bm.getBitmap().getWidth() - (int) Math.ceil(p.measureText(sWaterMark)) - 10,
				(float) bm.getBitmap().getHeight() - 15, p);
	}

	/**
	 * Applies one image matrix to every content layer view and all three helper views, so zoom and
	 * pan keep every bitmap aligned on screen.
	 */
	public void setMatrixToLayers(Matrix mat) {
		for (int i = 0; i < mLayers.size(); i++) {
			mLayers.get(i).getImageView().setImageMatrix(mat);
		}

		mUpperMergedLayer.getImageView().setImageMatrix(mat);
		mTemporalDrawingLayer.getImageView().setImageMatrix(mat);
		mLowerMergedLayer.getImageView().setImageMatrix(mat);
		// mActiveLayer is set from the layer vector, so in the usual case this repeats a call the
		// loop already made.
		if (mActiveLayer != null) {
			mActiveLayer.getImageView().setImageMatrix(mat);
		}
	}

}
