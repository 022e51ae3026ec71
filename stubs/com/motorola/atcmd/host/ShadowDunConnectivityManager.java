// Stand-in for the mobile DUN connection of the phone's ConnectivityManager (Robolectric shadow):
// the legacy feature calls, the DUN NetworkInfo and LinkProperties answer from NetworkStandIn.
package com.motorola.atcmd.host;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Sends DUN calls to NetworkStandIn.sInstance, which must be set before they run; getNetworkInfo
 * for other types falls back to Robolectric's shadow.
 */
@Implements(ConnectivityManager.class)
public class ShadowDunConnectivityManager extends ShadowConnectivityManager {

    @Implementation
    protected int startUsingNetworkFeature(int networkType, String feature) {
        return NetworkStandIn.sInstance.startUsingNetworkFeature(networkType, feature);
    }

    @Implementation
    protected int stopUsingNetworkFeature(int networkType, String feature) {
        return NetworkStandIn.sInstance.stopUsingNetworkFeature(networkType, feature);
    }

    @Implementation
    @Override
    protected NetworkInfo getNetworkInfo(int networkType) {
        if (networkType == ConnectivityManager.TYPE_MOBILE_DUN) {
            return NetworkStandIn.sInstance.dunNetworkInfo();
        }
        return super.getNetworkInfo(networkType);
    }

    @Implementation
    protected LinkProperties getLinkProperties(int networkType) {
        return NetworkStandIn.sInstance.linkProperties(networkType);
    }
}
