package ecarx.car;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the ECARX car service binder interface ecarx.car.IECarXCar (the car SDK, not served
 * here). The service is registered with the service manager as "ecarx.car"; the app only hands it
 * to ECarXCar.createCar, so it has no calls of its own.
 */
public interface IECarXCar extends IInterface {
    String SERVICE_NAME = "ecarx.car";

    class Stub extends Binder implements IECarXCar {
        public static final String DESCRIPTOR = "ecarx.car.IECarXCar";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IECarXCar asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IECarXCar) {
                return (IECarXCar) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    final class Proxy implements IECarXCar {
        public final IBinder remote;

        public Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }
    }
}
