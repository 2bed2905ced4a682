package app.insets;

import java.util.WeakHashMap;

/**
 * Stand-in for AndroidX's ViewCompat view-tag cache (renamed app.insets.ViewRegistry; not served
 * here).
 */
public final class ViewRegistry {
    public static final WeakHashMap<Object, Object> cache = new WeakHashMap<>();

    private ViewRegistry() {
    }
}
