package androidx.lifecycle;

/**
 * Stand-in for AndroidX's Lifecycle.Event (renamed l_2; not served here).
 */
public enum l_2 {
    ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_ANY
}
