/*
 * Manages locker theme projects, each stored as one container file under the project root and
 * named from an encoded form of the project name. Most methods rebuild that path, open the
 * container with FileChunkManager and the project sign key, then read or rewrite named entries:
 * ".uid", ".tid", ".eid" and "preview.jpg". Creating and copying a project re-encode the container
 * without ".tid". Applying copies a project to the applied-locker path once any missing fonts are
 * dealt with. Uploading repackages it into a zip for the server. loadProject records the current
 * project in static state, which the getLoaded accessors and the upload task read.
 */
package net.quarino.kream.mylocker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.quarino.kream.filechunk.FileChunkManager;
import net.quarino.kream.mylocker.widget.LKWidgetContainer;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.mylocker.widget.properties.LKTextViewPropSet;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKBase64;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.dialog.HNKProgressDialogTask;
import net.quarino.kream.util.image.HNKBitmapEffects;
import net.quarino.kream.util.image.HNKBitmapManager;

public class LKProjectManager {
	
	/**
	 * Name of the current project, shared by every static method. loadProject and uploadTheme set
	 * it, and deleteProject clears it when that project is deleted. Null means no project is
	 * loaded, and the getLoaded accessors then return null.
	 */
	private static String mLoadedProjectName = null;
	
	/**
	 * Turns a project name into the file name stem by passing the name's bytes, in the platform
	 * default charset, to HNKBase64.encode. Callers join the result into a path, so a null result
	 * for a null or empty name becomes the text "null" in that path.
	 */
	private static String getFileName(String projectName) {
		if(projectName == null || projectName.equals(""))
			return null;
		else
			return HNKBase64.encode(projectName.getBytes());
	}
	
	/**
	 * Reverses getFileName: decodes the stem and builds a String from the bytes in the default
	 * charset. Returns null for null or empty input, or when decode returns null.
	 */
	private static String getProjectName(String fileName) {
		String retVal = null;
		
		if(fileName!=null && !fileName.equals("")) {
			byte[] b = HNKBase64.decode(fileName);
			
			if(b!=null)
				retVal = new String(b);
		}
		
		return retVal;
	}
	
	/**
	 * Plain holder filled by getProjectList. mEditable stays false unless the list was built with
	 * checkEditable set.
	 */
	public static class Project {
		public String mProjectName = null;
		public File mProjectFile = null;
		public boolean mEditable = false;
	}
	
	/**
	 * Lists project files newest first and turns each file name back into a project name. Returns
	 * an empty list when the folder is missing or cannot be listed.
	 */
	public static List<Project> getProjectList(boolean checkEditable) {
		ArrayList<Project> retVal = new ArrayList<Project>();
		
		File folder = new File(LKAppManager.APP_PROJECT_ROOT_PATH);
		
		// listFiles returns null when the path is not a directory or cannot be read, so this check
		// prevents a NullPointerException at the sort.
		if(folder.exists() && folder.listFiles()!=null) {
			File[] sortedList = folder.listFiles();
			
			// Sorts in descending order of modification time. A file changed at 2000 ms beside one
			// changed at 1000 ms gives -1, so the newer file comes first.
			Arrays.sort(sortedList, new Comparator<Object>() {
				
				@Override
				public int compare(Object object1, Object object2) {
					if( ((File)object1).lastModified() > ((File)object2).lastModified())
						return -1;
					else if(((File)object1).lastModified() < ((File)object2).lastModified())
						return 1;
					else
						return 0;
				}
			});
			
			for(File file : sortedList) {
				// Keeps only names whose last characters match the project extension. This acts
				// like an endsWith test.
				if(file.getName().substring(
						file.getName().length() - LKAppManager.APP_PROJECT_EXTENSION.length()).equals(LKAppManager.APP_PROJECT_EXTENSION)) {
					Project p = new Project();
				
					// The name is split at the first dot, so only the text before it is decoded.
					// The encoded stem must therefore contain no dot.
					String projectName = getProjectName(file.getName().split("\\.")[0]);
					
					// Each editable check decodes a whole container, so this runs only when the
					// caller asks for it.
					if(checkEditable)
						p.mEditable = checkThemeEditable(projectName);
					
					p.mProjectName = projectName;
					p.mProjectFile = file;
					
					retVal.add(p);
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Builds a project from a template in the app assets, using "BaseProject.mlk" when no template
	 * is named. Returns true when the project file exists afterwards, including when it already
	 * existed.
	 */
	public static boolean newProjectFromBaseProject(String baseProjectName, String projectRealName) {
		boolean b = false;
		InputStream is = null;
		
		try {
			if(baseProjectName == null || baseProjectName.equals(""))
				baseProjectName = "BaseProject.mlk";
			
			is = LKAppManager.getContext().getAssets().open(baseProjectName);
			
			File file = new File(
					LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(projectRealName) + LKAppManager.APP_PROJECT_EXTENSION);
			
			// An existing project is left as it is and counted as success.
			if(!file.exists()) {
				HNKUtils.copy(is, file);
				
				FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
				// If decoding gives null, the file stays a plain copy of the template, still
				// holding any ".tid" entry.
				FileChunkManager.TMDirectory d = fcm.decodeTMF(file.getPath());
	
				if(d!=null) {
					// The container is exported to a temporary folder, its ".tid" entry is
					// removed, and it is rebuilt over the same project file. The temporary folder
					// is then deleted.
					File dst = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "tmp_" + getFileName(projectRealName) + "/");
					dst.mkdirs();
					d.exportToFile(dst);
					
					File tID = new File(dst, ".tid");
					// getProjectThemeId reads ".tid", so after this the new project reports a null
					// theme id. uploadTheme then refuses to upload it publicly.
					tID.delete();
					
					fcm.genTMFFile(dst.getPath(), file.getPath());
					
					HNKUtils.delete(dst);
				}
				
				if(file.exists())
					b = true;
			} else {
				b = true;
			}
			
			
		} catch (Exception e) {
			// On any exception the error is reported and the result stays false.
			LKServerIOUtils.reportError("newProject", "name:" + getFileName(projectRealName), e);
		} finally {
			// The asset stream is closed on every path, and a failure to close it is ignored.
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}		
		
		return b;
	}
	
	/**
	 * Imports an outside project file under a name that is not in use. Returns the name used, or
	 * null in four cases: bad input, content identical to an existing project, or an IOException.
	 */
	public static String copyProjectFromFile(String projectRealName, File sourceFile) {
		if(projectRealName == null)
			return null;
		else if(sourceFile == null || !sourceFile.exists())
			return null;
		
		try {
			List<Project> pList = getProjectList(false);
			
			if(pList!=null && pList.size()>0) {
				for(int i=0; i<pList.size(); i++) {
					File ff = new File(pList.get(i).mProjectFile.getPath());
					
					// File lengths are compared first, so checksums are computed only when the
					// sizes match.
					if(ff.length() == sourceFile.length()) {
						String check = HNKUtils.getFileChecksum(ff.getPath());
						String check2 = HNKUtils.getFileChecksum(sourceFile.getPath());
						
						// Matching checksums mean the same content is already imported, so nothing
						// is copied.
						if(check2.equals(check)) {
							@SuppressWarnings("unused")
							String s = pList.get(i).mProjectName;
							
							return null;
						}
					}
				}
			}
			
			String pRealName_backup = projectRealName;
			int prefix = 1;
			
			// Numbers are always added to the original name, never stacked. If "Sky" and "Sky (1)"
			// exist, the loop tries "Sky (1)" and then "Sky (2)", and uses "Sky (2)".
			while(existsProject(projectRealName)) {
				projectRealName = pRealName_backup + " (" + prefix++ + ")";
			}
			
			HNKUtils.copy(sourceFile, new File(LKAppManager.APP_PROJECT_ROOT_PATH,
					getFileName(projectRealName) + LKAppManager.APP_PROJECT_EXTENSION));
		} catch (IOException e) {
			// On a copy failure the method returns null instead of the name.
			e.printStackTrace();
			projectRealName = null;
		}		
		
		return projectRealName;
	}
	
	/**
	 * Returns false for a null name. Otherwise returns whether the file at the derived project
	 * path exists.
	 */
	public static boolean existsProject(String projectRealName) {
		boolean b = false;
		
		if(projectRealName!=null) {
			File file = new File(
					LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(projectRealName) + LKAppManager.APP_PROJECT_EXTENSION);
			
			if(file.exists()) {
				b = true;
			} else {
				b = false;
			}
		}
		
		return b;
	}
	
	public static String getLoadedProjectName() {
		return mLoadedProjectName;
	}
	
	/**
	 * Returns null when nothing is loaded or the loaded name is empty.
	 */
	public static String getLoadedProjectPath() {
		if(mLoadedProjectName==null || mLoadedProjectName.equals(""))
			return null;
		else
			return getProjectPath(mLoadedProjectName);
	}	
	
	/**
	 * Builds the same root, separator, stem and extension pattern that several methods here also
	 * write out inline. A change to the path layout must be made in all of those places.
	 */
	public static String getProjectPath(String projectName) {
		return  LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(projectName) + LKAppManager.APP_PROJECT_EXTENSION;
	}
	
	public static File getProjectFile(String projectName) {
		return new File(
				LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(projectName) + LKAppManager.APP_PROJECT_EXTENSION);
	}
	
	/**
	 * Only records the name. It does not check that the file exists or read it.
	 */
	public static void loadProject(String name) {
		mLoadedProjectName = name;
	}
	
	/**
	 * A project counts as editable only if its container has a ".eid" entry. If decodeTMF returns
	 * null, the chained call throws, the catch handles it, and the result stays false.
	 */
	public static boolean checkThemeEditable(String projectName) {
		boolean b = false;
		
		if(projectName != null) {
			File projectFile = new File(getProjectPath(projectName));

			if(projectFile.exists()) {
				FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
				
				try {
					if(fcm.decodeTMF(projectFile.getPath()).getFileByName(".eid")!=null)
						b = true;
					else
						b = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return b;
	}
	
	/**
	 * Checks whether the text widgets in the layout use fonts that are not installed. Returns true
	 * only when it has shown a dialog to install them. In that case the work continues later in
	 * one of the two callbacks. A false result means nothing is missing or the input was unusable,
	 * and the caller goes on at once.
	 */
	public static boolean hasNecessaryMaterials(File tmFilePath, String xmlFileName, final Runnable onMaterialDownloadFinished, final Runnable onDownloadCancelled) {
		if(tmFilePath != null && tmFilePath.exists() && xmlFileName != null) {
			Vector<LKServerIOUtils.FontInfo> serverFonts = null;
			final Vector<LKServerIOUtils.FontInfo> needInstallFontList = new Vector<LKServerIOUtils.FontInfo>();
			
			Vector<LKPropSet> propsets = LKWidgetContainer.getAllPropsetsFromFile(tmFilePath, xmlFileName);
			
			for(int i=0; propsets!=null && i<propsets.size(); i++) {
				LKPropSet prop = propsets.get(i);
				
				if(prop instanceof LKTextViewPropSet) {
					// Empty font names and names starting with "custom__" are not looked up.
					String fontName = prop.getProperty("font", "").getStringValue();
					
					if(fontName!=null && !fontName.equals("") && !fontName.startsWith("custom__")) {
						if(!LKResourceManager.isFontFileExist(fontName)) {
							// The server font list is fetched once, only when the first missing
							// font is found, and reused for later ones.
							if(serverFonts == null)
								serverFonts = LKServerIOUtils.getServerFontList();
							
							for(int j=0; serverFonts!=null && j<serverFonts.size(); j++) {
								LKServerIOUtils.FontInfo info = serverFonts.get(j);
								
								// The contains check keeps a font used by several widgets from
								// being queued twice. The loop stops at the first server entry
								// with a matching file name.
								if(!needInstallFontList.contains(info) && 
										info.mFontFileName!=null && info.mFontFileName.equals(fontName)) {
									needInstallFontList.add(info);
									break;
								}
							}
						}
					}
				}
			}
			
			if(needInstallFontList.size() > 0) {
				final HNKDialog fontInstallDialog = new HNKDialog(HNKActivity.getCurrentActivity());
				
				fontInstallDialog.setTitle(R.string.tm_project_manager_font_install_title);
				fontInstallDialog.setMessage(R.string.tm_project_manager_font_install_message);
				
				fontInstallDialog.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
					
					@Override
					public void onClick(Dialog dialog, int which) {
						if(needInstallFontList.size() > 0) {
							LKResourceManager.FontDownloader prevDownloader = null, curDownloader = null;
							
							// The first download starts right away. Each later one starts from the
							// previous downloader's finish callback.
							prevDownloader = new LKResourceManager.FontDownloader(needInstallFontList.get(0));
							prevDownloader.startDownload();
							
							// chain the downloads so each one starts when the previous finishes
							for(int i=1; i<needInstallFontList.size(); i++) {
								curDownloader = new LKResourceManager.FontDownloader(needInstallFontList.get(i));
								// A final local copy is needed so the anonymous Runnable can
								// capture the current downloader.
								final LKResourceManager.FontDownloader gCurDownloader = curDownloader;
								prevDownloader.setOnDownloadFinished(new Runnable() {
									
									@Override
									public void run() {
										gCurDownloader.startDownload();
									}
								});
								
								prevDownloader = curDownloader;
							}
							
							// The last downloader in the chain runs the caller's finish callback.
							// With A, B and C: A finishing starts B, B starts C, and C runs
							// onMaterialDownloadFinished. With a single font the loop is skipped
							// and that one downloader gets this callback.
							prevDownloader.setOnDownloadFinished(new Runnable() {
								
								@Override
								public void run() {
									if(onMaterialDownloadFinished!=null)
										onMaterialDownloadFinished.run();
								}
							});
						} else {
							if(onDownloadCancelled!=null)
								onDownloadCancelled.run();
						}
					}
				});
				
				// Without a cancel callback the dialog has only the OK button.
				if(onDownloadCancelled!=null) {
					fontInstallDialog.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
						
						@Override
						public void onClick(Dialog dialog, int which) {
							if(onDownloadCancelled!=null) {
								onDownloadCancelled.run();
							}
						}
						
					});
				}
				
				fontInstallDialog.show();
				
				// True tells the caller that applying is deferred to the dialog callbacks.
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean applyProject(String projectName, boolean activateNow) {
		File path = getProjectFile(projectName);
		
		return applyProject(path, activateNow);
	}
	
	/**
	 * Applies a project file as the active locker. Returns true only when it was applied right
	 * away without an exception. It returns false when the file is invalid or copying fails. It
	 * also returns false when the font dialog was shown, and then either callback applies the
	 * project later.
	 */
	public static boolean applyProject(final File path, final boolean activateNow){
		boolean b = true;
		
		if(path != null && path.exists() && path.isFile()) {
			// Both callbacks apply in the same way, so cancelling the font install still applies
			// the project, only without the fonts.
			if(!hasNecessaryMaterials(path, "layout.xml", new Runnable() {
				
				@Override
				public void run() {
					// The file is checked again because it may have been deleted while the dialog
					// was open.
					if(path.exists() && path.isFile()) {
						try {
							HNKUtils.copy(path, new File(LKAppManager.APP_APPLIED_LOCKER_PATH));
							LKAppManager.setEnableLocker(true);
							LKAppManager.setNeedToReloadLockscreen(true);
							
							if(activateNow)
								LKAppManager.activateLockScreen();
							
							buildSplashBackground(path);
						} catch (Exception e) {
						}
					}
				}
			}, new Runnable() {
				
				@Override
				public void run() {
					if(path.exists() && path.isFile()) {
						try {
							HNKUtils.copy(path, new File(LKAppManager.APP_APPLIED_LOCKER_PATH));
							LKAppManager.setEnableLocker(true);
							LKAppManager.setNeedToReloadLockscreen(true);
							
							if(activateNow)
								LKAppManager.activateLockScreen();
							
							buildSplashBackground(path);
						} catch (Exception e) {
						}
					}
				}
			}) && path.exists() && path.isFile()) {
				try {
					// The copy runs first. If it throws, the locker flags and activation are
					// skipped and the result becomes false.
					HNKUtils.copy(path, new File(LKAppManager.APP_APPLIED_LOCKER_PATH));
					LKAppManager.setEnableLocker(true);
					LKAppManager.setNeedToReloadLockscreen(true);
					
					if(activateNow)
						LKAppManager.activateLockScreen();
					
					buildSplashBackground(path);
				} catch (Exception e) {
					b = false;
				}
			} else {
				b = false;
			}
		} else {
			b = false;
		}
		
		return b;
	}
	
	/**
	 * Saves a blurred, half-size copy of the project preview as the splash image. The blur and the
	 * write to disk run on a new thread.
	 */
	public static void buildSplashBackground(final File path) {
		if(path!=null && path.exists() && path.isFile()) {
			Bitmap bitmap = getProjectPreviewBitmap(path);
			
			if(bitmap!=null && !bitmap.isRecycled()) {
				// Each side is halved with integer division. For example, a 720×1280 preview
				// becomes 360×640, a quarter of the pixels.
				final Bitmap quaterBitmap = HNKBitmapManager.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, true);
				
				// The full-size preview is freed at once. Only the scaled copy is handed to the
				// thread.
				HNKBitmapManager.recycle(bitmap);
				
				if(quaterBitmap!=null){					
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							// Blurs the whole bitmap with radius 12, then writes it as JPEG at
							// quality 80.
							HNKBitmapEffects.fastBlur(quaterBitmap, 0, 0, quaterBitmap.getWidth(), quaterBitmap.getHeight(), 12);

							FileOutputStream fosStream = null;
							try {
								File splashFile = new File(LKAppManager.APP_SPLASH_PATH);
								fosStream = new FileOutputStream(splashFile);
								
								BufferedOutputStream fos = new BufferedOutputStream(fosStream);
								quaterBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
								
								// Closing the buffered stream also closes fosStream. The later
								// close in finally is a harmless repeat for this case.
								fos.close();
								fosStream.close();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if(fosStream!=null) {
									try {
										fosStream.close();
									} catch (IOException e) {
									}
								}
								// The thread owns the scaled bitmap and frees it however the write
								// ends.
								if(quaterBitmap!=null && !quaterBitmap.isRecycled())
									HNKBitmapManager.recycle(quaterBitmap);
							}
						}
					});
					
					t.start();
				}
			}
		}
	}
	
	public static void deleteProject(String name) {
		// Clears the loaded name first, so the getLoaded accessors stop pointing at the deleted
		// file.
		if(mLoadedProjectName!=null && mLoadedProjectName.equals(name)) {
			mLoadedProjectName = null;
		}
		
		File pf = new File(
				LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(name) + LKAppManager.APP_PROJECT_EXTENSION);
		
		if(pf.exists() && pf.isFile()) {
			HNKUtils.delete(pf);
		}
	}
	
	/**
	 * Renames by copying to the new name's path and then deleting the old file. Returns true only
	 * when the target exists afterwards.
	 */
	public static boolean renameProject(String fromProjRealName, String toProjRealName) {
		boolean b = false;
		
		if(fromProjRealName!=null && toProjRealName != null) {
			File validCheck = new File(
					LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(fromProjRealName) + LKAppManager.APP_PROJECT_EXTENSION);
			
			if(validCheck.exists()) {
				File from = new File(
						LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(fromProjRealName) + LKAppManager.APP_PROJECT_EXTENSION),
					 to = new File(
						LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(toProjRealName) + LKAppManager.APP_PROJECT_EXTENSION);
				
				if(from.exists()) {
					try {
						HNKUtils.copyDirectory(from, to);
						
						if(to.exists()) {
							// The source is deleted only once the target is confirmed to exist.
							HNKUtils.delete(from);
							
							b = true;
						}
					} catch (Exception e) {
						LKServerIOUtils.reportError("renameProject", fromProjRealName + "=>" + toProjRealName, e);
						
						// After a failure, any partial target is removed so no half-written
						// project stays behind.
						if(to.exists())
							HNKUtils.delete(to);						
					}
				}
			}
		}
		
		return b;
	}
	
	/**
	 * Copies a project under a new name, removing ".tid" from the copy as
	 * newProjectFromBaseProject does, so the copy has no theme id. On failure the partial copy is
	 * removed and the method returns false.
	 */
	public static boolean copyProject(String fromProjRealName, String toProjRealName) {
		boolean b = false;
		
		if(fromProjRealName!=null && toProjRealName != null) {
			File validCheck = new File(LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(fromProjRealName) + LKAppManager.APP_PROJECT_EXTENSION);
			
			if(validCheck.exists()) {
				File from = new File(LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(fromProjRealName) + LKAppManager.APP_PROJECT_EXTENSION),
					 to = new File(LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(toProjRealName) + LKAppManager.APP_PROJECT_EXTENSION);
				
				if(from.exists()) {
					try {
						HNKUtils.copy(from, to);
						
						FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
						FileChunkManager.TMDirectory d = fcm.decodeTMF(to.getPath());
			
						if(d!=null) {
							File dst = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "tmp_" + getFileName(toProjRealName) + "/");
							dst.mkdirs();
							d.exportToFile(dst);
							
							File tID = new File(dst, ".tid");
							tID.delete();
							
							fcm.genTMFFile(dst.getPath(), to.getPath());							
							HNKUtils.delete(dst);
						}
						
						if(to.exists()) {
							b = true;
						}
					} catch (Exception e) {
						LKServerIOUtils.reportError("copyProject", fromProjRealName + "=>" + toProjRealName, e);
						
						if(to.exists())
							HNKUtils.delete(to);
					}
				}
			}
		}
		
		return b;
	}
	
	/**
	 * A unique id is valid when the sum of its character codes ends in 3. "S" has code 83, and 83
	 * % 10 = 3, so it is valid. Null or empty ids are invalid. The sum is a long to allow long
	 * strings.
	 */
	public static boolean checkUniqueIdValidity(String uniqueId) {
		boolean b = false;
		
		if(uniqueId != null && uniqueId.length()!=0){
			long checkSum = 0;
			
			for(int i=0; i<uniqueId.length(); i++) {
				checkSum+= (long)uniqueId.charAt(i);
			}
			
			if(checkSum % 10 == 3)
				b = true;
		}
		
		return b;
	}
	
	/**
	 * Same test as checkUniqueIdValidity, but the sum must end in 7. "a" has code 97, so it
	 * passes.
	 */
	public static boolean checkThemeIdValidity(String themeId) {
		boolean b = false;
		
		if(themeId != null && themeId.length()!=0){
			long checkSum = 0;
			
			for(int i=0; i<themeId.length(); i++) {
				checkSum+= (long)themeId.charAt(i);
			}
			
			if(checkSum % 10 == 7)
				b = true;
		}
		
		return b;
	}	
	
	/**
	 * Reads the id through the name overload, so it returns null when nothing is loaded.
	 */
	public static String getLoadedProjectUniqueId() {
		return getProjectUniqueId(mLoadedProjectName);
	}
	
	/**
	 * Returns the text of the ".uid" entry, decoded with the default charset. Returns null for a
	 * missing file, an undecodable container, a missing entry or any exception.
	 */
	public static String getProjectUniqueId(File projectFile) {
		String retVal = null;
		
		if(projectFile == null)
			retVal = null;
		else {
			if(projectFile.exists() && projectFile.isFile()) {
				try {
					FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
					FileChunkManager.TMDirectory d = fcm.decodeTMF(projectFile.getPath());
					
					if(d == null)
						return null;
					
					FileChunkManager.TMFile f = d.getFileByName(".uid");
					
					if(f!=null) {
						byte[] byteArray = f.getByte();
						
						if(byteArray!=null)
							retVal = new String(byteArray, 0, byteArray.length);
					}
				} catch (Exception e) {
				}
			}
		}
		
		return retVal;
	}
	
	public static String getProjectUniqueId(String projectName) {
		String retVal = null;
		
		if(projectName == null)
			retVal = null;
		else {
			File pf = new File(
					LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(projectName) + LKAppManager.APP_PROJECT_EXTENSION);
			
			retVal = getProjectUniqueId(pf);
		}
		
		return retVal;
	}	
	
	public static long getProjectSize(String projectName) {
		File pf = new File(
				LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(projectName) + LKAppManager.APP_PROJECT_EXTENSION);
		
		// Returns 0 when the project file does not exist.
		return (pf!=null && pf.exists())? pf.length() : 0;
	}

	public static String getLoadedProjectThemeId() {
		return getProjectThemeId(mLoadedProjectName);
	}	
	
	/**
	 * Works like getProjectUniqueId but reads ".tid". A project made by newProjectFromBaseProject
	 * or copyProject returns null here.
	 */
	public static String getProjectThemeId(File projectFile) {
		String retVal = null;
		
		if(projectFile == null)
			retVal = null;
		else {
			if(projectFile.exists() && projectFile.isFile()) {
				try {
					FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
					FileChunkManager.TMDirectory d = fcm.decodeTMF(projectFile.getPath());
					
					if(d == null)
						return null;					
					
					FileChunkManager.TMFile f = d.getFileByName(".tid");
					
					if(f!=null) {
						byte[] byteArray = f.getByte();
						
						if(byteArray!=null)
							retVal = new String(byteArray, 0, byteArray.length);
					}
				} catch (Exception e) {
				}
			}
		}
		
		return retVal;
	}
	
	public static String getProjectThemeId(String projectName) {
		String retVal = null;
		
		if(projectName == null)
			retVal = null;
		else {
			File pf = new File(
					LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(projectName) + LKAppManager.APP_PROJECT_EXTENSION);
			
			retVal = getProjectThemeId(pf);
		}
		
		return retVal;
	}	
	
	public static Date getProjectLastModifiedDate(String name) {
		File pf = new File(
				LKAppManager.APP_PROJECT_ROOT_PATH + "/" + getFileName(name) + LKAppManager.APP_PROJECT_EXTENSION);
		
		// Returns null when the project file is missing.
		return (pf.exists())? new Date(pf.lastModified()) : null;
	}
	
	public static Date getLoadedProjectLastModifiedDate(){		
		return getProjectLastModifiedDate(mLoadedProjectName);
	}
	
	public static Drawable getProjectPreview(File path) {
		Bitmap bm = getProjectPreviewBitmap(path);
		
		return (bm!=null)? new BitmapDrawable(bm) : null;
	}
	
	/**
	 * Decodes the container's "preview.jpg" entry into a bitmap. Returns null when there is no
	 * container or entry, or when decoding fails. The caller owns the result and must recycle it.
	 */
	public static Bitmap getProjectPreviewBitmap(File path) {
		Bitmap retVal = null;
		
		if(path!=null && path.exists() && path.isFile()) {
			try {
				FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
				FileChunkManager.TMDirectory d = fcm.decodeTMF(path.getPath());
				
				if(d == null) {
					return null;					
				}
				
				FileChunkManager.TMFile f = d.getFileByName("preview.jpg");
				
				if(f!=null) {
					byte[] byteArray = f.getByte();
					
					if(byteArray!=null)
						retVal = HNKBitmapManager.decodeByteArray(byteArray, 0, byteArray.length);
				}
			} catch (Exception e) {
			}
		}
		
		return retVal;			
	}
	
	/**
	 * Receives the count that the server reply reports after a successful upload.
	 */
	public interface OnUploadFinished {
		public void onUploadFinished(int successUploadedCount);
	}
	
	/**
	 * Loads the project, checks that it may be uploaded, then packages and sends it under a
	 * progress dialog. With no theme name it falls back to mLoadedProjectName before loadProject
	 * runs, so it takes the name of the project loaded earlier. The upload leaves projectName as
	 * the loaded project afterwards.
	 */
	public static void uploadTheme(final Activity activity, String projectName, String themeName, String userNickname, String authorComment, final String password, final int timelimit, final boolean isPrivate, final boolean editable, final OnUploadFinished onUploadFinished) {
		if(projectName == null)
			return;
		else {
			final String name 			= (themeName!=null)? themeName : mLoadedProjectName;
			// A nickname equal to the placeholder author string is sent as empty.
			final String nickname 		= (userNickname.equals(activity.getString(R.string.tm_server_theme_theme_author)))? "" : userNickname;
			
			loadProject(projectName);
			
			final String tID 	= getLoadedProjectThemeId();
			final String uID 	= getLoadedProjectUniqueId();
			final String comment = (authorComment == null)? "" : authorComment;			
			
			// A public upload needs the ".eid" entry and a theme id. Every upload needs a unique
			// id that passes checkUniqueIdValidity. Each failed check shows a toast and sends
			// nothing.
			if(!isPrivate && !checkThemeEditable(projectName)) {
				LKAppManager.showToast(R.string.tm_project_manager_not_editable_share_via_themehub);
			} else if(!isPrivate && tID == null) {
				LKAppManager.showToast(R.string.tm_project_manager_cannot_upload_theme);
			} else if(!checkUniqueIdValidity(uID)) {
				LKAppManager.showToast(R.string.tm_project_manager_invalid_theme);
			} else {
				HNKProgressDialogTask pd = new HNKProgressDialogTask(
						activity,
						activity.getString(R.string.tm_project_manager_on_sending),
						null,
						new HNKProgressDialogTask.ProgressCallback() {
							
							@Override
							public int run(final HNKProgressDialogTask dialog) {
								try {
									FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
									
									// The package is built like this: export the container, remove
									// ".tid" and, unless editable, ".eid". Then copy the preview
									// and thumb, rebuild the container as project.mlk next to
									// them, and zip that folder to this file.
									File file = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "prjtmp.zip");
									
									FileChunkManager.TMDirectory d = fcm.decodeTMF(LKProjectManager.getLoadedProjectPath());
									
									// Timestamped names keep the temporary folders of separate
									// uploads apart.
									File dst = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "prjtmp_decoded_" + System.currentTimeMillis() + "/"),
										 prjDst = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "prjtmp_" + System.currentTimeMillis() + "/");
									
									prjDst.mkdir();
									dst.mkdir();
									
									if(d!=null) {
										d.exportToFile(dst);
									}								
									
									if(dst!=null && dst.exists()) {
										new File(dst, ".tid").delete();
										
										if(!editable)
											new File(dst, ".eid").delete();
										
										HNKUtils.copy(new File(dst, "preview.jpg"), new File(prjDst, "preview.jpg"));
										HNKUtils.copy(new File(dst, "thumb.jpg"), new File(prjDst, "thumb.jpg"));
										
										fcm.genTMFFile(dst.getPath(), new File(prjDst, "project.mlk").getPath());
									}
									
									HNKUtils.zipDirectory(prjDst, file);
									
									HNKUtils.delete(dst);
									HNKUtils.delete(prjDst);
									
									String result = null;
									
									String uniqueID = getLoadedProjectUniqueId();
									
									LKServerIOUtils.ProgressCounter pCounter = new LKServerIOUtils.ProgressCounter() {
										
										@Override
										public void onProgressChanged(int progress) {
											dialog.setProgress(progress);
										}
									};
									
									result = LKServerIOUtils.uploadMLK(file.getPath(), name, uniqueID, tID, nickname, comment, password, timelimit, 0, isPrivate, LKAppManager.isPro(), editable, LKAppManager.USER_EMAIL, pCounter);
									
									// The zip is deleted after sending, and the nickname is saved
									// for next time whatever the result.
									file.delete();
									
									setPrevNickname(nickname);
									
									// A success reply must contain both "success_" and "count_".
									// The count is the text after the last "count_":
									// "success_count_5" splits into "success_" and "5", giving 5.
									// Text that is not a number throws, and the outer catch shows
									// the failure toast.
									if(result!=null && result.contains("success_") && result.contains("count_")) {
										String[] s = result.split("count_");
										final int successUploadedCount = Integer.parseInt(s[s.length-1]);
										
										LKAppManager.showToast(R.string.tm_project_manager_sending_completed);
										
										if(onUploadFinished!=null)
											onUploadFinished.onUploadFinished(successUploadedCount);
										
										HNKUtils.LOG("uploaded");
									} else {
										// A null reply reaches this branch, and the exception it
										// raises goes to the outer catch, which shows the generic
										// failure toast.
										if(result.contains("ban")) {
											LKAppManager.showToast(R.string.tm_project_manager_failed_to_send_ban);
										} else if(result.contains("file not found")) {
											LKAppManager.showToast(R.string.tm_project_manager_failed_to_send);
										} else if(result.contains("maxtoday")) {
											LKAppManager.showToast(R.string.tm_project_manager_failed_to_send_todaymax);
										} else if(result.contains("error")) {
											try {
												// Shows the text after the last "error". For
												// example, "error:quota" gives ":quota".
												String[] str = result.split("error");
												LKAppManager.showToast(str[str.length-1]);
											} catch (Exception e) {
											}
										}
									}
									
									Log.d( "hello", "[FINISHED]" );
								} catch (Exception e) {
									LKAppManager.showToast(R.string.tm_project_manager_failed_to_send);
									Log.d( "hello", "[FINISHED]" );
									
									HNKUtils.LOG("upload error");
								}
								
								// Returns 0 whatever the outcome. Results are reported only by
								// toasts and the callback.
								return 0;
							}
						},
						null);
	
				// The progress style is set before execute so the pCounter updates show in the
				// dialog.
				pd.setProgressStyle();
				
				pd.execute();
			}
		}
	}
	
	/**
	 * Builds five "KEY : value" lines, each ending in a newline, from the user, version, theme
	 * name and project type. Returns null for a null theme name.
	 */
	public static String genThemeInfo(String themeName) {
		String retVal = null;
		
		if(themeName == null)
			retVal = null;
		else {
			String line1 = "USER_ID : " + LKAppManager.USER_ID,
				   line2 = "MLK_VERSION_NAME : " + LKAppManager.getVersionName(),
				   line3 = "MLK_VERSION_CODE : " + LKAppManager.getVersionCode(),
				   line4 = "THEME_NAME : " + new String(themeName),
				   line5 = "IS_PRO : " + LKAppManager.getProjectType();
			
			String result = "";
			
			result += line1 + "\n";
			result += line2 + "\n";
			result += line3 + "\n";
			result += line4 + "\n";
			result += line5 + "\n";
			
			retVal = result;
		}
		
		return retVal;
	}
	
	public static String getPrevNickname() {
		// Returns the saved nickname, or an empty string when none has been saved.
		return HNKPreferences.getPreferences().getString("THEMEHUB_NICKNAME", "");
	}
	
	public static void setPrevNickname(String nickname) {
		HNKPreferences.getPreferences().putString("THEMEHUB_NICKNAME", nickname);
	}
	
	public static String getOriginalThemeIndex(String projectRealName) {
		// Looks up a preference keyed directly by the project name, and returns null when it is
		// absent.
		return HNKPreferences.getPreferences().getString(projectRealName, null);
	}	
}
