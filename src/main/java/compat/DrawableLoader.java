package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Loads a drawable resource against the context's theme. */
public final class DrawableLoader {

    private DrawableLoader() {
    }

    public static Drawable load(Context context, int id) {
        return context.getDrawable(id);
    }
}
