package app.os;

import android.os.Handler;
import android.os.Looper;

/** Creates a handler whose messages are not held up by sync barriers. */
public final class MainThreads {

    private MainThreads() {
    }

    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
