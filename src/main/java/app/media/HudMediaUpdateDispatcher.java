/*
 * Eagerly created singleton that forwards a cover bitmap, with its source, title and artist, to
 * the HUD. The work is posted onto the HUD manager's main handler.
 */
package app.media;

import android.graphics.Bitmap;

import app.callbacks.FlymeListener;
import app.lorbeto.AppLog;

import cn.velmetra.managers.DispatchTask;
import cn.velmetra.managers.HudManager;

public final class HudMediaUpdateDispatcher {
    public static final HudMediaUpdateDispatcher instance = new HudMediaUpdateDispatcher();
    public volatile FlymeListener hudCallback;
    public HudMediaUpdateDispatcher() {
    }

    public final void dispatchCover(Bitmap b, String source, String title, String artist) {
        FlymeListener cb;
        // Skipped when the bitmap or the callback is null. The volatile callback is read once, so
        // a concurrent clear can't null it mid-call. The callback's target must be a HudManager;
        // any failure is logged, not thrown.
        if (b != null && (cb = this.hudCallback) != null) {
            try {
                HudManager hudParent = (HudManager) cb.target;
                hudParent.mainHandler.post(new DispatchTask(hudParent, b, source, title, artist));
            } catch (Throwable t) {
                AppLog.error("HudMediaUpdateDispatcher", "Media cover callback failed", t);
            } 
        }
    }
}
