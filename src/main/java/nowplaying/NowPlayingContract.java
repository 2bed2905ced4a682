/*
 * Constants for querying the now-playing content provider: its authority, the URI of its
 * now_playing path and thirteen default column names.
 */
package nowplaying;

import android.net.Uri;

/** The desktop card's view of NowPlayingProvider (authority as in the manifest). */
public final class NowPlayingContract {
    public static final String AUTHORITY = "cn.velmetra.nowplaying";
    /**
     * Derived from AUTHORITY, so the two always stay in step.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/now_playing");
    public static final String[] DEFAULT_PROJECTION = {
            "_id", "media_id", "title", "artist", "album", "is_playing", "play_state", "duration_ms",
            "position_ms", "album_cover_uri", "is_favored", "is_favor_supported", "package"
    };

    private NowPlayingContract() {
    }
}
