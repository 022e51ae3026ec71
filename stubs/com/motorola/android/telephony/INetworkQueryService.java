// Stand-in for the phone's vendor network query service ("networkquery"): the search for
// available operators, answered through INetworkQueryServiceCallback.
package com.motorola.android.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INetworkQueryService extends IInterface {
    void startNetworkQuery(INetworkQueryServiceCallback cb) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements INetworkQueryService {
        public Stub() {
            attachInterface(this, INetworkQueryService.class.getCanonicalName());
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Gives null for a remote binder, where an AIDL-generated Stub gives a proxy.
         */
        public static INetworkQueryService asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            return (INetworkQueryService) b.queryLocalInterface(INetworkQueryService.class.getCanonicalName());
        }
    }
}
