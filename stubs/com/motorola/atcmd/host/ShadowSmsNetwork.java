// Stand-in for the network behind SmsManager (Robolectric shadow): every part sent is answered
// at once through its sent intent, as the network acknowledges it: RESULT_OK, or the error of a
// phone without the radio, the SIM or a registration (PhoneStandIn); the service centre address
// is SmsStandIn's.
package com.motorola.atcmd.host;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class ShadowSmsNetwork extends ShadowSmsManager {

    @Implementation
    @Override
    protected void sendTextMessage(String dest, String sc, String text, PendingIntent sent,
            PendingIntent delivery) {
        super.sendTextMessage(dest, sc, text, sent, delivery);
        // Only the sent intent fires here, and delivery intents never do, whereas on a network
        // with status reports they fire when the report arrives.
        answer(sent);
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String dest, String sc, ArrayList<String> parts,
            ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivery) {
        super.sendMultipartTextMessage(dest, sc, parts, sent, delivery);
        for (PendingIntent pi : sent) {
            answer(pi);
        }
    }

    @Implementation
    @Override
    protected String getSmscAddress() {
        return SmsStandIn.SMSC;
    }

    private static void answer(PendingIntent sent) {
        try {
            if (sent != null) {
                sent.send(PhoneStandIn.sInstance.networkAnswer());
            }
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
