/*
 * Static helpers that tint a drawable with one colour or a state-dependent colour list through the
 * drawable's own tint setters.
 */
package graphics;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

/** Tints a drawable. */
public final class DrawableTint {

    private DrawableTint() {
    }

    public static void setTint(Drawable drawable, int color) {
        drawable.setTint(color);
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }
}
