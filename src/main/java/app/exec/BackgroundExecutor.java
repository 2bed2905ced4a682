/*
 * Tells whether the calling thread is the Android main thread by comparing it with the thread of
 * the main Looper.
 */
package app.exec;

import android.os.Looper;

import com.google.android.material.datepicker.e_2;

import java.util.concurrent.Executors;

public final class BackgroundExecutor extends e_2 {
    public Object result;

    public BackgroundExecutor() {
        Executors.newFixedThreadPool(4, new ClickDispatcher());
    }

    public final boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
