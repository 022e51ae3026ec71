// Stand-in for the phone's vendor SMS extension service ("smsext"): the SMS transport mode
// of +CGSMS.
package com.motorola.android.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISmsExtService extends IInterface {
    int setTransportMode(int mode) throws RemoteException;
    int getTransportMode() throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements ISmsExtService {
        public Stub() {
            attachInterface(this, ISmsExtService.class.getCanonicalName());
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Null for a remote binder, unlike an AIDL-generated Stub's proxy.
         */
        public static ISmsExtService asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            return (ISmsExtService) b.queryLocalInterface(ISmsExtService.class.getCanonicalName());
        }
    }
}
