package com.autonavi.amapauto.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the AMap Auto JSON-protocol callback AIDL (com.autonavi.amapauto.aidl, not served
 * here): the interface a client registers to receive the map app's JSON packets, with the usual
 * generated Stub and Proxy so it works across a binder.
 */
public interface IJsonProtocolReceiveInterface extends IInterface {
    String DESCRIPTOR = "com.autonavi.amapauto.aidl.IJsonProtocolReceiveInterface";

    /** One JSON packet from the map app. */
    void received(String json) throws RemoteException;

    /** A packet that wants an answer; the answer may be null. */
    String receivedSync(String json) throws RemoteException;

    abstract class Stub extends Binder implements IJsonProtocolReceiveInterface {
        static final int TRANSACTION_received = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_receivedSync = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IJsonProtocolReceiveInterface asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IJsonProtocolReceiveInterface) return (IJsonProtocolReceiveInterface) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_received:
                    data.enforceInterface(DESCRIPTOR);
                    received(data.readString());
                    if (reply != null) reply.writeNoException();
                    return true;
                case TRANSACTION_receivedSync: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = receivedSync(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class Proxy implements IJsonProtocolReceiveInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void received(String json) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(json);
                    remote.transact(TRANSACTION_received, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String receivedSync(String json) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(json);
                    remote.transact(TRANSACTION_receivedSync, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
