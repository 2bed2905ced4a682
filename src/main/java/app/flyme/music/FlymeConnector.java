/*
 * Owns the client side of a binder link to a music app's manager service and forwards the track
 * data it reports to a media bridge. bindMusicService tries three intents in turn, and
 * ConnectorServiceConnection and ConnectorDeathRecipient then update binder and the connected
 * flag. Remote JSON arrives through the MusicCallbackStub instances and is parsed into one shared
 * MediaInfo by onMediaJson or onStateJson. pushMediaInfo then posts a copy to the bridge. All
 * delayed work goes through a handler on the main looper.
 */
package app.flyme.music;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import app.lorbeto.AppLog;
import app.media.FlymeMediaBridge;
import app.ui.ActivityHolder;
import app.ui.TaskRunnable;

public final class FlymeConnector {

    /**
     * Bound to the main looper, so delayed tasks run on the UI thread whichever thread a binder
     * callback arrives on.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Context context;
    public final String packageName;
    public final MediaInfo mediaInfo = new MediaInfo();

    /**
     * Live remote binder; null before a connection and after death or disconnect.
     */
    public IBinder binder;
    /**
     * When null, pushMediaInfo and the disconnect post are skipped, and log writes only one entry.
     */
    public ActivityHolder bridge;
    public boolean bound;
    /**
     * Set when a delayed task is queued after a failed bind or a binder death, so no further task
     * is posted while it stays true.
     */
    public boolean retryScheduled;

    public final ConnectorServiceConnection serviceConnection = new ConnectorServiceConnection(this);
    public final ConnectorDeathRecipient deathRecipient = new ConnectorDeathRecipient(this);
    /**
     * registerCallbacks hands the first two to the remote, while the service connection registers
     * dataCallback separately with transaction 2.
     */
    public final MusicCallbackStub mediaCallback = new MusicCallbackStub(this, 0);
    public final MusicCallbackStub playStateCallback = new MusicCallbackStub(this, 1);
    public final MusicCallbackStub dataCallback = new MusicCallbackStub(this, 2);

    public FlymeConnector(Context context) {
        this.context = context.getApplicationContext();
        this.packageName = this.context.getPackageName();
    }

    public void pushMediaInfo() {
        String title = mediaInfo.title;
        // An untitled track is never pushed; for example, a state update that arrives before any
        // song info only changes the shared MediaInfo.
        if (title == null || title.trim().isEmpty() || bridge == null) {
            return;
        }

        // Hand a copy to the bridge so later updates don't mutate what it posts
        MediaInfo snapshot = new MediaInfo();
        snapshot.title = mediaInfo.title;
        snapshot.artist = mediaInfo.artist;
        snapshot.album = mediaInfo.album;
        snapshot.albumPic = mediaInfo.albumPic;
        snapshot.songId = mediaInfo.songId;
        snapshot.duration = mediaInfo.duration;
        snapshot.position = mediaInfo.position;
        snapshot.playing = mediaInfo.playing;
        snapshot.extras.putAll(mediaInfo.extras);
        ((FlymeMediaBridge) bridge.target).post(new TaskRunnable(bridge, 14, snapshot));
    }

    public void onMediaJson(String json) {
        // Blank payloads are dropped, and parse errors are logged instead of being thrown back
        // into the binder call.
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        try {
            mediaInfo.parseSongInfo(json);
            pushMediaInfo();
        } catch (Throwable error) {
            log("media json parse failed: " + error.getMessage());
        }
    }

    public void onStateJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        try {
            mediaInfo.parseState(json);
            pushMediaInfo();
        } catch (Throwable error) {
            log("state json parse failed: " + error.getMessage());
        }
    }

    public void log(String message) {
        AppLog.debug("FlymeMusicConnector", message);
        if (bridge != null) {
            AppLog.debug("FlymeMediaBridge", "[FlymeConnector] " + message);
        }
    }

    public void setConnected(boolean connected) {
        // Only real transitions act, so repeated connect or disconnect reports give one log line
        // and at most one disconnect post.
        if (bound == connected) {
            return;
        }
        bound = connected;
        if (bridge != null) {
            AppLog.info("FlymeMediaBridge", "Flyme connector connected=" + connected);
            if (!connected) {
                ((FlymeMediaBridge) bridge.target).post(new androidx.activity.d_2(13, bridge));
            }
        }
    }

    public boolean tryBind(Intent intent, String label) {
        try {
            // BIND_AUTO_CREATE starts the remote service if needed; an exception from bindService
            // is logged and reported as false.
            boolean ok = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            log("bindService(" + label + ")=" + ok);
            return ok;
        } catch (Throwable error) {
            log("bindService(" + label + ") failed: " + error.getMessage());
            return false;
        }
    }

    public void bindMusicService() {
        // Attempts stop at the first intent bindService accepts: first the explicit component,
        // then the component's name as an action, then the interface name as an action, each
        // limited to the music package.
        if (bound) {
            return;
        }
        if (tryBind(new Intent().setClassName("com.flyme.auto.music", "com.flyme.auto.music.bussinesscenter.service.OpenManagerService"),
                "setClassName")) {
            return;
        }
        if (tryBind(new Intent().setAction("com.flyme.auto.music.bussinesscenter.service.OpenManagerService")
                        .setPackage("com.flyme.auto.music"),
                "action=className")) {
            return;
        }
        if (tryBind(new Intent().setAction("com.flyme.auto.music.opensdk.IMusicManager")
                        .setPackage("com.flyme.auto.music"),
                "action=IMusicManager")) {
            return;
        }
        // Reached only when all three binds returned false or threw.
        log("all bind attempts failed, retry later");
        if (!retryScheduled) {
            retryScheduled = true;
            handler.postDelayed(new androidx.activity.d_2(8, this), 3000L);
        }
    }

    // Transaction 4 invokes a named method on the music manager with a callback binder
    public void callRemote(IBinder binder, String methodName, MusicCallbackStub callback) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.flyme.auto.music.opensdk.IMusicManager");
            data.writeString(packageName);
            data.writeString(methodName);
            data.writeString("");
            data.writeStrongBinder(callback);
            boolean ok = binder.transact(4, data, reply, 0);
            if (ok) {
                // A remote exception surfaces here and is caught and logged like a local one, so
                // failures never reach the caller.
                reply.readException();
            }
            log("call " + methodName + "=" + ok);
        } catch (Throwable error) {
            log("call " + methodName + " failed: " + error.getMessage());
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    public void registerCallbacks(IBinder binder) {
        // getCurrentProgress reuses playStateCallback, so progress replies are parsed by
        // onStateJson just like play state.
        callRemote(binder, "getCurrentMedia", mediaCallback);
        callRemote(binder, "getCurrentPlayState", playStateCallback);
        callRemote(binder, "getCurrentProgress", playStateCallback);
    }

}
