/*
 * Represents one provider's turn in a LyricResolver chain and is the object that provider reports
 * through. A usable result for the still-current track goes to the LyricCallback. An empty result,
 * a miss or an error hands over to resolver.tryProvider with the next index, which ends the chain
 * once the index passes the list or the track has changed.
 */
package app.lyric;

import androidx.annotation.NonNull;

import app.lorbeto.AppLog;

import java.util.List;

public final class LyricRequest {
    public final LyricResolver resolver;
    public final String trackKey;
    public final LyricSource provider;
    public final List providers;
    /**
     * Holds the track metadata the chain was started with; it is reused for the next provider's
     * attempt.
     */
    public final TrackMetadata request;
    public final LyricCallback callback;
    public final int index;

    public LyricRequest(LyricResolver resolver, String trackKey,
                        LyricSource provider, LyricCallback callback,
                        TrackMetadata request, int index, List providers) {
        this.resolver = resolver;
        this.trackKey = trackKey;
        this.provider = provider;
        this.callback = callback;
        this.request = request;
        this.index = index;
        this.providers = providers;
    }

    public final void onResult(@NonNull TrackMetadata result, @NonNull LyricResult lyricResult) {
        // Drops the result when resolve has since moved currentKey to another track, or clear has
        // nulled it, so a slow provider cannot show lyrics for a song that is no longer current.
        if (!trackKey.equals(resolver.currentKey)) {
            LyricResolver.logInfo("[LYRIC_DROP] stale result oldKey=" + trackKey
                + ", currentKey=" + resolver.currentKey);
            return;
        }

        if (lyricResult.hasLyric()) {
            try {
                AppLog.info("LyricResolver", "[LYRIC_HIT]"
                    + " trackKey=" + trackKey
                    + ", provider=" + provider.getName()
                    + ", source=" + lyricResult.source
                    + ", title=" + lyricResult.title
                    + ", plainLen=" + (lyricResult.plainText != null ? lyricResult.plainText.length() : 0)
                    + ", syncedLen=" + (lyricResult.syncedText != null ? lyricResult.syncedText.length() : 0)
                    + ", fromCache=" + lyricResult.fromCache);
            } catch (Throwable ignored) {
            }

            // The callback may be null; the hit still ends the chain.
            if (callback != null) {
                callback.onLyric(result, lyricResult);
            }

            // Clearing the dedup key after a hit lets a later resolve for the same track run
            // again.
            if (trackKey != null && trackKey.equals(resolver.lastRequestKey)) {
                resolver.lastRequestKey = null;
            }
        } else {
            LyricResolver.logInfo("[LYRIC_EMPTY]"
                + " provider=" + provider.getName()
                + ", title=" + request.title
                + ", fallback=" + (index + 1 < providers.size()));
            resolver.tryProvider(request, providers, index + 1, callback);
        }
    }

    public final void onMiss(@NonNull String reason) {
        LyricResolver.logInfo("[LYRIC_MISS]"
            + " provider=" + provider.getName()
            + ", reason=" + reason);
        // Staleness is not checked here; tryProvider itself stops when the key is no longer
        // current.
        resolver.tryProvider(request, providers, index + 1, callback);
    }

    public final void onError(@NonNull Exception error) {
        try {
            AppLog.warn("LyricResolver",
                "[LYRIC_ERR]"
                + " provider=" + provider.getName()
                + ", error=" + error.getMessage());
        } catch (Throwable ignored) {
        }

        resolver.tryProvider(request, providers, index + 1, callback);
    }
}
