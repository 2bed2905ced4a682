/*
 * Handles drag events on the two app grids of the floating menu. When a drag that began in one
 * list is dropped on the other, it moves the app between the favorites list and the other-apps
 * list. It reads the AppLaunchState that AppItemLongClickListener put in the drag, whose flag is
 * true for drags from favorites. It then updates the service's two lists, notifies both adapters,
 * saves favorites and refreshes the status text. Entering a grid tints it as a drop hint, and
 * drop, exit and end clear the tint.
 */
package app.media;

import android.graphics.Color;
import android.view.DragEvent;
import android.view.View;

import cn.velmetra.managers.AppLaunchManager;
import cn.velmetra.service.FloatingBallService;

import java.util.ArrayList;
import cn.velmetra.R;

public final class AppDragListener implements View.OnDragListener {
    public final FloatingBallService service;

    public AppDragListener(FloatingBallService service) {
        this.service = service;
    }

    @Override
    public final boolean onDrag(View view, DragEvent dragEvent) {
        FloatingBallService service = this.service;
        boolean running = FloatingBallService.isRunning;
        service.getClass();
        int action = dragEvent.getAction();
        // Returning true on drag start (action 1) registers this view for the rest of the drag's
        // events.
        if (action == 1) {
            return true;
        }
        // Action 3 is the drop. A drop back on the list the drag came from matches neither branch
        // below and falls through to return false.
        if (action == 3) {
            view.setBackgroundColor(0);
            Object localState = dragEvent.getLocalState();
            if (localState instanceof AppLaunchState) {
                AppLaunchState dragState = (AppLaunchState) localState;
                boolean droppedOnFavorites = view.getId() == R.id.rv_favorite_apps;
                boolean state = dragState.success;
                AppLaunchManager.AppInfo appInfo = dragState.appInfo;
                // A drag from favorites dropped on the other grid puts the app at the front of the
                // other list, ahead of any app displaced earlier.
                if (state && !droppedOnFavorites) {
                    service.favoriteApps.remove(appInfo);
                    service.otherApps.add(0, appInfo);
                    service.favoriteAdapter.notifyDataSetChanged();
                    service.otherAdapter.notifyDataSetChanged();
                    service.saveFavorites();
                    service.updateStatusText();
                    return true;
                }
                // A drag from the other list dropped on favorites is appended at the end. With six
                // favorites already present, the last one is removed first, so the list stays at
                // six rather than growing to seven.
                if (!state && droppedOnFavorites) {
                    // Favorites hold at most six apps; the last one moves back to the other list.
                    if (service.favoriteApps.size() >= 6) {
                        ArrayList favorites = service.favoriteApps;
                        AppLaunchManager.AppInfo displacedApp = (AppLaunchManager.AppInfo) favorites.remove(favorites.size() - 1);
                        service.otherApps.add(0, displacedApp);
                    }
                    service.otherApps.remove(appInfo);
                    service.favoriteApps.add(appInfo);
                    service.favoriteAdapter.notifyDataSetChanged();
                    service.otherAdapter.notifyDataSetChanged();
                    service.saveFavorites();
                    service.updateStatusText();
                    return true;
                }
            }
        } else {
            if (action == 4) {
                view.setBackgroundColor(0);
                return true;
            }
            if (action == 5) {
                view.setBackgroundColor(Color.parseColor("#33FFFFFF"));
                return true;
            }
            if (action == 6) {
                view.setBackgroundColor(0);
                return true;
            }
        }
        return false;
    }
}
