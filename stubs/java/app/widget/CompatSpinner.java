package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Stand-in for AndroidX's AppCompatSpinner (renamed app.widget.CompatSpinner; not served here): a plain Spinner. The
 * style attribute given is AppCompat's, which the platform does not know, so the platform's own
 * style is used.
 */
public class CompatSpinner extends Spinner {
    public final int styleAttr;

    public CompatSpinner(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, android.R.attr.spinnerStyle);
        this.styleAttr = styleAttr;
    }
}
