/*
 * Creates views during layout inflation. Fixed factory methods build the compatible button,
 * spinner, check box and text view types from a context and attribute set. createView builds any
 * other View by class name through reflection and keeps the (Context, AttributeSet) constructor it
 * finds in a cache that is static and shared by all instances. The static arrays hold attribute
 * IDs and widget package prefixes that callers can use.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.collection.ConstructorCache;
import app.widget.BaseTextView;
import app.widget.CompatButton;
import app.widget.CompatCheckBox;
import app.widget.CompatSpinner;
import app.widget.CompatTextView;

import java.lang.reflect.Constructor;

public class ViewFactory {

    /**
     * This is the constructor signature createView looks up, so only view classes with a public
     * (Context, AttributeSet) constructor can be created by name.
     */
    public static final Class<?>[] CONSTRUCTOR_PARAM_TYPES = new Class[]{Context.class, AttributeSet.class};
    public static final int[] ON_CLICK_ATTRS = new int[]{android.R.attr.onClick};
    public static final int[] ACCESSIBILITY_HEADING_ATTRS = new int[]{android.R.attr.accessibilityHeading};
    public static final int[] ACCESSIBILITY_PANE_TITLE_ATTRS = new int[]{android.R.attr.accessibilityPaneTitle};
    public static final int[] SCREEN_READER_FOCUSABLE_ATTRS = new int[]{android.R.attr.screenReaderFocusable};
    public static final String[] WIDGET_PACKAGE_PREFIXES = new String[]{"android.widget.", "android.view.", "android.webkit."};


    public CompatButton createButton(Context context, AttributeSet attrs) {
        return new CompatButton(context, attrs);
    }


    public CompatSpinner createSpinner(Context context, AttributeSet attrs) {
        // Passes a fixed default style attribute to the spinner's three-argument constructor.
        return new CompatSpinner(context, attrs, 2130968726);
    }


    public CompatCheckBox createCheckBox(Context context, AttributeSet attrs) {
        return new CompatCheckBox(context, attrs, 2130968754);
    }


    public CompatTextView createTextView(Context context, AttributeSet attrs) {
        return new CompatTextView(context, attrs);
    }


    public BaseTextView createAutoCompleteTextView(Context context, AttributeSet attrs) {
        return new BaseTextView(context, attrs);
    }

    /**
     * Static, so constructors resolved by any instance are shared. The key is the bare view name
     * without the prefix.
     */
    public static final ConstructorCache CONSTRUCTOR_CACHE = new ConstructorCache();
    /**
     * Reused for every createView call on this instance and passed as is to newInstance, so calls
     * on one instance share the same argument array.
     */
    public final Object[] constructorArgs = new Object[2];

    // Instantiates a view class by name, caching its constructor; returns null on any failure.
    public final View createView(Context context, String name, String prefix) {
        // A cache hit skips class loading altogether, so for a name already cached the prefix
        // passed in is ignored.
        Constructor<? extends View> constructor =
                (Constructor<? extends View>) CONSTRUCTOR_CACHE.get(name);
        Class<? extends View> clazz = null;
        try {
            if (constructor == null) {
                // The class name is built as prefix plus name. For example, prefix
                // "android.widget." with name "TextView" gives "android.widget.TextView". A null
                // prefix uses the name alone.
                String className = prefix != null ? prefix.concat(name) : name;
                // The class is loaded without being initialized. asSubclass throws when the class
                // is not a View, and the catch below turns that into null.
                clazz = Class.forName(className, false, context.getClassLoader()).asSubclass(View.class);
                constructor = clazz.getConstructor(CONSTRUCTOR_PARAM_TYPES);
                CONSTRUCTOR_CACHE.put(name, constructor);
            }
            constructor.setAccessible(true);
            return constructor.newInstance(constructorArgs);
        } catch (Exception exception) {
            return null;
        }
    }
}
