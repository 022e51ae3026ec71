// Stand-in for the phone's vendor network query callback binder: the operator list found by
// INetworkQueryService.startNetworkQuery (status 0 = ok).
package com.motorola.android.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface INetworkQueryServiceCallback extends IInterface {
    void onQueryComplete(List<NetworkInfoExt> networks, int status) throws RemoteException;

    /**
     * There is no onTransact here, unlike an AIDL-generated Stub, so only in-process calls reach
     * onQueryComplete.
     */
    public static abstract class Stub extends android.os.Binder implements INetworkQueryServiceCallback {
        public Stub() {
            attachInterface(this, INetworkQueryServiceCallback.class.getCanonicalName());
        }

        public IBinder asBinder() {
            return this;
        }

        public static INetworkQueryServiceCallback asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            return (INetworkQueryServiceCallback) b.queryLocalInterface(INetworkQueryServiceCallback.class.getCanonicalName());
        }
    }
}
