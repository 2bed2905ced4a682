/*
 * Refreshes a download progress display from two byte counts, touching Android views, which must
 * happen on the UI thread. With a known total it shows a determinate percentage plus "downloaded /
 * total" sizes. Otherwise it switches the bar to indeterminate and shows only the downloaded size.
 */
package cn.velmetra.managers;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class DownloadProgressTask implements Runnable {
    public final long totalBytes;
    public final long downloadedBytes;
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final TextView sizeText;

    public DownloadProgressTask(long totalBytes, long downloadedBytes, ProgressBar progressBar, TextView progressText, TextView sizeText) {
        this.totalBytes = totalBytes;
        this.downloadedBytes = downloadedBytes;
        this.progressBar = progressBar;
        this.progressText = progressText;
        this.sizeText = sizeText;
    }

    @Override
    public void run() {
        if (this.totalBytes > 0) {
            // The multiplication comes before the division to keep integer precision, so 512 of
            // 2048 bytes gives 51200 / 2048 = 25.
            int i = (int) ((this.downloadedBytes * 100) / this.totalBytes);
            this.progressBar.setIndeterminate(false);
            this.progressBar.setProgress(i);
            this.progressText.setText(i + "%");
            this.sizeText.setText(UpdateManager.formatFileSize(this.downloadedBytes) + " / " + UpdateManager.formatFileSize(this.totalBytes));
            return;
        }
        // Total size unknown: show only the downloaded amount
        this.progressBar.setIndeterminate(true);
        // The percentage text is not touched here, so it keeps whatever it last showed.
        this.sizeText.setText("下载中... " + UpdateManager.formatFileSize(this.downloadedBytes));
    }
}
