/*
 * Pushes one component's text and image to the current presentation and, when notifyListeners is
 * true, to HudManager's data listener. Both targets are read from HudManager at run time and are
 * skipped when null. updateView is handed to updateComponent unchanged and has no effect on the
 * listener call.
 */
package cn.velmetra.managers;

import android.graphics.Bitmap;

/**
 * Updates the HUD presentation component and optionally notifies
 * the data listener.
 */
public final class HudDataUpdateTask implements Runnable {

    public final HudManager hudManager;
    public final String componentId;
    public final String text;
    public final Bitmap image;
    public final boolean updateView;
    public final boolean notifyListeners;

    public HudDataUpdateTask(HudManager hudManager, String componentId, String text,
                             Bitmap image, boolean updateView, boolean notifyListeners) {
        this.hudManager = hudManager;
        this.componentId = componentId;
        this.text = text;
        this.image = image;
        this.updateView = updateView;
        this.notifyListeners = notifyListeners;
    }

    @Override
    public final void run() {
        HudManager hudManager = this.hudManager;
        // Read at run time, so a presentation created or cleared between posting and running is
        // taken into account.
        PresentationManager pm = hudManager.presentationManager;
        if (pm != null) {
            pm.updateComponent(componentId, text, image, updateView);
        }
        HudManager.OnHudDataChangedListener listener = hudManager.mListener;
        // When notifyListeners is false, only the listener is suppressed; the presentation update
        // above still happens.
        if (listener != null && notifyListeners) {
            listener.onHudDataChanged(componentId, text, image);
        }
    }
}
