// Stand-in for the OneOS API SDK's ISourceStateListener (not served here): the callback the media
// center calls when the audio/app source changes.
package com.jallaza.lib.oneosapi.mediacenter.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISourceStateListener extends IInterface {
    String DESCRIPTOR = "com.jallaza.lib.oneosapi.mediacenter.listener.ISourceStateListener";
    int TRANSACTION_onSourceChanged = 1;
    int TRANSACTION_onWeCarFlowTabChanged = 2;
    int TRANSACTION_onPsdBtStateChanged = 3;

    void onSourceChanged(int audioSource, int appSource) throws RemoteException;

    void onWeCarFlowTabChanged(int tab, int action) throws RemoteException;

    void onPsdBtStateChanged(boolean connected) throws RemoteException;

    abstract class Stub extends Binder implements ISourceStateListener {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISourceStateListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISourceStateListener) {
                return (ISourceStateListener) local;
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
                case TRANSACTION_onSourceChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onSourceChanged(data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_onWeCarFlowTabChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onWeCarFlowTabChanged(data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_onPsdBtStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onPsdBtStateChanged(data.readInt() != 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class Proxy implements ISourceStateListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void send(int code, int a, int b) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(a);
                    data.writeInt(b);
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onSourceChanged(int audioSource, int appSource) throws RemoteException {
                send(TRANSACTION_onSourceChanged, audioSource, appSource);
            }

            @Override
            public void onWeCarFlowTabChanged(int tab, int action) throws RemoteException {
                send(TRANSACTION_onWeCarFlowTabChanged, tab, action);
            }

            @Override
            public void onPsdBtStateChanged(boolean connected) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(connected ? 1 : 0);
                    remote.transact(TRANSACTION_onPsdBtStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
