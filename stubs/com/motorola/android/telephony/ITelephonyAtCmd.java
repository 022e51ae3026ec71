// Stand-in for the phone's vendor AT-command service ("atcmd"): the handlers register
// their callbacks here, and every completion of the other services comes back through them.
package com.motorola.android.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephonyAtCmd extends IInterface {
    void registerCallback(int type, IAtCmdCallback cb) throws RemoteException;
    void unRegisterCallback(IAtCmdCallback cb) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements ITelephonyAtCmd {
        public Stub() {
            attachInterface(this, ITelephonyAtCmd.class.getCanonicalName());
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Gives null rather than an AIDL-generated proxy when the binder holds no local object.
         */
        public static ITelephonyAtCmd asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            return (ITelephonyAtCmd) b.queryLocalInterface(ITelephonyAtCmd.class.getCanonicalName());
        }
    }
}
