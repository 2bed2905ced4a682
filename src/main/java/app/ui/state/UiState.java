/*
 * Holds shared static UI state: a Handler that posts to the main thread, plus an image view and
 * loading flag kept volatile for cross-thread visibility.
 */
package app.ui.state;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public abstract class UiState {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile ImageView imageView;
    public static volatile boolean loading;
}
