package cn.velmetra.managers;

import android.graphics.Bitmap;

import app.media.FlymeMediaCallback;
import app.media.MediaInfo;

/**
 * HudManager's receiver for the Flyme media bridge. Bridge callbacks are posted to the main
 * handler, so they are applied on the main thread like the other media updates.
 */
public final class HudMediaCallback implements FlymeMediaCallback {
    public final HudManager hudManager;

    public HudMediaCallback(HudManager hudManager) {
        this.hudManager = hudManager;
    }

    @Override
    public void onFlymeCover(Bitmap cover, String title, String artist) {
        hudManager.mainHandler.post(new ArtworkTask(this, cover, title, artist));
    }

    @Override
    public void onFlymeMediaInfo(MediaInfo info) {
        hudManager.mainHandler.post(new UiActionTask(this, 0, info));
    }
}
