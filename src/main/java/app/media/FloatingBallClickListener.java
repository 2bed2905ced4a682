/*
 * Closes the floating menu on click by calling the service's hideMenu, and both modes do the same.
 * MenuInflationCallback uses mode 0 for the full-screen backdrop around the panel and mode 1 for
 * the close button.
 */
package app.media;

import android.view.View;

import cn.velmetra.service.FloatingBallService;

public final class FloatingBallClickListener implements View.OnClickListener {
    public final int mode;
    public final FloatingBallService service;

    public FloatingBallClickListener(FloatingBallService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                boolean running = FloatingBallService.isRunning;
                this.service.hideMenu();
                break;
            default:
                boolean runningCheck = FloatingBallService.isRunning;
                this.service.hideMenu();
                break;
        }
    }
}
