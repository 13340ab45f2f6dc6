package ru.obvonex.drivers10.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the interface of the fiscal register driver's service (a device that can't be had
 * here): the service runs the JSON tasks that the app sends and answers them in JSON.
 */
public interface IFptrService extends IInterface {

    /**
     * Runs a JSON task
     *
     * @param json Task
     * @return Answer in JSON, or null when the register reports an error
     */
    String processJson(String json) throws RemoteException;

    /**
     * Code of the last error, 0 when there was none
     */
    int errorCode() throws RemoteException;

    /**
     * Description of the last error
     */
    String errorDescription() throws RemoteException;

    /**
     * Service side of the interface, in the service's own process
     */
    abstract class Stub extends Binder implements IFptrService {

        private static final String DESCRIPTOR = "ru.obvonex.drivers10.service.IFptrService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface of a bound service's binder, or null when the binder doesn't serve it
         */
        public static IFptrService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder of another process has no local interface, so this stub gives null, unlike
            // AIDL's generated asInterface, which wraps it in a proxy.
            return local instanceof IFptrService ? (IFptrService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
