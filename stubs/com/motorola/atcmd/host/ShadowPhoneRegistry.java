// Stand-in for the phone's telephony registry behind TelephonyManager (Robolectric shadow): as
// the registry does, listeners of the old LISTEN_SIGNAL_STRENGTH also get the GSM signal in ASU
// (-1 when unknown), at once when they listen and on each change.
package com.motorola.atcmd.host;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowPhoneRegistry extends ShadowTelephonyManager {

    @Override
    protected void initListener(PhoneStateListener listener, int flags) {
        super.initListener(listener, flags);
        if ((flags & PhoneStateListener.LISTEN_SIGNAL_STRENGTH) != 0 && getSignalStrength() != null) {
            listener.onSignalStrengthChanged(asu(getSignalStrength()));
        }
    }

    @Override
    public void setSignalStrength(SignalStrength signal) {
        super.setSignalStrength(signal);
        for (PhoneStateListener l : getListenersForFlags(PhoneStateListener.LISTEN_SIGNAL_STRENGTH)) {
            l.onSignalStrengthChanged(asu(signal));
        }
    }

    private static int asu(SignalStrength signal) {
        int gsm = signal.getGsmSignalStrength();
        return gsm == 99 ? -1 : gsm;
    }
}
