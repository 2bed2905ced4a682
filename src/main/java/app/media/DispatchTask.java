/*
 * Runnable whose work is chosen by the int passed last to the constructor. With 0, it applies a
 * logcat play or pause state to the Flyme bridge's media info. With 1, it runs an ADB connection
 * attempt on a permission helper. Any other value shows the soft keyboard for a view. The target
 * is cast to the type each case expects, so the int and the target must be paired or the cast
 * fails.
 */
package app.media;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.app.Activity;
import android.content.ContextWrapper;

import app.content.ContextServices;
import compat.ResourceHolder;
import app.lorbeto.AppLog;
import app.lorbeto.PermissionHelper;
import app.insets.InsetsController;
import app.insets.InsetsLookup;
import app.insets.ViewRegistry;

import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DispatchTask implements Runnable {
    public final int result;
    public final Object target;
    public final boolean flag;

    public DispatchTask(Object token, boolean focused, int focusCount) {
        this.result = focusCount;
        this.target = token;
        this.flag = focused;
    }

    @Override
    public final void run() {
        int bridge = this.result;
        InsetsController controller = null;
        boolean flag = this.flag;
        Object target = this.target;
        switch (bridge) {
            case 0:
                FlymeMediaBridge f = ((LogcatEventListener)target).bridge;
                // The snapshot is taken before mutation so the change check compares the old state
                // against the new one.
                MediaInfo before = FlymeMediaBridge.cloneInfo(f.mediaInfo);
                f.logcatPlaying = flag;
                // createInfo keeps the current title, artist, album, art, times and lyric, but
                // forces the Flyme package and the new playing flag. With null info, it yields
                // empty strings and zero times.
                MediaInfo after = FlymeMediaBridge.createInfo(f.mediaInfo, flag);
                f.mediaInfo = after;
                boolean changed = FlymeMediaBridge.mediaInfoChanged(before, after);
                // A repeated identical state sends nothing. A separate copy is dispatched, so
                // later field changes on f.mediaInfo don't alter what was sent.
                if (changed) {
                    f.dispatchMedia(FlymeMediaBridge.cloneInfo(after), "APP_MEDIA_INFO_FLYME_LOGCAT_STATE", null);
                }
                break;
            case 1:
                PermissionHelper helper = (PermissionHelper) target;
                AtomicBoolean adbBusy = helper.adbBusy;
                // Any Throwable, errors included, is logged and reported with its message, and it
                // leaves connected false.
                try {
                    helper.connectAdb(flag);
                } catch (Throwable throwable) {
                    AppLog.error("AdbShell", "ADB Connection failed", throwable);
                    helper.reportError("ADB连接失败: " + throwable.getMessage());
                    helper.connected.set(false);
                } finally {
                    // Cleared on every exit path so another attempt can start whether connecting
                    // succeeded or failed.
                    adbBusy.set(false);
                }
                break;
            default:
                View source = (View)target;
                // A true flag tries the window insets controller first. If no controller is found,
                // or the flag is false, control falls through to InputMethodManager.
                if (flag){
                    WeakHashMap tempWeakMap = ViewRegistry.cache;
                    // On API 30 and up, the controller comes from the view. Below that, the code
                    // walks the ContextWrapper chain to the first Activity and stops there, even
                    // when that Activity's window is null.
                    if (Build.VERSION.SDK_INT >= 30) {
                        controller = InsetsLookup.getController(source);
                    } else {
                        for (Context context = source.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper)context).getBaseContext()) {
                            if (context instanceof Activity) {
                                Window window = ((Activity)context).getWindow();
                                if (window != null) {
                                    controller = new InsetsController(window, source);
                                }
                                break;
                            }
                        }
                    }
                    if (controller != null) {
                        controller.impl.showIme();
                        // Returning here skips the InputMethodManager fallback once the insets
                        // controller has shown the keyboard.
                        return;
                    }
                }
                {
                    Context context = source.getContext();
                    Object lock = ResourceHolder.LOCK;
                    InputMethodManager system = ContextServices.get(context, InputMethodManager.class);
                    // A flags value of 1 is SHOW_IMPLICIT.
                    system.showSoftInput(source, 1);
                }
                break;
        }
    }
}
