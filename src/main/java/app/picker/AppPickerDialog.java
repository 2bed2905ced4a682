/*
 * Receives the loaded app list and shows a custom dialog listing the apps in a RecyclerView. If
 * building or showing it throws, the error is logged and a plain AlertDialog of app labels is
 * shown instead. In both paths a one-element boolean array is shared by the click listener and the
 * dismiss listener. A click sets it before the dialog closes, and the dismiss listener reports a
 * null app only while it is still false, so a pick and a cancel each reach the callback once.
 */
package app.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lorbeto.AppLog;
import app.hud.SimpleDialogClickListener;
import app.hud.settings.AppPickCallback;
import app.hud.settings.ClickHandler;
import app.ui.TaskRunnable;

import cn.velmetra.R;
import cn.velmetra.managers.AppLaunchManager;
import cn.velmetra.view.AppListAdapter;

import java.util.ArrayList;
import java.util.List;

import app.compat.ColorResolver;
import compat.ResourceHolder;

public final class AppPickerDialog implements AppLaunchManager.AppListCallback {
    public final Context context;
    public final AppPickListener callback;

    public AppPickerDialog(Activity activity, AppPickCallback appPickCallback) {
        this.context = activity;
        this.callback = appPickCallback;
    }

    @Override
    public final void onAppListLoaded(List list) {
        Context context = this.context;
        AppPickListener appPickListener = this.callback;
        try {
            View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_app_picker, (ViewGroup) null);
            RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            Dialog dialog = new Dialog(context);
            // Window features must be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(inflate);
            // Entries that are null or lack a package name are dropped. If that leaves none, the
            // unfiltered list is shown, so a list whose three entries all have empty package names
            // still appears as three rows.
            ArrayList validApps = new ArrayList();
            for (AppLaunchManager.AppInfo appInfo : (List<AppLaunchManager.AppInfo>) list) {
                if (appInfo != null && appInfo.packageName != null && !appInfo.packageName.isEmpty()) {
                    validApps.add(appInfo);
                }
            }
            List shownApps = validApps.isEmpty() ? list : validApps;
            // Set once an app is chosen, so dismissing afterwards does not report a cancel
            boolean[] picked = {false};
            // The click listener gets the same picked array that is later passed to the dismiss
            // listener.
            recyclerView.setAdapter(new AppListAdapter(context, shownApps, new AppClickListener(picked, appPickListener, dialog), null, R.layout.item_app_list));
            Button button = (Button) inflate.findViewById(R.id.btn_close);
            if (button != null) {
                button.setOnClickListener(new ClickHandler(4, dialog));
            }
            dialog.show();
            // Window styling is applied after show() and is skipped when the dialog has no window.
            if (dialog.getWindow() != null) {
                Window window = dialog.getWindow();
                Object lock = ResourceHolder.LOCK;
                window.setBackgroundDrawable(new ColorDrawable(ColorResolver.getColor(context, R.color.card_surface)));
                dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
                // Width is 40% of the screen width with a floor of 200 pixels, so 1920 gives 768
                // and 400 gives 200, and -2 lets the height wrap its content.
                dialog.getWindow().setLayout(Math.max(200, (int) (context.getResources().getDisplayMetrics().widthPixels * 0.4f)), -2);
            }
            // Queued on the view's message queue, so it runs after the current setup finishes
            // rather than immediately.
            inflate.post(new TaskRunnable(context, 8, recyclerView));
            // Mode 0 reports a null app if the dialog closes without a pick.
            dialog.setOnDismissListener(new DismissHandler(picked, 0, appPickListener));
        } catch (Exception e) {
            AppLog.e("SteeringWeelController", "Failed to show custom app picker", e);
            ArrayList labels = new ArrayList();
            // The fallback labels come from the unfiltered list, so item positions match the
            // indexes AppItemClickListener reads from that list.
            for (AppLaunchManager.AppInfo appInfo2 : (List<AppLaunchManager.AppInfo>) list) {
                String label = appInfo2.label;
                // An empty or null label falls back to the package name.
                labels.add((label == null || label.isEmpty()) ? appInfo2.packageName : label);
            }
            CharSequence[] items = (CharSequence[]) labels.toArray(new CharSequence[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("\u9009\u62e9\u5e94\u7528");
            // The fallback uses its own flag, shared by its item listener and its mode 1 dismiss
            // listener.
            boolean[] fallbackPicked = {false};
            builder.setItems(items, new AppItemClickListener(fallbackPicked, list, appPickListener));
            builder.setNegativeButton("\u53d6\u6d88", new SimpleDialogClickListener(1));
            try {
                Dialog create = builder.create();
                create.setOnDismissListener(new DismissHandler(fallbackPicked, 1, appPickListener));
                create.show();
            } catch (Exception e2) {
                AppLog.e("SteeringWeelController", "Failed to show fallback app picker", e2);
            }
        }
    }
}
