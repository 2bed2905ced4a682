/*
 * Takes lyric results from the lyric resolver and rebroadcasts them inside this app. A lyric is
 * sent only when the active HUD layout has a lyric component and the lyric still matches the track
 * in the listener's lastMediaInfo. Otherwise it is dropped, and if the layout has no lyric
 * component the resolver is also cleared. Whitelist-source activation is handled separately: a
 * mode 2 WhitelistTask is posted onto the listener's handler.
 */
package app.media;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import app.lorbeto.AppLog;
import app.lyric.LyricCallback;
import app.lyric.LyricResolver;
import app.lyric.LyricResult;
import app.lyric.TrackMetadata;
import cn.velmetra.managers.GeelyOneOsAudioSourceManager;
import cn.velmetra.service.MediaNotificationListener;

/** 将当前曲目的歌词结果广播给本应用，并处理 OLS 白名单音源激活 */
public final class LyricBroadcastListener implements LyricCallback, GeelyOneOsAudioSourceManager.OnWhitelistSourceActivatedListener {

    public final MediaNotificationListener mListener;
    public LyricBroadcastListener(MediaNotificationListener listener) { mListener = listener; }

    @Override
    public void onWhitelistSourceActivated(String packageName) {
        Handler handler = mListener.handler;
        if (handler != null) {
            // Mode 2 switches off OLS sync and media keys; posting runs it on the handler's
            // looper, and nothing happens if the handler is null.
            handler.post(new WhitelistTask(mListener, packageName, 2));
        }
    }

    @Override
    public void onLyric(TrackMetadata meta, LyricResult result) {
        // result is dereferenced with no null check, so callers must pass a non-null result; a
        // result without a lyric stops here.
        if (meta == null || !result.hasLyric()) return;
        if (!mListener.hasLyricHudLayout()) {
            LyricResolver lyricManager = mListener.lyricManager;
            if (lyricManager != null) {
                lyricManager.clear();
            }
            AppLog.debug("MediaNotificationListener",
                    "Drop lyric broadcast: active HUD layout has no lyric component");
            return;
        }

        MediaInfo current = mListener.lastMediaInfo;
        String title = meta.title;
        // Package, title and artist must all match. TextUtils.equals treats two nulls as equal, so
        // a null artist on both sides still matches. Lyrics that arrive after a track change fail
        // this test and are dropped.
        boolean isCurrentTrack = current != null
                && TextUtils.equals(current.packageName, meta.packageName)
                && TextUtils.equals(current.title, title)
                && TextUtils.equals(current.artist, meta.artist);
        if (!isCurrentTrack) {
            AppLog.debug("MediaNotificationListener", "Drop stale lyric broadcast: title=" + title);
            return;
        }

        // 优先使用同步歌词，没有时退回纯文本歌词
        String text = result.syncedText;
        if (TextUtils.isEmpty(text)) text = result.plainText;
        Intent i = new Intent("cn.velmetra.MEDIA_LYRIC_UPDATE");
        i.putExtra("media_lyric", text);
        i.putExtra("media_package", result.packageName);
        i.putExtra("media_title", result.title);
        i.putExtra("media_artist", result.artist);
        i.putExtra("media_lyric_source", result.source);
        // setPackage limits delivery to receivers in this app's own package.
        i.setPackage(mListener.getPackageName());
        MediaNotificationListener.logPreBroadcast(
            "APP_MEDIA_LYRIC", i,
            "targetPkg=" + mListener.getPackageName()
                + ", mediaPkg=" + result.packageName
                + ", title=" + result.title
                + ", source=" + result.source
                + ", lyricLen=" + (text == null ? 0 : text.length()));
        mListener.sendBroadcast(i);
        AppLog.info("MediaNotificationListener",
                "Broadcast Media Lyric: pkg=" + result.packageName
                        + ", title=" + result.title
                        + ", source=" + result.source);
    }
}
