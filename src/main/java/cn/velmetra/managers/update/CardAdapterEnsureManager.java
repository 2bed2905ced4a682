/*
 * Makes sure the desktop-card adapter package is present for an activated app. If it is already
 * installed, the card is only asked to refresh. Otherwise one caller at a time claims
 * ensureRunning. That caller hands the notice-page fetch and parse to the fetcher's executor, and
 * the parsed info then drives a PackageInstallTask.
 */
package cn.velmetra.managers.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.concurrent.atomic.AtomicBoolean;

import app.lorbeto.AppLog;
import app.lorbeto.NoticeConstants;
import app.lorbeto.NoticeFetcher;
import app.lorbeto.UpdateInfo;
import cn.velmetra.managers.ActivationManager;

/** Installs the desktop-card adapter (io.dushu.car) over ADB for an activated app, once at a time. */
public final class CardAdapterEnsureManager {
    private static final String TAG = "CardAdapterEnsureManager";
    public static final String ADAPTER_PACKAGE = "io.dushu.car";
    /**
     * Nothing in this class clears this flag. While it is true, further calls for a missing
     * adapter return early.
     */
    public static final AtomicBoolean ensureRunning = new AtomicBoolean(false);

    private CardAdapterEnsureManager() {
    }

    public static void ensureInstalled(Context context, String source) {
        if (!ActivationManager.getInstance(context).isActivated()) {
            AppLog.d(TAG, "Skip card adapter ensure, not activated, source=" + source);
            return;
        }
        if (isInstalled(context)) {
            ensureAdapterReady(context, false);
            return;
        }
        // compareAndSet lets only the first of several concurrent callers past this point.
        if (!ensureRunning.compareAndSet(false, true)) {
            AppLog.d(TAG, "Card adapter ensure already running, source=" + source);
            return;
        }
        NoticeFetcher fetcher = NoticeConstants.fallback;
        ((java.util.concurrent.ExecutorService) fetcher.executor).execute(() -> {
            // The "adapter_" argument is passed to parseUpdateInfo. The result goes to
            // PackageInstallTask together with the caller's source.
            UpdateInfo info = NoticeFetcher.parseUpdateInfo(NoticeFetcher.extractHtmlContent(fetcher.getPageContent()), "adapter_");
            new PackageInstallTask(context, source, info).run();
        });
    }

    static boolean isInstalled(Context context) {
        try {
            // Flags 0 asks only whether the package exists. A missing package throws
            // NameNotFoundException, which becomes false.
            context.getPackageManager().getPackageInfo(ADAPTER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Asks the desktop card to read the now-playing state again. */
    public static void ensureAdapterReady(Context context, boolean installedNow) {
        AppLog.i(TAG, "Card adapter ready, installedNow=" + installedNow);
        // setPackage limits the broadcast to this app's own receivers.
        context.sendBroadcast(new Intent("cn.velmetra.action.HOST_WIDGET_REFRESH").setPackage(context.getPackageName()));
    }
}
