/*
 * Handles taps on app icons and the end of the async app-list load for the floating menu. A tap in
 * any mode launches the app's package through AppLaunchManager, with the service as context, and
 * then hides the menu.
 */
package app.media;

import cn.velmetra.managers.AppLaunchManager;
import cn.velmetra.service.FloatingBallService;
import cn.velmetra.view.AppListAdapter;

import java.util.List;

public final class AppSelectionListener implements AppListAdapter.OnAppClickListener, AppLaunchManager.AppListCallback {
    public final int mode;
    public final FloatingBallService service;

    public AppSelectionListener(FloatingBallService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void onAppClick(AppLaunchManager.AppInfo appInfo) {
        switch (mode) {
            case 0:
                boolean running = FloatingBallService.isRunning;
                FloatingBallService value = service;
                value.getClass();
                AppLaunchManager.launchApp(value, appInfo.packageName);
                value.hideMenu();
                break;
            default:
                boolean runningCheck = FloatingBallService.isRunning;
                FloatingBallService otherValue = service;
                otherValue.getClass();
                AppLaunchManager.launchApp(otherValue, appInfo.packageName);
                otherValue.hideMenu();
                break;
        }
    }

    @Override
    public final void onAppListLoaded(List list) {
        FloatingBallService service = this.service;
        if (service.favoriteApps != null && service.otherApps != null) {
            service.refreshAppLists();
        }
    }
}
