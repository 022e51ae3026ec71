/*
 * Drives the core AT interpreter through AtTestBase's at() helper and compares the exact bytes it
 * answers. The tests cover echo of the command line, verbose and numeric result codes, S-register
 * and &D settings, lines holding several commands, and the three +CMEE error styles. Each test
 * assumes echo is on and the settings are at their defaults when it starts. event() and hangUp()
 * bring in changes from outside, and host.turn lets the host run so that their effects land before
 * the assertions. The nested Usb class runs under the "usb" start type to check what a hang-up
 * broadcasts there.
 */
package com.motorola.atcmd;

import android.content.Intent;
import android.os.ServiceManager;

import com.motorola.android.telephony.IVoiceCall;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModemCoreTest extends AtTestBase {

    @Test
    public void answersOkWithEcho() throws Exception {
        // With echo on, the answer starts with the command and its own carriage return, then the
        // verbose OK framed by CR LF.
        assertEquals("AT\r\r\nOK\r\n", at("AT"));
    }

    @Test
    public void echoAndResultFormatFollowEAndV() throws Exception {
        assertEquals("ATE0\r\r\nOK\r\n", at("ATE0"));
        assertEquals("\r\nOK\r\n", at("AT"));
        // ATV0 takes effect at once: its own OK already reads as "0\r", and the unknown command
        // below reads as the numeric error "4\r".
        assertEquals("0\r", at("ATV0"));
        assertEquals("4\r", at("AT+NOPE"));
        // The read form still frames its information line in CR LF, while the final code stays
        // numeric.
        assertEquals("\r\nE: 0\r\n0\r", at("ATE?"));
    }

    @Test
    public void sRegisterKeepsItsValue() throws Exception {
        at("ATE0");
        assertEquals("\r\nOK\r\n", at("ATS0=2"));
        assertEquals("\r\n002\r\n\r\nOK\r\n", at("ATS0?"));
        // 300 is refused, so the register keeps 2, which is read back three digits wide.
        assertEquals("\r\nERROR\r\n", at("ATS0=300"));
        assertEquals("\r\n002\r\n\r\nOK\r\n", at("ATS0?"));
    }

    @Test
    public void ampersandDReadsAndSets() throws Exception {
        at("ATE0");
        assertEquals("\r\n&D: 2\r\n\r\nOK\r\n", at("AT&D?"));
        at("AT&D0");
        assertEquals("\r\n&D: 0\r\n\r\nOK\r\n", at("AT&D?"));
        // 3 is outside the accepted values, so ERROR comes back and the stored 0 stays.
        assertEquals("\r\nERROR\r\n", at("AT&D3"));
    }

    @Test
    public void dtrDropEndsTheActiveCall() throws Exception {
        // &D 2 and +CVHU 2 are the defaults
        event("incoming 777");
        // ATA answers the call from the incoming event, so a call is active when the line drops.
        at("ATA");
        hangUp();
        host.turn(500);
        // 500 ms of host time lets the hang-up reach the voicecall service, and an empty call list
        // shows the call was ended.
        assertEquals(0, IVoiceCall.Stub.asInterface(ServiceManager.getService("voicecall"))
                .getCallList().length);
    }

    @Test
    public void unknownCommandAnswersError() throws Exception {
        at("ATE0");
        assertEquals("\r\nERROR\r\n", at("AT+NOPE"));
        // The core does not know ATQ, so it answers the same way as an unknown extended command.
        assertEquals("\r\nERROR\r\n", at("ATQ"));
    }

    @Test
    public void lineRunsEachCommandAndStopsAtTheFirstError() throws Exception {
        // One echo covers the whole line, each command's answer follows in order, and a single OK
        // closes the line.
        assertEquals("ATE0 S0=3;+CMEE=?;S0?\r\r\n+CMEE: (0-2)\r\n\r\n003\r\n\r\nOK\r\n",
                at("ATE0 S0=3;+CMEE=?;S0?"));
        // S0=1 runs before +NOPE fails, so S0? below reads 1, and S0=5 never runs after the
        // failure; the lowercase query shows that commands match without regard to case.
        assertEquals("\r\nERROR\r\n", at("ATS0=1+NOPE;S0=5"));
        assertEquals("\r\n001\r\n\r\nOK\r\n", at("ats0?"));
        // an argument that fails the handler's pattern
        assertEquals("\r\nERROR\r\n", at("AT+CMEE=3"));
    }

    @Test
    public void cmeeChoosesHowAnErrorReads() throws Exception {
        at("ATE0");
        at("AT+CMEE=1");
        assertEquals("\r\n+CMEE: 1\r\n\r\nOK\r\n", at("AT+CMEE?"));
        // &D with no argument fails as code 21: +CMEE=1 shows the number, 2 shows the text, and 0
        // shows the plain ERROR.
        assertEquals("\r\n+CME ERROR: 21\r\n", at("AT&D"));
        at("AT+CMEE=2");
        assertEquals("\r\n+CME ERROR: invalid index\r\n", at("AT&D"));
        at("AT+CMEE=0");
        assertEquals("\r\nERROR\r\n", at("AT&D"));
    }

    @Test
    public void stopBroadcastEndsTheService() throws Exception {
        at("AT");
        event("stop bt");
        // 100 ms lets the stop broadcast reach the service before the test checks that it has
        // stopped.
        host.turn(100);
        assertTrue(host.stopped());
    }

    public static class Usb extends AtTestBase {
        @Override
        protected String startType() {
            return "usb";
        }

        @Test
        public void hangUpClosesTheModem() throws Exception {
            at("AT");
            hangUp();
            host.turn(500);
            List<String> sent = new ArrayList<String>();
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                sent.add(i.getAction() + " " + i.getStringExtra("DevType"));
            }
            // Only the last two broadcasts are compared, because earlier ones come from start-up;
            // the close broadcast carries no DevType extra, so that field reads "null".
            assertEquals(Arrays.asList("com.motorola.intent.action.USB_ATCMD_DEV_CLOSED null",
                    "com.motorola.intent.action.ATCMD_DUN_DOWN USB"),
                    sent.subList(sent.size() - 2, sent.size()));
            // no stop intent came, so the service keeps running
            assertFalse(host.stopped());
        }
    }
}
