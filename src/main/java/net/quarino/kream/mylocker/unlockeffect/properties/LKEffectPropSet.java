/*
 * Holds an effect's settings as an ordered list of typed name/value properties plus a tree of
 * named child property sets, and writes that tree out as nested XML tags. Each property stores at
 * most one of String, Integer, Float or Boolean, and its getters convert between the numeric
 * forms. setProperty replaces an entry by name with a new entry, which starts dirty. Consumers can
 * check hasDirtyProperty, apply the values, then call setAllPropertyProcessed. Copying and cloning
 * rebuild properties and children recursively, and children that share a name are merged.
 */
package net.quarino.kream.mylocker.unlockeffect.properties;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.Vector;

import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;

/**
 * 이펙트가 가질수 있는 속성을 정의하는 기본 클래스이다.
 * 이펙트별 속성은 이 클래스를 상속받아 정의한다.
 */
public class LKEffectPropSet {
    public static final int CONFIG_FLAG_NONE = 0;
    public static final String PROPERTY_NAME = "name";

    /** 하위 속성을 정의한다. */
    protected Vector<LKEffectPropSet> mChildPropSets = new Vector<LKEffectPropSet>();
    /** 모든 속성을 컬렉션으로 가진다. */
    protected Vector<Property> mProperties = new Vector<Property>();

    public LKEffectPropSet() {
        super();
        // Every set starts with a name, because addChildPropSet and getChildPropSetByName match
        // children by this value; setName replaces it.
        setProperty(PROPERTY_NAME, "Effect");
    }

    /** 하위 속성정보를 추가한다. 같은 이름의 하위 속성이 있으면 그 속성에 값을 복사한다. */
    public void addChildPropSet(LKEffectPropSet ps) {
        if (ps != null) {
            LKEffectPropSet oldchild = null;
            int i = 0;
            // Removes every child whose name equals the new set's name. i is not advanced after a
            // removal, because the next element shifts into slot i. oldchild ends up holding the
            // last match removed.
            while (i < mChildPropSets.size()) {
                if (mChildPropSets.get(i).getProperty(PROPERTY_NAME, null).getStringValue().equals(ps.getProperty(PROPERTY_NAME, null).getStringValue())) {
                    oldchild = mChildPropSets.remove(i);
                    continue;
                }
                i++;
            }
            // An existing child object is reused: ps's values are copied into it and it moves to
            // the end of the list, so references already held to that child see the new values. ps
            // itself is not stored in this case.
            if (oldchild != null) {
                oldchild.copyPropSetFrom(ps);
                mChildPropSets.add(oldchild);
            } else {
                mChildPropSets.add(ps);
            }
        }
    }

    /** 하위 속성정보를 삭제한다. */
    public void removeChildPropSet(LKEffectPropSet ps) {
        if (ps != null) {
            // Removes by identity, since this class does not override equals; a different instance
            // with the same name is left in place.
            mChildPropSets.remove(ps);
        }
    }

    /** 내부 컬렉션을 클리어 한다. 자식속성정보도 같이 없어지므로 사용에 주의가 필요하다. */
    public void destroy() {
        // Clears recursively: every descendant's properties are emptied too, which also affects
        // any code still holding a reference to a child.
        destroyChildPropSet();

        mProperties.clear();
    }

    /** 하위 속성을 초기화 한다. 하위 속성의 속성들도 클리어 된다. */
    private void destroyChildPropSet() {
        if (!mChildPropSets.isEmpty()) {
            // Each child is destroyed before the list itself is cleared, so the whole subtree is
            // emptied.
            for (int i = 0; i < mChildPropSets.size(); i++) {
                mChildPropSets.get(i).destroy();
            }

            mChildPropSets.clear();
        }
    }

    /** PropertySet의 이름을 설정한다. 널이면 아무 동작도 하지 않는다. */
    public void setName(String name) {
        if (name != null) {
            setProperty(PROPERTY_NAME, name);
        }
    }

    /**
     * Replaces by name: the old entry is removed and a fresh one is appended. An updated property
     * therefore moves to the end of the list and of the XML attribute order, and starts dirty. A
     * value of any other type than the four supported ones is stored as an entry with no value.
     */
    public void setProperty(String fieldName, Object value) {
        Property ps = getProperty(fieldName, null);
        if (ps != null) {
            mProperties.remove(ps);
        }
        mProperties.add(new Property(fieldName, value));
    }

    /**
     * Stores the given object itself rather than a copy, with the same remove-then-append order as
     * the name-based overload; its dirty flag is kept as it is.
     */
    public void setProperty(Property ps) {
        if (ps != null) {
            Property oldps = getProperty(ps.getPropertyName(), null);
            if (oldps != null) {
                mProperties.remove(oldps);
            }
            mProperties.add(ps);
        }
    }

    /**
     * Linear search by name that returns the stored object itself. When the name is absent, a
     * non-null defValue produces a new Property that is not added to the set: getProperty("scale",
     * 1f) on a set without scale returns a Float 1.0 entry and leaves the list unchanged. A null
     * defValue or a null name gives null.
     */
    public Property getProperty(String fieldName, Object defValue) {
        if (fieldName != null) {
            for (int i = 0; i < mProperties.size(); i++) {
                if (mProperties.get(i).getPropertyName().equals(fieldName)) {
                    return mProperties.get(i);
                }
            }
            return (defValue != null) ? new Property(fieldName, defValue) : null;
        } else {
            return null;
        }
    }

    private String getPropertyXML() {
        // The type is the class name after "LK":
        // "net.quarino.kream.mylocker.unlockeffect.properties.LKColorEffectPropSet" gives
        // "ColorEffectPropSet". A class name without "LK" throws here.
        String ret = "<effectprop type=\"" + getClass().getName().split("LK")[1] + "\" ";
        // Each attribute is written as name="encoded value"; for example, an Integer 5 under
        // "color_00" gives color_00="int__type__5". Names are not encoded. The tag is left open so
        // children can nest inside it.
        for (int i = 0; i < mProperties.size(); i++) {
            Property ps = mProperties.get(i);
            ret = ret + ps.mFieldName + "=\"" + ps.getValueToPropertyString() + "\" ";
        }
        ret = ret + ">";
        return ret;

    }

    /**
     * Writes the open tag on its own line, then each child recursively, then the closing tag with
     * no trailing newline. materialPath is only passed down to the children. A null writer writes
     * nothing.
     */
    public void writeToXML(Writer xmlWriter, File materialPath) throws Exception {
        if (xmlWriter != null) {
            String propXML = getPropertyXML();
            xmlWriter.write(propXML + "\n");

            for (int i = 0; i < getChildPropSets().size(); i++) {
                LKEffectPropSet childPropset = (LKEffectPropSet) getChildPropSets().get(i);
                childPropset.writeToXML(xmlWriter, materialPath);
            }

            xmlWriter.write("</effectprop>");
        }
    }

    public void copyPropSetFrom(LKEffectPropSet ps) {
        // The this-check matters because the properties are cleared first; copying a set from
        // itself would otherwise empty it.
        if (ps != null && ps != this) {
            this.mProperties.clear();
            for (int i = 0; i < ps.mProperties.size(); i++) {
                // Each property goes through the copy constructor, so the two sets share no
                // Property objects and every copied entry starts dirty.
                this.setProperty(new Property(ps.mProperties.get(i)));
            }

            destroyChildPropSet();

            // Old children are destroyed first. Each of ps's children is then cloned and added
            // through addChildPropSet, so same-named children in ps collapse into one. A child
            // that fails to clone comes back null and is skipped.
            for (int i = 0; i < ps.getChildPropSets().size(); i++) {
                LKEffectPropSet childPropSet = ps.getChildPropSets().get(i).clonePropSet();
                addChildPropSet(childPropSet);
            }
        }
    }

    /** 대상에 속성을 적용한다. */
    public void applyProperty(Object target) {
    }

    /**
     * 이펙트에서 {@link Activity#startActivityForResult(Intent, int)} 로 호출한
     * Intent의 결과를 이 함수에서 핸들링한다.
     */
    public void onActivityResult(Activity activity, int resultCode, int requestCode, Intent data) {
    }

    /**
     * 이펙트에 대한 속성을 설정하기 위한 화면을 보여준다.
     * 
     * @param activity
     *            : 속성설정 화면을 보여줄 Activity
     */
    public void showConfig(LKScreenEditorActivity activity, OnConfigurationChangedListener configListener) {
    }

    /** 이펙트에 대한 초기 설정을 처리한다. */
    public void showInitConfig(LKScreenEditorActivity activity, OnConfigurationChangedListener configListener) {
    }

    /** 속성의 개수를 리턴한다. */
    public int getPropertyCount() {
        return mProperties.size();
    }

    /** 하위 속성정보를 리턴한다. 내부에서 사용하기 위해서는 컬렉션의 직접적인 조작은 하지 않는 것이 좋다. */
    public Vector<LKEffectPropSet> getChildPropSets() {
        return mChildPropSets;
    }

    /** 해당 이름의 하위 속성정보를 리턴한다. null, 빈문자 파라미터와 객체를 찾지 못한 경우 null을 리턴한다. */
    public LKEffectPropSet getChildPropSetByName(String propSetName) {
        // The first child whose name equals propSetName is returned.
        if (propSetName != null && !propSetName.equals("")) {
            for (int i = 0; i < mChildPropSets.size(); i++) {
                if (mChildPropSets.get(i).getProperty(PROPERTY_NAME, null).getStringValue().equals(propSetName)) {
                    return mChildPropSets.get(i);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /** PropSet 객체를 복사해서 리턴한다. 하위 구성요소가 있을 경우 하위요소까지 복사한다. */
    public LKEffectPropSet clonePropSet() {
        LKEffectPropSet ret = null;
        try {
            // Creates an instance of the runtime class through its public no-argument constructor,
            // then deep-copies this set into it. Any failure, such as a subclass without that
            // constructor, returns null instead of throwing.
            String className = this.getClass().getName();
            Constructor<?> constructor1 = Class.forName(className).getConstructor();
            ret = (LKEffectPropSet) constructor1.newInstance();

            ret.copyPropSetFrom(this);
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    /** PropertyDirty 속성을 가진 Property 객체가 있는지 여부를 리턴한다. */
    public boolean hasDirtyProperty() {
        for (int i = 0; i < mProperties.size(); i++) {
            if (mProperties.get(i).isPropertyDirty()) {
                return true;
            }
        }
        return false;
    }

    /** 모든 Property를 PropertyProcessed 상태로 변경한다. */
    public void setAllPropertyProcessed() {
        for (int i = 0; i < mProperties.size(); i++) {
            Property ps = mProperties.get(i);
            ps.setPropertyProcessed();
        }
    }

    /** 속성을 정의한 클래스이다. LKEffectPropSet에서 내부적으로 컬렉션을 형성하고 있다. */
    public static class Property {
        /** Property가 Processing 이후에 DIRTY 상태인지 여부. 프로그래머는 이 값을 기반으로 Processing 여부를 판단한다 */
        private boolean mPropertyDirty = true;
        /**
         * The constructor fills only one of the four value fields, chosen by the runtime type of
         * the value; all four stay null for any other type.
         */
        private String mFieldName = null;
        private String mStringValue = null;
        private Integer mIntegerValue = null;
        private Float mFloatValue = null;
        private Boolean mBooleanValue = null;

        public Property(String fieldname, Object value) {
            super();
            mFieldName = fieldname;
            if (value instanceof String) {
                mStringValue = (String) value;
            } else if (value instanceof Integer) {
                mIntegerValue = (Integer) value;
            } else if (value instanceof Float) {
                mFloatValue = (Float) value;
            } else if (value instanceof Boolean) {
                mBooleanValue = (Boolean) value;
            }
        }

        /**
         * Copies the name and value but not the dirty flag, so a copy is always dirty.
         */
        public Property(Property ps) {
            mFieldName = new String(ps.mFieldName);
            if (ps.mStringValue != null) {
                mStringValue = new String(ps.mStringValue);
            } else if (ps.mIntegerValue != null) {
                mIntegerValue = ps.mIntegerValue;
            } else if (ps.mFloatValue != null) {
                mFloatValue = ps.mFloatValue;
            } else if (ps.mBooleanValue != null) {
                mBooleanValue = ps.mBooleanValue;
            }
        }

        public String getPropertyName() {
            return mFieldName;
        }

        public String getStringValue() {
            // Falls back to the Float, then the Integer, as text: Float 1.5 gives "1.5" and
            // Integer 7 gives "7". A property holding only a Boolean gives null.
            return (mStringValue != null) ? mStringValue : ((mFloatValue != null) ? new String("" + mFloatValue)
                    : ((mIntegerValue != null) ? new String("" + mIntegerValue) : null));
        }

        public Integer getIntegerValue() {
            // A Float is floored, not rounded: 2.7 gives 2 and -0.5 gives -1.
            return (mIntegerValue != null) ? mIntegerValue : ((mFloatValue != null) ? Integer.valueOf((int) Math
                    .floor(mFloatValue.floatValue())) : null);
        }

        public Float getFloatValue() {
            // An Integer is widened, so 3 gives 3.0; a property holding only a String or Boolean
            // gives null.
            return (mFloatValue != null) ? mFloatValue : ((mIntegerValue != null) ? Float.valueOf(mIntegerValue
                    .intValue()) : null);
        }

        public Boolean getBooleanValue() {
            return (mBooleanValue != null) ? mBooleanValue : null;
        }

        protected String getValueToPropertyString() {
            String ret = null;
            try {
                if (mStringValue != null) {
                    ret = "string__type__" + mStringValue;
                } else if (mIntegerValue != null) {
                    ret = new String("int__type__" + mIntegerValue);
                } else if (mFloatValue != null) {
                    ret = new String("float__type__" + mFloatValue);
                } else if (mBooleanValue != null) {
                    ret = new String("bool__type__" + mBooleanValue);
                } else {
                    // A property with no value is encoded as an empty string.
                    ret = "";
                }

                // The prefix records which field held the value. URL-encoding keeps quotes and
                // spaces out of the attribute, so "string__type__a b" becomes "string__type__a+b".
                // An encoding failure yields null.
                ret = URLEncoder.encode(ret, "utf-8");
            } catch (Exception e) {
                ret = null;
            }
            return ret;
        }

        public boolean isPropertyDirty() {
            return mPropertyDirty;
        }

        /**
         * Clearing the flag is one-way; only replacing the entry through setProperty gives a dirty
         * entry again.
         */
        public void setPropertyProcessed() {
            mPropertyDirty = false;
        }
    }

    /** 속성 설정이 완료되면 변경된 속성을 전달하는 콜백이다. */
    public interface OnConfigurationChangedListener {
        public void OnConfigurationChanged(LKEffectPropSet ps);
    }
}
