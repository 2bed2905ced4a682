/*
 * Hands each active-session change from the media session manager straight to the listener's
 * handleActiveSessions, with the list unfiltered and on whatever thread the manager uses for
 * delivery.
 */
package app.media;

import android.media.session.MediaController;
import android.media.session.MediaSessionManager;

import cn.velmetra.service.MediaNotificationListener;

import java.util.List;

public final class SessionsChangedListener implements MediaSessionManager.OnActiveSessionsChangedListener {

    public final MediaNotificationListener mListener;
    public SessionsChangedListener(MediaNotificationListener listener) { mListener = listener; }

    @Override
    public void onActiveSessionsChanged(List<MediaController> controllers) {
        mListener.handleActiveSessions(controllers);
    }
}
