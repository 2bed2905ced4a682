/*
 * Forwards playback-state and metadata changes to the listener, which re-extracts media from its
 * own activeController field and not from the callback arguments. When the session is destroyed,
 * it unregisters the active controller first and then clears the stored media state.
 */
package app.media;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import cn.velmetra.service.MediaNotificationListener;

/** 当前活跃媒体控制器的元数据/播放状态回调 */
public final class ControllerCallback extends MediaController.Callback {

    public final MediaNotificationListener mListener;
    public ControllerCallback(MediaNotificationListener listener) { mListener = listener; }

    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
        // The state argument is unused, and nothing is extracted while no controller is active.
        MediaController controller = mListener.activeController;
        if (controller != null) {
            mListener.extractMediaSafely(controller, false, "MediaControllerCallback#onPlaybackStateChanged");
        }
    }

    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
        MediaController controller = mListener.activeController;
        if (controller != null) {
            mListener.extractMediaSafely(controller, false, "MediaControllerCallback#onMetadataChanged");
        }
    }

    @Override
    public void onSessionDestroyed() {
        super.onSessionDestroyed();
        mListener.unregisterActiveController();
        mListener.clearMediaState();
    }
}
