// Stand-in for OneOS's media center (not served here): keeps the current audio/app source and the
// package behind each source, grants source requests and tells the registered listeners.
package com.jallaza.service.oneosapi;

import android.os.RemoteException;

import com.jallaza.lib.oneosapi.mediacenter.IMediaCenter;
import com.jallaza.lib.oneosapi.mediacenter.constant.MediaCenterConstant;
import com.jallaza.lib.oneosapi.mediacenter.listener.ISourceStateListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaCenterHost extends IMediaCenter.Stub {
    public final CopyOnWriteArrayList<ISourceStateListener> listeners = new CopyOnWriteArrayList<>();
    public final Map<Integer, String> appPackages = new HashMap<>();
    public volatile int audioSource = -1;
    public volatile int appSource = -1;

    public MediaCenterHost() {
        appPackages.put(MediaCenterConstant.AppSource.FLYME_MUSIC.ordinal(), "com.flyme.auto.music");
        appPackages.put(MediaCenterConstant.AppSource.FANDENG.ordinal(), "io.dushu.car");
        appPackages.put(MediaCenterConstant.AppSource.KUGOU.ordinal(), "com.kugou.android.auto");
        appPackages.put(MediaCenterConstant.AppSource.QQ_MUSIC.ordinal(), "com.tencent.qqmusiccar");
        appPackages.put(MediaCenterConstant.AppSource.BT_MUSIC.ordinal(), "com.android.bluetooth");
    }

    /** Makes (audioSource, appSource) current, naming its package, and tells the listeners. */
    public void setSource(int audioSource, int appSource, String packageName) {
        if (packageName != null) {
            appPackages.put(appSource, packageName);
        }
        this.audioSource = audioSource;
        this.appSource = appSource;
        for (ISourceStateListener listener : listeners) {
            try {
                listener.onSourceChanged(audioSource, appSource);
            } catch (RemoteException | RuntimeException e) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public void requestAudioSource(int audioSource, int appSource) {
        setSource(audioSource, appSource, null);
    }

    @Override
    public void addSourceStateListener(ISourceStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public int getCurrentAppSource() {
        return appSource;
    }

    @Override
    public int getCurrentAudioSource() {
        return audioSource;
    }

    @Override
    public String getAppPackageName(int audioSource, int appSource) {
        String pkg = appPackages.get(appSource);
        return pkg != null ? pkg : "";
    }
}
