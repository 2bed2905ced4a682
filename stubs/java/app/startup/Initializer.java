package app.startup;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for AndroidX Startup's Initializer (renamed app.startup; not served here).
 */
public interface Initializer<T> {
    T create(Context context);

    List<Class<? extends Initializer<?>>> dependencies();
}
