package app.content;

import android.content.Context;

/** Looks up a system service by its class. */
public final class ContextServices {

    private ContextServices() {
    }

    public static <T> T get(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }
}
