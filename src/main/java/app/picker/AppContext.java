/*
 * Keeps one process-wide holder of the application Context, created on the first getInstance call.
 * Later calls return that same holder and ignore the context they pass.
 */
package app.picker;

import android.content.Context;

public final class AppContext {
    public static AppContext instance;
    public final Context appContext;

    public AppContext(Context context) {
        // Storing the application context rather than the given one keeps an Activity from being
        // held after it ends.
        this.appContext = context.getApplicationContext();
    }

    public static synchronized AppContext getInstance(Context context) {
        AppContext appContext;
        synchronized (AppContext.class) {
            if (instance == null) {
                instance = new AppContext(context);
            }
            appContext = instance;
        }
        return appContext;
    }
}
