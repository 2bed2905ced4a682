/*
 * Runnable that performs one of the GeelyOneOsAudioSourceManager jobs chosen by action. Actions 0
 * and 1 connect the media center. Any other value flushes a now-playing update that was held back
 * waiting for cover art. The flush reads and clears the manager's pending fields under the
 * manager's lock, then sends alive and play-status messages, stores the media in the
 * ConnectionTagger cache and pushes it out.
 */
package cn.velmetra.managers;

import android.content.Context;
import android.text.TextUtils;

import app.lorbeto.AppLog;
import app.media.MediaInfo;
import nowplaying.ConnectionTagger;

public final class AudioSourceTask implements Runnable {

    public final int action;
    public final GeelyOneOsAudioSourceManager manager;

    public AudioSourceTask(GeelyOneOsAudioSourceManager mgrInstance, int action) {
        this.action = action;
        this.manager = mgrInstance;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                manager.connectMediaCenter();
                break;
            case 1:
                manager.connectMediaCenter();
                break;
            default:
                GeelyOneOsAudioSourceManager mgrInstance = manager;
                // Taking and clearing all four pending fields in one locked block means a second
                // run, or a racing caller, finds an empty track and sends nothing twice.
                synchronized (mgrInstance) {
                    String trackName = mgrInstance.pendingNoCoverTrack;
                    MediaInfo media = mgrInstance.pendingMediaInfo;
                    Context ctx = mgrInstance.pendingNoCoverContext;
                    mgrInstance.pendingNoCoverTrack = "";
                    mgrInstance.pendingMediaInfo = null;
                    mgrInstance.pendingNoCoverContext = null;
                    mgrInstance.pendingNoCoverTask = null;
                    // Nothing is sent unless media, context and a non-empty track name were all
                    // pending; the fields are cleared either way.
                    if (media != null && ctx != null && !TextUtils.isEmpty(trackName)) {
                        String hash = media.computeArtHash();
                        if (!TextUtils.isEmpty(hash)) {
                            // An empty hash leaves both stored hashes unchanged.
                            mgrInstance.pendingCoverHash = hash;
                        }
                        String artUri = media.artUri != null ? media.artUri.toString() : "";
                        GeelyOneOsAudioSourceManager.sendAppAliveOnly(ctx);
                        GeelyOneOsAudioSourceManager.sendPlayStatusPulse(ctx, media);
                        if (!TextUtils.isEmpty(hash)) {
                            mgrInstance.lastCoverHash = hash;
                        }
                        // The now-playing store is shared through the ConnectionTagger class lock.
                        synchronized (ConnectionTagger.class) {
                            ConnectionTagger.cachedMediaInfo = media;
                        }
                        GeelyOneOsAudioSourceManager.pushToOls(ctx, media);
                        AppLog.info("GeelyOneOsAudioSrc", "[OLS_DELAY] timeout push track=" + trackName + ", cover=" + (artUri != null ? artUri : ""));
                    }
                }
                break;
        }
    }
}
