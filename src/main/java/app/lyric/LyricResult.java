/*
 * Immutable lyric answer handed to a LyricCallback. The track identity and source label are never
 * null, while plainText and syncedText stay nullable, and hasLyric decides whether a provider's
 * answer counts as a hit.
 */
package app.lyric;

import androidx.annotation.Nullable;

/**
 * 歌词解析结果。
 */
public final class LyricResult {

    public final String packageName;
    public final String title;
    /** 歌词来源标识，如 "local_metadata"、"local_metadata_notification" 等。 */
    public final String source;
    /** 纯文本歌词。 */
    @Nullable
    public final String plainText;
    /** LRC 带时间戳格式的同步歌词，可为 null。 */
    @Nullable
    public final String syncedText;
    public final String artist;
    /** 是否从本地缓存返回（不走网络）。 */
    public final boolean fromCache;

    public LyricResult(String packageName, String title, String artist, String source,
                        @Nullable String plainText, @Nullable String syncedText,
                        boolean fromCache) {
        // Null identity strings become "", so callers can log or compare them without null checks.
        this.packageName = packageName != null ? packageName : "";
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.source = source != null ? source : "";
        this.plainText = plainText;
        this.syncedText = syncedText;
        this.fromCache = fromCache;
    }

    /** 是否包含有效歌词（plain 或 synced 任一非空即可）。 */
    public final boolean hasLyric() {
        // An empty string counts like null, so a result with "" in both fields makes LyricRequest
        // move on to the next provider.
        return (syncedText != null && !syncedText.isEmpty())
                || (plainText != null && !plainText.isEmpty());
    }
}
