// Stand-in for the phone's vendor network service ("networkext"): operator selection and the
// raw registration state; results come through IAtCmdCallback.
package com.motorola.android.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INetworkService extends IInterface {
    void selectNetwork(boolean auto, NetworkInfoExt network) throws RemoteException;
    void getRawNetworkRegistrationState() throws RemoteException;
    void getRawGPRSRegistrationState() throws RemoteException;
    void queryNetworkRac() throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements INetworkService {
        public Stub() {
            attachInterface(this, INetworkService.class.getCanonicalName());
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns null for a binder with no local object, where an AIDL-generated Stub returns a
         * proxy.
         */
        public static INetworkService asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            return (INetworkService) b.queryLocalInterface(INetworkService.class.getCanonicalName());
        }
    }
}
