/*
 * Receives three media broadcasts and hands their extras to HudManager: a parcelled MediaInfo, a
 * cover bitmap with the package, title and artist it belongs to, and lyric text with its source.
 * Cover updates are first checked against the manager's current media and dropped if stale. Each
 * branch catches and logs its own exceptions, so a malformed intent cannot escape onReceive.
 */
package cn.velmetra.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import app.lorbeto.AppLog;
import app.media.MediaInfo;

class MediaUpdateReceiver extends BroadcastReceiver {
    private final HudManager hudManager;

    public MediaUpdateReceiver(HudManager hudManager) {
        this.hudManager = hudManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action falls through every branch and is ignored.
        String action = intent.getAction();
        if ("cn.velmetra.MEDIA_INFO_UPDATE".equals(action)) {
            try {
                // The extras must be unmarshalled with the class loader that knows MediaInfo; the
                // default loader may not find the class, and reading the parcel would then fail.
                intent.setExtrasClassLoader(MediaInfo.class.getClassLoader());
                MediaInfo mediaInfo = intent.getParcelableExtra("media_info");
                if (mediaInfo != null) {
                    hudManager.onMediaInfo(mediaInfo);
                }
            } catch (Exception e) {
                AppLog.error("HudManager", "Error parsing MediaInfo", e);
            }
        } else if ("cn.velmetra.MEDIA_COVER_UPDATE".equals(action)) {
            AppLog.info("HudManager", "Received Media Cover Update");
            try {
                // The staleness check runs before the bitmap is read, so a cover flagged as stale
                // is dropped without being applied.
                if (hudManager.isStaleMedia(
                        intent.getStringExtra("media_package"),
                        intent.getStringExtra("media_title"),
                        intent.getStringExtra("media_artist"))) {
                    AppLog.debug("HudManager", "Ignored stale media cover update");
                    return;
                }

                Bitmap coverBmp = intent.getParcelableExtra("media_cover");
                if (coverBmp != null) {
                    hudManager.applyMediaCover(
                            coverBmp,
                            intent.getStringExtra("media_package"),
                            intent.getStringExtra("media_title"),
                            intent.getStringExtra("media_artist"));
                }
            } catch (Exception e) {
                AppLog.error("HudManager", "Error parsing cover bitmap", e);
            }
        } else if ("cn.velmetra.MEDIA_LYRIC_UPDATE".equals(action)) {
            try {
                // Extras are passed through even when they are absent, so handling of null values
                // is left to applyServiceLyric.
                hudManager.applyServiceLyric(
                        intent.getStringExtra("media_package"),
                        intent.getStringExtra("media_title"),
                        intent.getStringExtra("media_artist"),
                        intent.getStringExtra("media_lyric"),
                        intent.getStringExtra("media_lyric_source"));
            } catch (Exception e) {
                AppLog.error("HudManager", "Error parsing media lyric", e);
            }
        }
    }
}
