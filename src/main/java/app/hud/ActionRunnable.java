/*
 * Carries the inputs of one deferred action in five untyped fields and, in run, casts them back to
 * the types that the branch for mode expects, so a caller must pass matching objects or the cast
 * throws. Mode 0 records a dismissed notice and hides its bar. Mode 1 starts the core service and
 * then finishes the broadcast's pending result. Mode 2 publishes a held cover and forwards a
 * normalized media snapshot to the bridge callback before running an optional completion, and the
 * default branch hands a cached lyric entry to an AppClickListener.
 */
package app.hud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.DispatchTask;
import cn.velmetra.service.BootReceiver;

import app.media.FlymeMediaBridge;
import app.media.FlymeMediaCallback;
import app.media.MediaInfo;

import app.picker.AppClickListener;

import app.lorbeto.CachedLyrics;
import app.lorbeto.AppLog;

/**
 * Runnable whose fields change meaning with mode. 0 dismisses a notice, 1 starts the core service
 * at boot, 2 pushes Flyme media info, and any other value delivers a cached LRCLIB lyric.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Only 0, 1 and 2 have their own branches; every other value falls through to the cached-lyric
     * branch.
     */
    public final int mode;
    /**
     * Read only by mode 2, where it is the bridge, and by the default branch, where it is the
     * listener; modes 0 and 1 ignore it.
     */
    public final Object host;
    public final Object arg;
    public final String text;
    public final Object payload;

    public ActionRunnable(Object host, Object arg, String text, Object payload, int mode) {
        this.mode = mode;
        this.host = host;
        this.arg = arg;
        this.text = text;
        this.payload = payload;
    }

    /**
     * Fills the same fields as above, but the parameter list takes text before arg. A call with
     * two Strings in those places resolves here, so HudImportClickListener's (holder, noticeHash,
     * noticeVersion, view, 0) sets text to the hash and arg to the version.
     */
    public ActionRunnable(Object host, String text, String arg, Object payload, int mode) {
        this.mode = mode;
        this.host = host;
        this.text = text;
        this.arg = arg;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
                // 公告"不再显示"：记录已关闭的公告并隐藏公告栏
                String noticeVersion = (String) arg;
                LinearLayout noticeView = (LinearLayout) payload;
                MainActivity.saveLastNotice(text, noticeVersion);
                // The hash is passed to saveLastNotice and also stored under its own config key,
                // both before the bar is hidden.
                ConfigManager.getInstance().setString("dismissed_notice_hash", text);
                noticeView.setVisibility(View.GONE);
                return;
            }
        case 1: {
                Context context = (Context) arg;
                String bootAction = text;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) payload;
                try {
                    BootReceiver.startCoreService(context, bootAction);
                    AppLog.info("BootReceiver", "[BOOT] VehicleCoreService started");
                } catch (Exception e) {
                    AppLog.error("BootReceiver", "[BOOT] Failed to start VehicleCoreService", e);
                } finally {
                    // Finishing in finally releases the pending result whether the start succeeds
                    // or throws.
                    pendingResult.finish();
                }
                return;
            }
        case 2: {
                FlymeMediaBridge bridge = (FlymeMediaBridge) host;
                MediaInfo info = (MediaInfo) arg;
                String reason = text;
                Runnable onDone = (Runnable) payload;
                // 先发布仍与当前播放匹配的待处理封面
                if (bridge.pendingCover != null) {
                    // The held cover is published only while something is playing and the held ids
                    // still match it; otherwise it stays pending for a later run.
                    MediaInfo current = bridge.mediaInfo;
                    if (current != null && current.playing && bridge.matchesCurrentMedia(bridge.pendingSongId,
                            bridge.pendingArtworkUri, bridge.pendingTitle, bridge.pendingArtist)) {
                        Bitmap cover = bridge.pendingCover;
                        String coverMediaId = bridge.pendingSongId;
                        String coverArtUri = bridge.pendingArtworkUri;
                        String coverTitle = bridge.pendingTitle;
                        String coverArtist = bridge.pendingArtist;
                        // The pending fields are copied to locals and cleared before updateCover,
                        // so the bridge holds no pending cover once it has been handed on.
                        bridge.pendingSongId = null;
                        bridge.pendingArtworkUri = null;
                        bridge.pendingTitle = null;
                        bridge.pendingArtist = null;
                        bridge.pendingCover = null;
                        bridge.updateCover(coverMediaId, coverArtUri, coverTitle, coverArtist, cover);
                    }
                }
                MediaInfo copy = null;
                MediaInfo normalized = FlymeMediaBridge.cloneInfo(info);
                if (normalized != null) {
                    // When playback is inactive, the clone loses position, duration and lyric and
                    // takes packageName from the original info.
                    if (!bridge.isPlaybackActive()) {
                        normalized.positionMs = 0L;
                        normalized.durationMs = 0L;
                        normalized.lyric = null;
                        normalized.packageName = info.packageName;
                    }
                    copy = normalized;
                }
                // The callback gets a further copy. Catching Throwable keeps a failing callback
                // from stopping the log, the cover dispatch and onDone below.
                MediaInfo snapshot = copy.copy();
                FlymeMediaCallback callback = bridge.callback;
                if (callback != null) {
                    try {
                        callback.onFlymeMediaInfo(snapshot);
                    } catch (Throwable e) {
                        AppLog.error("FlymeMediaBridge", "Flyme media callback failed", e);
                    }
                }
                AppLog.info("FlymeMediaBridge", reason + ": " + info);
                if (info != null && info.playing) {
                    // Uses the art of the incoming info, not the normalized clone, and schedules
                    // it through runWhenSourceActive under the APP_COVER_FLYME_CACHED tag.
                    Bitmap cover = info.art;
                    if (cover != null) {
                        String title = info.title;
                        String artist = info.artist;
                        bridge.runWhenSourceActive(new DispatchTask(bridge, "APP_COVER_FLYME_CACHED", cover, title, artist),
                                "APP_COVER_FLYME_CACHED");
                    }
                }
                // onDone is optional and runs last, after the callback and the cover scheduling.
                if (onDone != null) {
                    onDone.run();
                }
                return;
            }
        default: {
                AppClickListener listener = (AppClickListener) host;
                String second = (String) arg;
                // A cached LRCLIB hit: text is the artist, arg the title.
                CachedLyrics entry = (CachedLyrics) payload;
                listener.submitLyrics(text, second, entry.plainLyrics, entry.syncedLyrics);
                return;
            }
        }
    }
}
