/*
 * Background runnable for the floating ball service. Mode 0 invalidates AppLaunchManager's cache
 * and reloads the installed-app list asynchronously. When the load finishes, an
 * AppSelectionListener in mode 2 refreshes the menu lists. Any other mode preloads the menu.
 */
package app.media;

import cn.velmetra.managers.AppLaunchManager;
import cn.velmetra.service.FloatingBallService;

public final class FloatingBallTask implements Runnable {
    public final int mode;
    public final FloatingBallService service;

    public FloatingBallTask(FloatingBallService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                boolean running = FloatingBallService.isRunning;
                FloatingBallService value = this.service;
                value.getClass();
                AppLaunchManager.invalidateCache();
                AppLaunchManager.loadInstalledAppsAsync(value, new AppSelectionListener(value, 2));
                break;
            default:
                boolean runningCheck = FloatingBallService.isRunning;
                this.service.preloadMenu();
                break;
        }
    }
}
