package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for AndroidX's AppCompatButton (renamed app.widget.CompatButton; not served here): a plain Button.
 */
public class CompatButton extends Button {
    public CompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
