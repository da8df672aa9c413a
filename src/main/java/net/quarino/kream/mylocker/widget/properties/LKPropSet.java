/*
 * Stores a widget's settings as a list of typed properties plus a tree of child sets, and writes
 * that tree out as XML. Each set is tied to an owner widget, which is pushed down to all children
 * whenever it changes or a child is added. Properties are unique by name: a write removes the old
 * entry and appends the updated one, so list order follows the order of last writes. Children are
 * kept unique by their "name" property. Copying and cloning rebuild both lists from fresh Property
 * objects and cloned children. Each Property holds one of a string, int, float or boolean, plus a
 * dirty flag that every write sets and setAllPropertyProcessed clears.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Vector;

import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKWidget;

public class LKPropSet {
	public static final String PROPERTY_NAME				= "name";
	
	public static final int CONFIG_FLAG_NONE				= 0;
	
	protected LKWidget mOwnerWidget;
	protected Vector<LKPropSet> mChildPropSets = new Vector<LKPropSet>();
	protected Vector<Property> mProperties = new Vector<LKPropSet.Property>();
	
	public LKPropSet(LKWidget owner) {
		// Every set gets a name at construction; the child lookups by name depend on it, because
		// they call getStringValue on the name property without a null check.
		setProperty(PROPERTY_NAME, "Widget");
		mOwnerWidget = owner;
	}
	
	/**
	 * Recurses through the whole child tree so every descendant shares the same owner; passing
	 * null detaches them all.
	 */
	public void setOwnerWidget(LKWidget owner) {
		mOwnerWidget = owner;
		for (int i=0; i<mChildPropSets.size(); i++)
			mChildPropSets.get(i).setOwnerWidget(owner);
	}
	
	public void addChildPropSet(LKPropSet propset) {
		if (propset != null) {
			LKPropSet prevProp = null;
			
			// The index advances only when nothing is removed, so every existing child with the
			// same name is taken out. If several match, the last one removed is the one kept.
			for (int i = 0; i < mChildPropSets.size();) {
				if (mChildPropSets.get(i).getProperty(PROPERTY_NAME, null).getStringValue().equals(propset.getProperty(PROPERTY_NAME, null).getStringValue())) {
					prevProp = mChildPropSets.remove(i);
				} else {
					i++;
				}
			}
			
			// The existing child object is reused and takes on the new set's properties and
			// children, so references already held to it stay valid. Either the reused child or
			// the new one is appended at the end and given this set's owner.
			if (prevProp != null) {
				prevProp.copyPropSetFrom(propset);
				mChildPropSets.add(prevProp);
				prevProp.setOwnerWidget(mOwnerWidget);
			} else {
				mChildPropSets.add(propset);
				propset.setOwnerWidget(mOwnerWidget);
			}
		}
	}
	
	/**
	 * Vector.remove matches by equals, which LKPropSet does not override, so only this exact
	 * object is removed. The child is detached from its owner even if it was not in the list.
	 */
	public void removeChildPropSet(LKPropSet propset) {
		if (propset != null) {
			mChildPropSets.remove(propset);
			propset.setOwnerWidget(null);
		}
	}
	
	/**
	 * Children are destroyed first, then this set's properties. The owner's link back is cleared
	 * only when the owner still points at this set.
	 */
	public void destroy() {
		destroyChildPropSet();
		mProperties.clear();
		
		if(mOwnerWidget != null && mOwnerWidget.getPropSet() == this)
			mOwnerWidget.setPropSet(null);
		mOwnerWidget = null;
	}
	
	private void destroyChildPropSet() {
		if (!mChildPropSets.isEmpty()) {
			for (int i=0; i<mChildPropSets.size(); i++)
				mChildPropSets.get(i).destroy();
			mChildPropSets.clear();
		}
	}
	
	public void setName(String name) {
		if (name != null) {
			setProperty(PROPERTY_NAME, name);
		}
	}
	
	/**
	 * An existing Property object is reused: its name and value are replaced in place and it moves
	 * to the end of the list. A value that is not a String, Integer, Float or Boolean leaves the
	 * entry empty but still present.
	 */
	public void setProperty(String propertyName, Object value) {
		Property ps = getProperty(propertyName, null);
		if (ps != null) {
			mProperties.remove(ps);
			ps.setProperty(propertyName, value);
		} else {
			ps = new Property(propertyName, value);
		}
		
		mProperties.add(ps);
	}
	
	/**
	 * Stores the given object itself, not a copy, and replaces any entry with the same name.
	 */
	public void setProperty(Property ps) {
		if (ps != null) {
			Property oldps = getProperty(ps.getPropertyName(), null);
			if (oldps != null)
				mProperties.remove(oldps);
			mProperties.add(ps);
		}
	}
	
	/**
	 * Returns the stored object, so changes to it alter this set. For a missing name with a
	 * non-null default, a fresh Property is returned that is not stored; e.g. getProperty("x", 5)
	 * yields an int 5 on each call without adding "x". A null default yields null, so callers that
	 * chain a getter must pass a default or know the name exists.
	 */
	public Property getProperty(String propertyName, Object defaultValue) {
		if (propertyName != null) {
			for (int i=0; i<mProperties.size(); i++) {
				if (mProperties.get(i).getPropertyName().equals(propertyName))
					return mProperties.get(i);
			}
			return defaultValue != null ? new Property(propertyName, defaultValue) : null;
		}
		return null;
	}
	
	private String getPropertyXML() {
		// Drops the package and the "LK" prefix, e.g.
		// "net.quarino.kream.mylocker.widget.properties.LKPatternUnlockPropSet" ->
		// "PatternUnlockPropSet". Only the text up to a second "LK" in the class name would be
		// kept.
		String classname = getClass().getName().split("LK")[1];
		// Each attribute value gets a type tag and is then URL-encoded; e.g. width 24 becomes
		// width="int__type__24". Quotes and angle brackets inside values are percent-encoded, so
		// they do not end the attribute or the tag.
		String ret = "<property type=\""+classname+"\" ";
		for (int i=0; i<mProperties.size(); i++) {
			Property ps = mProperties.get(i);
			ret += ps.mFieldName + "=\"" + ps.getValueToPropertyString() + "\" ";
		}
		ret += ">";
		return ret;
	}
	
	/**
	 * Writes the opening tag, then each child's XML recursively, then the closing tag, so children
	 * nest inside their parent. materialPath is only passed down to the children. A null writer
	 * produces no output.
	 */
	public void writeToXML(Writer xmlWriter, File materialPath) throws Exception {
		if (xmlWriter != null) {
			String propertyXML = getPropertyXML();
			xmlWriter.write(propertyXML+"\n");
			
			for (int i = 0; i < getChildPropSets().size(); i++) {
				LKPropSet childPropset = getChildPropSets().get(i);
				childPropset.writeToXML(xmlWriter, materialPath);
			}
			
			xmlWriter.write("</property>");
		}
	}
	
	/**
	 * Copying from itself is skipped, because clearing this set's lists first would also wipe the
	 * source. Properties are copied as new Property objects, and existing children are destroyed
	 * before the source's children are cloned in.
	 */
	public void copyPropSetFrom(LKPropSet source) {
		if (source != null && source != this) {
			int i;
			
			mProperties.clear();
			for (i = 0; i < source.mProperties.size(); i++) {
				setProperty(new Property(source.mProperties.get(i)));
			}
			
			destroyChildPropSet();
			for (i = 0; i < source.getChildPropSets().size(); i++) {
				// A child whose clone fails comes back as null, and addChildPropSet ignores it.
				LKPropSet childPropSet = source.getChildPropSets().get(i).clonePropSet();
				addChildPropSet(childPropSet);
			}
		}
	}

	public void applyProperty(Object target) { }
	
	public void showInitConfig(LKScreenEditorActivity activity, OnConfigurationChangedListener listener) {}

	public void onActivityResult(Activity activity, int resultCode, int requestCode, Intent data) {}
	
	public int getPropertyCount() { return mProperties.size(); }
	
	public Vector<LKPropSet> getChildPropSets() {
		return mChildPropSets;
	}
	
	public LKPropSet getChildPropSetByName(String name) {
		// A null or empty name returns null at once; otherwise the first child with that name is
		// returned.
		if (name != null && !name.equals("")) {
			for (int i = 0; i < mChildPropSets.size(); i++)
				if (mChildPropSets.get(i).getProperty(PROPERTY_NAME, null).getStringValue().equals(name)) 
					return mChildPropSets.get(i);
		}
		return null;
	}
	
	/**
	 * @return 현재 프로퍼티셋의 클래스를 알아내고, null을 인자로 만들어진 생성자를 실행하여 프로퍼티셋을 cloning한다.
	 */
	public LKPropSet clonePropSet() {
		String className = null;
		LKPropSet ret = null;
		try {
			className = this.getClass().getName();
			// Any failure, such as a class without a public constructor taking an LKWidget, yields
			// null instead of an exception. The new instance's constructor defaults are then
			// replaced by copyPropSetFrom.
			ret = (LKPropSet)Class.forName(className).getConstructor(LKWidget.class).newInstance((LKWidget)null);
			ret.copyPropSetFrom(this);
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * True if any property has been written since the last setAllPropertyProcessed call; new and
	 * copied properties start dirty.
	 */
	public boolean hasDirtyProperty() {
		for (int i = 0; i < mProperties.size(); i++)
			if (mProperties.get(i).isPropertyDirty()) return true;
		return false;
	}
	
	public void setAllPropertyProcessed() {
		for (int i = 0; i < mProperties.size(); i++)
			mProperties.get(i).setPropertyProcessed();
	}
	
	public static interface OnConfigurationChangedListener {
		public void OnConfigurationChanged(LKPropSet propSet);
	}

	/**
	 * Only one typed field is filled at a time. The getters convert between int and float and
	 * render numbers as strings, but booleans are never converted to or from the other types.
	 */
	public static class Property {
		private boolean mPropertyDirty = true;
		private String mFieldName = null;
		private String mStringValue = null;
		private Integer mIntegerValue = null;
		private Float mFloatValue = null;
		private Boolean mBooleanValue = null;
		
		public Property(String fieldName, Object value) {
			mFieldName = fieldName;
			mPropertyDirty = true;
			if (value instanceof String) mStringValue = (String)value;
			else if (value instanceof Integer) mIntegerValue = (Integer)value;
			else if (value instanceof Float) mFloatValue = (Float)value;
			else if (value instanceof Boolean) mBooleanValue = (Boolean)value;
		}
		
		public Property(Property ps) {
			mFieldName = new String(ps.mFieldName);
			mPropertyDirty = true;
			if (ps.mStringValue != null) mStringValue = new String(ps.mStringValue);
			else if (ps.mIntegerValue != null) mIntegerValue = ps.mIntegerValue;
			else if (ps.mFloatValue != null) mFloatValue = ps.mFloatValue;
			else if (ps.mBooleanValue != null) mBooleanValue = ps.mBooleanValue;
		}

		public void setProperty(String fieldName, Object value) {
			mFieldName = fieldName;
			mPropertyDirty = true;
			mStringValue = null;
			mIntegerValue = null;
			mFloatValue = null;
			mBooleanValue = null;
			
			if (value instanceof String) mStringValue = (String)value;
			else if (value instanceof Integer) mIntegerValue = (Integer)value;
			else if (value instanceof Float) mFloatValue = (Float)value;
			else if (value instanceof Boolean) mBooleanValue = (Boolean)value;
		}
		
		public String getPropertyName() { return mFieldName; } 
		
		/**
		 * Tries the string value first, then the float, then the int; a boolean-only property
		 * yields null.
		 */
		public String getStringValue() { 
			return mStringValue != null ? 
					mStringValue : 
					mFloatValue != null ? 
							new String("" + mFloatValue) : 
							mIntegerValue != null ? 
									new String("" + mIntegerValue) : 
									null; }
		/**
		 * Floats are floored rather than truncated, e.g. 2.7f gives 2 and -2.3f gives -3.
		 */
		public Integer getIntegerValue() { 
			return mIntegerValue != null ? 
					mIntegerValue : 
					mFloatValue != null ? 
							(Integer)(int) Math.floor(mFloatValue) : 
							null; }
		public Float getFloatValue() { 
			return mFloatValue != null ? 
					mFloatValue : 
					mIntegerValue != null ? 
							(Float)(float) (mIntegerValue) : 
							null; }
		public Boolean getBooleanValue() { return mBooleanValue != null ? mBooleanValue : null; }
		
		/**
		 * The type prefix lets a reader tell the four value types apart after decoding. If
		 * encoding throws, the method returns null.
		 */
		protected String getValueToPropertyString() {
			String encoded = null;
			String retString = "";
			try {
				if (mStringValue != null) retString = "string__type__"+mStringValue;
				else if (mIntegerValue != null) retString = new String("int__type__" + mIntegerValue);
				else if (mFloatValue != null) retString = new String("float__type__" + mFloatValue);
				else if (mBooleanValue != null) retString = new String("bool__type__" + mBooleanValue);
				encoded = URLEncoder.encode(retString, "utf-8");
			} catch (Exception e) {}
			return encoded;
		}
		
		public boolean isPropertyDirty() { return mPropertyDirty; }

		public void setPropertyProcessed() {
			mPropertyDirty = false;
		}
	}
}
