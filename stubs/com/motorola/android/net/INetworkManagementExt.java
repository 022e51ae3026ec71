// Stand-in for the phone's vendor network management service ("network_management_ext"):
// the pppd and NAT calls of the dial-up tracker, AIDL style.
package com.motorola.android.net;

import android.net.INetworkManagementEventObserver;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INetworkManagementExt extends IInterface {
    String[] listTtys() throws RemoteException;
    void attachPppd(String tty, String localAddr, String remoteAddr, String dns1Addr, String dns2Addr) throws RemoteException;
    void detachPppd(String tty) throws RemoteException;
    void configQueueLen(String iface) throws RemoteException;
    void setDunNat(String intIface, String extIface, String localAddr, String remoteAddr, String action) throws RemoteException;
    void enableNat(String intIface, String extIface) throws RemoteException;
    void disableNat(String intIface, String extIface) throws RemoteException;
    void setIpForwardingEnabled(boolean enable) throws RemoteException;
    void registerObserver(INetworkManagementEventObserver obs) throws RemoteException;
    void unregisterObserver(INetworkManagementEventObserver obs) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements INetworkManagementExt {
        public Stub() {
            attachInterface(this, INetworkManagementExt.class.getCanonicalName());
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * An AIDL-generated Stub wraps a binder without a local object in a proxy; this one
         * returns null for it, so only in-process implementations come back.
         */
        public static INetworkManagementExt asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            return (INetworkManagementExt) b.queryLocalInterface(INetworkManagementExt.class.getCanonicalName());
        }
    }
}
