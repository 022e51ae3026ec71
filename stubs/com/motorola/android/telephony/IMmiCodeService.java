// Stand-in for the phone's vendor MMI-code service ("mmicode"): supplementary-service strings,
// here the 22.030 in-call strings of +CHLD, AIDL style.
package com.motorola.android.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMmiCodeService extends IInterface {
    /**
     * Sends an SS string ("0", "1", "1x", "2", "2x", "3", "4"); 0 when accepted. The outcome
     * arrives later through the AT command callbacks (onComplete).
     */
    int sendSS(String ss) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements IMmiCodeService {
        public Stub() {
            attachInterface(this, IMmiCodeService.class.getCanonicalName());
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * An AIDL-generated Stub would return a proxy for a remote binder; this one returns null.
         */
        public static IMmiCodeService asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            return (IMmiCodeService) b.queryLocalInterface(IMmiCodeService.class.getCanonicalName());
        }
    }
}
