/*
 * Drives the lyric lookup. resolve builds a track key, skips a repeat whose key still equals
 * lastRequestKey, records the key in currentKey and lastRequestKey, and starts tryProvider at the
 * first available provider. Each LyricRequest either delivers a hit to the caller's callback or
 * calls tryProvider with the next index, so providers are asked one at a time in registration
 * order. currentKey lets late results for an older track be dropped. lastRequestKey is the dedup
 * mark, cleared when a hit arrives, the chain runs out, no provider is available, or refresh,
 * clear or release runs.
 */
package app.lyric;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.lorbeto.AppLog;
import app.lorbeto.LyricFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌词解析总入口。
 *
 * <p>只接收 {@link TrackMetadata}，通过 Provider 链返回 {@link LyricResult}。
 *
 * <p>当前 provider 顺序：
 * <ol>
 *   <li>{@link LocalMetadataLyricProvider} — 直接解析 MediaMetadata 中的歌词字段</li>
 *   <li>{@link LyricProvider} — 两个实例（模式 0 和 1）</li>
 *   <li>{@link LrclibLyricProvider} — 在线抓取 LRCLIB 歌词</li>
 * </ol>
 */
public final class LyricResolver {

    private static final String TAG = "LyricResolver";

    // ==========================================================
    // 内部字段
    // ==========================================================

    public final ArrayList<LyricSource> providers;
    /**
     * Volatile because provider answers, such as those posted through the LRCLIB handler, may
     * reach these keys on a different thread from the one calling resolve.
     */
    public volatile String currentKey;
    public volatile String lastRequestKey;

    // ==========================================================
    // 构造
    // ==========================================================

    /**
     * 创建 LyricResolver，注册全部内置 Provider。
     *
     * @param context 用于创建 Provider。
     * @param handler 供 LrclibLyricProvider 使用。
     */
    public LyricResolver(@Nullable Context context, @Nullable Handler handler) {
        this.providers = new ArrayList<>();
        providers.add(new LocalMetadataLyricProvider());
        providers.add(new LyricProvider(context, 0));
        providers.add(new LyricProvider(context, 1));
        providers.add(new LrclibLyricProvider(context, handler));
    }

    // ==========================================================
    // 主入口
    // ==========================================================

    /**
     * 发起歌词解析。
     *
     * <p>Provider 链按优先级逐个尝试，找到歌词时对 {@code callback} 发起回调。
     *
     * <p>trackKey 去重：同一首歌的连续回调只处理一次。
     *
     * @param metadata 当前播放状态的完整快照。
     * @param callback 歌词结果回调。null 时不回调。
     */
    public final void resolve(@NonNull TrackMetadata metadata, @Nullable LyricCallback callback) {
        // TrackMetadata turns a null title into "", so this catches both a missing and an empty
        // title. Nothing is recorded, so a later resolve with a title is not deduplicated.
        if (metadata.title.isEmpty()) {
            try {
                AppLog.warn(TAG, "[LYRIC_SKIP]"
                    + " reason=empty_title,"
                    + " pkg=" + metadata.packageName
                    + ", artist=" + metadata.artist
                    + ", mediaId=" + metadata.mediaId
                    + ", rawMeta=" + (metadata.metadata != null ? metadata.metadata.size() : 0));
            } catch (Throwable ignored) {
            }

            return;
        }

        String key = buildTrackKey(metadata);
        // A second resolve for a track whose chain has neither hit nor run out stops here. A
        // different key replaces currentKey, so results for the older track are dropped.
        if (key.equals(lastRequestKey)) {
            LyricResolver.logInfo("[LYRIC_DEDUP] trackKey=" + key
                + ", title=" + metadata.title);
            return;
        }

        currentKey = key;
        lastRequestKey = key;

        ArrayList<LyricSource> available = new ArrayList<>();
        for (LyricSource p : providers) {
            // isAvailable is asked once per resolve; the filtered list then stays fixed for the
            // whole chain.
            if (!p.isAvailable(metadata)) continue;
            available.add(p);
        }

        if (available.isEmpty()) {
            try {
                AppLog.warn(TAG, "[LYRIC_NO_PROVIDER]"
                    + " trackKey=" + key
                    + ", pkg=" + metadata.packageName
                    + ", title=" + metadata.title
                    + ", artist=" + metadata.artist
                    + ", album=" + metadata.album
                    + ", mediaId=" + metadata.mediaId
                    + ", durationMs=" + metadata.durationMs
                    + ", rawMeta=" + (metadata.metadata != null ? metadata.metadata.size() : 0)
                    + ", registeredProviders=" + providerNames(providers));
            } catch (Throwable ignored) {
            }

            // Clearing the mark keeps a later resolve for the same track from being deduplicated.
            if (key.equals(lastRequestKey)) {
                lastRequestKey = null;
            }

            return;
        }

        // 顺序尝试
        tryProvider(metadata,
            available,
            0,
            callback);
    }

    
    public final void tryProvider(@NonNull TrackMetadata metadata,
                                  @NonNull List providers,
                                  int index,
                                  @Nullable LyricCallback callback) {
        // The key is rebuilt from the metadata on every step and matches the key stored by resolve
        // as long as that metadata is unchanged.
        String key = buildTrackKey(metadata);

        // Proceeds only while the track is still current and an untried provider remains; e.g.
        // with two available providers, index 2 ends the chain.
        if (key.equals(currentKey) && index < providers.size()) {
            LyricSource provider = (LyricSource) providers.get(index);
            LyricResolver.logInfo("[LYRIC_REQ] trackKey=" + key
                + ", provider=" + provider.getName()
                + ", title=" + metadata.title);

            LyricRequest lyricRequest =
                new LyricRequest(this, key,
                    provider, callback,
                    metadata, index, providers);

            // The provider may answer synchronously, recursing back into tryProvider through the
            // LyricRequest, or later from another thread.
            provider.fetch(metadata, lyricRequest);
            return;
        }

        // 结果已过期或全部 Provider 已尝试：解除去重标记
        if (key.equals(lastRequestKey)) {
            lastRequestKey = null;
        }
    }

    // ==========================================================
    // 公共工具
    // ==========================================================

    /**
     * 构建歌词匹配 key。
     *
     * 本地 metadata 含歌词时使用 metadata 哈希；Flyme 音乐有 songId 时使用 songId；
     * 其次使用 mediaId；兜底为 package + title + artist + durationSec。
     */
    static public String buildTrackKey(@NonNull TrackMetadata metadata) {
        // Local lyrics key on the raw map's hash, so a change in the embedded lyric text or any
        // other raw field yields a new key and a new lookup.
        if (LocalMetadataLyricProvider.findLyric(metadata, false) != null) {
            int hash = metadata.metadata != null ? metadata.metadata.hashCode() : 0;
            return "local:"
                + metadata.packageName + ":"
                + metadata.title + ":"
                + metadata.artist + ":"
                + hash;
        }

        long songId = LyricProvider.extractSongId(metadata);
        if ("com.flyme.auto.music".equals(metadata.packageName) && songId > 0L) {
            return "flyme:" + songId;
        }

        // 有 mediaId 时使用它。
        if (metadata.mediaId != null && !metadata.mediaId.isEmpty()) {
            return "media:" + metadata.packageName + ":" + metadata.mediaId;
        }

        // 兜底：歌名 + 歌手 + 时长。
        long durationSec = metadata.durationMs > 0 ? metadata.durationMs / 1000 : 0;
        // Fallback example: package "p", title "T", artist "A" and 185900 ms give
        // "meta:p:T:A:185".
        return "meta:" + metadata.packageName + ":" + metadata.title + ":" + metadata.artist + ":" + durationSec;
    }

    static public void logInfo(String message) {
        try {
            AppLog.debug(TAG, message);
        } catch (Throwable ignored) {
        }
    }

    @NonNull
    static private String providerNames(@NonNull List providers) {
        StringBuilder sb = new StringBuilder();
        for (LyricSource p : (Iterable<LyricSource>) providers) {
            if (p == null) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(p.getName());
        }
        return sb.toString();
    }

    /**
     * 重置 key 追踪并取消进行中的 LRCLIB 请求。
     *
     * <p>下次 resolve 时不会被 dedup 跳过。
     */
    public final void clear() {
        // Setting currentKey to null makes every pending LyricRequest result stale, and cancel
        // stops the LRCLIB fetcher's current request.
        currentKey = null;
        lastRequestKey = null;
        // 使 LrclibLyricProvider 内部 LyricFetcher 也停止请求。
        for (LyricSource p : providers) {
            if (p instanceof LrclibLyricProvider) {
                LyricFetcher f = ((LrclibLyricProvider) p).cache;
                if (f != null) f.cancel();
            }
        }
    }

    /**
     * Lets the next resolve for the current track run again instead of being deduplicated.
     * Pending results for the current track are still delivered.
     */
    public final void refresh() {
        lastRequestKey = null;
    }

    /**
     * 释放 resolver 持有的资源。
     *
     * <p>重置 key 追踪，取消 LyricFetcher 请求、保存缓存并退出其工作线程。
     */
    public final void release() {
        currentKey = null;
        lastRequestKey = null;
        for (LyricSource p : providers) {
            if (p instanceof LrclibLyricProvider) {
                LyricFetcher f = ((LrclibLyricProvider) p).cache;
                if (f != null) {
                    f.cancel();
                    f.saveCache();
                    f.workerThread.quitSafely();
                }
            }
        }
    }
}
