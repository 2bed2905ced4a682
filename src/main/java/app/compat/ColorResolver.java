package app.compat;

import android.content.Context;

/** Resolves a colour resource against the context's theme. */
public final class ColorResolver {

    private ColorResolver() {
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
