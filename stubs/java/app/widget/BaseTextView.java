package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Stand-in for AndroidX's AppCompatAutoCompleteTextView (renamed app.widget.BaseTextView; not served here): a plain AutoCompleteTextView.
 */
public class BaseTextView extends AutoCompleteTextView {
    public BaseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
