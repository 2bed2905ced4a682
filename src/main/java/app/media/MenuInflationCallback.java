/*
 * Builds the floating menu once the installed-app list has loaded and adds it to the window
 * manager hidden, so showing it later needs no inflation. A full-screen transparent frame closes
 * the menu on taps outside the panel, and the inflated panel sits at the left edge, vertically
 * centered. The service's favorite and other lists are created and filled before the two
 * four-column grids get adapters over them. Both grids share drag handling through
 * AppDragListener.
 */
package app.media;

import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lorbeto.AppLog;

import cn.velmetra.managers.AppLaunchManager;
import cn.velmetra.service.FloatingBallService;
import cn.velmetra.view.AppListAdapter;

import java.util.ArrayList;
import java.util.List;
import cn.velmetra.R;
import android.graphics.PixelFormat;

public final class MenuInflationCallback implements AppLaunchManager.AppListCallback {
    public final FloatingBallService service;
    /**
     * Millisecond time at which the async load started; it is used only to log how long the load
     * took.
     */
    public final long startTime;

    public MenuInflationCallback(FloatingBallService service, long startTime) {
        this.service = service;
        this.startTime = startTime;
    }

    @Override
    public final void onAppListLoaded(List list) {
        FloatingBallService service = this.service;
        boolean running = FloatingBallService.isRunning;
        service.getClass();
        long currentTimeMillis = System.currentTimeMillis();
        AppLog.info("FloatingBallService", "[Menu] Async app list loaded in " + (currentTimeMillis - startTime) + "ms");
        FrameLayout frameLayout = new FrameLayout(service);
        frameLayout.setBackgroundColor(0);
        frameLayout.setOnClickListener(new FloatingBallClickListener(service, 0));
        View menuContent = LayoutInflater.from(service).inflate(R.layout.layout_floating_menu, frameLayout, false);
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) menuContent.getLayoutParams();
        // Falls back to WRAP_CONTENT (-2) in both directions when the inflated panel carries no
        // params.
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(-2, -2);
        }
        float density = service.getResources().getDisplayMetrics().density;
        // 8388627 is Gravity.START | CENTER_VERTICAL. The margin is 70dp converted to pixels, so
        // at density 2.0 it is 140 px.
        layoutParams.gravity = 8388627;
        layoutParams.leftMargin = (int) (70.0f * density);
        menuContent.setLayoutParams(layoutParams);
        menuContent.setOnClickListener(new EmptyClickListener());
        frameLayout.addView(menuContent);
        service.menuView = frameLayout;
        // The lists must exist before refreshAppLists fills them and before the adapters below are
        // constructed over them. AppDragListener later mutates these same lists and notifies the
        // adapters.
        service.favoriteApps = new ArrayList<>();
        service.otherApps = new ArrayList<>();
        service.refreshAppLists();
        RecyclerView recyclerView = (RecyclerView) service.menuView.findViewById(R.id.rv_favorite_apps);
        // statusText is assigned before updateStatusText runs, so the update has a view to write
        // to.
        service.statusText = (TextView) service.menuView.findViewById(R.id.tv_menu_status);
        service.updateStatusText();
        recyclerView.setLayoutManager(new GridLayoutManager(service, 4));
        // Mode 0 flags drags as coming from favorites and keeps the grid's first item from being
        // dragged. The other grid uses mode 1.
        AppItemLongClickListener appItemLongClickListener = new AppItemLongClickListener(0);
        service.favoriteAdapter = new AppListAdapter(service, service.favoriteApps,
                new AppSelectionListener(service, 0), appItemLongClickListener);
        recyclerView.setAdapter(service.favoriteAdapter);
        recyclerView.setOnDragListener(new AppDragListener(service));
        RecyclerView otherRecyclerView = (RecyclerView) service.menuView.findViewById(R.id.rv_other_apps);
        otherRecyclerView.setLayoutManager(new GridLayoutManager(service, 4));
        AppItemLongClickListener otherLongClickListener = new AppItemLongClickListener(1);
        service.otherAdapter = new AppListAdapter(service, service.otherApps,
                new AppSelectionListener(service, 1), otherLongClickListener);
        otherRecyclerView.setAdapter(service.otherAdapter);
        otherRecyclerView.setOnDragListener(new AppDragListener(service));
        View closeButton = service.menuView.findViewById(R.id.iv_menu_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new FloatingBallClickListener(service, 1));
        }
        service.setupActionButton(R.id.btn_seat_position_1, 1);
        service.setupActionButton(R.id.btn_seat_position_2, 2);
        service.setupActionButton(R.id.btn_seat_position_3, 3);
        // Full-screen translucent overlay window. FLAG_NOT_TOUCH_MODAL lets touches outside the
        // window reach windows behind it.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        service.menuParams = windowParams;
        AppLog.info("FloatingBallService", "[Menu] Preload view into WindowManager as hidden");
        // The window is added as GONE so it exists but stays invisible until the service shows it.
        // If addView throws, the error is only printed, and menuView stays set without being
        // attached.
        service.menuView.setVisibility(View.GONE);
        try {
            service.windowManager.addView(service.menuView, service.menuParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.info("FloatingBallService", "[Menu] Background menu inflation completed in " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
    }
}
