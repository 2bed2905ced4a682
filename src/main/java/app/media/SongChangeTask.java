/*
 * Applies a logcat-reported song change to the Flyme bridge's current media info and dispatches it
 * when anything differs. It is posted by LogcatEventListener and runs on the bridge's handler.
 */
package app.media;

import android.net.Uri;
import android.text.TextUtils;

import app.lorbeto.AppLog;

public final class SongChangeTask implements Runnable {
    public final LogcatEventListener owner;
    public final String songId;
    public final String title;
    public final String artist;
    public final String album;
    public final String artUrl;
    public SongChangeTask(LogcatEventListener owner, String songId, String title, String artist, String album, String artUrl) {
        this.owner = owner;
        this.songId = songId;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.artUrl = artUrl;
    }

    @Override
    public final void run() {
        FlymeMediaBridge f = this.owner.bridge;
        String title = this.title;
        String albumId = this.songId;
        String artist = this.artist;
        // A song without a title is only logged, and the current info is left untouched.
        if (TextUtils.isEmpty(title)) {
            AppLog.debug("FlymeMediaBridge", "Skip Flyme logcat song without title: artist=" + artist + ", songId=" + albumId);
        } else {
            // Two copies are made: one stays as the before state and the other is edited. With no
            // current info, a fresh Flyme info using the logcat play state is started instead.
            MediaInfo before = FlymeMediaBridge.cloneInfo(f.mediaInfo);
            MediaInfo after = FlymeMediaBridge.cloneInfo(f.mediaInfo);
            MediaInfo info = after != null ? after : FlymeMediaBridge.createInfo(null, f.logcatPlaying);
            // A new track means there is no previous info, or the title or artist changed; a new
            // id alone does not count. For example, the same title and artist under another songId
            // keeps duration, position and lyric.
            boolean trackChanged = after == null || !TextUtils.equals(info.title, title)
                    || !TextUtils.equals(info.artist, artist);
            info.packageName = "com.flyme.auto.music";
            info.title = title;
            info.artist = artist;
            info.album = this.album;
            String art = this.artUrl;
            Uri uri;
            // An empty or unparsable art URL leaves artUri null.
            if (!TextUtils.isEmpty(art)) {
                uri = null;
                try {
                    uri = Uri.parse(art);
                } catch (Throwable ignored) {}
            } else {
                uri = null;
            }
            info.artUri = uri;
            // The playing flag follows the last logcat play state, not the song event.
            info.playing = f.logcatPlaying;
            info.mediaId = albumId;
            info.createdAt = System.currentTimeMillis();
            // Per-track progress and lyric are cleared, including the bridge's currentLyric, so
            // the new track does not show the old one's.
            if (trackChanged) {
                info.durationMs = 0L;
                info.positionMs = 0L;
                info.lyricSource = null;
                info.lyric = null;
                f.currentLyric = null;
            }
            // Stored before the change check, so the bridge holds the new info even when nothing
            // is dispatched.
            f.mediaInfo = info;
            boolean changed = FlymeMediaBridge.mediaInfoChanged(before, info);
            if (changed) {
                f.dispatchMedia(FlymeMediaBridge.cloneInfo(info), "APP_MEDIA_INFO_FLYME_LOGCAT", null);
            }
        }
    }
}
