/*
 * Tests dial-up data sessions. ATD*99# answers CONNECT, and a dun event stands for the link coming
 * up or going down. The NetworkStandIn registered as network_management_ext records the pppd
 * arguments, the NAT interfaces and the forwarding flag that the service sets. Broadcasts are read
 * from the Robolectric application shadow by action and DevType extra. Tests that need a live link
 * call session first. A nested class starts the usb modem to check the refusal under a
 * restriction.
 */
package com.motorola.atcmd;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.ServiceManager;
import android.os.UserManager;

import com.motorola.android.net.INetworkManagementExt;
import com.motorola.atcmd.host.NetworkStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dial-up networking: ATD*99# through the DUN link to pppd on the modem's tty. */
public class DialUpTest extends AtTestBase {
    private static final String CONNECT = "\r\nCONNECT\r\n";
    private static final String NO_CARRIER = "\r\nNO CARRIER\r\n";

    private NetworkStandIn net() {
        return (NetworkStandIn) INetworkManagementExt.Stub.asInterface(
                ServiceManager.getService("network_management_ext"));
    }

    /** The DevType extras of the broadcasts sent with this action. */
    private static List<String> broadcasts(String action) {
        List<String> types = new ArrayList<String>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Callers pass only the action suffix; the common prefix is added here.
            if (i.getAction().equals("com.motorola.intent.action." + action)) {
                types.add(i.getStringExtra("DevType"));
            }
        }
        return types;
    }

    /** Dials and brings the DUN link up: pppd runs on the modem's tty. */
    private void session() throws Exception {
        assertTrue(at("ATD*99#").endsWith(CONNECT));
        event("dun up");
        read(300);
        // The first pppd argument is the tty, which must be this test's modem path.
        assertEquals(modemPath(), net().mPppd[0]);
    }

    @Test
    public void dialConnectsAndEntersDataMode() throws Exception {
        // With ATX1 the CONNECT line carries 115200; the default, as session expects, is a bare
        // CONNECT.
        at("ATX1");
        assertTrue(at("ATD*99#").endsWith("\r\nCONNECT 115200\r\n"));
        // the tty is pppd's now: its frames are not echoed
        write("~\u00ff}#\u00c0!~");
        assertEquals("", read(300));
    }

    @Test
    public void linkUpAttachesPppdWithTheUpstreamDnsThenNat() throws Exception {
        at("ATX0");
        session();
        // The whole pppd argument list is checked in order: the tty, then four address strings.
        assertArrayEquals(new String[] {modemPath(), "192.168.50.2", "192.168.50.1",
                "10.64.64.64", "10.64.64.65"}, net().mPppd);
        // NAT is not set when the link comes up; it waits on the main looper.
        assertNull(net().mNat);
        // NAT follows the ppp interface after 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("ppp0 rmnet0", net().mNat);
        assertTrue(net().mIpForwarding);
    }

    @Test
    public void secondDialIsBusy() throws Exception {
        session();
        assertTrue(at("ATD*99#").endsWith("\r\nBUSY\r\n"));
        // The refused dial sends exactly one DUN reject broadcast, with DevType BTDUN for the bt
        // modem.
        assertEquals(Arrays.asList("BTDUN"), broadcasts("ATCMD_DUN_REJECT"));
    }

    @Test
    public void dialNeedsSimAndService() throws Exception {
        // With +CFUN=0, or later with no SIM, the dial gets ERROR.
        at("AT+CFUN=0");
        assertTrue(at("ATD*99#").endsWith("\r\nERROR\r\n"));
        at("AT+CFUN=1");
        event("sim absent");
        assertTrue(at("ATD*99#").endsWith("\r\nERROR\r\n"));
    }

    @Test
    public void linkDownEndsTheSession() throws Exception {
        session();
        event("dun down");
        // The link going down ends data mode with NO CARRIER and clears pppd, and the modem
        // answers AT again.
        assertTrue(read(300).endsWith(NO_CARRIER));
        assertNull(net().mPppd);
        assertEquals(Arrays.asList("BTDUN"), broadcasts("ATCMD_DUN_DOWN"));
        assertTrue(at("AT").endsWith("\r\nOK\r\n"));
    }

    @Test
    public void stopBroadcastEndsTheSession() throws Exception {
        session();
        event("stop bt");
        assertTrue(read(300).endsWith(NO_CARRIER));
        assertNull(net().mPppd);
        assertTrue(broadcasts("ATCMD_DUN_DOWN").contains("BTDUN"));
        // The stop event ends the service itself, not only the session.
        assertTrue(host.stopped());
        // the NAT set-up queued for 5 s after the link came up finds the modem gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(net().mNat);
    }

    @Test
    public void deviceHangUpEndsTheSessionWithoutNoCarrier() throws Exception {
        session();
        // Killing socat removes the tty, so no NO CARRIER can be read; only the cleared pppd and
        // the broadcast show that the session ended.
        hangUp();
        host.turn(300);
        assertNull(net().mPppd);
        assertTrue(broadcasts("ATCMD_DUN_DOWN").contains("BTDUN"));
    }

    /** The USB modem says why a restricted phone refuses dial-up. */
    public static class Usb extends AtTestBase {
        @Override
        protected String startType() {
            return "usb";
        }

        @Test
        public void restrictedDialIsRefusedWithAToast() throws Exception {
            // Sets the tethering restriction on the current user before dialing.
            shadowOf((UserManager) RuntimeEnvironment.getApplication().getSystemService(
                    Context.USER_SERVICE)).setUserRestriction(Process.myUserHandle(),
                    UserManager.DISALLOW_CONFIG_TETHERING, true);
            assertTrue(at("ATD*99#").endsWith("\r\nERROR\r\n"));
            // The refusal shows up both as ERROR on the line and as a toast with this text.
            assertEquals("Dial-up networking restricted. Cannot use this device as a modem.",
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
