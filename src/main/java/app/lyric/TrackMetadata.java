/*
 * Immutable snapshot of one track. Null strings become "" and a negative duration becomes 0. The
 * raw metadata is copied into a new map wrapped read-only, so later changes to the caller's map do
 * not reach it.
 */
package app.lyric;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TrackMetadata {

    public final String packageName;
    public final String title;
    public final String artist;
    public final String album;
    public final String mediaId;
    public final long durationMs;

    /** 原始 metadata 的只读副本，方便调用方按需取 key */
    public final Map metadata;
    /** The same read-only map, typed for key lookups. */
    public final Map<String, String> extras;

    public TrackMetadata(
            String packageName,
            String title,
            String artist,
            String album,
            String mediaId,
            long durationMs,
            long positionMs,
            HashMap<String, String> metadata
    ) {
        this.packageName = packageName == null ? "" : packageName;
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.mediaId = mediaId == null ? "" : mediaId;

        this.durationMs = Math.max(durationMs, 0L);
        Math.max(positionMs, 0L);
        System.currentTimeMillis();

        // A null map becomes an empty map, which keeps metadata non-null for the lookups in
        // LocalMetadataLyricProvider and LyricResolver.
        this.metadata = metadata == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(metadata));
        // extras is the same map instance, not a second copy.
        this.extras = this.metadata;
    }
}
