/*
 * Handles item clicks in the fallback list dialog. It marks the shared pick flag and hands the app
 * at the clicked position to the callback.
 */
package app.picker;

import android.content.DialogInterface;

import app.hud.settings.AppPickCallback;

import cn.velmetra.managers.AppLaunchManager;

import java.util.List;

public final class AppItemClickListener implements DialogInterface.OnClickListener {
    public final boolean[] selected;
    public final List apps;
    public final AppPickListener callback;

    public AppItemClickListener(boolean[] selected, List list, AppPickListener appPickListener) {
        this.selected = selected;
        this.apps = list;
        this.callback = appPickListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Set first so that the dismiss handler sharing this array, which runs when the list
        // dialog closes after a click, does not also report a null pick.
        this.selected[0] = true;
        // The position indexes the same list the item labels were built from, in the same order,
        // so entries line up.
        AppLaunchManager.AppInfo appInfo = (AppLaunchManager.AppInfo) this.apps.get(which);
        AppPickListener listener = this.callback;
        if (listener != null) {
            ((AppPickCallback) listener).onAppPicked(appInfo);
        }
    }
}
