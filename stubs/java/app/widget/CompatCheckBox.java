package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Stand-in for AndroidX's AppCompatCheckBox (renamed app.widget.CompatCheckBox; not served here): a plain CheckBox. The
 * style attribute given is AppCompat's, which the platform does not know, so the platform's own
 * style is used.
 */
public class CompatCheckBox extends CheckBox {
    public final int styleAttr;

    public CompatCheckBox(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, android.R.attr.checkboxStyle);
        this.styleAttr = styleAttr;
    }
}
