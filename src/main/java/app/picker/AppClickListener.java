/*
 * Handles app-list clicks, with three untyped fields whose meaning depends on the method called.
 * For onAppClick they are a one-element boolean pick flag, an AppPickListener and the Dialog. For
 * submitLyrics they are an LrclibLyricProvider, a LyricRequest and the TrackMetadata.
 */
package app.picker;

import android.app.Dialog;

import app.hud.settings.AppPickCallback;
import app.lyric.LrclibLyricProvider;
import app.lyric.LyricRequest;
import app.lyric.LyricResult;
import app.lyric.TrackMetadata;

import cn.velmetra.managers.AppLaunchManager;
import cn.velmetra.view.AppListAdapter;

public final class AppClickListener implements AppListAdapter.OnAppClickListener {
    public final Object selectedFlag;
    public final Object listener;
    public final Object dialog;

    public AppClickListener(Object selectedFlag, Object listener, Object dialog) {
        this.selectedFlag = selectedFlag;
        this.listener = listener;
        this.dialog = dialog;
    }

    /**
     * Wraps the text in a LyricResult tagged "lrclib" for the track's package name and passes it
     * to the request together with the metadata. Nothing is sent when no request was given.
     */
    public final void submitLyrics(String title, String artist, String lyrics, String translation) {
        LrclibLyricProvider provider = ((LrclibLyricProvider) this.selectedFlag);
        LyricRequest listener = ((LyricRequest) this.listener);
        TrackMetadata trackMetadata = ((TrackMetadata) this.dialog);
        provider.getClass();
        if (listener != null) {
            listener.onResult(trackMetadata, new LyricResult(trackMetadata.packageName, artist, title, "lrclib", lyrics, translation, false));
        }
    }

    @Override
    public final void onAppClick(AppLaunchManager.AppInfo appInfo) {
        boolean[] picked = (boolean[]) this.selectedFlag;
        AppPickListener listener = (AppPickListener) this.listener;
        Dialog dialog = (Dialog) this.dialog;
        try {
            // The flag is set before dismissal because the dialog's dismiss handler shares this
            // array and reports no pick only while it is still false.
            picked[0] = true;
            if (listener != null) {
                ((AppPickCallback) listener).onAppPicked(appInfo);
            }
        } finally {
            // Dismissal sits in finally, so the dialog closes even if the callback throws.
            dialog.dismiss();
        }
    }
}
