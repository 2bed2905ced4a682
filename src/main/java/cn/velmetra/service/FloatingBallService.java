/*
 * Runs a foreground service that keeps an overlay ball on screen and owns its app menu. onCreate
 * goes foreground, adds the ball, watches package installs and removals, and schedules follow-up
 * work on the main-thread handler. The ball and menu share the WindowManager and their layout
 * params with the touch listener and the posted tasks. snapToEdge reads and writes those params.
 * The favourite and other app lists stay null until the menu code sets them. Until then
 * refreshAppLists does nothing, and saveFavorites persists the comma-joined order that
 * refreshAppLists later reads back. onDestroy undoes the setup, and removeView tolerates views
 * that were never attached.
 */
package cn.velmetra.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.hud.settings.HudOptionClickListener;
import app.lorbeto.AppLog;
import app.media.FloatingBallTask;
import app.media.FloatingBallTouchListener;
import app.media.MenuInflationCallback;

import cn.velmetra.R;
import cn.velmetra.managers.AppLaunchManager;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.view.AppListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The floating ball overlay: a draggable ball that sticks to the nearer side edge and opens a menu
 * with up to six favourite apps, the other apps and three seat-position buttons. The menu is built
 * in the background once the app list is loaded (MenuInflationCallback) and kept hidden until a tap.
 */
public class FloatingBallService extends Service {
    public static final String TAG = "FloatingBallService";
    public static final int MAX_FAVORITES = 6;
    public static final String KEY_FAVORITES = "floating_ball_favorites";
    private static final String CHANNEL_ID = "velmetra_service_channel";
    private static final int NOTIFICATION_ID = 1002;

    /**
     * Set in onCreate and cleared in onDestroy. preloadMenu checks it, so a menu load is not
     * started after the service is destroyed.
     */
    public static volatile boolean isRunning;
    /** Whether the last snapToEdge moved the ball. */
    public static volatile boolean lastDragged;

    /**
     * Runs on the main looper, so posted tasks can touch the overlay views. onDestroy clears every
     * pending callback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public WindowManager windowManager;
    public View ballView;
    public ImageView ballIcon;
    public WindowManager.LayoutParams layoutParams;
    public View menuView;
    public WindowManager.LayoutParams menuParams;
    public boolean menuShowing;
    /**
     * Both lists stay null until the menu setup assigns them. refreshAppLists returns early while
     * either is null.
     */
    public ArrayList<AppLaunchManager.AppInfo> favoriteApps;
    public ArrayList<AppLaunchManager.AppInfo> otherApps;
    public AppListAdapter favoriteAdapter;
    public AppListAdapter otherAdapter;
    public TextView statusText;
    public BroadcastReceiver packageReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything is posted, so the delayed task and preloadMenu see the service as
        // running.
        isRunning = true;
        // Started with startForegroundService at boot, so it goes foreground at once.
        try {
            startForegroundNotification();
        } catch (Exception e) {
            AppLog.e(TAG, "Failed to start foreground service", e);
        }
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        try {
            // createBall assigns ballView before addView. If addView throws, ballView is left
            // without a parent, and removeView then skips it.
            createBall();
        } catch (Exception e) {
            AppLog.e(TAG, "Failed to add floating ball", e);
        }
        // Installs and removals change the lists, so the cache is dropped and the menu refilled.
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.post(new FloatingBallTask(FloatingBallService.this, 0));
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI. Without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");
        try {
            registerReceiver(packageReceiver, filter);
        } catch (Exception e) {
            AppLog.e(TAG, "Failed to register package receiver", e);
            // Nulling the receiver here keeps onDestroy from unregistering one that was never
            // registered.
            packageReceiver = null;
        }
        // Runs 500 ms after creation, once the ball has been added or has failed.
        handler.postDelayed(new FloatingBallTask(this, 1), 500L);
        AppLog.i(TAG, "Floating ball created");
    }

    public void startForegroundNotification() {
        // IMPORTANCE_MIN keeps the ongoing notification as unobtrusive as the platform allows.
        // Creating a channel whose id already exists does not add a second one.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "KeepAlive Service",
                NotificationManager.IMPORTANCE_MIN);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("VelmeTra")
                .setContentText("悬浮球运行中")
                .setSmallIcon(2131623940)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it kills the process.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        handler.removeCallbacksAndMessages(null);
        if (packageReceiver != null) {
            try {
                unregisterReceiver(packageReceiver);
            } catch (Exception ignored) {
            }
            packageReceiver = null;
        }
        // Both views are removed and then nulled, so later calls such as hideMenu or snapToEdge
        // find nothing to act on.
        removeView(menuView);
        removeView(ballView);
        menuView = null;
        ballView = null;
        menuShowing = false;
        super.onDestroy();
    }

    public void removeView(View view) {
        // Skips views that are null or were never attached. Removal errors are swallowed so
        // teardown always finishes.
        if (view != null && view.getParent() != null && windowManager != null) {
            try {
                windowManager.removeView(view);
            } catch (Exception ignored) {
            }
        }
    }

    public void createBall() {
        float density = getResources().getDisplayMetrics().density;
        // The ball is 56 dp square, for example 112 px at density 2.0.
        int size = (int) (56 * density);
        FrameLayout frame = new FrameLayout(this);
        ballIcon = new ImageView(this);
        ballIcon.setImageResource(R.drawable.ic_floating_ball);
        ballIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(ballIcon, new FrameLayout.LayoutParams(size, size));
        ballView = frame;
        // NOT_FOCUSABLE leaves key input to the app beneath. LAYOUT_NO_LIMITS lets the window be
        // placed partly off screen before it snaps.
        layoutParams = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        // Without saved values the ball starts at x 0 and y 200 dp, which is 400 px at density
        // 2.0.
        layoutParams.x = ConfigManager.getInstance().getInt("floating_ball_x", 0);
        layoutParams.y = ConfigManager.getInstance().getInt("floating_ball_y", (int) (200 * density));
        ballView.setOnTouchListener(new FloatingBallTouchListener(this));
        windowManager.addView(ballView, layoutParams);
        // This runs before the first layout, so the size comes from layoutParams instead of the
        // measured view.
        snapToEdge();
    }

    public int getBallWidth() {
        // getWidth is 0 until the view has been laid out, so the requested window width is used
        // instead.
        if (ballView != null && ballView.getWidth() > 0) return ballView.getWidth();
        return layoutParams != null ? layoutParams.width : 0;
    }

    /**
     * Moves the ball to the nearer side edge and back inside the screen vertically. Returns
     * whether the position changed.
     */
    public boolean snapToEdge() {
        if (ballView == null || layoutParams == null || windowManager == null) return false;
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        int w = getBallWidth();
        int h = ballView.getHeight() > 0 ? ballView.getHeight() : layoutParams.height;
        // The ball's centre picks the side. With screenW 1920 and w 112, x 1000 has its centre at
        // 1056, which is not below 960, so x becomes 1808. At x 800 the centre is 856, so x
        // becomes 0.
        int x = layoutParams.x + w / 2 < screenW / 2 ? 0 : Math.max(0, screenW - w);
        // Clamps y to the range 0 to screenH minus h. If the ball is taller than the screen, y
        // becomes 0.
        int y = Math.max(0, Math.min(Math.max(0, screenH - h), layoutParams.y));
        boolean changed = x != layoutParams.x || y != layoutParams.y;
        // This is written on every call, including when nothing moved.
        lastDragged = changed;
        if (changed) {
            layoutParams.x = x;
            layoutParams.y = y;
            try {
                windowManager.updateViewLayout(ballView, layoutParams);
            } catch (Exception e) {
                AppLog.w(TAG, "updateViewLayout failed: " + e.getMessage());
            }
        }
        return changed;
    }

    /** Builds the hidden menu once; MenuInflationCallback adds it to the window manager. */
    public void preloadMenu() {
        if (menuView != null || !isRunning) return;
        // The callback receives the start time of the load along with the service.
        AppLaunchManager.loadInstalledAppsAsync(this, new MenuInflationCallback(this, System.currentTimeMillis()));
    }

    public void hideMenu() {
        if (menuView != null) {
            menuView.setVisibility(View.GONE);
        }
        menuShowing = false;
        // After the menu closes, the ball is put back against an edge.
        snapToEdge();
    }

    /** Splits the loaded apps into the saved favourites (in saved order) and the rest. */
    public void refreshAppLists() {
        if (favoriteApps == null || otherApps == null) return;
        List<AppLaunchManager.AppInfo> all = AppLaunchManager.cachedApps;
        if (all == null) {
            // The lists are left untouched here. AppSelectionListener is handed the async load
            // that was just started.
            AppLaunchManager.loadInstalledAppsAsync(this, new app.media.AppSelectionListener(this, 2));
            return;
        }
        favoriteApps.clear();
        otherApps.clear();
        String saved = ConfigManager.getInstance().getString(KEY_FAVORITES, "");
        // For example, saved "a,,b,a" gives favourites a then b. The empty entry is skipped, and
        // the second "a" finds its AppInfo already in the list. An empty saved string splits to
        // one empty entry and gives no favourites.
        for (String pkg : saved.split(",")) {
            // Once six favourites are found, the remaining saved entries are passed over.
            if (pkg.isEmpty() || favoriteApps.size() >= MAX_FAVORITES) continue;
            for (AppLaunchManager.AppInfo info : all) {
                if (pkg.equals(info.packageName) && !favoriteApps.contains(info)) {
                    favoriteApps.add(info);
                    break;
                }
            }
        }
        // Every cached app that is not a favourite goes to otherApps, in cached order.
        for (AppLaunchManager.AppInfo info : all) {
            if (!favoriteApps.contains(info)) otherApps.add(info);
        }
        if (favoriteAdapter != null) favoriteAdapter.notifyDataSetChanged();
        if (otherAdapter != null) otherAdapter.notifyDataSetChanged();
        updateStatusText();
    }

    public void saveFavorites() {
        StringBuilder sb = new StringBuilder();
        if (favoriteApps != null) {
            for (AppLaunchManager.AppInfo info : favoriteApps) {
                // The comma-joined order written here is the format refreshAppLists splits when it
                // reads favourites back.
                if (sb.length() > 0) sb.append(',');
                sb.append(info.packageName);
            }
        }
        ConfigManager.getInstance().setString(KEY_FAVORITES, sb.toString());
        ConfigManager.getInstance().saveProperties();
    }

    public void updateStatusText() {
        if (statusText == null) return;
        int count = favoriteApps == null ? 0 : favoriteApps.size();
        // The status string is formatted with the favourite count and the limit, for example 3 and
        // 6.
        statusText.setText(getString(R.string.floating_menu_status, count, MAX_FAVORITES));
    }

    /** Seat-position buttons: index 1 to 3 is the memory position HudOptionClickListener recalls. */
    public void setupActionButton(int viewId, int index) {
        if (menuView == null) return;
        // An id the menu layout lacks returns null and is skipped without a listener.
        View button = menuView.findViewById(viewId);
        if (button != null) {
            button.setOnClickListener(new HudOptionClickListener(index, 3, this));
        }
    }
}
