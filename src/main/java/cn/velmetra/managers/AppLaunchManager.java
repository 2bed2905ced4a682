package cn.velmetra.managers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import app.lorbeto.AppLog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the launchable apps (cached, sorted by label) and launches apps off the main thread.
 * The work runs as UiActionTask kinds 2 (list), 3 (launch) and 4 (deliver on the main thread).
 */
public final class AppLaunchManager {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static volatile List<AppInfo> cachedApps;

    /** An app with a launcher entry; two entries of one package are the same app. */
    public static final class AppInfo {
        public final String packageName;
        public final String label;
        public Drawable icon;

        public AppInfo(String packageName, String label, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AppInfo && packageName != null && packageName.equals(((AppInfo) o).packageName);
        }

        @Override
        public int hashCode() {
            return packageName == null ? 0 : packageName.hashCode();
        }

        @Override
        public String toString() {
            return label + " (" + packageName + ")";
        }
    }

    /** The app a launch task starts. */
    public static final class AppConfig {
        public final String packageName;

        public AppConfig(String packageName) {
            this.packageName = packageName;
        }
    }

    public interface AppListCallback {
        /** Called on the main thread with a copy of the list. */
        void onAppListLoaded(List<AppInfo> list);
    }

    /** Blocking; call it off the main thread. Our own package is left out. */
    public static List<AppInfo> getInstalledApps(Context context) {
        List<AppInfo> cached = cachedApps;
        if (cached != null) return cached;
        long start = System.currentTimeMillis();
        PackageManager pm = context.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppInfo> apps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<ResolveInfo> entries;
        try {
            entries = pm.queryIntentActivities(main, 0);
        } catch (Exception e) {
            AppLog.e("AppLaunchManager", "queryIntentActivities failed", e);
            entries = Collections.emptyList();
        }
        for (ResolveInfo ri : entries) {
            if (ri.activityInfo == null) continue;
            String pkg = ri.activityInfo.packageName;
            if (pkg == null || pkg.equals(context.getPackageName()) || !seen.add(pkg)) continue;
            CharSequence label = null;
            Drawable icon = null;
            try {
                label = ri.loadLabel(pm);
                icon = ri.loadIcon(pm);
            } catch (Exception ignored) {
            }
            apps.add(new AppInfo(pkg, label == null || label.length() == 0 ? pkg : label.toString(), icon));
        }
        Collections.sort(apps, new AppInfoNameComparator(Collator.getInstance(Locale.CHINA)));
        List<AppInfo> result = Collections.unmodifiableList(apps);
        cachedApps = result;
        AppLog.d("AppLaunchManager", "Loaded " + apps.size() + " apps in " + (System.currentTimeMillis() - start) + "ms");
        return result;
    }

    public static void loadInstalledAppsAsync(Context context, AppListCallback callback) {
        executor.execute(new UiActionTask(context.getApplicationContext() != null ? context.getApplicationContext() : context, 2, callback));
    }

    public static void launchApp(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) return;
        AppLog.i("AppLaunchManager", "[REQUEST] Launch app: " + packageName);
        executor.execute(new UiActionTask(context, 3, new AppConfig(packageName)));
    }

    /** The next load lists the apps again, e.g. after an install or removal. */
    public static void invalidateCache() {
        cachedApps = null;
    }

    /** Brings the home screen to the front after delayMs. */
    public static void returnToHome(Context context, android.os.Handler handler, long delayMs) {
        handler.postDelayed(new HomeReturnTask(delayMs, context), delayMs);
    }
}
