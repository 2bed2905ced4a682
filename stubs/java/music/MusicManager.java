// Stand-in for the online-music (OLS) service's IMusicManager (com.jallaza.online.service, not
// served here): transaction 1 sets the source name the cluster shows.
package music;

import android.os.IInterface;
import android.os.RemoteException;

public interface MusicManager extends IInterface {
    String DESCRIPTOR = "com.jallaza.online.music.IMusicManager";
    int TRANSACTION_setSource = 1;

    void setSource(String source) throws RemoteException;
}
