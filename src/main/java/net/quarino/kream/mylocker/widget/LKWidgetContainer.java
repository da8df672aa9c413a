/*
 * Loads a lock-screen layout from a packed project file and holds the resulting widgets on a
 * grid-divided view. loadFromFile decodes the package with FileChunkManager, unpacks it into the
 * editing directory and AES-decodes layout.xml. It then pulls through the XML, building widgets,
 * nested property sets and unlock-effect settings by reflection from the tag attributes.
 * getAllPropsetsFromFile runs the same decoding on one named file but only collects its property
 * sets. Widgets are kept in mWidgets, which the add, remove, start, stop and query methods share,
 * and the unlock effect is swapped through setUnlockEffect so the previous one is destroyed.
 */
package net.quarino.kream.mylocker.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Stack;
import java.util.Vector;

import net.quarino.kream.filechunk.FileChunkManager;
import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffect;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectBlur;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectBrush;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectBubble;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectCircle;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectCloud;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectColorBall;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectFlower;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectHeart;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectMusic;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectSnow;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectStar;
import net.quarino.kream.mylocker.unlockeffect.properties.LKEffectPropSet;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.view.HNKAnimLayout;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the widget list, the grid size and the unlock effect for one loaded layout, on top of
 * HNKAnimLayout.
 */
public class LKWidgetContainer extends HNKAnimLayout{
	/**
	 * Name of the encoded layout entry inside a project; loadFromFile reads it from the unpacked
	 * editing directory.
	 */
	public static final String XML_FILE_NAME="layout.xml";
	
	/**
	 * Grid cell counts come from the locker tag's g_width and g_height. They stay 0 until a layout
	 * sets them, and the float divisions in getGridWidth and getGridHeight then yield Infinity or
	 * NaN rather than throwing.
	 */
	protected int mNumGridWidth;
	protected int mNumGridHeight;
	/**
	 * Size given at construction, kept as a fallback for when the view has not been measured yet
	 * (getWidth() or getHeight() is 0).
	 */
	protected float mContainerWidth=0;
	protected float mContainerHeight=0;
	protected Activity mActivity;
	protected int mBgColor;
	/**
	 * Widgets in the order they were added. This list is what remove, start, stop and every has/is
	 * query iterate over.
	 */
	protected Vector<LKWidget> mWidgets;
	/**
	 * Editing directory that loadFromFile wipes and refills; img_src paths are resolved against
	 * its materials subdirectory.
	 */
	protected File mCurrentLockerRoot;
	
	/**
	 * Current unlock effect; it stays null until a locker tag is parsed or setUnlockEffect is
	 * called with a non-null value.
	 */
	protected LKLockScreenUnlockEffect mUnlockEffect;
	
	protected static final String PROPERTY_NUM_GRID_X="num_grid_x";
	protected static final String PROPERTY_NUM_GRID_Y="num_grid_y";
	protected static final String INFO_FILE_NAME=".info";
	protected static final String MATERIAL_DIR_NAME="materials";
	
	/**
	 * The initial background value 0x80000000 is the same int as Integer.MIN_VALUE, which
	 * loadFromFile also uses when a layout has no g_bgcolor.
	 */
	public LKWidgetContainer(Context context, float initWidth, float initHeight) {
		super(context);
		mBgColor = 0x80000000;
		mWidgets = new Vector<LKWidget>();
		mActivity = null;
		
		mContainerWidth = initWidth;
		mContainerHeight = initHeight;
	}

	/**
	 * Prefers the measured width and caches it, so a value measured once survives even if later
	 * calls happen while the view reports 0.
	 */
	public float getContainerWidth()
	{
		if(getWidth() > 0)
			mContainerWidth = getWidth();
		return mContainerWidth;
	}
	
	public float getContainerHeight()
	{
		if(getHeight() > 0)
			mContainerHeight = getHeight();
		return mContainerHeight;
	}

	protected int getNumGridWidth(){
		return mNumGridWidth;
	}
	
	protected int getNumGridHeight(){
		return mNumGridHeight;
	}
	
	/**
	 * Width of one cell, for example 1080 px across 4 cells gives 270.0. Before layout this uses
	 * the width passed to the constructor.
	 */
	public float getGridWidth(){
		return getContainerWidth() / mNumGridWidth;
	}
	
	public float getGridHeight(){
		return getContainerHeight() / mNumGridHeight;
	}
	
	public void setActivity(Activity activity){
		mActivity = activity;
	}
	
	public Activity getActivity(){
		return mActivity;
	}
	
	/**
	 * Reads only the property sets of one XML entry inside a packed project, without touching the
	 * editing directory or this container's widgets. It returns null for a null or missing file, a
	 * null name, an undecodable package or an absent entry. Once parsing starts, an exception ends
	 * it and whatever sets were collected so far are returned.
	 */
	@SuppressLint("UseSparseArrays")
	public static Vector<LKPropSet> getAllPropsetsFromFile(File tmFilePath, String xmlFileName)
	{
		if (tmFilePath == null || !tmFilePath.exists())
			return null;
		if (xmlFileName == null)
			return null;
		
		Vector<LKPropSet> propsetList = new Vector<LKPropSet>();
		// The entry is exported to this fixed temp file and read back; both the success and the
		// failure path delete it afterwards.
		File xmlFileTmpPath = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, ".tmpxml");
		
		try {
			FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
			FileChunkManager.TMDirectory project = 
					fcm.decodeTMF(tmFilePath.getPath());
			if(project == null)
				return null;
			FileChunkManager.TMFile xmlFile =
					project.getFileByName(xmlFileName);
			if(xmlFile == null)
				return null;
			
			xmlFile.exportToFile(xmlFileTmpPath);
			
			FileReader fr = new FileReader(xmlFileTmpPath);
			BufferedReader br = new BufferedReader(fr);
			// Every line is re-terminated with "\n" before decoding, so the text passed to
			// AES_Decode matches the file apart from its line-ending style.
			StringBuffer buf = new StringBuffer();
			String line = "";
			try {
				while((line = br.readLine()) != null)
				{
					buf.append(line+"\n");
				}
			} finally {
				br.close();
			}
			fr.close();
			
			String xml = buf.toString();
			// The key comes from LKAppManager.getAKey, fed with the installed package path and
			// MKEY. This means the layout text decodes only within the running app's context.
			xml = HNKUtils.AES_Decode(
					LKAppManager.getAKey(
							LKAppManager.getContext().getPackageCodePath(), 
							LKAppManager.MKEY), 
					xml);
			
			// xml.getBytes() uses the platform default charset, while the parser is told the input
			// is UTF-8.
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			
			BufferedInputStream bis = new BufferedInputStream(is);
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(bis, "utf-8");       
            
            int parserEvent = parser.getEventType();
            while(parserEvent != XmlPullParser.END_DOCUMENT)
            {
            	switch(parserEvent)
            	{
	            	case XmlPullParser.START_TAG:
	                	String tag = parser.getName();
	                	// Only property tags matter here. Nested property tags are not linked to
	                	// each other: each becomes its own entry in the flat list, in document
	                	// order.
	                	if(tag.compareTo("property") == 0)
	                	{
	                		LKPropSet propSet = null;
	                		try{
		                		// An attribute value such as int__type__12 is URL-decoded, split
		                		// on __type__ and turned into Integer 12. A value like
		                		// string__type__ splits to a single part, so it becomes "". An
		                		// unknown prefix keeps the whole decoded text as a String.
		                		for(int i=0;i<parser.getAttributeCount();i++)
		                		{
		                			String propSetName = parser.getAttributeName(i);
		                			String value = parser.getAttributeValue(i);
		                			Object o = null;
		                			// Values are URL-encoded as "<type>__type__<value>"
		                			if(value != null)
		                			{
		                				value = URLDecoder.decode(value, "utf-8");
		                				String strs[] = value.split("__type__");
		                				if(strs == null)
		                					continue;
		                				if(strs[0].equals("string"))
		                				{
		                					if(strs.length < 2)
		                						o = "";
		                					else
		                						o = new String(strs[1]);
		                				}
		                				else if(strs[0].equals("int"))
		                					o = Integer.parseInt(strs[1]);
		                				else if(strs[0].equals("float"))
		                					o = Float.parseFloat(strs[1]);
		                				else if(strs[0].equals("bool"))
		                					o = Boolean.parseBoolean(strs[1]);
		                				else
		                					o = new String(value);
		                			}
		                			
		                			// The type attribute creates the set by reflection through its
		                			// constructor that takes an LKWidget, passing null as the
		                			// widget. Attributes that come before type in the same tag are
		                			// dropped, because propSet is still null for them.
		                			if(propSetName.equals("type"))
		                			{
		                				String type = "net.quarino.kream.mylocker.widget.properties.LK" + (String)o;
		                				propSet = (LKPropSet) (
		                						Class.forName(type)
		                							.getConstructor(LKWidget.class)
		                							.newInstance((LKWidget)null)
		                						);
		                				propsetList.add(propSet);
		                			}
		                			else
		                			{
		                				if(propSet != null)
		                					propSet.setProperty(propSetName, o);
		                			}
		                		}
	                		}catch(Exception e)
	                		{
	                			// A failure inside one tag is reported and parsing moves on to the
	                			// next event. A set that was already created and added stays in
	                			// the list.
	                			LKServerIOUtils.reportError("getAllPropsetsFromFile", tmFilePath.getName()+": tag: "+tag, e);
	                		}
	                	}
	                	break;
            	}
            	
            	parserEvent = parser.next();
            }
			
            xmlFileTmpPath.delete();
            
			is.close();
		} catch (Exception e) {
			xmlFileTmpPath.delete();
		}
		
		// When an exception escapes the parse loop, this returns the sets collected so far, which
		// may be an empty list rather than null.
		return propsetList;
	}
	
	/**
	 * Replaces the whole layout with the one in the given project. The editing directory is
	 * rebuilt, existing widgets are destroyed, and the grid, background, effect and widgets are
	 * set from layout.xml. It returns false for a missing file, an undecodable package, or any
	 * error outside the per-tag handlers; errors inside a tag are reported and skipped.
	 */
	@SuppressLint("UseSparseArrays")
	public boolean loadFromFile(File mlkFilePath)
	{
		if(mlkFilePath == null || !mlkFilePath.exists())
			return false;
		
		try {
			mCurrentLockerRoot = new File(LKAppManager.APP_EDITING_LOCKER_PATH);
			
			// The editing directory is deleted before the project is decoded, so a package that
			// fails to decode still leaves that directory empty.
			HNKUtils.delete(mCurrentLockerRoot);
			mCurrentLockerRoot.mkdirs();
			
			FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
			FileChunkManager.TMDirectory project = 
					fcm.decodeTMF(mlkFilePath.getPath());
			if(project == null)
				return false;

			// The whole project is unpacked, including the materials directory that img_src values
			// point into.
			project.exportToFile(mCurrentLockerRoot);
			
			// Old widgets are removed only after the package has decoded, so an early false return
			// keeps the current widgets.
			removeAllWidgets();
			
			{
				File materialRoot = new File(mCurrentLockerRoot, MATERIAL_DIR_NAME);
				
				File xmlFile = new File(mCurrentLockerRoot, XML_FILE_NAME);
				FileReader fr = new FileReader(xmlFile);
				BufferedReader br = new BufferedReader(fr);
				StringBuffer buf = new StringBuffer();
				String line = "";
				while((line = br.readLine()) != null)
				{
					buf.append(line+"\n");
				}
				br.close();
				fr.close();
				
				String xml = buf.toString();
				xml = HNKUtils.AES_Decode(
						LKAppManager.getAKey(
								LKAppManager.getContext().getPackageCodePath(), 
								LKAppManager.MKEY), 
						xml);
				
				InputStream is = new ByteArrayInputStream(xml.getBytes());
				
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	            XmlPullParser parser = factory.newPullParser();
	            parser.setInput(is, "utf-8");
	            
	            // The parse state spans several events. currentWidget lives from a widget start
	            // tag to its end tag, propsetStack tracks open property tags, and effectPropSet
	            // holds the most recent effectprop set.
	            LKWidget currentWidget = null;
	            LKEffectPropSet effectPropSet = null;
	            Stack<LKPropSet> propsetStack = new Stack<LKPropSet>();
	            
	            int parserEvent = parser.getEventType();
	            while(parserEvent != XmlPullParser.END_DOCUMENT)
	            {	
	            	switch(parserEvent)
	            	{
	            	case XmlPullParser.START_TAG:
	                	String tag = parser.getName();
	                	// The locker tag needs both g_width and g_height. If either is missing or
	                	// not an int, the exception skips the rest of this block, so no background
	                	// or effect is set from this tag.
	                	if(tag.compareTo("locker") == 0)
	                	{
	                		try{
			                	String numGridWidth = new String(
			                			parser.getAttributeValue(null, "g_width"));
			                	String numGridHeight = new String(
			                			parser.getAttributeValue(null, "g_height"));
			                	mNumGridWidth = Integer.parseInt(numGridWidth);
			                	mNumGridHeight = Integer.parseInt(numGridHeight);
			                	
			                	// g_bgcolor is parsed as a signed decimal int and passed to
			                	// setBackgroundColor.
			                	String bgColor = parser.getAttributeValue(null, "g_bgcolor");
			                	if(bgColor != null)
			                		mBgColor = Integer.parseInt(bgColor);
			                	else
			                		mBgColor = Integer.MIN_VALUE;
			                	setBackgroundColor(mBgColor);
			                	
			                	String unlockEffect = parser.getAttributeValue(null, "unlock_effect");
			                	LKLockScreenUnlockEffect effect = null;
			                	// Known names map to their effect classes. Both an absent and an
			                	// unrecognised unlock_effect fall back to the Snow effect, so a
			                	// successfully parsed locker tag always installs an effect.
			                	if(unlockEffect != null)
			                	{
			                		if(unlockEffect.equals("Circle"))
			                			effect = new LKLockScreenUnlockEffectCircle(
			                					LKAppManager.getContext(), 
			                					this);
			                		else if(unlockEffect.equals("Snow"))
			                			effect = new LKLockScreenUnlockEffectSnow(
			                					LKAppManager.getContext(), 
			                					this);
			                		else if(unlockEffect.equals("Bubble"))
			                			effect = new LKLockScreenUnlockEffectBubble(
			                					LKAppManager.getContext(), 
			                					this);
			                		else if(unlockEffect.equals("Star"))
			                			effect = new LKLockScreenUnlockEffectStar(
			                					LKAppManager.getContext(), 
			                					this);
			                		else if(unlockEffect.equals("Flower"))
			                			effect = new LKLockScreenUnlockEffectFlower(
			                					LKAppManager.getContext(), 
			                					this);
			                		else if(unlockEffect.equals("Heart"))
			                			effect = new LKLockScreenUnlockEffectHeart(
			                					LKAppManager.getContext(), 
			                					this);
			                		else if(unlockEffect.equals("Blur"))
			                			effect = new LKLockScreenUnlockEffectBlur(
			                					LKAppManager.getContext(), 
			                					this);
			                		else if(unlockEffect.equals("Music"))
			                			effect = new LKLockScreenUnlockEffectMusic(
			                					LKAppManager.getContext(), 
			                					this);
			                		else if(unlockEffect.equals("Brush"))
			                			effect = new LKLockScreenUnlockEffectBrush(
			                					LKAppManager.getContext(), 
			                					this);
			                		else if(unlockEffect.equals("Cloud"))
			                			effect = new LKLockScreenUnlockEffectCloud(
			                					LKAppManager.getContext(), 
			                					this);
			                		else if(unlockEffect.equals("ColorBall"))
			                			effect = new LKLockScreenUnlockEffectColorBall(
			                					LKAppManager.getContext(), 
			                					this);
			                		else
			                			effect = new LKLockScreenUnlockEffectSnow(
			                					LKAppManager.getContext(), 
			                					this);
			                	}
			                	else
			                		effect = new LKLockScreenUnlockEffectSnow(
		                					LKAppManager.getContext(), 
		                					this);
			                	// setUnlockEffect destroys the effect set by any earlier locker
			                	// tag or load before keeping this one.
			                	effect.setTargetView(this);
			                	setUnlockEffect(effect);
	                		}catch(Exception e)
	                		{
	                			LKServerIOUtils.reportError("loadFromFile", mlkFilePath.getName()+": tag: "+tag, e);
	                		}
	                	}
	                	else if(tag.compareTo("widget") == 0)
	                	{
	                		try{
		                		String widgetType = new String(
			                			parser.getAttributeValue(null, "type"));
		                		// The widget class is named LK plus the type attribute in this
		                		// package and is built with its (Context, AttributeSet)
		                		// constructor, with a null AttributeSet. The widget is added only
		                		// when its end tag closes.
		                		currentWidget = (LKWidget)(
		                				Class.forName("net.quarino.kream.mylocker.widget.LK"+widgetType)
		                				.getConstructor(
		                						Context.class, 
		                						AttributeSet.class
		                						)
		                				.newInstance(
		                						getContext(),
		                						null
		                						)
		                				);
	                		}catch(Exception e)
	                		{
	                			LKServerIOUtils.reportError("loadFromFile", mlkFilePath.getName()+": tag: "+tag, e);
	                			e.printStackTrace();
	                		}
	                	}
	                	else if(tag.compareTo("property") == 0)
	                	{
	                		// Records the stack depth before this tag. If an error strikes before
	                		// a type attribute pushed a set, a null placeholder is pushed so the
	                		// matching end tag still pops one entry and the nesting stays aligned.
	                		int pushedBefore = propsetStack.size();
	                		try {
		                		for(int i=0;i<parser.getAttributeCount();i++){
		                			String propSetName = parser.getAttributeName(i);
		                			String value = parser.getAttributeValue(i);
		                			Object o = null;
		                			if(value != null)
		                			{
		                				value = URLDecoder.decode(value, "utf-8");
		                				String strs[] = value.split("__type__");
		                				if(strs == null)
		                					continue;
		                				if(strs[0].equals("string"))
		                				{
		                					if(strs.length < 2)
		                						o = "";
		                					else
		                						o = new String(strs[1]);
		                				}
		                				else if(strs[0].equals("int"))
		                					o = Integer.parseInt(strs[1]);
		                				else if(strs[0].equals("float"))
		                					o = Float.parseFloat(strs[1]);
		                				else if(strs[0].equals("bool"))
		                					o = Boolean.parseBoolean(strs[1]);
		                				else
		                					o = new String(value);
		                			}

		                			if(propSetName.equals("type"))
		                			{
		                				String className = (String)o;
		                				LKPropSet propSet = (LKPropSet) (
		                						Class.forName("net.quarino.kream.mylocker.widget.properties.LK"+className)
		                							.getConstructor(LKWidget.class)
		                							.newInstance((LKWidget)null)
		                						);

		                				propsetStack.add(propSet);
		                			}
		                			else
		                			{
		                				// img_src values become absolute paths under the unpacked
		                				// materials directory, for example bg.png becomes <editing
		                				// dir>/materials/bg.png. The values "null" and "" both
		                				// become a null path.
		                				if(propSetName.equals("img_src")){
		                					String srcName = (String)o;
		                					if(srcName == null || srcName.equals("null") || srcName.equals("")){
		                						o = null;
		                					}
		                					else{
		                						String fullPath = (new File(materialRoot, srcName)).getPath();
		                						o = fullPath;
		                					}
		                				}
		                				
		                				// Non-type attributes go to the innermost open set. That
		                				// is the one this tag pushed, or an enclosing one if this
		                				// tag has not reached its type attribute yet.
		                				if(propsetStack.size() != 0)
		                					propsetStack.peek().setProperty(propSetName, o);
		                			}	                			
		                		}
		                	}catch(Exception e){
	                			LKServerIOUtils.reportError("loadFromFile", mlkFilePath.getName()+": tag: "+tag, e);
	                			if(propsetStack.size() == pushedBefore)
	                				propsetStack.add(null);
	                		}
	                	}
	                	else if(tag.compareTo("effectprop") == 0)
	                	{
	                		try {
		                		for(int i=0;i<parser.getAttributeCount();i++){
		                			String propSetName = parser.getAttributeName(i);
		                			String value = parser.getAttributeValue(i);
		                			Object o = null;
		                			if(value != null)
		                			{
		                				value = URLDecoder.decode(value, "utf-8");
		                				String strs[] = value.split("__type__");
		                				if(strs == null)
		                					continue;
		                				if(strs[0].equals("string"))
		                				{
		                					if(strs.length < 2)
		                						o = "";
		                					else
		                						o = new String(strs[1]);
		                				}
		                				else if(strs[0].equals("int"))
		                					o = Integer.parseInt(strs[1]);
		                				else if(strs[0].equals("float"))
		                					o = Float.parseFloat(strs[1]);
		                				else if(strs[0].equals("bool"))
		                					o = Boolean.parseBoolean(strs[1]);
		                				else
		                					o = new String(value);
		                			}

		                			if(propSetName.equals("type"))
		                			{
		                				// Effect property sets are built with a no-argument
		                				// constructor from the unlockeffect.properties package.
		                				// Later effectprop tags replace this reference.
		                				effectPropSet = (LKEffectPropSet) (
		                						Class.forName("net.quarino.kream.mylocker.unlockeffect.properties.LK"+(String)o)
		                							.getConstructor()
		                							.newInstance()
		                						);
		                			}
		                			else
		                			{
		                				if(effectPropSet != null)
		                					effectPropSet.setProperty(propSetName, o);
		                			}	                			
		                		}
		                	}catch(Exception e){
	                			LKServerIOUtils.reportError("loadFromFile", mlkFilePath.getName()+": tag: "+tag, e);
	                		}
	                	}

	                	break;
            		// Widget and effect settings are applied on end tags, so all nested property
            		// and effectprop tags have been processed by then.
            		case XmlPullParser.END_TAG:
            			String tag2 = parser.getName();
            			if(tag2.compareTo("widget") == 0)
            			{
            				if(currentWidget != null)
            				{
            					try{
	            					// The widget is added with layout requested, which queues
	            					// layoutWidgetProperties; currentWidget is then cleared for
	            					// the next widget tag.
	            					addWidget(currentWidget, true, true);
	            					currentWidget = null;
            					}catch(Exception e)
            					{
            						e.printStackTrace();
            					}
            				}
            			}
	                	else if(tag2.compareTo("property") == 0)
	                	{
	                		// Nested property tags form a tree: when a child closes it is attached
	                		// to its parent still on the stack, and only the outermost set is
	                		// handed to the current widget. Every closing property tag pops, so
	                		// each opening one is expected to have pushed a set through its "type"
	                		// attribute, or a null placeholder when creating it failed.
	                		if(propsetStack.size() > 1)
	                		{
	                			LKPropSet propset = propsetStack.pop();
	                			if(propset != null && propsetStack.peek() != null)
		                			propsetStack.peek().addChildPropSet(propset);
	                		}
	                		else if(propsetStack.size() == 1)
	                		{
	                			LKPropSet propset = propsetStack.pop();
	                			if(currentWidget != null && propset != null)
		        					currentWidget.setPropSet(propset);
	        					
	                		}
	                	}
            			else if(tag2.compareTo("effectprop") == 0)
            			{
            				// The parsed values are copied into the current effect's own property
            				// set instead of replacing that set.
            				if(effectPropSet != null){
            					getUnlockEffect().getPropSet().copyPropSetFrom(effectPropSet);
            				}
            			}
	                	break;
	            	}
	            	
	            	parserEvent = parser.next();
	            }
	            
				is.close();
			}
		} catch (Exception e) {
			// Any error outside the per-tag handlers, including a failed read or decode of
			// layout.xml, is reported and turns into false. By then the old widgets are already
			// gone.
			LKServerIOUtils.reportError("loadFromFile", mlkFilePath.getName(), e);
			return false;
		}
		return true;
	}
	
	/**
	 * Appends the widget and links it to this container. With layout set,
	 * layoutWidgetProperties(true) is queued through HNKActivity.post instead of running during
	 * the call.
	 */
	public void addWidget(final LKWidget widget, boolean layout, boolean loadFile)
	{
		mWidgets.add(widget);
		widget.setContainer(this);
		
		if(layout)
		{
			HNKActivity.post(LKWidgetContainer.this, new Runnable() {
				public void run() {
					widget.layoutWidgetProperties(true);
				}
			});
		}
	}
	
	public void relayout()
	{
		// Re-lays out every widget 200 ms later through the view's own message queue, reading
		// mWidgets at that moment, not at the time of the call.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				for(int i=0;i<mWidgets.size();i++)
				{
					final LKWidget widget = mWidgets.get(i);
					widget.layoutWidgetProperties(true);
				}
			}
		}, 200);
	}
	
	/**
	 * Only widgets in the list are destroyed and removed, so passing an unknown or already-removed
	 * widget does nothing.
	 */
	public void removeWidget(LKWidget widget)
	{
		if(mWidgets.contains(widget))
		{
			widget.destroy();
			mWidgets.remove(widget);
			removeView(widget);
		}
	}
	
	public void removeAllUnlockWidgets()
	{
		try {
			// Removing at index i shifts the next widget into slot i, and i-- makes the loop look
			// at it next. For example, in [A, U1, U2, B] removing U1 at 1 moves U2 to 1, which is
			// checked next.
			for(int i=0;i<mWidgets.size();i++)
			{
				LKWidget widget = mWidgets.get(i);
				if(widget instanceof LKUnlockWidget)
				{
					widget.destroy();
					removeView(widget);
					mWidgets.remove(i);
					i--;
				}
			}
		}catch(Exception e)
		{
			LKServerIOUtils.reportError("removeAllUnlockWidgets", "-", e);
		}
	}
	
	public void removeAllWidgets()
	{
		try {
			// Destroys each widget and removes its view. The list is cleared after the try block,
			// so it is emptied even when one widget's teardown throws.
			for(int i=0;i<mWidgets.size();i++)
			{
				LKWidget widget = mWidgets.get(i);
				widget.destroy();
				removeView(widget);
			}
		}catch(Exception e)
		{
			LKServerIOUtils.reportError("removeAllWidgets", "-", e);
		}
		mWidgets.clear();
	}
	
	/**
	 * Widgets are torn down first, then any remaining child views, and finally the unlock effect.
	 * mUnlockEffect keeps its reference afterwards.
	 */
	public void destroy()
	{
		removeAllWidgets();
		removeAllViews();
		if(mUnlockEffect != null)
			mUnlockEffect.destroy();
	}
	
	/**
	 * The empty check happens now, but the loop runs later in the posted Runnable, so it starts
	 * whatever widgets are in the list at that time.
	 */
	public synchronized void startWidgets(){
		if(mWidgets.isEmpty())
			return;
		
		HNKActivity.post(this, new Runnable(){
			public void run() {
				for(int i=0;i<mWidgets.size();i++)
				{
					LKWidget widget = mWidgets.get(i);
					widget.startWidget();
				}
			}
		});
	}
	
	/**
	 * Mirrors startWidgets: the loop is posted and calls stopWidget on the widgets present when it
	 * runs.
	 */
	public synchronized void stopWidgets(){
		if(mWidgets.isEmpty())
			return;
		
		HNKActivity.post(this, new Runnable(){
			public void run() {
				for(int i=0;i<mWidgets.size();i++)
				{
					LKWidget widget = mWidgets.get(i);
					widget.stopWidget();
				}
			}
		});
	}
	
	public int getWidgetCount(){
		return mWidgets.size();
	}
	
	/**
	 * True as soon as any widget is an LKUnlockWidget or a subclass of it.
	 */
	public boolean hasUnlockWidget()
	{
		for(int i=0;i<mWidgets.size();i++)
		{
			if(mWidgets.get(i) instanceof LKUnlockWidget)
				return true;
		}
		return false;
	}
	
	/**
	 * True if at least one unlock widget reports a password lock. An empty list or a list without
	 * unlock widgets gives false.
	 */
	public boolean isPasswordLocked()
	{
		for(int i=0;i<mWidgets.size();i++)
		{
			if(mWidgets.get(i) instanceof LKUnlockWidget)
			{
				LKUnlockWidget widget = (LKUnlockWidget)mWidgets.get(i);
				if(widget.isPasswordLocked())
					return true;
			}
		}
		return false;
	}
	
	public boolean hasNumberUnlockWidget()
	{
		for(int i=0;i<mWidgets.size();i++)
		{
			if(mWidgets.get(i) instanceof LKNumberUnlockWidget)
				return true;
		}
		return false;
	}
	
	public boolean hasPatternUnlockWidget()
	{
		for(int i=0;i<mWidgets.size();i++)
		{
			if(mWidgets.get(i) instanceof LKPatternUnlockWidget)
				return true;
		}
		return false;
	}

	public LKLockScreenUnlockEffect getUnlockEffect() {
		return mUnlockEffect;
	}

	/**
	 * A null argument is ignored and keeps the current effect. Otherwise the old effect is
	 * destroyed before the new one takes its place, so only one effect is alive at a time.
	 */
	public void setUnlockEffect(LKLockScreenUnlockEffect unlockEffect) {
		if(unlockEffect == null)
			return;
		if(mUnlockEffect != null)
			mUnlockEffect.destroy();
		mUnlockEffect = unlockEffect;
	}
}
