package app.lyric;

import androidx.annotation.NonNull;

/**
 * 歌词来源 Provider 接口
 *
 * 每个 Provider 代表一个歌词来源（如本地 metadata、LRCLIB 在线库）。
 * 按注册顺序依次尝试，第一个返回含歌词的结果即停止。
 */
public interface LyricSource {

    /**
     * The name appears in log lines; the shown resolver never branches on it.
     */
    String getName();

    /**
     * 判断当前 metadata 是否可尝试获取歌词。
     * 不满足条件的 Provider 不会被 fetch()。
     */
    boolean isAvailable(@NonNull TrackMetadata metadata);

    /**
     * 尝试获取歌词。
     * 如果找到歌词，调用 request.onResult()。
     * 如果没找到，调用 request.onMiss()。
     * 如果发生异常，调用 request.onError()。
     *
     * Provider 可以同步或异步调用 request 回调。
     */
    void fetch(@NonNull TrackMetadata metadata, @NonNull LyricRequest request);
}
