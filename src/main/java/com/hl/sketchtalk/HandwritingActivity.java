/*
 * Hosts a drawing canvas and decides how to seed it from the launching intent's action: a viewed
 * image, an edited image, the KTM edit action with its size and path extras, or a blank start.
 * onCreate builds the managers and the CanvasManager and commits CORRECTFINISH as false. onDestroy
 * and the plain exit button set it back to true, and onPostCreate reads it together with
 * IOManager's backup check to offer recovery or the initial canvas dialog. Static fields (self,
 * the two menus, the socket managers, APP_ACTIVE) let other code reach this activity's state.
 * onBackPressed either saves a project and exits, or, in the two editor modes, writes the merged
 * image and returns a result to the caller.
 */
package com.hl.sketchtalk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elrebex.common.H5Point;
import com.elrebex.communication.H5SocketClient;
import com.elrebex.communication.H5SocketClientManager;
import com.elrebex.communication.H5SocketCommon;
import com.elrebex.communication.H5SocketServerManager;
import com.hl.sketchtalk.components.BitmapWrapper;
import com.hl.sketchtalk.components.BottomMenu;
import com.hl.sketchtalk.components.TopMenu;
import com.hl.sketchtalk.dialogs.InitialCanvasSettingDialog;
import com.hl.sketchtalk.dialogs.SaveSettingDialog;
import com.hl.sketchtalk.managers.CanvasManager;
import com.hl.sketchtalk.managers.IOManager;
import com.hl.sketchtalk.managers.SystemManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.ad.HNKAdBannerView;
import net.quarino.kream.util.dialog.HNKDialog;

public class HandwritingActivity extends HNKActivity {

	/**
	 * Static, and assigned only when an options item titled "Server mode" is selected; it stays
	 * null until then.
	 */
	public static H5SocketServerManager SERVER_MANAGER;
	/**
	 * Assigned only from the connect button of the "Client mode" dialog; its received messages
	 * drive mCanvasManager.handleInputEvent.
	 */
	public static H5SocketClient	      CLIENT_MANAGER;

	/**
	 * While false, both LOG overloads return at once, and onPostCreate runs its account check only
	 * if VALID_USER is also non-null.
	 */
	public static final boolean DEBUGMODE = false;

	/**
	 * Set true in onResume and false in onPause and on every exit path below, so it reads true
	 * only while the activity is in the foreground.
	 */
	public static boolean APP_ACTIVE = true;

	FrameLayout mMainFrameLayout;

	CanvasManager mCanvasManager;
	SystemManager mSystemManager;

	public static TopMenu mTopMenu;

	IOManager mIOManager;

	/**
	 * Assigned in onCreate and returned by getActivity; inner listeners also use it when they need
	 * the activity as a dialog context.
	 */
	private static HandwritingActivity self;
	/**
	 * Captured during static initialization, so it holds whichever thread first initialized this
	 * class, not necessarily the thread that later calls onCreate.
	 */
	public static final Thread UI_THREAD = Thread.currentThread();
	public static final String VALID_USER = null;

	
	FrameLayout mCanvasHolder;
	LinearLayout mAdContainer;
	MenuItem mMenuOption;
	MenuItem mMenuExit;

	boolean initialized = false;
	boolean saveToSdCardLocked = false;

	public static BottomMenu	mBottomMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		self = this;

		// The TopMenu must exist before the intent branches below call setToKTMMode and before the
		// TopMenu.sendMessage and tBtnShare visibility calls further down.
		mSystemManager = new SystemManager(this);
		mTopMenu = new TopMenu(this);
		mBottomMenu = new BottomMenu(this);
		mIOManager = new IOManager(this);

		mSystemManager.validation();
		mMainFrameLayout = (FrameLayout) findViewById(R.id.main_frame_layout);
		mCanvasHolder = (FrameLayout) findViewById(R.id.canvas_layout);
		mAdContainer = (LinearLayout) findViewById(R.id.ad_layout);

		HNKAdBannerView bannerAd = new HNKAdBannerView(this);
		
		mAdContainer.addView(bannerAd, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		// Each branch assigns mCanvasManager exactly once, passing either a decoded bitmap or
		// null, and optionally a Runnable as the fourth argument.
		try {
			if (isImageReviewIntent()) {
				Uri imageUri = self.getIntent().getData();
				// getResizedBitmap returns null when the path cannot be decoded, so the canvas may
				// be built with a null bitmap here without any exception.
				BitmapWrapper bitmap = getResizedBitmap(imageUri.getPath());
				mCanvasManager = new CanvasManager(this, mCanvasHolder, bitmap,
						null);
			} else if (isImageEditIntent()) {
				mTopMenu.setToKTMMode();
				// This static flag later makes onBackPressed take the editor path and save back to
				// EDIT_SOURCE_IMG_PATH.
				SystemManager.EDITOR_MODE = true;
				Uri imageUri = self.getIntent().getData();
				SystemManager.EDIT_SOURCE_IMG_PATH = imageUri.getPath();
				BitmapWrapper bitmap = getResizedBitmap(imageUri.getPath());
				mCanvasManager = new CanvasManager(this, mCanvasHolder, bitmap,
						null);
			} else if (isImageEditFromKTMIntent()) {
				mTopMenu.setToKTMMode();
				SystemManager.KTM_EDITOR_MODE = true;
				// Missing extras fall back to -1 for the width and height, false for the new-image
				// flag and null for both paths.
				SystemManager.KTM_TARGET_IMG_WIDTH = self.getIntent()
						.getIntExtra("KTM_IMG_SOURCE_WIDTH", -1);
				SystemManager.KTM_TARGET_IMG_HEIGHT = self.getIntent()
						.getIntExtra("KTM_IMG_SOURCE_HEIGHT", -1);
				SystemManager.KTM_SOURCE_NEW_IMAGE_MODE = self.getIntent()
						.getBooleanExtra("KTM_IMG_SOURCE_NEW_IMG", false);
				SystemManager.KTM_SOURCE_IMG_PATH = self.getIntent()
						.getStringExtra("KTM_IMG_SOURCE_PATH");
				SystemManager.KTM_TARGET_IMG_PATH = self.getIntent()
						.getStringExtra("KTM_IMG_TARGET_PATH");

				// A blank canvas is sized to the target size when the new-image flag is set or
				// when either path is missing; only when both paths are present is the source
				// image loaded.
				if (SystemManager.KTM_SOURCE_NEW_IMAGE_MODE) {
					Runnable callback = new Runnable() {
						@Override
						public void run() {
							// The Runnable reads the mCanvasManager field when it runs, not when
							// it is created, so it relies on the assignment below having
							// completed.
							mCanvasManager.setNewCanvasSize(
									SystemManager.KTM_TARGET_IMG_WIDTH,
									SystemManager.KTM_TARGET_IMG_HEIGHT);
							mCanvasManager.loadBackgroundCanvas(CanvasManager.INITIALIZE_TYPE_COLOR, 0);
						}
					};
					mCanvasManager = new CanvasManager(this, mCanvasHolder,
							null, callback);
				} else if (SystemManager.KTM_SOURCE_IMG_PATH != null
						&& SystemManager.KTM_TARGET_IMG_PATH != null) {
					BitmapWrapper bitmap = getResizedBitmap(SystemManager.KTM_SOURCE_IMG_PATH);
					mCanvasManager = new CanvasManager(this, mCanvasHolder,
							bitmap, null);
				} else {
					Runnable callback = new Runnable() {
						@Override
						public void run() {
							mCanvasManager.setNewCanvasSize(
									SystemManager.KTM_TARGET_IMG_WIDTH,
									SystemManager.KTM_TARGET_IMG_HEIGHT);
							mCanvasManager.loadBackgroundCanvas(CanvasManager.INITIALIZE_TYPE_COLOR, 0);
						}
					};
					mCanvasManager = new CanvasManager(this, mCanvasHolder,
							null, callback);

				}
			} else {
				mCanvasManager = new CanvasManager(this, mCanvasHolder, null,
						null);
			}
		} catch (Exception e) {
			LOG("image load failed", e);
			if (mCanvasManager == null) {
				mCanvasManager = new CanvasManager(this, mCanvasHolder, null,
						null);
			}
			Toast.makeText(this, "Failed to load image", Toast.LENGTH_LONG)
					.show();
		}

		// Only a MediaStore.ACTION_IMAGE_CAPTURE launch shows the send-message button and hides
		// the share button; every other launch does the reverse.
		if (isImageCaptureIntent()) {
			if (getIntent().hasExtra("package")
					&& getIntent().getStringExtra("package").equals("sketchtalk")) {
			}

			TopMenu.sendMessage.setVisibility(View.VISIBLE);
			TopMenu.tBtnShare.setVisibility(View.GONE);
		} else {
			TopMenu.sendMessage.setVisibility(View.GONE);
			TopMenu.tBtnShare.setVisibility(View.VISIBLE);
		}

		PreferenceActivity.setupFolders();

		// The false value is committed before onPostCreate reads this key, so within this launch
		// that read sees false and the recovery prompt depends on the remaining conditions.
		mSystemManager.getPreferenceEditor().putBoolean("CORRECTFINISH", false);
		mSystemManager.getPreferenceEditor().commit();

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Without external storage, a non-cancelable alert appears after 1500 ms, and its only
		// button finishes the activity and exits the process with status -1.
		if (util.externalMemoryAvailable() == false) {

			final AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage("External storage is not available. App terminated");
			ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					HandwritingActivity.this.finish();
					System.exit(-1);
				}
			});
			ab.setCancelable(false);

			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					ab.show();
				}
			}, 1500);
		}

		else {
			// Starts true so that when the account check is skipped, the canvas setup branch below
			// still runs.
			boolean matchingFound = true;

			if (DEBUGMODE == false && VALID_USER != null) {
				Account[] accounts = AccountManager.get(this).getAccounts();

				matchingFound = false;
				// The loop does not stop at the first hit; any account whose name equals
				// VALID_USER sets the flag.
				for (Account account : accounts) {
					String email = account.name;
					if (email.equals(VALID_USER)) {
						matchingFound = true;
					}
				}

				if (!matchingFound) {
					final AlertDialog.Builder ab = new AlertDialog.Builder(this);
					ab.setMessage("User confirmation failed.\nAllowed user : "
							+ VALID_USER + "\nApp terminated");
					ab.setPositiveButton("Confirm",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									HandwritingActivity.this.finish();
									System.exit(-1);
								}
							});
					ab.show();
				}
			}

			if (DEBUGMODE || matchingFound) {
				// Recovery is offered only when the launch is not the KTM action, storage is
				// available, CORRECTFINISH reads false and IOManager reports valid backup files;
				// Recover rebuilds the canvas from backup.
				if (!isImageEditFromKTMIntent()
						&& util.externalMemoryAvailable()
						&& mSystemManager.getPreference().getBoolean("CORRECTFINISH", true) == false
						&& mIOManager.hasValidBackupfiles()) {

					final AlertDialog.Builder ab = new AlertDialog.Builder(self);
					ab.setMessage(R.string.not_correctly_saved);
					ab.setCancelable(false);
					ab.setPositiveButton(R.string.recover,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									mCanvasManager
											.initializeCanvasFromBackup();
								}
							});
					ab.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Declining recovery deletes the auto-saved files first, so
									// they cannot be offered again, and then opens the initial
									// canvas settings dialog.
									mIOManager.clearAutoSavedFiles();
									InitialCanvasSettingDialog icd = new InitialCanvasSettingDialog(
											self);
									InitialCanvasSettingDialog.OnProcessCallback op = new InitialCanvasSettingDialog.OnProcessCallback() {
										@SuppressLint("HandlerLeak")
										@Override
										public void onCancel() {

											Handler h = new Handler() {
												@Override
												public void handleMessage(Message msg) {
													if (!mSystemManager
															.getPreference()
															.getBoolean(
																	"neverShowTipDialog",
																	false)) {
													}
												}
											};
											h.sendEmptyMessageDelayed(0, 1500);

										}

										@Override
										public void onApply(
												String projectName) {
										};

									};
									icd.setCallback(op);

									icd.show();

								}
							});

					// The prompt is shown 300 ms later from a Handler post instead of directly
					// from onPostCreate.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							ab.show();
						}
					}, 300);

				}

				else if (!isImageEditIntent() && !isImageReviewIntent() && !isImageEditFromKTMIntent()) {

					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							InitialCanvasSettingDialog icd = new InitialCanvasSettingDialog(
									self);
							icd.show();
						}
					}, 300);
				}

			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {

		if (intent != null) {
			// A missing TIMESTAMP defaults to 0, which makes the difference huge, so only intents
			// stamped within the last 2000 ms are loaded. For example, a stamp 500 ms old gives
			// 500 < 2000 and is loaded.
			long timestamp = intent.getLongExtra("TIMESTAMP", 0);
			if (System.currentTimeMillis() - timestamp < 2000) {
				try {
					String bitmapPath = intent.getStringExtra("PATH");
					String projectName = intent.getStringExtra("PROJECTNAME");
					// A PROJECTNAME extra takes precedence over PATH; otherwise the bitmap must
					// report isUsable, or the IOException is caught and shown as a "Failed to
					// load" toast.
					BitmapWrapper bm = new BitmapWrapper(bitmapPath);

					if (projectName != null && mCanvasManager != null) {

						mCanvasManager.initializeCanvasFromProject(projectName);
					}

					else if (bm != null && mCanvasManager != null) {
						if (!bm.isUsable())
							throw new IOException("Cannot decode " + bitmapPath);
						mCanvasManager.initializeCanvas(0, bm);

					}
				} catch (Exception e) {
					LOG("new intent load failed", e);
					Toast.makeText(this, "Failed to load", Toast.LENGTH_LONG)
							.show();
				}
			}

		}

		// Replacing the stored intent, whether or not it was loaded, makes the isImage*Intent
		// checks answer for the new intent from now on.
		setIntent(intent);
		super.onNewIntent(intent);

	}

	/**
	 * Returns null when the file's bounds cannot be read; otherwise it returns a fresh ARGB_8888
	 * copy, kept at its original size if its pixel area is below the screen's area, or else scaled
	 * so that its area roughly matches the screen's area.
	 */
	public BitmapWrapper getResizedBitmap(String path)
			throws FileNotFoundException, IOException {

		BitmapWrapper newPhoto = null;

		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();

		// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
		// no pixels; BitmapFactory reports -1 for both when it cannot decode the file.
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		BitmapFactory.decodeFile(path, onlyBoundsOptions);

		if ((onlyBoundsOptions.outWidth == -1)
				|| (onlyBoundsOptions.outHeight == -1))
			return null;

		WindowManager w = this.getWindowManager();
		Display d = w.getDefaultDisplay();
		float screenWidth = d.getWidth();
		float screenHeight = d.getHeight();

		// Draw normal size
		if (onlyBoundsOptions.outWidth * onlyBoundsOptions.outHeight < screenWidth
				* screenHeight) {

			BitmapWrapper photo = new BitmapWrapper(path);

			newPhoto = new BitmapWrapper(photo.getBitmap().getWidth(), photo
					.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(newPhoto.getBitmap());
			Paint p = new Paint();

			p.setAntiAlias(true);
			p.setFilterBitmap(true);

			c.drawBitmap(photo.getBitmap(), new Rect(0, 0, photo.getBitmap()
					.getWidth(), photo.getBitmap().getHeight()), new Rect(0, 0,
					newPhoto.getBitmap().getWidth(), newPhoto.getBitmap()
							.getHeight()), p);

			// The decoded source is recycled once drawn; only the copy is returned to the caller.
			photo.recycle();
		} else {

			// For a 4000x3000 image on a 1080x1920 screen, the ratio is 12000000 / 2073600 ≈
			// 5.787, and its square root is ≈ 2.406.
			float resizeRatio = ((float) onlyBoundsOptions.outHeight * (float) onlyBoundsOptions.outWidth)
					/ (screenWidth * screenHeight);

			// Because this branch only runs when the ratio is at least 1, the floor of the square
			// root is at least 1. For the example above it is 2, and BitmapFactory rounds sample
			// sizes down to a power of two.
			int interval = (int) Math.floor(Math.sqrt(resizeRatio));

			onlyBoundsOptions.inJustDecodeBounds = false;
			onlyBoundsOptions.inSampleSize = interval;

			// Dividing both sides by the square root keeps the aspect ratio; the example gives
			// 4000 / 2.406 ≈ 1662 by 3000 / 2.406 ≈ 1247, about 2.07 million pixels, close to the
			// screen's area.
			int newWidth = (int) ((float) onlyBoundsOptions.outWidth / Math
					.sqrt(resizeRatio));
			int newHeight = (int) ((float) onlyBoundsOptions.outHeight / Math
					.sqrt(resizeRatio));

			// The bitmap is decoded subsampled (about 2000x1500 in the example) to save memory,
			// then drawn with filtering into the exact target size.
			BitmapWrapper photo = new BitmapWrapper(path, onlyBoundsOptions);

			newPhoto = new BitmapWrapper(newWidth, newHeight,
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(newPhoto.getBitmap());
			Paint p = new Paint();

			p.setAntiAlias(true);
			p.setFilterBitmap(true);

			c.drawBitmap(photo.getBitmap(), new Rect(0, 0, photo.getBitmap()
					.getWidth(), photo.getBitmap().getHeight()), new Rect(0, 0,
					newPhoto.getBitmap().getWidth(), newPhoto.getBitmap()
							.getHeight()), p);

			photo.recycle();
		}

		return newPhoto;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is cleared and rebuilt on every preparation, so items never pile up and the two
		// fields always refer to the current MenuItem objects.
		menu.clear();
		mMenuOption = menu.add(R.string.option_);
		mMenuExit = menu.add(R.string.exit);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// These branches match item titles against literal strings, while the two items added in
		// onPrepareOptionsMenu are matched by identity below.
		if (item.getTitle().equals("Server mode")) {
			SERVER_MANAGER = new H5SocketServerManager();
			SERVER_MANAGER.initServer();
			SERVER_MANAGER.startWaitClient();
			SERVER_MANAGER
					.setOnClientConnectedCallback(new H5SocketServerManager.OnClientConnectedCallback() {

						@Override
						public void onClientConnected(H5SocketServerManager.ServerClient client) {
							// runOnUiThread posts the toast to the UI thread, whatever thread
							// delivers the connection callback.
							HandwritingActivity.getActivity().runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													HandwritingActivity.this,
													"client connected",
													Toast.LENGTH_LONG).show();
										}
									});

						}
					});
		} else if (item.getTitle().equals("Client mode")) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			final EditText ip = new EditText(this);
			ip.setText("192.168.1.5");
			ab.setView(ip);
			ab.setPositiveButton("connect",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The host is whatever text the field holds when connect is tapped;
							// the port comes from H5SocketCommon.port.
							CLIENT_MANAGER = new H5SocketClient(ip.getText()
									.toString(), H5SocketCommon.port);
							CLIENT_MANAGER.getClientManager()
									.startReceiveMessage();
							CLIENT_MANAGER
									.getClientManager()
									.setOnServerMessageReceived(
											new H5SocketClientManager.OnServerMessageReceivedCallback() {

												@Override
												public void onServerMessageReceived(
														String message) {
													// message format:
													// action_point1x_point1y_pressure_point2x_point2y
													// if point 2 is null then
													// its values are negative
													try {
														// For example, "0_120.5_300_0.8_-1_-1" gives action
														// 0 (ACTION_DOWN), p1 = (120.5, 300), pressure 0.8
														// and p2 = null. A message with fewer than six
														// fields or a non-numeric field throws, and that
														// message is dropped by the catch below.
														String[] strs = message
																.split("_");

														int action = Integer
																.parseInt(strs[0]);
														float px = Float
																.parseFloat(strs[1]);
														float py = Float
																.parseFloat(strs[2]);
														float pressure = Float
																.parseFloat(strs[3]);
														float px_s = Float
																.parseFloat(strs[4]);
														float py_s = Float
																.parseFloat(strs[5]);
														H5Point p1 = new H5Point(
																px, py);
														H5Point p2;
														if (px_s < 0 || py_s < 0)
															p2 = null;
														else
															p2 = new H5Point(
																	px_s, py_s);

														// Each MotionEvent action maps to one ControlPoint
														// type: down to POINT_START, up to POINT_END, move
														// to POINT_DRAWING, and pointer down or up to the
														// second-point types; any other action is not
														// handled.
														switch (action) {
														case MotionEvent.ACTION_DOWN:
															mCanvasManager
																	.handleInputEvent(
																			mCanvasManager.new ControlPoint(
																					CanvasManager.POINT_START,
																					p1),
																			pressure,
																			p2);
															break;
														case MotionEvent.ACTION_UP:
															mCanvasManager
																	.handleInputEvent(
																			mCanvasManager.new ControlPoint(
																					CanvasManager.POINT_END,
																					p1),
																			pressure,
																			p2);
															break;
														case MotionEvent.ACTION_MOVE:
															mCanvasManager
																	.handleInputEvent(
																			mCanvasManager.new ControlPoint(
																					CanvasManager.POINT_DRAWING,
																					p1),
																			pressure,
																			p2);
															break;

														case MotionEvent.ACTION_POINTER_DOWN:
															mCanvasManager
																	.handleInputEvent(
																			mCanvasManager.new ControlPoint(
																					CanvasManager.POINT_SECOND_START,
																					p1),
																			pressure,
																			p2);
															break;
														case MotionEvent.ACTION_POINTER_UP:
															mCanvasManager
																	.handleInputEvent(
																			mCanvasManager.new ControlPoint(
																					CanvasManager.POINT_SECOND_END,
																					p1),
																			pressure,
																			p2);
															break;
														}
													} catch (Exception e) {
													}

												}
											});

						}
					});
			ab.show();

		}

		// This test runs even after a title match above, because the two chains are independent if
		// statements.
		if (item == mMenuOption) {
			Intent i = new Intent(this, PreferenceActivity.class);
			startActivity(i);
		}
		else if (item == mMenuExit) {
			// Confirming exit finishes the activity, clears the auto-saved files and ends the
			// process with status -1, without writing CORRECTFINISH here.
			AlertDialog.Builder b = new AlertDialog.Builder(self);
			b.setMessage(R.string.finish_drawing);
			b.setPositiveButton(R.string.exit,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							HandwritingActivity.this.finish();
							APP_ACTIVE = false;
							getIOManager().clearAutoSavedFiles();
							System.exit(-1);
						}
					});

			b.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			b.show();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		LOG("correctly finished");
		// Marks a normal shutdown for the next onPostCreate check; commit writes it synchronously.
		mSystemManager.getPreferenceEditor().putBoolean("CORRECTFINISH", true);
		mSystemManager.getPreferenceEditor().commit();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		APP_ACTIVE = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		APP_ACTIVE = true;
		super.onResume();
	}

	
	@Override
	public void onBackPressed() {

		HNKDialog hd = new HNKDialog(this);
		// Normal mode offers save, exit and cancel; either editor mode instead offers complete,
		// force complete and cancel.
		if (!SystemManager.KTM_EDITOR_MODE && !SystemManager.EDITOR_MODE) {
			if (mSystemManager.isCanvasModified()) {
				hd.setMessage(R.string.finish_drawing_without_save);
			} else {
				hd.setMessage(R.string.finish_drawing);
			}

			// The save button is added only when the canvas is modified, so an unmodified canvas
			// gets only exit and cancel.
			if (mSystemManager.isCanvasModified()) {

				hd.setPositiveButton(R.string.setting_save_project,
						new HNKDialog.OnClickListener() {
							@Override
							public void onClick(Dialog dialog, int which) {

								final String projectName = getSystemManager()
										.getLoadedProjectName();

								// With a project already loaded, the user chooses between
								// overwriting it and saving under a new name; with none loaded,
								// the save-as dialog opens directly.
								if (projectName != null) {

									HNKDialog overwriteHd = new HNKDialog(
											HandwritingActivity.this);
									overwriteHd
											.setMessage(R.string.overwrite_project);
									overwriteHd
											.setPositiveButton(
													R.string.overwrite,
													new HNKDialog.OnClickListener() {
														@Override
														public void onClick(
																Dialog dialog,
																int which) {

															getSystemManager()
																	.showProgressDialog(
																			getString(R.string.saving_project));

															// saveProject runs on a new background thread while
															// the progress dialog is showing; the dialog is
															// hidden from that thread once saving returns.
															Thread t = new Thread(
																	new Runnable() {
																		@Override
																		public void run() {
																			String savedName = getIOManager()
																					.saveProject(
																							projectName);
																			getSystemManager()
																					.hideProgressDialog();

																			// A null name from saveProject skips the success
																			// toast.
																			if (savedName != null)
																				getSystemManager()
																						.showToastLong(
																								R.string.project_saved);
																		}
																	});

															t.start();
														}
													});

									overwriteHd
											.setNegativeButton(
													R.string.save_as,
													new HNKDialog.OnClickListener() {
														@Override
														public void onClick(
																Dialog dialog,
																int which) {

															// The millisecond suffix gives each suggested folder
															// name a different value on every call.
															String projectFolderName = "SketchTalk_"
																	+ System.currentTimeMillis();
															SaveSettingDialog sd = new SaveSettingDialog(
																	HandwritingActivity.this,
																	R.string.save_project_,
																	projectFolderName,
																	false);

															SaveSettingDialog.OnProcessCallback op = new SaveSettingDialog.OnProcessCallback() {
																@Override
																public void onCancel() {
																}

																@Override
																public void onApply(
																		final String filename,
																		final String format,
																		final int quality) {

																	getSystemManager()
																			.showProgressDialog(
																					getString(R.string.saving_project));

																	Thread t = new Thread(
																			new Runnable() {
																				@Override
																				public void run() {
																					String projectName = getIOManager()
																							.saveProject(
																									filename);
																					getSystemManager()
																							.hideProgressDialog();

																					if (projectName != null)
																						getSystemManager()
																								.showToastLong(
																										R.string.project_saved);

																					// The loaded project name is replaced even when
																					// saving returned null, so a failed save-as also
																					// clears any previously loaded name.
																					getSystemManager()
																							.setLoadedProjectName(
																									projectName);
																				}
																			});

																	t.start();

																}
															};

															sd.setCallback(op);
															sd.show();

														}
													});

									overwriteHd.show();

								} else {

									String projectFolderName = "SketchTalk_"
											+ System.currentTimeMillis();
									SaveSettingDialog sd = new SaveSettingDialog(
											HandwritingActivity.this,
											R.string.save_project_,
											projectFolderName, false);

									SaveSettingDialog.OnProcessCallback op = new SaveSettingDialog.OnProcessCallback() {
										@Override
										public void onCancel() {
										}

										@Override
										public void onApply(
												final String filename,
												final String format,
												final int quality) {

											getSystemManager()
													.showProgressDialog(
															getString(R.string.saving_project));

											Thread t = new Thread(
													new Runnable() {
														@Override
														public void run() {
															String projectName = getIOManager()
																	.saveProject(
																			filename);
															getSystemManager()
																	.hideProgressDialog();

															if (projectName != null)
																getSystemManager()
																		.showToastLong(
																				R.string.project_saved);

															getSystemManager()
																	.setLoadedProjectName(
																			projectName);
														}
													});

											t.start();

										}
									};

									sd.setCallback(op);
									sd.show();

								}
							}
						});
			}

			hd.setNeutralButton(R.string.exit, new HNKDialog.OnClickListener() {

				@Override
				public void onClick(Dialog dialog, int which) {

					// CORRECTFINISH is committed here because System.exit(0) ends the process
					// right after, before onDestroy can be relied on to write it.
					mSystemManager.getPreferenceEditor().putBoolean("CORRECTFINISH", true);
					mSystemManager.getPreferenceEditor().commit();
					HandwritingActivity.this.finish();
					APP_ACTIVE = false;
					getIOManager().clearAutoSavedFiles();
					System.exit(0);
				}
			});

			hd.setNegativeButton(R.string.cancel,
					new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {
						}
					});

			hd.show();

		}

		else {

			hd.setMessage(R.string.finish_ktm_job);

			// Complete saves the merged layers to the edit source path (edit mode) or to the KTM
			// target path (KTM mode); on success it returns RESULT_OK and finishes.
			hd.setPositiveButton(R.string.complete,
					new HNKDialog.OnClickListener() {

						@Override
						public void onClick(Dialog dialog, int which) {
							try {

								Intent i = new Intent();

								if (SystemManager.EDITOR_MODE) {
									BitmapWrapper bm = getCanvasManager()
											.getLayerManager()
											.getLayerMergedResult();
									// A false return is turned into an IOException, so the catch
									// below shows "Failed to save image" and the activity stays
									// open.
									if (!getIOManager().saveToSDCardKTM(
											SystemManager.EDIT_SOURCE_IMG_PATH,
											bm, -1, 100, true))
										throw new IOException("Cannot save " + SystemManager.EDIT_SOURCE_IMG_PATH);

									// In edit mode the caller receives the saved file as the
									// intent data; in KTM mode it receives both paths as extras
									// instead.
									i.setData(Uri
											.fromFile(new File(
													SystemManager.EDIT_SOURCE_IMG_PATH)));

								} else if (SystemManager.KTM_EDITOR_MODE) {
									BitmapWrapper bm = getCanvasManager()
											.getLayerManager()
											.getLayerMergedResult();
									if (!getIOManager().saveToSDCardKTM(
											SystemManager.KTM_TARGET_IMG_PATH,
											bm, -1, 100, true))
										throw new IOException("Cannot save " + SystemManager.KTM_TARGET_IMG_PATH);

									Bundle b = new Bundle();
									b.putString("KTM_IMG_SOURCE_PATH",
											SystemManager.KTM_SOURCE_IMG_PATH);
									b.putString("KTM_IMG_TARGET_PATH",
											SystemManager.KTM_TARGET_IMG_PATH);

									i.putExtras(b);
								}

								// setResult is called before finish so that the caller receives
								// this intent.
								setResult(RESULT_OK, i);

								HandwritingActivity.this.finish();
								APP_ACTIVE = false;
								getIOManager().clearAutoSavedFiles();
							}

							catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(HandwritingActivity.this,
										"Failed to save image",
										Toast.LENGTH_LONG).show();
							}
						}
					});

			hd.setNeutralButton(R.string.force_complete,
					new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {
							Intent i = new Intent();
							// Force complete skips saving, returns RESULT_CANCELED and still
							// deletes the auto-saved files.
							setResult(RESULT_CANCELED, i);

							HandwritingActivity.this.finish();
							APP_ACTIVE = false;
							getIOManager().clearAutoSavedFiles();

						}
					});

			hd.setNegativeButton(R.string.cancel_,
					new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {

						}
					});
			hd.show();

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The refit is posted to the canvas holder with a 250 ms delay; it fits the shared matrix
		// to the width and then updates the zoom, and a zoom failure is only printed.
		mCanvasHolder.postDelayed(new Runnable() {
			@Override
			public void run() {
				mCanvasManager.matrixTuningFitWidth(CanvasManager.matrix);
				try {
					mCanvasManager.updateZoom();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 250);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed to IOManager, whatever the request code; super is not called.
		mIOManager.processActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each action check returns false when the intent has no action, so a launch without an action
	 * takes the blank-canvas branch in onCreate.
	 */
	private boolean isImageCaptureIntent() {
		String action = getIntent().getAction();
		return (action != null) ? MediaStore.ACTION_IMAGE_CAPTURE
				.equals(action) : false;
	}

	public boolean isImageReviewIntent() {
		String action = getIntent().getAction();
		return (action != null) ? Intent.ACTION_VIEW.equals(action) : false;
	}

	public boolean isImageEditIntent() {
		String action = getIntent().getAction();
		return (action != null) ? Intent.ACTION_EDIT.equals(action) : false;
	}

	public boolean isImageEditFromKTMIntent() {
		String action = getIntent().getAction();
		// The action is matched as an exact literal string.
		return (action != null) ? action.equals("net.quarino.kakaothememaker.EDITIMG") : false;
	}

	public static void LOG(String msg) {
		if (DEBUGMODE == false) {
			return;
		}

		StackTraceElement[] stackTrace = Thread.currentThread()
				.getStackTrace();
		// On Android, the first stack entries belong to the stack-trace calls themselves and to
		// LOG, so index 3 is the method that called LOG, giving class, method and line in the
		// message.
		StackTraceElement e = stackTrace[3];
		Log.i("H5", e.getClassName() + "." + e.getMethodName() + ":"
				+ e.getLineNumber() + " > " + msg);
	}

	public static void LOG(String msg, Exception ex) {

		if (DEBUGMODE == false) {
			return;
		}

		StackTraceElement[] stackTrace = Thread.currentThread()
				.getStackTrace();
		StackTraceElement e = stackTrace[3];
		Log.i("H5", e.getClassName() + "." + e.getMethodName() + ":"
				+ e.getLineNumber() + " > " + msg);
	}

	public FrameLayout getMainFrameLayout() {
		return mMainFrameLayout;
	}

	public TopMenu getTopMenu() {
		return mTopMenu;
	}

	public BottomMenu getBottomMenu() {
		return mBottomMenu;
	}

	public IOManager getIOManager() {
		return mIOManager;
	}

	public SystemManager getSystemManager() {
		return mSystemManager;
	}

	public CanvasManager getCanvasManager() {
		return mCanvasManager;
	}

	/**
	 * Returns the instance from the most recent onCreate, or null if none has run yet in this
	 * process.
	 */
	public static HandwritingActivity getActivity() {
		return self;
	}

	public FrameLayout getCanvasHolder() {
		return mCanvasHolder;
	}

}
