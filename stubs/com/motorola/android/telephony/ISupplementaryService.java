// Stand-in for the phone's vendor supplementary service ("supplementary"): facility locks,
// line identification, call waiting and call forwarding; each request completes through
// IAtCmdCallback.onComplete (or onCallForwardResult).
package com.motorola.android.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISupplementaryService extends IInterface {
    void setFacilityLock(String facility, boolean lock, String password, int serviceClass) throws RemoteException;
    void queryFacilityLock(String facility, String password, int serviceClass) throws RemoteException;
    void changeFacilityLockPIN(String facility, String oldPassword, String newPassword) throws RemoteException;
    int queryLineIdentification(int what) throws RemoteException;
    void setLineIdentification(int what, int n) throws RemoteException;
    void queryCallWaiting() throws RemoteException;
    void setCallWaiting(boolean enable) throws RemoteException;
    void queryCallForward(int reason) throws RemoteException;
    void setCallForward(int action, CallForwardInfo info) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has neither onTransact nor a proxy, so its methods
     * are reachable only through an object in the same process.
     */
    public static abstract class Stub extends android.os.Binder implements ISupplementaryService {
        public Stub() {
            attachInterface(this, ISupplementaryService.class.getCanonicalName());
        }

        public IBinder asBinder() {
            return this;
        }

        public static ISupplementaryService asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            return (ISupplementaryService) b.queryLocalInterface(ISupplementaryService.class.getCanonicalName());
        }
    }
}
