package app.values;

import android.graphics.RectF;

/**
 * Stand-in for Material's AbsoluteCornerSize (renamed app.values.ScalarValue; not served here).
 */
public final class ScalarValue implements SizeValue {
    public final float size;

    public ScalarValue(float size) {
        this.size = size;
    }

    @Override
    public float getCornerSize(RectF bounds) {
        return this.size;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScalarValue && ((ScalarValue) o).size == this.size;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(this.size);
    }
}
