/*
 * Exercises the call-control commands end to end over the bt modem's pseudo-terminal. Host events
 * such as incoming, waiting, answered and remotehangup drive the far end, and the tests check the
 * exact bytes that come back. Most tests start with ATE0 to turn the command echo off, so replies
 * can be compared as whole strings. Call state is read back with AT+CLCC after each change. A
 * nested class repeats the start-up with the atcmd system service missing at first.
 */
package com.motorola.atcmd;

import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CallsTest extends AtTestBase {

    private String clcc() throws Exception {
        return at("AT+CLCC");
    }

    @Test
    public void dialConnectsWhenTheFarEndAnswersAndEndsWhenItHangsUp() throws Exception {
        at("ATE0");
        write("ATD123;\r");
        // The dial has no final result while the call is being set up; its OK comes only after the
        // answered event.
        assertEquals("", read(2000));
        // The third +CLCC field changes from 3 here to 0 once the far end answers.
        assertEquals("\r\n+CLCC: 1,0,3,0,0,\"123\",129\r\n\r\nOK\r\n", clcc());
        event("answered");
        assertEquals("\r\nOK\r\n", read(200));
        assertEquals("\r\n+CLCC: 1,0,0,0,0,\"123\",129\r\n\r\nOK\r\n", clcc());
        event("remotehangup");
        // Once the far end hangs up, the list is empty and only OK remains.
        assertEquals("\r\nOK\r\n", clcc());
    }

    @Test
    public void dialFailsBusyOrWithoutNumber() throws Exception {
        at("ATE0");
        write("ATD+4912;\r");
        read(200);
        event("remotehangup");
        // A remote hang-up before the answer ends the dial with BUSY.
        assertEquals("\r\nBUSY\r\n", read(200));
        // ATD; with no digits is refused at once with a plain ERROR.
        assertEquals("\r\nERROR\r\n", at("ATD;"));
    }

    @Test
    public void incomingCallRingsWithClipAndS0AnswersOnTheSecondRing() throws Exception {
        // S0=2 has the service answer by itself on the second ring. The first call is answered and
        // hung up only to leave its ring timer behind, and that timer must not fire into the
        // second call.
        at("ATE0;+CLIP=1;S0=2");
        event("incoming 999");
        at("ATA");
        event("remotehangup");
        read(2000);
        event("incoming 5551234");
        assertEquals("\r\nRING\r\n\r\n+CLIP: \"5551234\",129\r\n", read(500));
        // the ring timer of the earlier call is gone
        assertEquals("", read(3500));
        // The second ring falls 4 to 6.5 s after the first read began. The following +CLCC then
        // shows state 0 without any ATA having been sent.
        assertEquals("\r\nRING\r\n\r\n+CLIP: \"5551234\",129\r\n", read(2500));
        assertEquals("\r\n+CLCC: 1,1,0,0,0,\"5551234\",129\r\n\r\nOK\r\n", clcc());
    }

    @Test
    public void crcGivesCringAndAWithheldNumberStillRings() throws Exception {
        at("ATE0;+CRC=1;+CLIP=1");
        event("incoming");
        // With no number, the +CLIP line still comes, with an empty quoted number and type 129.
        assertEquals("\r\n+CRING: VOICE\r\n\r\n+CLIP: \"\",129\r\n", read(500));
    }

    @Test
    public void ataAnswersAndASecondAtaWhilePendingIsRefused() throws Exception {
        at("ATE0;+CMEE=1");
        event("incoming 777");
        read(200);
        // Both ATA lines go in one write, so the second one arrives while the first is pending.
        // Its +CME ERROR is printed before the first one's OK.
        write("ATA\rATA\r");
        assertEquals("\r\n+CME ERROR: 3\r\n\r\nOK\r\n", read(300));
        assertEquals("\r\n+CLCC: 1,1,0,0,0,\"777\",129\r\n\r\nOK\r\n", clcc());
    }

    @Test
    public void athHangsUpOwnCallUnlessCvhuIsOne() throws Exception {
        at("ATE0");
        event("incoming 777");
        at("ATA");
        // With +CVHU=1, ATH returns OK but leaves the call up; after +CVHU=0 the same ATH ends it.
        at("AT+CVHU=1");
        assertEquals("\r\nOK\r\n", at("ATH"));
        assertTrue(clcc().contains("+CLCC: 1,"));
        at("AT+CVHU=0");
        assertEquals("\r\nOK\r\n", at("ATH"));
        assertEquals("\r\nOK\r\n", clcc());
    }

    @Test
    public void chupEndsTheRingingCall() throws Exception {
        at("ATE0");
        event("incoming 777");
        read(200);
        // +CHUP also ends a call that is still ringing.
        assertEquals("\r\nOK\r\n", at("AT+CHUP"));
        assertEquals("\r\nOK\r\n", clcc());
    }

    @Test
    public void waitingCallGivesCcwa() throws Exception {
        at("ATE0");
        event("incoming 111");
        at("ATA");
        at("AT+CCWA=1");
        event("waiting 222");
        // With +CCWA=1 set, the waiting call is reported unsolicited with its number and type.
        assertEquals("\r\n+CCWA: \"222\",129,1\r\n", read(500));
    }

    @Test
    public void chldHoldsSwitchesJoinsSplitsAndReleases() throws Exception {
        // In the +CLCC lines below, the third field is 1 for the held call and 0 for the active
        // one, and the fifth field is 1 while both are in the joined call.
        at("ATE0;+CMEE=1");
        event("incoming 111");
        at("ATA");
        event("waiting 222");
        read(200);
        // 2: hold 111, take 222
        assertEquals("\r\nOK\r\n", at("AT+CHLD=2"));
        assertEquals("\r\n+CLCC: 1,1,1,0,0,\"111\",129\r\n\r\n+CLCC: 2,1,0,0,0,\"222\",129\r\n"
                + "\r\nOK\r\n", clcc());
        // 3: join them
        assertEquals("\r\nOK\r\n", at("AT+CHLD=3"));
        assertEquals("\r\n+CLCC: 1,1,0,0,1,\"111\",129\r\n\r\n+CLCC: 2,1,0,0,1,\"222\",129\r\n"
                + "\r\nOK\r\n", clcc());
        // 21: talk to 111 alone, 222 held
        assertEquals("\r\nOK\r\n", at("AT+CHLD=21"));
        assertEquals("\r\n+CLCC: 1,1,0,0,0,\"111\",129\r\n\r\n+CLCC: 2,1,1,0,0,\"222\",129\r\n"
                + "\r\nOK\r\n", clcc());
        // 0: release the held 222
        assertEquals("\r\nOK\r\n", at("AT+CHLD=0"));
        // 3 needs a held call
        assertEquals("\r\n+CME ERROR: 3\r\n", at("AT+CHLD=3"));
        // 11: release 111
        assertEquals("\r\nOK\r\n", at("AT+CHLD=11"));
        assertEquals("\r\nOK\r\n", clcc());
        // An unknown +CHLD value gets a plain ERROR, not a +CME ERROR, even though +CMEE=1 is set.
        assertEquals("\r\nERROR\r\n", at("AT+CHLD=9"));
    }

    @Test
    public void chldOneEndsActiveAndTakesWaitingAndFourTransfers() throws Exception {
        at("ATE0");
        event("incoming 111");
        at("ATA");
        event("waiting 222");
        read(200);
        // +CHLD=1 ends the active call 111 and takes the waiting one, which keeps its index 2.
        assertEquals("\r\nOK\r\n", at("AT+CHLD=1"));
        assertEquals("\r\n+CLCC: 2,1,0,0,0,\"222\",129\r\n\r\nOK\r\n", clcc());
        event("waiting 333");
        at("AT+CHLD=2");
        // +CHLD=4 joins the held and the active call and drops out, so the list is empty
        // afterwards.
        assertEquals("\r\nOK\r\n", at("AT+CHLD=4"));
        assertEquals("\r\nOK\r\n", clcc());
    }

    @Test
    public void callTakenWithChldIsTheModemsToHangUp() throws Exception {
        at("ATE0");
        event("incoming 111");
        // A ringing call taken with +CHLD=2 instead of ATA is still ended by the ATH that follows.
        assertEquals("\r\nOK\r\n", at("AT+CHLD=2"));
        at("ATH");
        assertEquals("\r\nOK\r\n", clcc());
    }

    @Test
    public void inCallDtmfMuteAndActivity() throws Exception {
        at("ATE0");
        event("incoming 111");
        at("ATA");
        assertEquals("\r\n+CPAS: 4\r\n\r\nOK\r\n", at("AT+CPAS"));
        // +VTD sets the tone duration before +VTS sends a tone.
        at("AT+VTD=2");
        assertEquals("\r\nOK\r\n", at("AT+VTS=\"5\""));
        at("AT+CMUT=1");
        assertEquals("\r\n+CMUT: 1\r\n\r\nOK\r\n", at("AT+CMUT?"));
    }

    @Test
    public void ckpdDialsAndEndsUnlessTheKeypadIsLocal() throws Exception {
        at("ATE0");
        // In +CKPD the digits dial and S sends, so a call to 42 appears in +CLCC; E ends it.
        assertEquals("\r\nOK\r\n", at("AT+CKPD=\"42S\""));
        assertTrue(clcc().contains("+CLCC: 1,0,2,0,0,\"42\",129"));
        assertEquals("\r\nOK\r\n", at("AT+CKPD=\"E\""));
        assertEquals("\r\nOK\r\n", clcc());
        // +CMEC=0 leaves the keypad to the phone, so the next +CKPD is refused with a numbered
        // error.
        at("AT+CMEC=0;+CMEE=1");
        assertEquals("\r\n+CME ERROR: 3\r\n", at("AT+CKPD=\"1\""));
    }

    @Test
    public void clacListsTheRegisteredCommands() throws Exception {
        at("ATE0");
        String list = at("AT+CLAC");
        // The list has one command per line, includes +CLAC itself and D, and ends with OK.
        assertTrue(list, list.contains("\r\nAT+CLAC\r\n") && list.contains("\r\nATD\r\n")
                && list.endsWith("\r\nOK\r\n"));
    }

    @Test
    public void clipQueryAndClirSetAndRead() throws Exception {
        at("ATE0");
        // With +CLIP never set in this test, the query shows 0 for the setting.
        assertEquals("\r\n+CLIP: 0,1\r\n\r\nOK\r\n", at("AT+CLIP?"));
        assertEquals("\r\nOK\r\n", at("AT+CLIR=1"));
        assertEquals("\r\n+CLIR: 1,4\r\n\r\nOK\r\n", at("AT+CLIR?"));
    }

    @Test
    public void ccwaSetAndQuery() throws Exception {
        at("ATE0");
        assertEquals("\r\nOK\r\n", at("AT+CCWA=1,1"));
        // Mode 2 is the query; it returns the stored setting for class 1.
        assertEquals("\r\n+CCWA: 1,1\r\n\r\nOK\r\n", at("AT+CCWA=1,2"));
    }

    @Test
    public void ccfcRegistersQueriesAndErases() throws Exception {
        at("ATE0");
        // Mode 3 registers the number, and its leading + makes the read-back give type 145. After
        // mode 4 erases it, an empty number with type 129 comes back.
        assertEquals("\r\nOK\r\n", at("AT+CCFC=0,3,\"+123\""));
        assertEquals("\r\n+CCFC: 1,1,\"+123\",145,,,30\r\n\r\nOK\r\n", at("AT+CCFC=0,2"));
        assertEquals("\r\nOK\r\n", at("AT+CCFC=0,4"));
        assertEquals("\r\n+CCFC: 0,1,\"\",129,,,0\r\n\r\nOK\r\n", at("AT+CCFC=0,2"));
    }

    @Test
    public void clvlSetsTheVolume() throws Exception {
        at("ATE0");
        // The test form lists the allowed range, 0 to 7.
        assertEquals("\r\n+CLVL: (0-7)\r\n\r\nOK\r\n", at("AT+CLVL=?"));
        assertEquals("\r\n+CLVL: 3\r\n\r\nOK\r\n", at("AT+CLVL=3;+CLVL?"));
    }

    @Test
    public void indicatorsFollowTheCalls() throws Exception {
        // +CMER=3,0,0,1 turns on the unsolicited +CIEV indicator reports.
        at("ATE0;+CMER=3,0,0,1");
        // call 0: no call
        assertTrue(at("AT+CIND?").matches("\r\n\\+CIND: \\d,\\d,0,(?s).*"));
        write("ATD123;\r");
        String ciev = read(2000);
        // Dialing reports indicator 6 first as 2 and then as 3.
        assertTrue(ciev, ciev.contains("CIEV: 6,2\r\n") && ciev.contains("CIEV: 6,3\r\n"));
        // call 1: off hook, callsetup 3: alerting
        String cind = at("AT+CIND?");
        assertTrue(cind, cind.matches("\r\n\\+CIND: \\d,\\d,1,\\d,\\d,3,(?s).*"));
        event("answered");
        ciev = read(300);
        // Answering raises indicator 3 to 1 and clears indicator 6.
        assertTrue(ciev, ciev.contains("CIEV: 3,1\r\n") && ciev.contains("CIEV: 6,0\r\n"));
        // the reporting setting outlives the service
        at("AT+CMER=0,0,0,0");
    }

    @Test
    public void indicatorsChangedWhileNotReportedAreKept() throws Exception {
        at("ATE0;+CMER=0");
        // Reports are off during the dial and the answer, so those changes are only stored.
        write("ATD123;\r");
        read(2000);
        event("answered");
        read(300);
        at("AT+CMER=3,0,0,1");
        event("remotehangup");
        // callsetup went back to 0 when the call was answered
        String ciev = read(300);
        // After re-enabling, only the hang-up's own change is reported, and no stale indicator 6
        // value is replayed.
        assertTrue(ciev, ciev.contains("CIEV: 3,0\r\n") && !ciev.contains("CIEV: 6,"));
        at("AT+CMER=0,0,0,0");
    }

    /** The phone's AT command service comes up after the call and supplementary services. */
    public static class LateAtCommandService extends AtTestBase {
        @Override
        protected void beforeStart() {
            // beforeStart runs just ahead of host.start, so the service is already missing when
            // the Host comes up.
            ShadowServiceManager.setServiceAvailability("atcmd", false);
        }

        @Test
        public void clirIsTakenOnceTheServiceIsUp() throws Exception {
            at("ATE0");
            ShadowServiceManager.setServiceAvailability("atcmd", true);
            // Once the service shows up, +CLIR=1 succeeds without the Host being restarted.
            assertEquals("\r\nOK\r\n", at("AT+CLIR=1"));
        }
    }
}
