package app.lyric;

import androidx.annotation.NonNull;

/**
 * 歌词结果回调接口
 *
 * 解析结果通过此接口传递给调用方。
 */
public interface LyricCallback {

    /**
     * 找到歌词时回调。
     *
     * @param metadata 原始媒体信息
     * @param result   歌词结果
     */
    void onLyric(@NonNull TrackMetadata metadata, @NonNull LyricResult result);
}
