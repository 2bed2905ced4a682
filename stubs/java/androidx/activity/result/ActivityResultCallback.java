package androidx.activity.result;

/**
 * Stand-in for AndroidX's androidx.activity.result.ActivityResultCallback (not served here).
 */
public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
