package app.picker;

import cn.velmetra.managers.AppLaunchManager;

/**
 * Result of the app picker: the chosen app, or null when the picker closed without a choice.
 */
public interface AppPickListener {
    void onAppPicked(AppLaunchManager.AppInfo appInfo);
}
