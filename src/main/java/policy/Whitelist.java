package policy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Packages that OneOS shows on the cluster by itself: the head unit's own music app, Bluetooth
 * audio and the OneOS media services. While one of them plays, the app stops its own OLS sync and
 * media-key handling.
 */
public final class Whitelist {
    public static final Set<String> PACKAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "com.flyme.auto.music",
            "com.android.bluetooth",
            "com.jallaza.mediacenterservice",
            "com.jallaza.mediawidget")));

    private Whitelist() {
    }

    public static boolean isWhitelisted(String packageName) {
        return packageName != null && PACKAGES.contains(packageName.trim());
    }
}
