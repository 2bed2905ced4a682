/*
 * Immutable pairing of a launch success flag with the app info it concerns, fixed at construction.
 */
package app.media;

import cn.velmetra.managers.AppLaunchManager;

public final class AppLaunchState {
    public final AppLaunchManager.AppInfo appInfo;
    public final boolean success;

    public AppLaunchState(boolean success, AppLaunchManager.AppInfo info) {
        this.success = success;
        appInfo = info;
    }
}
