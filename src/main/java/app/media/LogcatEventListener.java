/*
 * Turns logcat-detected music events into tasks posted to the Flyme bridge's handler. The bridge's
 * state therefore changes on that thread, and events are dropped while the bridge is stopped. The
 * long-press callback is ignored.
 */
package app.media;

import android.graphics.Bitmap;

import app.ui.TaskRunnable;

import cn.velmetra.managers.LogcatEventCatcherManager;

public final class LogcatEventListener implements LogcatEventCatcherManager.EventListener {
    public final FlymeMediaBridge bridge;

	public LogcatEventListener(FlymeMediaBridge fl) {
		this.bridge = fl;
	}

	@Override
	public final void onKeyCodeLongPressDetected(int i, String s) {}

	@Override
	public final void onQQMusicArtworkDownloaded(String u, Bitmap bk) {
        bridge.post(new androidx.emoji2.text.k_2(this, u, bk, 11));
    }

	@Override
	public final void onQQMusicLyricLine(String l) {
		bridge.post(new TaskRunnable(this, 13, l));
	}

	@Override
	public final void onQQMusicSongChanged(String songId, String title, String artist, String album, String artUrl) {
        bridge.post(new SongChangeTask(this, songId, title, artist, album, artUrl));
	}

	@Override
	public final void onQQMusicStateChanged(boolean playing) {
		// The play state goes through DispatchTask mode 0, which expects this listener as its
		// target.
		bridge.post(new DispatchTask(this, playing, 0));
	}
}
