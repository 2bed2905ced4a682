package com.autonavi.amapauto.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the AMap Auto JSON-protocol service AIDL (com.autonavi.amapauto.aidl, not served
 * here): clients register a receiver under their name and get the map app's packets through it;
 * requests are JSON strings answered with JSON strings.
 */
public interface IJsonProtocolInterface extends IInterface {
    String DESCRIPTOR = "com.autonavi.amapauto.aidl.IJsonProtocolInterface";

    /** Sends a JSON request and returns the answer, or null. */
    String request(String json) throws RemoteException;

    /** Registers a receiver under the client's name; a later call with the same name replaces it. */
    void registerReceive(String clientName, IJsonProtocolReceiveInterface receiver) throws RemoteException;

    void unregisterCallback(String clientName, IJsonProtocolReceiveInterface receiver) throws RemoteException;

    abstract class Stub extends Binder implements IJsonProtocolInterface {
        static final int TRANSACTION_request = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerReceive = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IJsonProtocolInterface asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IJsonProtocolInterface) return (IJsonProtocolInterface) local;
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
                case TRANSACTION_request: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = request(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_registerReceive: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    registerReceive(name, IJsonProtocolReceiveInterface.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    unregisterCallback(name, IJsonProtocolReceiveInterface.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class Proxy implements IJsonProtocolInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String request(String json) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(json);
                    remote.transact(TRANSACTION_request, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerReceive(String clientName, IJsonProtocolReceiveInterface receiver) throws RemoteException {
                transactReceiver(TRANSACTION_registerReceive, clientName, receiver);
            }

            @Override
            public void unregisterCallback(String clientName, IJsonProtocolReceiveInterface receiver) throws RemoteException {
                transactReceiver(TRANSACTION_unregisterCallback, clientName, receiver);
            }

            private void transactReceiver(int code, String clientName, IJsonProtocolReceiveInterface receiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(clientName);
                    data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
