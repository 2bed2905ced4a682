/*
 * Passes UpdateManager download progress to a progress bar and two text views. Each callback is
 * posted through the manager's mainHandler, so the views are only touched on the main thread, even
 * when progress is reported from elsewhere.
 */
package cn.velmetra.managers;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 进度视图更新监听器
 */
public final class ProgressViewUpdater implements UpdateManager.ProgressListener {

    public final UpdateManager manager;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final TextView detailText;

    public ProgressViewUpdater(UpdateManager manager, ProgressBar progressBar, TextView statusText, TextView detailText) {
        this.manager = manager;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.detailText = detailText;
    }

    /**
     * Note the argument order: the task takes total first, then downloaded.
     */
    @Override
    public final void onProgress(long downloaded, long total) {
        // 在主线程更新 UI 进度
        manager.mainHandler.post(new DownloadProgressTask(total, downloaded, progressBar, statusText, detailText));
    }
}
