// Stand-in for the phone's vendor SIM card service ("simcard"): SIM state, PIN entry and
// change, and SIM file and APDU access; results come through IAtCmdCallback.
package com.motorola.android.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISimCardService extends IInterface {
    String getSimStatus() throws RemoteException;
    int supplyPIN(int what, String pin, String newPin) throws RemoteException;
    void changePIN(int what, String oldPin, String newPin) throws RemoteException;
    void simIO(int command, int fileId, String path, int p1, int p2, int p3, byte[] data, String pin2) throws RemoteException;
    void AtcAccessGenericSIM(int length, byte[] command) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements ISimCardService {
        public Stub() {
            attachInterface(this, ISimCardService.class.getCanonicalName());
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * A binder from another process gives null here, whereas an AIDL-generated Stub wraps it
         * in a proxy.
         */
        public static ISimCardService asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            return (ISimCardService) b.queryLocalInterface(ISimCardService.class.getCanonicalName());
        }
    }
}
