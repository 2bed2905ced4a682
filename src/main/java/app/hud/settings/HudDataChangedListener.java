/*
 * Receives HUD data changes from HudManager and reposts each update, with its texts and icon, to
 * the activity's UI thread as a HudDataUpdateRunnable with mode 2.
 */
package app.hud.settings;

import android.graphics.Bitmap;

import app.update.HudDataUpdateRunnable;

import cn.velmetra.managers.HudManager;

public final class HudDataChangedListener implements HudManager.OnHudDataChangedListener {
    public final HudController settings;

    public HudDataChangedListener(HudController settings) {
        this.settings = settings;
    }

    @Override
    public final void onHudDataChanged(String topText, String bottomText, Bitmap icon) {
        settings.activity.runOnUiThread(new HudDataUpdateRunnable(this, topText, bottomText, icon, 2));
    }
}
