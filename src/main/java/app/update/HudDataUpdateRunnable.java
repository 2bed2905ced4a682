package app.update;

import android.graphics.Bitmap;

import app.hud.settings.HudDataChangedListener;

/**
 * Posted to the UI thread by HudDataChangedListener: writes one component's data from HudManager
 * into the HUD editor's canvas. Every kind does the same.
 */
public final class HudDataUpdateRunnable implements Runnable {
    public final int kind;
    public final HudDataChangedListener listener;
    public final String type;
    public final String text;
    public final Bitmap image;

    public HudDataUpdateRunnable(HudDataChangedListener listener, String type, String text, Bitmap image, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.type = type;
        this.text = text;
        this.image = image;
    }

    @Override
    public final void run() {
        listener.settings.applyHudData(type, text, image);
    }
}
