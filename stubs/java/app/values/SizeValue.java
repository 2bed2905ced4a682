package app.values;

import android.graphics.RectF;

/**
 * Stand-in for Material's CornerSize (renamed app.values.SizeValue; not served here).
 */
public interface SizeValue {
    float getCornerSize(RectF bounds);
}
