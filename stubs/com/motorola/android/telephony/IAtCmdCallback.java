// Stand-in for the phone's vendor callback binder: the completions and network events that
// the services report to a handler registered through ITelephonyAtCmd.
package com.motorola.android.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IAtCmdCallback extends IInterface {
    void onComplete(int what, int operation, int result) throws RemoteException;
    void onNetworkStateChange() throws RemoteException;
    void onRegistrationStateComplete(String[] statLacCi) throws RemoteException;
    void onGPRSRegistrationStateComplete(String[] statLacCi) throws RemoteException;
    void onSIMIOComplete(int sw1, int sw2, byte[] resp) throws RemoteException;
    void onACCSIMComplete(byte[] resp) throws RemoteException;
    void onCallForwardResult(List<CallForwardInfo> infos) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact, so a transaction from another
     * process reaches no callback method.
     */
    public static abstract class Stub extends android.os.Binder implements IAtCmdCallback {
        public Stub() {
            attachInterface(this, IAtCmdCallback.class.getCanonicalName());
        }

        public IBinder asBinder() {
            return this;
        }

        public static IAtCmdCallback asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            return (IAtCmdCallback) b.queryLocalInterface(IAtCmdCallback.class.getCanonicalName());
        }
    }
}
