package androidx.activity.result;

/**
 * Stand-in for AndroidX's androidx.activity.result.ActivityResultLauncher (not served here).
 */
public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);

    public abstract void unregister();
}
