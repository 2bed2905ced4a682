// Stand-in for the OneOS API SDK's IMediaCenter (not served here): the AIDL calls the app makes,
// plus transaction 20 (package name of an audio/app source) that MediaCenterManager sends raw.
package com.jallaza.lib.oneosapi.mediacenter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.jallaza.lib.oneosapi.mediacenter.listener.ISourceStateListener;

public interface IMediaCenter extends IInterface {
    String DESCRIPTOR = "com.jallaza.lib.oneosapi.mediacenter.IMediaCenter";
    int TRANSACTION_requestAudioSource = 1;
    int TRANSACTION_addSourceStateListener = 2;
    int TRANSACTION_getCurrentAppSource = 4;
    int TRANSACTION_getCurrentAudioSource = 5;
    int TRANSACTION_getAppPackageName = 20;

    void requestAudioSource(int audioSource, int appSource) throws RemoteException;

    void addSourceStateListener(ISourceStateListener listener) throws RemoteException;

    int getCurrentAppSource() throws RemoteException;

    int getCurrentAudioSource() throws RemoteException;

    String getAppPackageName(int audioSource, int appSource) throws RemoteException;

    abstract class Stub extends Binder implements IMediaCenter {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMediaCenter asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMediaCenter) {
                return (IMediaCenter) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_requestAudioSource:
                    data.enforceInterface(DESCRIPTOR);
                    requestAudioSource(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addSourceStateListener:
                    data.enforceInterface(DESCRIPTOR);
                    addSourceStateListener(ISourceStateListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getCurrentAppSource:
                    data.enforceInterface(DESCRIPTOR);
                    int app = getCurrentAppSource();
                    reply.writeNoException();
                    reply.writeInt(app);
                    return true;
                case TRANSACTION_getCurrentAudioSource:
                    data.enforceInterface(DESCRIPTOR);
                    int audio = getCurrentAudioSource();
                    reply.writeNoException();
                    reply.writeInt(audio);
                    return true;
                case TRANSACTION_getAppPackageName:
                    data.enforceInterface(DESCRIPTOR);
                    String pkg = getAppPackageName(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeString(pkg);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class Proxy implements IMediaCenter {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel call(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object a : args) {
                        if (a instanceof Integer) {
                            data.writeInt((Integer) a);
                        } else {
                            data.writeStrongBinder(a != null ? ((IInterface) a).asBinder() : null);
                        }
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void requestAudioSource(int audioSource, int appSource) throws RemoteException {
                call(TRANSACTION_requestAudioSource, audioSource, appSource).recycle();
            }

            @Override
            public void addSourceStateListener(ISourceStateListener listener) throws RemoteException {
                call(TRANSACTION_addSourceStateListener, listener).recycle();
            }

            @Override
            public int getCurrentAppSource() throws RemoteException {
                Parcel reply = call(TRANSACTION_getCurrentAppSource);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int getCurrentAudioSource() throws RemoteException {
                Parcel reply = call(TRANSACTION_getCurrentAudioSource);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getAppPackageName(int audioSource, int appSource) throws RemoteException {
                Parcel reply = call(TRANSACTION_getAppPackageName, audioSource, appSource);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
