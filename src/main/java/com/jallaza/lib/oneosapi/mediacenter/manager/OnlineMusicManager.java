/*
 * Turns the current now-playing snapshot from ConnectionTagger into media-center types: track
 * data, play state and position. It also asks the MediaCenterManager to switch to the online audio
 * source. Each getter fetches its own snapshot, so separate calls may see different tracks. The
 * AppSource read overloads ignore their argument, and only requestAudioSource passes it on.
 */
package com.jallaza.lib.oneosapi.mediacenter.manager;

import android.net.Uri;

import com.jallaza.lib.oneosapi.mediacenter.MediaCenterManager;
import com.jallaza.lib.oneosapi.mediacenter.bean.MediaData;
import com.jallaza.lib.oneosapi.mediacenter.constant.MediaCenterConstant;

import app.media.MediaInfo;

import nowplaying.ConnectionTagger;

public class OnlineMusicManager {
    private final MediaCenterManager mMediaCenterManager;

    public OnlineMusicManager(MediaCenterManager mediaCenterManager) {
        this.mMediaCenterManager = mediaCenterManager;
    }

    public MediaData getCurrentMediaData() {
        MediaInfo mediaInfo = ConnectionTagger.getCurrentMediaInfo();
        MediaData mediaData = new MediaData();
        // With nothing playing, callers get an empty MediaData rather than null.
        if (mediaInfo == null) {
            return mediaData;
        }
        mediaData.id = mediaInfo.mediaId;
        mediaData.name = mediaInfo.title;
        mediaData.artist = mediaInfo.artist;
        mediaData.albumName = mediaInfo.album;
        mediaData.albumCover = mediaInfo.art;
        Uri uri = mediaInfo.artUri;
        // A missing art Uri stays null instead of becoming a string.
        mediaData.albumCoverUri = uri != null ? uri.toString() : null;
        // Negative durations are clamped, so -1 becomes 0.
        mediaData.duration = Math.max(mediaInfo.durationMs, 0L);
        return mediaData;
    }

    public MediaCenterConstant.PlayState getCurrentPlayState() {
        MediaInfo mediaInfo = ConnectionTagger.getCurrentMediaInfo();
        if (mediaInfo == null) {
            // No snapshot means STOP, and otherwise the playing flag picks PLAY or PAUSE.
            return MediaCenterConstant.PlayState.MUSIC_STATE_STOP;
        }
        return mediaInfo.playing ? MediaCenterConstant.PlayState.MUSIC_STATE_PLAY : MediaCenterConstant.PlayState.MUSIC_STATE_PAUSE;
    }

    public long getCurrentPosition() {
        MediaInfo mediaInfo = ConnectionTagger.getCurrentMediaInfo();
        if (mediaInfo != null) {
            // Negative positions are clamped to 0 in the same way as duration.
            return Math.max(mediaInfo.positionMs, 0L);
        }
        return 0L;
    }

    public void requestAudioSource() {
        this.mMediaCenterManager.requestAudioSource(MediaCenterConstant.AudioSource.AUDIO_SOURCE_ONLINE);
    }

    public void requestAudioSource(MediaCenterConstant.AppSource appSource) {
        this.mMediaCenterManager.requestAudioSource(MediaCenterConstant.AudioSource.AUDIO_SOURCE_ONLINE, appSource);
    }

    /**
     * appSource is unused, so the result matches getCurrentPosition().
     */
    public long getCurrentPosition(MediaCenterConstant.AppSource appSource) {
        return getCurrentPosition();
    }

    public MediaCenterConstant.PlayState getCurrentPlayState(MediaCenterConstant.AppSource appSource) {
        return getCurrentPlayState();
    }

    public MediaData getCurrentMediaData(MediaCenterConstant.AppSource appSource) {
        return getCurrentMediaData();
    }
}
