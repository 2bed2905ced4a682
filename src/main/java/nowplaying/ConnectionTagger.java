package nowplaying;

import app.media.MediaInfo;

/**
 * The now-playing store: the last track pushed to the cluster, read by the desktop card provider,
 * the OLS heartbeat and the OneOS online-music manager. Writers lock on this class.
 */
public final class ConnectionTagger {
    public static MediaInfo cachedMediaInfo;

    private ConnectionTagger() {
    }

    public static synchronized MediaInfo getCachedMediaInfo() {
        return cachedMediaInfo;
    }

    public static MediaInfo getNowPlaying() {
        return getCachedMediaInfo();
    }

    public static MediaInfo getCurrentMediaInfo() {
        return getCachedMediaInfo();
    }
}
