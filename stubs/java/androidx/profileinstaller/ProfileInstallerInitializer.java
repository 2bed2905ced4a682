package androidx.profileinstaller;

import android.content.Context;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

import app.startup.Initializer;
import app.ui.ToastTask;

/**
 * Stand-in for AndroidX's ProfileInstallerInitializer (not served here): on create it schedules
 * the delayed install task; there is no ART profile to install here.
 */
public final class ProfileInstallerInitializer implements Initializer<Object> {
    @Override
    public Object create(Context context) {
        // As TaskRunnable kind 2: the write task runs 5 to 6 seconds later.
        new android.os.Handler(Looper.getMainLooper()).postDelayed(new ToastTask(context.getApplicationContext(), 1),
                new java.util.Random().nextInt(1000) + 5000L);
        return new Object();
    }

    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.emptyList();
    }
}
