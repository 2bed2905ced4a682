/*
 * Wraps a media center binder service for callers: the constructor turns an IBinder into an
 * IMediaCenter proxy, and each service call reads the current proxy into a local, returns a
 * fallback (-1, "", false or nothing) when it is null, and swallows or logs RemoteException. The
 * package-name lookup skips the generated interface and sends a raw binder transaction carrying
 * the audio and app source ints. setService can replace the proxy at any time, so later calls use
 * whichever proxy was set last.
 */
package com.jallaza.lib.oneosapi.mediacenter;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.jallaza.lib.oneosapi.mediacenter.constant.MediaCenterConstant;
import com.jallaza.lib.oneosapi.mediacenter.listener.ISourceStateListener;
import com.jallaza.lib.oneosapi.mediacenter.manager.OnlineMusicManager;

import app.lorbeto.AppLog;

/**
 * 多媒体管理
 */
public class MediaCenterManager {
    private static final String TAG = "MediaCenterManager";
    /**
     * Written as the interface token at the start of the raw transaction, so it must equal the
     * descriptor the remote side expects.
     */
    private static final String IMEDIA_CENTER_DESCRIPTOR = "com.jallaza.lib.oneosapi.mediacenter.IMediaCenter";
    /**
     * Binder transaction code for looking up the package name of an audio/app source.
     */
    private static final int TRANSACTION_GET_APP_PACKAGE_NAME = 20;
    private final Context mContext;
    private final OnlineMusicManager mOnlineMusicManager;
    /**
     * Not final because setService replaces it; methods copy it to a local so a replacement
     * between the null check and the call cannot cause a NullPointerException.
     */
    private IMediaCenter mService;

    /**
     * 请求audio的输出
     *
     * @param audioSource 音频源
     * @param appSource   应用来源
     */
    public void requestAudioSource(MediaCenterConstant.AudioSource audioSource,
                                   MediaCenterConstant.AppSource appSource) {
        final IMediaCenter service = mService;
        if (service == null) {
            return;
        }
        try {
            // Enum ordinals are the wire values, so reordering the constants in AudioSource or
            // AppSource changes what the service receives.
            service.requestAudioSource(audioSource.ordinal(), appSource.ordinal());
        } catch (RemoteException e) {
            // do nothing
        }
    }

    public void requestAudioSource(MediaCenterConstant.AudioSource audioSource) {
        this.requestAudioSource(audioSource, MediaCenterConstant.AppSource.UNKNOWN);
    }

    public MediaCenterManager(Context context, IBinder binder) {
        // Keeps the application context rather than the passed one.
        this.mContext = context.getApplicationContext();
        this.mService = IMediaCenter.Stub.asInterface(binder);
        // Created last so the manager it receives already has its context and service set.
        this.mOnlineMusicManager = new OnlineMusicManager(this);
    }

    /**
     * 添加音频源的状态变化回调
     */
    public boolean addSourceStateListener(ISourceStateListener listener) {
        final IMediaCenter service = mService;
        if (service == null) {
            AppLog.warn(TAG, "addSourceStateListener skipped: service=null");
            return false;
        }
        if (listener == null) {
            AppLog.warn(TAG, "addSourceStateListener skipped: listener=null");
            return false;
        }
        // Returns true only when the remote call finished without a RemoteException.
        try {
            service.addSourceStateListener(listener);
            return true;
        } catch (RemoteException e) {
            AppLog.error(TAG, "addSourceStateListener failed", e);
        }
        return false;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 获取当前的应用源
     */
    public int getCurrentAppSource() {
        final IMediaCenter service = mService;
        if (service == null) {
            // -1 signals both a missing service and a failed call; getCurrentSourcePackageName
            // relies on it being negative.
            return -1;
        }
        try {
            return service.getCurrentAppSource();
        } catch (RemoteException e) {
            //ignore
        }
        return -1;
    }

    /**
     * 获取当前的音频源
     */
    public int getCurrentAudioSource() {
        final IMediaCenter service = mService;
        if (service == null) {
            return -1;
        }
        try {
            return service.getCurrentAudioSource();
        } catch (RemoteException e) {
            //ignore
        }
        return -1;
    }

    /**
     * 当前的音源的App
     */
    public String getCurrentSourcePackageName() {
        final int audioSource = getCurrentAudioSource();
        final int appSource = getCurrentAppSource();
        AppLog.debug(TAG, "getCurrentSourcePackageName: audioSource=" + audioSource + ", appSource=" + appSource);
        // For example, audioSource 2 with appSource -1 returns "" without any transaction.
        if (audioSource < 0 || appSource < 0) {
            return "";
        }
        return getAppPackageNameByTransact(audioSource, appSource);
    }

    /**
     * 获取在线音乐管理其
     */
    public OnlineMusicManager getOnlineMusicManager() {
        return mOnlineMusicManager;
    }

    public String getPackageNameForSource(int audioSource, int appSource) {
        return getAppPackageNameByTransact(audioSource, appSource);
    }

    private String getAppPackageNameByTransact(int audioSource, int appSource) {
        final IMediaCenter service = mService;
        if (service == null) {
            AppLog.warn(TAG, "getAppPackageNameByTransact skipped: service=null");
            return "";
        }
        final IBinder binder = service.asBinder();
        if (binder == null) {
            AppLog.warn(TAG, "getAppPackageNameByTransact skipped: binder=null");
            return "";
        }

        // Both parcels come from a pool; the finally block recycles them on every path, including
        // the early return when the call is not handled.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String packageName = "";
        try {
            data.writeInterfaceToken(IMEDIA_CENTER_DESCRIPTOR);
            data.writeInt(audioSource);
            data.writeInt(appSource);
            // Flags 0 makes a blocking call that waits for the reply; false means the binder did
            // not handle the code.
            final boolean transacted = binder.transact(TRANSACTION_GET_APP_PACKAGE_NAME, data, reply, 0);
            if (!transacted) {
                AppLog.warn(TAG, "getAppPackageNameByTransact not handled: audioSource=" + audioSource + ", appSource=" + appSource);
                return "";
            }
            // Rethrows any exception the remote side wrote into the reply, which the catch below
            // turns into an empty result.
            reply.readException();
            String result = reply.readString();
            // A null string in the reply becomes "", so callers never receive null.
            packageName = result != null ? result : "";
        } catch (Throwable e) {
            AppLog.error(TAG, "getAppPackageNameByTransact failed: audioSource=" + audioSource + ", appSource=" + appSource, e);
        } finally {
            reply.recycle();
            data.recycle();
        }

        return packageName;
    }

    public void setService(IBinder service) {
        // A null binder yields a null proxy, so later calls take their fallback paths.
        this.mService = IMediaCenter.Stub.asInterface(service);
    }
}
