/*
 * Runnable holding untyped target, source and info objects plus a flag, whose meaning depends on
 * action. Action 0 hands two strings and the flag to HudManager.applyComponentText. Any other
 * action treats them as a FlymeMediaBridge, a MediaInfo and a Flyme music MediaInfo. While playing
 * it reuses or downloads the album picture, and when the flag is set it resolves the track
 * metadata through the bridge's media session.
 */
package cn.velmetra.managers;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.HashMap;

import app.lyric.TrackMetadata;
import app.media.FlymeMediaBridge;
import app.media.MediaInfo;
import app.callbacks.FlymeListener;

public final class CoverUpdateTask implements Runnable {

    public final int action;
    public final Object target;
    public final Object source;
    public final Object info;
    public final boolean flag;

    public CoverUpdateTask(Object target, Object source, Object info, boolean flag, int action) {
        this.action = action;
        this.target = target;
        this.source = source;
        this.info = info;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                ((HudManager) target).applyComponentText((String) source, (String) info, null, flag);
                break;
            default:
                FlymeMediaBridge bridge = (FlymeMediaBridge) target;
                MediaInfo fallbackInfo = (MediaInfo) source;
                app.flyme.music.MediaInfo tencentInfo = (app.flyme.music.MediaInfo) info;
                boolean pausePlayback = flag;

                // Artwork is only handled while the fallback info reports playing; the metadata
                // step further down runs regardless.
                if (fallbackInfo.playing) {
                    String currentMediaId = fallbackInfo.mediaId;
                    String targetUrl = tencentInfo.albumPic;
                    String safeTitle = fallbackInfo.title;
                    String safeArtist = fallbackInfo.artist;

                    // Only http, https and content URLs are accepted, and a null handler means
                    // there is nowhere to post a download.
                    if (!TextUtils.isEmpty(targetUrl) && bridge.handler != null &&
                            (targetUrl.startsWith("http://") || targetUrl.startsWith("https://") || targetUrl.startsWith("content://"))) {

                        // A URL equal to the last loaded one reuses the cached bitmap without
                        // downloading; if that bitmap is null nothing is updated.
                        if (targetUrl.equals(bridge.lastArtworkUrl)) {
                            Bitmap cachedArt = bridge.lastCover;
                            if (cachedArt != null) {
                                bridge.updateCover(currentMediaId, targetUrl, safeTitle, safeArtist, cachedArt);
                            }
                        } else if (!targetUrl.equals(bridge.pendingArtworkDownloadUri)) {
                            bridge.pendingArtworkDownloadUri = targetUrl;
                            bridge.handler.post(new DispatchTask(bridge, targetUrl, currentMediaId, safeTitle, safeArtist, 3));
                        }
                    }
                }

                if (pausePlayback) {
                    HashMap extras = tencentInfo.extras;
                    if (bridge.mediaSession != null && !TextUtils.isEmpty(fallbackInfo.title)) {
                        TrackMetadata trackData = new TrackMetadata(
                                fallbackInfo.packageName,
                                fallbackInfo.title,
                                fallbackInfo.artist,
                                fallbackInfo.album,
                                fallbackInfo.mediaId,
                                fallbackInfo.durationMs,
                                fallbackInfo.positionMs,
                                extras
                        );
                        bridge.mediaSession.resolve(trackData, new FlymeListener(bridge));
                    }
                }
                break;
        }
    }
}
