/*
 * Click listener that does nothing. Set on the menu panel, it consumes taps so they don't reach
 * the backdrop's hide-menu listener.
 */
package app.media;

import android.view.View;

import cn.velmetra.service.FloatingBallService;

public final class EmptyClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        boolean running = FloatingBallService.isRunning;
    }
}
