// Stand-in for the phone's vendor telephony service ("phoneext"): the radio, location updates
// and ending a call, in the shape the handlers call (the platform ITelephony lost endCall and
// isRadioOn()).
package com.motorola.android.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephonyExt extends IInterface {
    boolean endCall() throws RemoteException;
    boolean isRadioOn() throws RemoteException;
    boolean setRadio(boolean on) throws RemoteException;
    void enableLocationUpdates() throws RemoteException;
    void disableLocationUpdates() throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements ITelephonyExt {
        public Stub() {
            attachInterface(this, ITelephonyExt.class.getCanonicalName());
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * For a remote binder this returns null, where an AIDL-generated Stub returns a proxy.
         */
        public static ITelephonyExt asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            return (ITelephonyExt) b.queryLocalInterface(ITelephonyExt.class.getCanonicalName());
        }
    }
}
