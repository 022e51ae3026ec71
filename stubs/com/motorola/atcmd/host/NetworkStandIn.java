/*
 * Stand-in for the network side of dial-up on the phone: the network management service
 * ("network_management_ext": ttys, pppd, NAT, interface observers) and the mobile DUN connection
 * (answered to ConnectivityManager through ShadowDunConnectivityManager). The user brings the DUN
 * link up or down with "dun up" / "dun down".
 */
package com.motorola.atcmd.host;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.INetworkManagementEventObserver;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.os.SystemProperties;

import com.motorola.android.net.INetworkManagementExt;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkStandIn extends INetworkManagementExt.Stub implements Host.Events {
    private static final String UPSTREAM_IFACE = "rmnet0";
    private static final String PPP_IFACE = "ppp0";

    static NetworkStandIn sInstance;

    /** The modem's tty as listTtys names it: its device path without "/dev/". */
    private volatile String mTty = "ttyGS0";
    /** What pppd was attached with (tty, local, remote, dns1, dns2); null while detached. */
    public volatile String[] mPppd = null;
    /** The NAT set up, e.g. "ppp0 rmnet0"; null while none. */
    public volatile String mNat = null;
    public volatile boolean mIpForwarding = false;
    private volatile boolean mDunUp = false;
    private final List<INetworkManagementEventObserver> mObservers =
            new CopyOnWriteArrayList<INetworkManagementEventObserver>();

    public static NetworkStandIn install() {
        sInstance = new NetworkStandIn();
        ShadowServiceManager.addBinderService("network_management_ext", INetworkManagementExt.class, sInstance);
        return sInstance;
    }

    /** The device path the modem runs on. */
    public void setDevicePath(String path) {
        mTty = path.startsWith("/dev/") ? path.substring("/dev/".length()) : path;
    }

    public boolean command(String[] words) {
        if (words.length != 2 || !words[0].equals("dun")
                || !(words[1].equals("up") || words[1].equals("down"))) {
            return false;
        }
        setDunLink(words[1].equals("up"));
        return true;
    }

    private void setDunLink(boolean up) {
        mDunUp = up;
        if (up) {
            SystemProperties.set("net." + UPSTREAM_IFACE + ".dns1", "10.64.64.64");
            SystemProperties.set("net." + UPSTREAM_IFACE + ".dns2", "10.64.64.65");
        }
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only the network info goes with this broadcast. Android's connectivity broadcast also
        // carries the network type and, when nothing is connected, the no-connectivity flag.
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, dunNetworkInfo());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    // ConnectivityManager, through ShadowDunConnectivityManager

    int startUsingNetworkFeature(int networkType, String feature) {
        if (networkType != ConnectivityManager.TYPE_MOBILE || !"enableDUN".equals(feature)) {
            return 3; // APN_REQUEST_FAILED
        }
        return mDunUp ? 0 : 1; // APN_ALREADY_ACTIVE, APN_REQUEST_STARTED
    }

    int stopUsingNetworkFeature(int networkType, String feature) {
        if (mDunUp && "enableDUN".equals(feature)) {
            setDunLink(false);
        }
        return 1;
    }

    NetworkInfo dunNetworkInfo() {
        return ShadowNetworkInfo.newInstance(
                mDunUp ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE_DUN, 0, true,
                mDunUp ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    LinkProperties linkProperties(int networkType) {
        if (networkType != ConnectivityManager.TYPE_MOBILE_DUN || !mDunUp) {
            return null;
        }
        // Only the interface name is set. The platform's link properties for a connected network
        // also hold its addresses, routes and DNS servers, so a caller reading them finds none
        // here.
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(UPSTREAM_IFACE);
        return lp;
    }

    // INetworkManagementExt

    public String[] listTtys() {
        return new String[] { mTty };
    }

    /** pppd brings the ppp interface up on the tty. */
    public void attachPppd(String tty, String localAddr, String remoteAddr, String dns1Addr, String dns2Addr) {
        mPppd = new String[] { tty, localAddr, remoteAddr, dns1Addr, dns2Addr };
        tellObservers(true);
    }

    /** pppd ends and its interface goes. */
    public void detachPppd(String tty) {
        if (mPppd != null) {
            mPppd = null;
            tellObservers(false);
        }
    }

    private void tellObservers(boolean added) {
        for (INetworkManagementEventObserver o : mObservers) {
            try {
                if (added) {
                    o.interfaceAdded(PPP_IFACE);
                } else {
                    o.interfaceRemoved(PPP_IFACE);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void configQueueLen(String iface) {
    }

    public void setDunNat(String intIface, String extIface, String localAddr, String remoteAddr, String action) {
        if (action.equals("enable")) {
            enableNat(intIface, extIface);
        } else {
            disableNat(intIface, extIface);
        }
    }

    public void enableNat(String intIface, String extIface) {
        mNat = intIface + " " + extIface;
    }

    public void disableNat(String intIface, String extIface) {
        mNat = null;
    }

    public void setIpForwardingEnabled(boolean enable) {
        mIpForwarding = enable;
    }

    public void registerObserver(INetworkManagementEventObserver obs) {
        mObservers.add(obs);
    }

    public void unregisterObserver(INetworkManagementEventObserver obs) {
        mObservers.remove(obs);
    }
}
