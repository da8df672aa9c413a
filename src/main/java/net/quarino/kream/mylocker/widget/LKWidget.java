package net.quarino.kream.mylocker.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.Stack;
import java.util.Vector;

import net.quarino.kream.filechunk.FileChunkManager;
import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKProjectManager;
import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.ui.layouteditor.LKWidgetContainerEditable;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.mylocker.widget.properties.LKWidgetPropSet;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.image.HNKBitmapManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 이 클래스는 모든 위젯의 부모 클래스이다.
 * 
 * 개발자가 위젯을 정의할 때는
 * 이부분을 정의/수정해야한다.
 */
public class LKWidget extends FrameLayout
{
	protected Context 					mContext;
	public String 						mWidgetType;
	protected LKWidgetContainer 		mContainer;
	protected String 					mComponentIdName = null;
	protected boolean					mDestroyed = false;
	private FrameLayout					mWidgetViewContainer;
	protected FrameLayout				mConfigurationCover;
	public boolean						mTranslateMode = false;
	public int							mPropertyId;
	protected int						mRenderQuality = RENDER_QUALITY_NORMAL;
	protected LayoutInflater 	mLayoutInflater = null;
	protected ImageView					mWidgetIconView;
	
	//----------------------------------------------------------------------------
	public static final int 			RENDER_QUALITY_NORMAL = 0;
	public static final int 			RENDER_QUALITY_LOW = 1;
	public static final int 			RENDER_QUALITY_HIGH = 2;
	public static final String 			EXPORT_WIDGET_XML_FILE_NAME = "widget.xml";
	public static final String 			EXPORT_WIDGET_MATERIALS_NAME = "materials";
	public static final String 			EXPORT_WIDGET_PREVIEW_FILE_NAME = "preview.dat";
	//----------------------------------------------------------------------------
	
	public LKWidget(Context context, AttributeSet attr)
	{
		super(context, attr);
		mContext = context;
		// Each widget inflates with its own context, so no destroyed activity is kept by a shared inflater.
		if(mLayoutInflater == null)mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mWidgetViewContainer = new FrameLayout(context);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		addView(mWidgetViewContainer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		mConfigurationCover = (FrameLayout)mLayoutInflater.inflate(R.layout.layout_ui_widget_configuration, null);
		addView(mConfigurationCover, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// The cover is added last so it draws above the widget view. It stays hidden until
		// setEditMode shows it.
		mConfigurationCover.setVisibility(View.INVISIBLE);
		
		mWidgetIconView = new ImageView(context);
		mWidgetIconView.setImageResource(R.drawable.icon_widget_clock);
		mWidgetIconView.setColorFilter(Color.WHITE);
		
		// Starts hidden.
		setVisibility(View.INVISIBLE);
	}
	
	public void destroy()
	{
		// Safe to call twice; cleanup runs only on the first call. mPropSet must be non-null then.
		if(mDestroyed == false)
		{
			mPropSet.destroy();
			setPropSet(null);
			removeAllViews();
		}
		
		mDestroyed = true;
	}
	
	//[x] Widget Container를 설정한다.
	/***
	 * 이 위젯의 위젯 컨테이너를 설정하는 함수이다.
	 * 
	 * 내용은 별거 없다.
	 * 
	 * @param container
	 */
	public void setContainer(LKWidgetContainer container)
	{
		// A null container is ignored, so this method cannot clear the container once set.
		if(container != null)mContainer = container;
	}
	
	//[x] Widget Container를 얻어온다.
	/***
	 * 이 위젯의 위젯 컨테이너를 반환하는 함수이다.
	 * @return
	 */
	public LKWidgetContainer getContainer()
	{
		return mContainer;
	}
	
	private LKPropSet 			mPropSet;
	private boolean				mXmlWriteFailed = false;
	
	//[x] Widget의 Property Set을 정의한다.
	/***
	 * 이 위젯의 Property Set을 지정할 때 사용한다. 
	 * @param propset
	 */
	public void setPropSet(LKPropSet propset)
	{
		mPropSet = propset;
		// Links the propset back to this widget as its owner.
		if(mPropSet != null)mPropSet.setOwnerWidget(this);
	}
	
	//[x] Widget에 대한 정보를 Writer를 통해 출력한다.
	/***
	 * 이 함수는 위젯에 대한 정보를 주어진 fileWriter를 통해 xml의 형태로 출력하도록 한다.
	 * @param xmlFileWriter
	 * @param materialPath : 위젯에 사용된 리소스가 저장될 경로.
	 */
	public void writeToXMLFile(Writer xmlFileWriter, File materialPath)
	{
		mXmlWriteFailed = false;
		try{
			if(xmlFileWriter != null && mPropSet != null)
			{
				// Takes the text after the first "LK" in the class name. For example,
				// "net.quarino.kream.mylocker.widget.LKClock" gives "Clock". The lowercase package
				// name contains no "LK".
				String widgetName = this.getClass().getName().split("LK")[1];
				xmlFileWriter.write("<widget type=\"" + widgetName + "\">");
				mPropSet.writeToXML(xmlFileWriter, materialPath);
				xmlFileWriter.write("</widget>");
			}
		}catch(Exception e){ mXmlWriteFailed = true; }
	}
	
	//[x] 드로잉 캐시 상태를 Recursive하게 설정
	/***
	 * @param v
	 * @param drawingCacheEnabled
	 */
	private void setDrawingCacheEnabledRecursive(View v, boolean drawingCacheEnabled)
	{
		if( v instanceof ViewGroup )
		{
			ViewGroup vg = (ViewGroup)v;
			// Children are switched before the group itself.
			for( int i=0;i<vg.getChildCount();i++ )setDrawingCacheEnabledRecursive(vg.getChildAt(i), drawingCacheEnabled);
		}
		v.setDrawingCacheEnabled(drawingCacheEnabled);
		v.invalidate();
	}
	
	@SuppressLint("UseSparseArrays")
	public static Vector<LKPropSet> getAllPropsetsFromStyleFile(File styleFilePath)
	{
		if(styleFilePath == null || !styleFilePath.exists())return null;
		
		Vector<LKPropSet> propsetList = new Vector<LKPropSet>();
		File xmlFileTmpPath = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, ".tmpxml");
		
		try{
			FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
			FileChunkManager.TMDirectory project = fcm.decodeTMF(styleFilePath.getPath());
			if(project == null)return null;
			
			
			FileChunkManager.TMFile xmlFile = project.getFileByName(EXPORT_WIDGET_XML_FILE_NAME);
			if(xmlFile == null)return null;
			
			// 임시 XML 파일 경로를 만들어두자.
			xmlFile.exportToFile(xmlFileTmpPath);
			
			// 압축 해제된 XML 파일을 읽을 리더를 생성한다.
			FileReader fr = new FileReader(xmlFileTmpPath);
			BufferedReader br = new BufferedReader(fr);
			
			StringBuffer buf = new StringBuffer();
		    
			// 텍스트를 읽어 온다.
			try {
				while(true) {
			    	String strLine = br.readLine();
			    	if(strLine == null)break;
			    	buf.append(strLine + "\n");
			    }
			} finally {
			    br.close();
			}
			fr.close();
			
			String xml = buf.toString();
			
			// 암호화되어 있는 정보를 다시 푸는 부분
			xml = HNKUtils.AES_Decode(LKAppManager.getAKey(LKAppManager.getContext().getPackageCodePath(), LKAppManager.MKEY), xml);
			
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			BufferedInputStream bis = new BufferedInputStream(is);
			
			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = xmlFactory.newPullParser();
			parser.setInput(bis, "utf-8");
			
			int parserEvent = parser.getEventType();
			
			while (parserEvent != XmlPullParser.END_DOCUMENT)
			{
				switch(parserEvent) {
				   case XmlPullParser.START_TAG:
					   String tag = parser.getName();
					   
					   // 일반적인 property를 읽어 들이는 부분
					   if(tag.compareTo("property") == 0)
					   {
						   LKPropSet propSet = null;
						   try{
							   
							   for(int i = 0; i < parser.getAttributeCount(); i++)
							   {
								   String propsetName = parser.getAttributeName(i);
								   String value = parser.getAttributeValue(i);
								   Object o = null;
								   
								   if(value != null)
								   {
									   value = URLDecoder.decode(value, "utf-8");
									   // Values are stored as "kind__type__value", e.g.
									   // "int__type__5" gives ["int", "5"] and an Integer 5. A
									   // value with no marker or an unknown kind stays the whole
									   // decoded string. For "string__type__" split drops the
									   // trailing empty part, so the array has length 1 and the
									   // value becomes "". For int, float or bool with no value
									   // part, indexing strs[1] throws, and the remaining
									   // attributes of that tag are skipped.
									   String[] strs = value.split("__type__");
									   
									   if(strs != null)
									   {
										   if(strs[0].equals("string"))
										   {
											   if(strs.length < 2)o = new String("");
											   else o = new String(strs[1]);
										   }
										   else if(strs[0].equals("int"))
										   {
											   o = new Integer(Integer.parseInt(strs[1]));
										   }
										   else if(strs[0].equals("float"))
										   {
											   o = new Float(Float.parseFloat(strs[1]));
										   }
										   else if(strs[0].equals("bool"))
										   {
											   o = new Boolean(Boolean.parseBoolean(strs[1]));
										   }else o = new String(value);
									   }
								   }
								   
								   // The "type" attribute picks the class LK<type> in the
								   // properties package and creates it with a null owner widget.
								   // propSet is reset for each tag, so attributes that come before
								   // "type" in the same tag are dropped.
								   if(propsetName.equals("type"))
								   {
									   String type = "net.quarino.kream.mylocker.widget.properties.LK" + (String)o;
									   propSet = (LKPropSet) Class.forName(type).getConstructor(LKWidget.class).newInstance((LKWidget)null);
									   // The list is flat, in document order. Nested property tags
									   // are each added on their own, with no parent link.
									   propsetList.add(propSet);
								   }
								   
								   else if(propSet != null) 
								   {
									   propSet.setProperty(propsetName, o);
								   }
							   }
						   }catch(Exception e){
							   
							   // error report
							   LKServerIOUtils.reportError("getAllPropsetsFromFile", styleFilePath.getName() + ": tag: " + tag, e);
						   }
					   }
					   
					   break;
				 }
				 parserEvent = parser.next();
			}
		
			xmlFileTmpPath.delete();
			is.close();
		}
		catch(Exception e)
		{
			xmlFileTmpPath.delete();
		}
		// Returns null if the file is missing, cannot be decoded or has no widget.xml. Later
		// failures are swallowed and return whatever was collected so far, possibly an empty list.
		return propsetList;
	}
	
	//[x] 위젯 스타일을 파일로 만든다.
	/***
	 * 이 함수는 위젯을 꾸민 내용을 위젯 스타일 파일로 내보낸다.
	 * 이 파일은 widget.xml 파일과 materials 폴더와 preview.dat 파일로 구성된다.
	 * @param outRoot
	 * @return
	 */
	public boolean exportWidgetStyle(File outRoot)
	{
		try{
			
			if(outRoot == null)return false;
			
			// 임시 위젯 디렉토리를 생성한다.
			File tmpOutDir = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "tmp_widget_" + System.currentTimeMillis());
			tmpOutDir.mkdirs();
			
			// XML 파일 경로를 만든다.
			File xmlFilePath = new File(tmpOutDir, EXPORT_WIDGET_XML_FILE_NAME);
			
			// Material 리소스가 들어 있을 폴더를 생성한다.
			File materialsPath = new File(tmpOutDir, EXPORT_WIDGET_MATERIALS_NAME);
			materialsPath.mkdirs();
			
			// (1) XML 파일을 생성한다. 위젯 파일에 대한 설정 정보와 관련된 모든 내용이 들어 있는 텍스트 XML 데이터이다. ------------------------------------
			StringWriter swp = new StringWriter();
			writeToXMLFile(swp, materialsPath);
			swp.close();
			if(mXmlWriteFailed){ HNKUtils.delete(tmpOutDir); return false; }
			String xml = swp.toString();
			
			// XML 내용을 암호화한다.
			xml = HNKUtils.AES_Encode(LKAppManager.getAKey(LKAppManager.getContext().getPackageCodePath(), LKAppManager.MKEY), xml);
			
			FileWriter xmlFileWriter = new FileWriter(xmlFilePath);
			xmlFileWriter.write(xml);
			xmlFileWriter.close();
			
			// (2) preview.dat 파일을 생성한다.
			setEditMode(false);
			
			//----------------------------------------------------------------------------------------------------------
			setDrawingCacheEnabledRecursive(this, true);
			Bitmap preview = this.getDrawingCache();
			if(preview != null && preview.isRecycled() == false)
			{
				// Scales the longer side to 256 px and truncates the other. For example, 512x300
				// gives a ratio of 0.5 and a 256x150 preview.
				float ratio = 256.0f / (float)((preview.getWidth() > preview.getHeight()) ? preview.getWidth() : preview.getHeight());
				int width = (int)((float)preview.getWidth() * ratio);
				int height = (int)((float)preview.getHeight() * ratio);
				
				Bitmap resizedPreview = HNKBitmapManager.createScaledBitmap(preview, width, height, true);
				
				// The drawing-cache bitmap is recycled only after the scaled copy has been made
				// from it.
				HNKBitmapManager.recycle(preview);
				
				FileOutputStream fos = new FileOutputStream(new File(tmpOutDir, EXPORT_WIDGET_PREVIEW_FILE_NAME));
				resizedPreview.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				
				// The drawing cache is switched off again only when a preview bitmap was obtained.
				setDrawingCacheEnabledRecursive(this, false);
				HNKBitmapManager.recycle(resizedPreview);
			}
			//----------------------------------------------------------------------------------------------------------
			
			setEditMode(true);
			
			//[x] 위젯 파일을 새로 만든다.
			// ------------------------------------------------------------------------------
			FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
			File tmpOutTMF = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "tmp_widget_tmf_" + System.currentTimeMillis());
			fcm.genTMFFile(tmpOutDir.getPath() + "/", tmpOutTMF.getPath());
			
			try
			{
				//[x] 생성된 파일을 검수한다.
				if(tmpOutTMF.exists())
				{
					// The decoded result is not kept. The decode acts as a check, and if it
					// throws or returns null, the copy is skipped and false is returned.
					if(fcm.decodeTMF(tmpOutTMF.getPath()) == null)return false;
					//[x] 위젯 파일을 출력 경로로 복사하는 부분
					File outTarget = new File(outRoot, HNKUtils.getMD5Hash(this.getClass().getName() + "classname") + "_" + System.currentTimeMillis());
					
					HNKUtils.copy(tmpOutTMF, outTarget);
				}
				else return false;
			}
			catch(Exception e){
				return false;
			}
			finally
			{
				// The temporary archive and directory are removed on both success and failure.
				HNKUtils.delete(tmpOutTMF);
				HNKUtils.delete(tmpOutDir);
			}
			// ------------------------------------------------------------------------------
			
			return true;
		}catch(Exception e)
		{
			
		}
		return false;
	}
	
	//[x] Widget 스타일을 읽어들인다.
	/***
	 * 이 함수는 위젯 스타일을 읽어들이는 함수이다.
	 * @param styleFile
	 */
	public boolean loadFromWidgetStyle(File styleFile)
	{
		if(styleFile == null || !styleFile.exists())return false;
		
		// The decode folder is named after the style file, and img_src paths are resolved against
		// its materials subfolder.
		File tmpDecodePath = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, styleFile.getName());
		File materialRoot = new File(tmpDecodePath, EXPORT_WIDGET_MATERIALS_NAME);
		FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
		
		try{
			
			// 스타일 파일을 풀이한다.
			tmpDecodePath.mkdirs();
			FileChunkManager.TMDirectory dir = fcm.decodeTMF(styleFile.getPath());
			
			if(dir != null)dir.exportToFile(tmpDecodePath);
			File xmlFile = new File(tmpDecodePath, EXPORT_WIDGET_XML_FILE_NAME);
			
			
			// 압축 해제된 XML 파일을 읽을 리더를 생성한다.
			FileReader fr = new FileReader(xmlFile);
			BufferedReader br = new BufferedReader(fr);
			
			StringBuffer xml = new StringBuffer();
		    
			// 텍스트를 읽어 온다.
			while(true) {
		    	String strLine = br.readLine();
		    	if(strLine == null)break;
		    	xml.append(strLine + "\n");
		    }
			
			br.close();
			fr.close();
			
			String xmlEncrypted = xml.toString();
			
			// 암호화되어 있는 정보를 다시 푸는 부분
			String xmlDecrypted = HNKUtils.AES_Decode(LKAppManager.getAKey(LKAppManager.getContext().getPackageCodePath(), LKAppManager.MKEY), xmlEncrypted);
			
			// 압축 해제된 XML 파일을 파씽하는 부분
			InputStream is = new ByteArrayInputStream(xmlDecrypted.getBytes());
			
			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = xmlFactory.newPullParser();
			
			
			parser.setInput(is, "utf-8");
			int parserEvent = parser.getEventType();
			Stack<LKPropSet> propsetStack = new Stack<LKPropSet>();
			
			while (parserEvent != XmlPullParser.END_DOCUMENT)
			{
				switch(parserEvent) {
					   case XmlPullParser.START_TAG:
						   String tag = parser.getName();
						   
						   // 일반적인 property를 읽어 들이는 부분
						   if(tag.compareTo("property") == 0)
						   {
							   int pushedBefore = propsetStack.size();
							   try{
								   for(int i = 0; i < parser.getAttributeCount(); i++)
								   {
									   String property = parser.getAttributeName(i);
									   String value = parser.getAttributeValue(i);
									   Object o = null;
									   
									   if(value != null)
									   {
										   value = URLDecoder.decode(value, "utf-8");
										   String[] strs = value.split("__type__");
										   
										   if(strs != null)
										   {
											   if(strs[0].equals("string"))
											   {
												   if(strs.length < 2)o = new String("");
												   else o = new String(strs[1]);
											   }
											   else if(strs[0].equals("int"))
											   {
												   o = new Integer(Integer.parseInt(strs[1]));
											   }
											   else if(strs[0].equals("float"))
											   {
												   o = new Float(Float.parseFloat(strs[1]));
											   }
											   else if(strs[0].equals("bool"))
											   {
												   o = new Boolean(Boolean.parseBoolean(strs[1]));
											   }else o = new String(value);
										   }
									   }

									   // Here attributes before "type" go to the current stack
									   // top, which is the enclosing propset. "type" must
									   // therefore come first in a tag for its attributes to land
									   // on its own propset.
									   if(property.equals("type"))
									   {
										   String type = "net.quarino.kream.mylocker.widget.properties.LK" + (String)o;
										   LKPropSet propSet = (LKPropSet) Class.forName(type).getConstructor(LKWidget.class).newInstance((LKWidget)null);
										   propsetStack.add(propSet);
									   }
									   else
									   {
										   // img_src is rewritten to an absolute path under the
										   // materials folder. "null", an empty name, or a name
										   // that resolves outside that folder (e.g. "../x")
										   // becomes null.
										   if(property.equals("img_src") == true)
										   {
											   String srcName = (String)o;
											   if(srcName == null || srcName.equals("null") || srcName.equals(""))o = null;
											   else 
											   {
												   File srcFile = new File(materialRoot, srcName);
												   if(isInsideFolder(materialRoot, srcFile))
												   {
													   String fullPath = srcFile.getPath();
													   o = new String(fullPath);
												   }
												   else o = null;
											   }
										   }
										   
										   // With an empty stack the property is discarded.
										   if(propsetStack.size() != 0)propsetStack.peek().setProperty(property, o);
									   }
								   }
							   }catch(Exception e){
								   // A set that could not be made stands as null, so its end tag pops nothing else.
								   if(propsetStack.size() == pushedBefore)propsetStack.add(null);
							   }
						   }

						   break;
						   
					   case XmlPullParser.END_TAG:
						   
						   tag = parser.getName();
						   if(tag.compareTo("property") == 0)
						   {
							   // Closing a nested property tag attaches it to its parent on the
							   // stack. Closing the outermost one installs it as the widget's
							   // propset.
							   if(propsetStack.size() > 1)
							   {
								   LKPropSet propset = propsetStack.pop();
								   if(propset != null && propsetStack.peek() != null)propsetStack.peek().addChildPropSet(propset);
							   }
							   
							   else if(propsetStack.size() == 1)
							   {
								   final LKPropSet propset = propsetStack.pop();
								   if(propset == null)break;
								   
								   // The loaded style keeps the widget's current grid position and
								   // size. This reads the existing propset, so one must already be
								   // set before loading.
								   propset.setProperty("position_x", getPropSet().getProperty("position_x", 0).getIntegerValue());
								   propset.setProperty("position_y", getPropSet().getProperty("position_y", 0).getIntegerValue());
								   propset.setProperty("width", getPropSet().getProperty("width", 0).getIntegerValue());
								   propset.setProperty("height", getPropSet().getProperty("height", 0).getIntegerValue());
								   
								   
								   setPropSet(propset);
							   }
						   }
						   
						   break;
					 }
					 parserEvent = parser.next();
			}
			
			is.close();
			
			// Layout runs now and again from the callback that hasNecessaryMaterials is given.
			LKProjectManager.hasNecessaryMaterials(styleFile, EXPORT_WIDGET_XML_FILE_NAME, new Runnable(){
				public void run() {
					layoutWidgetProperties(true);
				}}, null);
			
			layoutWidgetProperties(true);
			
			return true;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	private static boolean isInsideFolder(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops a sibling such as "/a/materials2" from matching base
		// "/a/materials". The base folder itself does not count as inside.
		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
	//[x] 렌더링 퀄리티 값을 설정한다.
	/***
	 * 이 함수는 렌더링 퀄리티 값을 설정하는 함수이다.
	 * 값은 이 위젯의 상단에 정의되어 있다.
	 * @param quality
	 */
	public void setRenderQuality(int quality)
	{
		mRenderQuality = quality;
	}
	
	//[x] 렌더링 퀄리티 값을 반환한다.
	public int getRenderQuality()
	{
		return mRenderQuality;
	}
	
	//[x] Editable Mode 를 설정한다.
	/***
	 * 이 함수는 위젯이 설정 가능하도록 활성화/비활성화 시킬 때 사용할 수 있다.
	 * @param editmode
	 */
	public void setEditMode(boolean editmode)
	{
		// 항상 가장 나중에 붙여야 맨 위에 그려진다.
		removeView(mConfigurationCover);
		addView(mConfigurationCover, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		// enable edit mode
		if(editmode) mConfigurationCover.setVisibility(View.VISIBLE);
		else mConfigurationCover.setVisibility(View.GONE);
	}
	
	//[x] Configuration Cover를 반환한다.
	public View getConfigurationCover()
	{
		return mConfigurationCover;
	}

	//[x] Grid Boundary 의 사각 영역의 값을 반환해준다. (LTRB 순)
	public int[] getGridBoundaryInGrid()
	{
		if(mContainer != null)
		{
			int[] gridBoundary = new int[4];
			// Returns LTRB in grid cells, with width and height defaulting to 10. For example,
			// x=2, y=3, w=4, h=5 gives [2, 3, 6, 8]. Requires a container and a non-null propset.
			gridBoundary[0] = mPropSet.getProperty("position_x", 0).getIntegerValue();
			gridBoundary[1] = mPropSet.getProperty("position_y", 0).getIntegerValue();
			gridBoundary[2] = gridBoundary[0] + mPropSet.getProperty("width", 10).getIntegerValue();
			gridBoundary[3] = gridBoundary[1] + mPropSet.getProperty("height", 10).getIntegerValue();
			return gridBoundary;
		}
		return null;
	}
	
	//[x] Pixel Boundary의 사각 영역을 반환해준다.
	public int[] getGridBoundaryInPixel()
	{
		if(mContainer != null)
		{
			// [x] Grid 기준을 Pixel 기준으로 변경
			int[] gridBoundary = getGridBoundaryInGrid();
			// Converts cells to pixels by cell size. With a grid width of 12.5, a right edge of 6
			// becomes 75.
			gridBoundary[0] = (int)((float)gridBoundary[0] * mContainer.getGridWidth());
			gridBoundary[1] = (int)((float)gridBoundary[1] * mContainer.getGridHeight());
			gridBoundary[2] = (int)((float)gridBoundary[2] * mContainer.getGridWidth());
			gridBoundary[3] = (int)((float)gridBoundary[3] * mContainer.getGridHeight());
			return gridBoundary;
		}
		else
		{
			// Without a container, falls back to the view's laid-out position in its parent, in
			// pixels.
			return new int[]{
					this.getLeft(),
					this.getTop(),
					this.getLeft() + this.getWidth(),
					this.getTop() + this.getHeight()
			};
		}
	}
	
	//[x] Grid 기준으로 Widget의 폭을 반환해준다.
	public float getWidgetWidthInGrid()
	{
		int[] boundary = getGridBoundaryInGrid();
		return boundary != null ? ((float)(boundary[2] - boundary[0])) : 0.0f;
	}
	
	//[x] Grid 기준으로 Widget의 높이를 반환해준다.
	public float getWidgetHeightInGrid()
	{
		int[] boundary = getGridBoundaryInGrid();
		return boundary != null ? ((float)(boundary[3] - boundary[1])) : 0.0f;
	}
	
	//[x] Pixel 단위로 Widget의 폭을 반환해준다.
	public float getWidgetWidthInPixel()
	{
		int[] boundary = getGridBoundaryInPixel();
		return boundary != null ? ((float)(boundary[2] - boundary[0])) : 0.0f;
	}
	
	//[x] Pixel 단위로 Widget의 높이를 반환해준다.
	public float getWidgetHeightInPixel()
	{
		int[] boundary = getGridBoundaryInPixel();
		return boundary != null ? ((float)(boundary[3] - boundary[1])) : 0.0f;
	}
	
	//[x] Widget이 취하고 있는 면적의 비율을 반환한다. (0 ~ 1)
	/***
	 * 이 함수는 위젯이 전체 스크린에서 차지하는 면적의 비율을 반환한다.
	 * @return
	 */
	public float getWidgetPortionOfScreen()
	{
		if(mContainer == null)return 0.0f;
		
		float screenGrid = (float)mContainer.getNumGridWidth() * (float)mContainer.getNumGridHeight();
		float widgetGrid = getWidgetWidthInGrid() * getWidgetHeightInGrid();
		// The fraction of the grid covered. A 4x5 widget on a 20x30 grid gives 20/600 ≈ 0.033. A
		// grid of zero cells yields Infinity or NaN.
		return widgetGrid / screenGrid;
	}
	
	//[x] Widget의 세로 크기 / 가로 크기의 비율을 반환한다. 1이면 가로 세로 길이 같다.
	public float getWidgetRatio()
	{
		int[] boundary = getGridBoundaryInPixel();
		// Height over width in pixels. A zero width gives Infinity or NaN.
		return boundary == null ? 0.0f : ((float)(boundary[3] - boundary[1])) / ((float)(boundary[2] - boundary[0]));
	}
	
	//[x] 강제로 이 위젯을 맨 앞에다가 가져온다.
	public void forceBringToFront()
	{
		if(mContainer != null)
		{
			// Child drawing order and mWidgets are kept in the same order, so both are updated
			// together.
			mContainer.removeView(this);
			mContainer.addView(this);
			
			mContainer.mWidgets.remove(this);
			mContainer.mWidgets.add(this);
		}
	}
	
	//[x] 강제로 이 위젯을 맨 뒤에다 가져온다.
	public void forceBringToBottom()
	{
		if(mContainer != null)
		{
			// Removes every widget view, adds this one first so it is drawn beneath the rest, then
			// re-adds the others in list order.
			for(int i = 0; i < mContainer.mWidgets.size(); i++)
			{
				mContainer.removeView(mContainer.mWidgets.get(i));
			}
			
			mContainer.addView(this);
			
			for(int i = 0; i < mContainer.mWidgets.size(); i++)
			{
				if(mContainer.mWidgets.get(i) != this)mContainer.addView(mContainer.mWidgets.get(i));
			}
			
			mContainer.mWidgets.remove(this);
			// The list mirrors the new order, with this widget moved to index 0.
			mContainer.mWidgets.add(0, this);
		}
	}
	
	//[x] Position X를 반환한다.
	public int getPositionXInGrid()
	{
		return mPropSet.getProperty("position_x", 0).getIntegerValue();
	}
	
	//[x] Position Y를 반환한다.
	public int getPositionYInGrid()
	{
		return mPropSet.getProperty("position_y", 0).getIntegerValue();
	}
	
	//[x] 가로 크기를 반환한다.
	public int getWidthInGrid()
	{
		return mPropSet.getProperty("width", 10).getIntegerValue();
	}
	
	//[x] 세로 크기를 반환한다.
	public int getHeightInGrid()
	{
		return mPropSet.getProperty("height", 10).getIntegerValue();
	}

	//[x] 위젯의 Property를 다시금 설정하는 함수이다. 설정하고 난 다음에는 이 함수를 통해서 Property 대로 설정해주자
	/***
	 * 이 함수는 프로퍼티 세트(속성 정의 객체)를 보고서 다시금 위젯을 갱신하는 역할을 한다.
	 */
	public void layoutWidgetProperties(boolean forceAll)
	{
		if(mPropSet != null)
		{
			mPropSet.applyProperty(this);
		}
		
		if(mContainer != null)
		{
			HNKActivity.post(mContainer, new Runnable(){
				public void run() {
					// Deferred onto the container's thread. Only editable containers refresh the
					// editor's modifiers.
					if(mContainer instanceof LKWidgetContainerEditable)((LKWidgetContainerEditable)mContainer).getActivity().updateModifers(LKWidget.this, false);
				}
			});
		}
	}
	
	public LKPropSet getPropSet()
	{
		return mPropSet;
	}
	
	protected void setWidgetView(View view)
	{
		if(view != null)
		{
			mWidgetViewContainer.removeAllViews();
			mWidgetViewContainer.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		}
	}
	
	public LKWidget cloneWidget()
	{
		try{
			String classname = getClass().getName();
		
			// The subclass must have a (Context, AttributeSet) constructor that creates its own
			// propset, which is then overwritten with this widget's values.
			LKWidget copiedWidget = (LKWidget)Class.forName(classname).getConstructor(Context.class, AttributeSet.class).newInstance(mContext, null);
			copiedWidget.getPropSet().copyPropSetFrom(getPropSet());
			
			return copiedWidget;
		}catch(Exception e)
		{
			
		}
		return null;
	}
	
	public void startWidget()
	{
		// 하위 위젯에서 연동된 서비스를 관리할 때 재정의한다.
	}
	
	public void stopWidget()
	{
		// 하위 위젯에서 연동된 서비스를 관리할 때 재정의한다.
	}

	//[x] 설정용 UI를 반환한다.
	protected View getConfigView(LKScreenEditorActivity activity)
	{
		// Requires the propset to be an LKWidgetPropSet.
		return ((LKWidgetPropSet)getPropSet()).getConfigView(activity, this);
	}
	
	//[x] 위젯의 보기의 여백을 지정해준다.
	public void setPadding(int v)
	{
		mWidgetViewContainer.setPadding(v, v, v, v);
		postInvalidate();
	}
	
	public boolean isEditMode()
	{
		// Edit mode follows the container type, not the cover state set by setEditMode.
		return (mContainer != null && mContainer instanceof LKWidgetContainerEditable);
	}
	
	
	public View getWidgetIcon()
	{
		return mWidgetIconView;
	}
}
