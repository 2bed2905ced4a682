/*
 * Looks up LRCLIB lyrics for a track through a LyricFetcher, answering from its in-memory
 * lyricCache when it can and otherwise posting a LyricFetchTask to the fetcher's worker handler. A
 * cached lyric is delivered by posting an ActionRunnable to the supplied handler. A not-found
 * entry younger than seven days goes straight to request.onMiss. The fetch task gets the same
 * handler and AppClickListener to report back, and without a context or a handler the provider
 * reports a miss immediately.
 */
package app.lyric;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.lorbeto.AppLog;
import app.lorbeto.CachedLyrics;
import app.lorbeto.LyricFetchTask;
import app.lorbeto.LyricFetcher;
import app.hud.ActionRunnable;
import app.picker.AppClickListener;

/**
 * LRCLIB 异步歌词抓取提供者
 *
 * 通过 LyricFetcher 在后台线程抓取歌词（带缓存），
 * 结果通过 LyricRequest 异步回调。
 *
 * 不直接操作 HUD/TextView，仅提供数据回调。
 */
public final class LrclibLyricProvider implements LyricSource {

    public final LyricFetcher cache;
    public final Handler handler;

    /**
     * 创建 LRCLIB 异步提供者
     *
     * @param context 上下文，用于创建 LyricFetcher；为 null 时本提供者不可用
     * @param handler 用于回调的 Handler
     */
    public LrclibLyricProvider(@Nullable Context context, @Nullable Handler handler) {
        // No context means no fetcher, which sends every fetch to the final onMiss.
        this.cache = context != null ? new LyricFetcher(context) : null;
        this.handler = handler;
    }

    @Override
    public final boolean isAvailable(@NonNull TrackMetadata metadata) {
        return !metadata.title.isEmpty();
    }

    @Override
    public final String getName() {
        return "lrclib";
    }

    @Override
    public final void fetch(@NonNull TrackMetadata metadata, @NonNull LyricRequest request) {
        LyricFetcher cache = this.cache;
        if (cache != null) {
            Handler handler = this.handler;
            if (handler != null) {
                String artist = metadata.artist;
                String title = metadata.title;
                String album = metadata.album;
                long durationMs = metadata.durationMs;
                AppClickListener listener = new AppClickListener(this, request, metadata);
                // When called from LyricResolver the title is never empty here, because
                // isAvailable has already filtered such tracks out.
                if (!TextUtils.isEmpty(title)) {
                    long durationSec = durationMs > 0L ? durationMs / 1000L : 0L;
                    // Cache key example: artist "A", title "B", an empty album and 215500 ms give
                    // "A|B||215"; a zero duration ends the key in "|0".
                    String key = artist + "|" + title + "|" + (album != null ? album : "") + "|" + durationSec;
                    CachedLyrics cached = (CachedLyrics) cache.lyricCache.get(key);
                    if (cached != null) {
                        String lyrics = cached.syncedLyrics;
                        // An entry with empty syncedLyrics is a stored not-found answer rather
                        // than a lyric.
                        if (lyrics != null && !lyrics.isEmpty()) {
                            AppLog.debug("LyricFetcher", "Cache hit (has lyric): " + key);
                            handler.post(new ActionRunnable(listener, artist, title, cached, 3));
                            return;
                        }
                        // 未找到的记录在 7 天内有效
                        if (System.currentTimeMillis() - cached.timestamp < 604800000L) {
                            AppLog.debug("LyricFetcher", "Cache hit (not found, still valid): " + key);
                            request.onMiss("lrclib cached miss");
                            return;
                        }
                        AppLog.debug("LyricFetcher", "Cache expired (not found), retry: " + key);
                        synchronized (cache.lyricCache) {
                            // The expired not-found entry is removed under the cache lock before a
                            // fresh fetch replaces it.
                            cache.lyricCache.remove(key);
                        }
                    }
                    // Cancelling first and then recording the new key as currentRequestId makes
                    // this fetch the fetcher's current request.
                    cache.cancel();
                    cache.currentRequestId = key;
                    cache.workerHandler.post(new LyricFetchTask(cache, key, artist, title, album,
                            durationMs, handler, listener));
                }
                return;
            }
        }
        request.onMiss("lrclib provider unavailable");
    }
}
