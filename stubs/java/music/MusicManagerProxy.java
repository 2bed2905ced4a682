// Stand-in for the OLS SDK's IMusicManager proxy (not served here): wraps the remote binder.
package music;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class MusicManagerProxy implements MusicManager {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void setSource(String source) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(source);
            remote.transact(TRANSACTION_setSource, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
