/*
 * Checks the SIM, network, identity, indicator and fixed-setting commands with echo off, comparing
 * whole answers built by ok() and the OK and ERROR constants. Events change the phone's state
 * between commands. A SIM insert brings back the PIN request, and network, signal and battery
 * events change what later reads report. Some tests turn on unsolicited reporting and then use
 * read() to collect the lines it produces. The nested classes start the modem in other ways: Cdma
 * sends a cdma event before start, Usb uses the "usb" start type, and Tablet also sends a tablet
 * event. Each checks which answers change or which commands are refused.
 */
package com.motorola.atcmd;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The SIM, network and information commands on the stand-in phone (PIN 1234, PUK 12345678). */
public class SimNetworkTest extends AtTestBase {
    static final String OK = "\r\nOK\r\n";
    static final String ERROR = "\r\nERROR\r\n";

    /**
     * Frames one information line the way the modem does, followed by the final OK; for example,
     * ok("+CSQ: 20,0") gives "\r\n+CSQ: 20,0\r\n\r\nOK\r\n".
     */
    static String ok(String line) {
        return "\r\n" + line + "\r\n" + OK;
    }

    /**
     * Runs before each test so that no answer contains the echoed command.
     */
    @Before
    public void echoOff() throws Exception {
        at("ATE0");
    }

    @Test
    public void pinIsAskedForAfterTheSimIsPutInAndEntered() throws Exception {
        event("sim insert");
        assertEquals(ok("+CPIN: SIM PIN"), at("AT+CPIN?"));
        // A wrong PIN is refused with ERROR, and the right one moves the state to READY.
        assertEquals(ERROR, at("AT+CPIN=\"0000\""));
        assertEquals(OK, at("AT+CPIN=\"1234\""));
        assertEquals(ok("+CPIN: READY"), at("AT+CPIN?"));
    }

    @Test
    public void threeWrongPinsNeedThePukWithANewPin() throws Exception {
        event("sim insert");
        // Three wrong tries block the PIN, so +CPIN then asks for the PUK.
        for (int i = 0; i < 3; i++) {
            at("AT+CPIN=\"0000\"");
        }
        assertEquals(ok("+CPIN: SIM PUK"), at("AT+CPIN?"));
        // The PUK on its own is refused; given with a new PIN it unblocks, and the next insert
        // asks for that new PIN.
        assertEquals(ERROR, at("AT+CPIN=\"12345678\""));
        assertEquals(OK, at("AT+CPIN=\"12345678\",\"4321\""));
        event("sim insert");
        assertEquals(OK, at("AT+CPIN=\"4321\""));
    }

    @Test
    public void facilityLocksLockReadBackAndUnlock() throws Exception {
        assertEquals(OK, at("AT+CLCK=\"AO\",1,\"0000\""));
        // Mode 2 reads the lock back in the form status,class.
        assertEquals(ok("+CLCK: 1,1"), at("AT+CLCK=\"AO\",2"));
        // A wrong password leaves the lock on; unlocking "AB" with the right one also clears "AO",
        // as the read below shows.
        assertEquals(ERROR, at("AT+CLCK=\"AO\",0,\"9999\""));
        assertEquals(OK, at("AT+CLCK=\"AB\",0,\"0000\""));
        assertEquals(ok("+CLCK: 0,1"), at("AT+CLCK=\"AO\",2"));
    }

    @Test
    public void changedPasswordsAreTheOnesAsked() throws Exception {
        assertEquals(OK, at("AT+CPWD=\"SC\",\"1234\",\"4321\""));
        // After the PIN has changed to 4321, the old PIN no longer matches, so a second change
        // fails.
        assertEquals(ERROR, at("AT+CPWD=\"SC\",\"1234\",\"5555\""));
        event("sim insert");
        assertEquals(OK, at("AT+CPIN=\"4321\""));
        assertEquals(OK, at("AT+CPWD=\"AO\",\"0000\",\"1111\""));
        // The changed "AO" password is the one +CLCK accepts afterward.
        assertEquals(OK, at("AT+CLCK=\"AO\",1,\"1111\""));
    }

    @Test
    public void simAccessAnswersWithTheResponseBytes() throws Exception {
        // The answer gives the two status values, then the data in hex; the other file id gets a
        // different status and no data, and command 177 with only a file id is refused.
        assertEquals(ok("+CRSM: 90,00,98101430121181157002"), at("AT+CRSM=176,12258,0,0,10"));
        assertEquals(ok("+CRSM: 94,04"), at("AT+CRSM=176,28486,0,0,10"));
        assertEquals(ERROR, at("AT+CRSM=177,12258"));
        // The first number counts the hex characters of the command: 14 fits a 14-character
        // string, and 12 for a 10-character one is refused. The reply length likewise counts hex
        // characters including the status, so "981014301211811570029000" is 24.
        assertEquals(ok("+CSIM:4,9000"), at("AT+CSIM=14,\"A0A40000022FE2\""));
        assertEquals(ok("+CSIM:24,981014301211811570029000"), at("AT+CSIM=10,\"A0B000000A\""));
        assertEquals(ERROR, at("AT+CSIM=12,\"A0B000000A\""));
        // a response of 128 characters or more
        at("AT+CSIM=14,\"A0A40000026F30\"");
        // 128 data characters plus the four status characters make 132.
        assertEquals(ok("+CSIM:132," + "F".repeat(128) + "9000"), at("AT+CSIM=10,\"A0B0000040\""));
    }

    @Test
    public void simAccessAnswersAfterAnotherCommandsCompletion() throws Exception {
        // Two commands arrive in one write, and the SIM answer waits for the lock read to
        // complete, so the two answers come in a fixed order.
        write("AT+CLCK=\"AO\",2\rAT+CRSM=176,12258,0,0,10\r");
        assertEquals(ok("+CLCK: 0,1") + ok("+CRSM: 90,00,98101430121181157002"), read(500));
        // Repeats the first +CSIM command before the second combined write, so the read below
        // returns the same data as in the test above.
        at("AT+CSIM=14,\"A0A40000022FE2\"");
        write("AT+CLCK=\"AO\",2\rAT+CSIM=10,\"A0B000000A\"\r");
        assertEquals(ok("+CLCK: 0,1") + ok("+CSIM:24,981014301211811570029000"), read(500));
    }

    @Test
    public void identity() throws Exception {
        assertEquals(ok("001010123456789"), at("AT+CIMI"));
        assertEquals(ok("490154203237518"), at("AT+CGSN"));
        assertEquals(ok(Build.MANUFACTURER), at("AT+CGMI"));
        assertEquals(ok(Build.MODEL), at("AT+CGMM"));
        assertEquals(ok(Build.VERSION.RELEASE), at("AT+CGMR"));
        assertEquals(ok("+GCAP: +CGSM"), at("AT+GCAP"));
    }

    @Test
    public void operatorReadListAndSelection() throws Exception {
        assertEquals(ok("+COPS: 0,2,\"00101\",6"), at("AT+COPS?"));
        assertEquals(ok("+COPS: (2,\"Home Network\",\"Home\",\"00101\"),(1,\"Roaming Network\",\"Roaming\",\"00102\"),"
                + "(3,\"Barred Network\",\"Barred\",\"00103\"),,(0,1,3,4),(0,2)"), at("AT+COPS=?"));
        assertEquals(OK, at("AT+COPS=1,2,\"00102\""));
        assertEquals(ok("+COPS: 1,2,\"00102\",6"), at("AT+COPS?"));
        // an unknown operator is not taken; a refused one in mode 4 falls back to automatic
        at("AT+COPS=1,2,\"99999\"");
        assertEquals(ok("+COPS: 1,2,\"00102\",6"), at("AT+COPS?"));
        at("AT+COPS=4,2,\"00103\"");
        // In mode 4 the refused 00103 falls back to the automatic choice 00101, while the read
        // still reports mode 4.
        assertEquals(ok("+COPS: 4,2,\"00101\",6"), at("AT+COPS?"));
        assertEquals(OK, at("AT+COPS=0"));
        // Mode 3 only sets the format, here 0 for the long name, so the current operator reads as
        // "Home Network".
        at("AT+COPS=3,0");
        assertEquals(ok("+COPS: 3,0,\"Home Network\",6"), at("AT+COPS?"));
    }

    @Test
    public void registrationReadAndUnsolicitedChange() throws Exception {
        assertEquals(ok("+CREG: 0,1"), at("AT+CREG?"));
        at("AT+CREG=2");
        // With +CREG=2 the read adds location and cell ids, and the cell id is padded to eight hex
        // digits, so 3C4D becomes 00003C4D.
        assertEquals(ok("+CREG: 2,1,1A2B,00003C4D,6"), at("AT+CREG?"));
        at("AT+CEREG=1");
        // LTE comes first so that the network event is also reported through +CEREG, whose mode 1
        // carries only the status.
        event("rat LTE");
        event("network 5 2B3C 4D5E");
        String urc = read(300);
        // The unsolicited +CREG line leaves out the mode that the read form starts with.
        assertTrue(urc, urc.contains("\r\n+CREG: 5,2B3C,00004D5E\r\n") && urc.contains("\r\n+CEREG: 5\r\n"));
        assertEquals(ok("+CEREG: 1,5"), at("AT+CEREG?"));
    }

    @Test
    public void signalQuality() throws Exception {
        assertEquals(ok("+CSQ: 20,0"), at("AT+CSQ"));
        event("signal -93");
        // -93 dBm reads as 10 on the 27.007 scale of (dBm + 113) / 2, where -73 gives 20.
        assertEquals(ok("+CSQ: 10,0"), at("AT+CSQ"));
    }

    @Test
    public void signalIndicators() throws Exception {
        // -73 dBm: ASU 20
        assertTrue(at("AT+CIND?").matches("\r\n\\+CIND: \\d,\\d,\\d,\\d,5,(?s).*"));
        // Turning on indicator reporting makes the signal event send +CIEV for indicator 5.
        at("AT+CMER=3,0,0,1");
        event("signal -105");
        assertTrue(read(300).contains("CIEV: 5,3\r\n"));
        assertTrue(at("AT+CIND?").matches("\r\n\\+CIND: \\d,\\d,\\d,\\d,2,(?s).*"));
        // the reporting setting outlives the service
        at("AT+CMER=0,0,0,0");
    }

    @Test
    public void roamingIndicators() throws Exception {
        assertTrue(at("AT+CIND?").matches("\r\n\\+CIND: \\d,1,\\d,0,(?s).*"));
        event("network 0");
        // back in service, roaming: both change while not reported
        event("network 5");
        assertTrue(at("AT+CIND?").matches("\r\n\\+CIND: \\d,1,\\d,1,(?s).*"));
        at("AT+CMER=3,0,0,1");
        event("network 1");
        // With reporting on, the network 1 event reports the fourth indicator going to 0.
        assertTrue(read(300).contains("CIEV: 4,0\r\n"));
        at("AT+CMER=0,0,0,0");
    }

    @Test
    public void gprsClass() throws Exception {
        assertEquals(ok("+CGCLASS:B"), at("AT+CGCLASS?"));
        assertEquals(OK, at("AT+CGCLASS=B"));
        // Only class B is accepted.
        assertEquals(ERROR, at("AT+CGCLASS=A"));
    }

    @Test
    public void radioOffAndOn() throws Exception {
        assertEquals(ok("+CFUN: 1"), at("AT+CFUN?"));
        assertEquals(OK, at("AT+CFUN=0"));
        assertEquals(ok("+CFUN: 0"), at("AT+CFUN?"));
        // +CPAS answers 1 while the radio is off, and 0 once the radio is back on.
        assertEquals(ok("+CPAS: 1"), at("AT+CPAS"));
        assertEquals(OK, at("AT+CFUN=1"));
        assertEquals(ok("+CFUN: 1"), at("AT+CFUN?"));
    }

    @Test
    public void activityIsReadyThenRinging() throws Exception {
        assertEquals(ok("+CPAS: 0"), at("AT+CPAS"));
        event("incoming 5551234");
        // Drains what the incoming call prints, so that it doesn't mix into the +CPAS answer.
        read(200);
        assertEquals(ok("+CPAS: 3"), at("AT+CPAS"));
    }

    @Test
    public void errorReportAfterAFailedCommand() throws Exception {
        assertEquals(ok("+CEER: OK"), at("AT+CEER"));
        event("sim absent");
        // With no SIM the query fails, and +CEER then gives the reason as text; with +CMEE=1 the
        // same failure shows code 10.
        assertEquals(ERROR, at("AT+CPIN?"));
        assertEquals(ok("+CEER: SIM not inserted"), at("AT+CEER"));
        at("AT+CMEE=1");
        assertEquals("\r\n+CME ERROR: 10\r\n", at("AT+CPIN?"));
    }

    @Test
    public void eventReportingControl() throws Exception {
        assertEquals(ok("+CMEC: 2,0,0"), at("AT+CMEC?"));
        assertEquals(OK, at("AT+CMEC=0"));
        assertEquals(ok("+CMEC: 0,0,0"), at("AT+CMEC?"));
        // 0 and the default 2 are taken, but 1 is refused.
        assertEquals(ERROR, at("AT+CMEC=1"));
    }

    @Test
    public void characterSetChangesHowNamesRead() throws Exception {
        assertEquals(ok("+CSCS: \"ASCII\""), at("AT+CSCS?"));
        assertEquals(OK, at("AT+CSCS=\"UCS2\""));
        assertEquals(ok("+CSCS: \"UCS2\""), at("AT+CSCS?"));
        // A two-character UCS2 name; read in GSM, the first character comes back as "?" and the
        // second as "a".
        at("AT+CPBW=,\"123\",,039B0061");
        at("AT+CSCS=\"GSM\"");
        assertTrue(at("AT+CPBR=1").contains("+CPBR: 1,\"123\",129,\"?a\""));
        assertEquals(ERROR, at("AT+CSCS=\"HEX\""));
    }

    @Test
    public void batteryFromTheBatteryBroadcast() throws Exception {
        assertEquals(ok("+CBC: 1,80"), at("AT+CBC"));
        event("battery 45");
        // Both fields follow the battery event, the first going from 1 to 0.
        assertEquals(ok("+CBC: 0,45"), at("AT+CBC"));
    }

    @Test
    public void clockReadAndSet() throws Exception {
        // Only the date is compared, so the time of day of the run doesn't matter; month and day
        // are unpadded, as the modem writes them.
        String today = new SimpleDateFormat("yyyy/M/d").format(new Date());
        assertTrue(at("AT+CCLK?").startsWith("\r\n+CCLK: \"" + today + ","));
        assertEquals(OK, at("AT+CCLK=\"2037/01/02,03:04:05+00\""));
        Calendar set = Calendar.getInstance();
        // Calendar months count from 0, so 0 is January; the one-second delta covers the
        // milliseconds the set keeps.
        set.set(2037, 0, 2, 3, 4, 5);
        // the system clock, as the framework reads it; the set keeps the milliseconds of the moment
        assertEquals(set.getTimeInMillis() / 1000, ShadowSystem.currentTimeMillis() / 1000, 1);
        // a two-digit year
        assertEquals(OK, at("AT+CCLK=\"37/01/03,03:04:05+00\""));
        // The two-digit year 37 is taken as 2037.
        set.set(2037, 0, 3, 3, 4, 5);
        assertEquals(set.getTimeInMillis() / 1000, ShadowSystem.currentTimeMillis() / 1000, 1);
        // Dashes instead of slashes, with no time part, are refused.
        assertEquals(ERROR, at("AT+CCLK=\"2037-01-02\""));
    }

    @Test
    public void screenSize() throws Exception {
        Display display = ((WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        assertEquals(ok("+CSS: " + display.getWidth() + "," + display.getHeight()), at("AT+CSS"));
    }

    @Test
    public void fixedSettingsAnswerAsTheCodeDoes() throws Exception {
        assertEquals(ok("+CSTA: 145"), at("AT+CSTA?"));
        // 145 is fixed, so setting 129 is refused.
        assertEquals(ERROR, at("AT+CSTA=129"));
        assertEquals(ok("+CMOD: 0"), at("AT+CMOD?"));
        assertEquals(ok("+FCLASS: 0"), at("AT+FCLASS?"));
        assertEquals(OK, at("AT+CRC=1"));
        assertEquals(ok("+CRC: 1"), at("AT+CRC?"));
        assertEquals(ok("+CVHU: 2"), at("AT+CVHU?"));
        assertEquals(ERROR, at("AT+VGR=125"));
        assertEquals(ok("+VGT: (0,125-132)"), at("AT+VGT=?"));
    }

    /** A CDMA phone. */
    public static class Cdma extends AtTestBase {
        @Override
        protected void beforeStart() {
            // Sent before the start so that the modem comes up as CDMA.
            event("cdma");
        }

        @Test
        public void cdmaPathsOfTheCommands() throws Exception {
            at("ATE0");
            // +CGCLASS is refused on CDMA.
            assertEquals(ERROR, at("AT+CGCLASS?"));
            assertEquals(ok("+GCAP: +CIS707-A"), at("AT+GCAP"));
            assertEquals(ok("+CSCS: (\"ASCII\",\"UCS2\")"), at("AT+CSCS=?"));
            // The second field is 99 on CDMA, where the GSM test gives 0.
            assertEquals(ok("+CSQ: 20,99"), at("AT+CSQ"));
            // on EVDO there is no reading: unknown, not full strength
            event("rat EVDO_A");
            assertEquals(ok("+CSQ: 99,99"), at("AT+CSQ"));
        }
    }

    /** The USB modem of a phone. */
    public static class Usb extends AtTestBase {
        @Override
        protected String startType() {
            return "usb";
        }

        @Test
        public void orientation() throws Exception {
            at("ATE0");
            assertEquals(ok("+CSO: 0"), at("AT+CSO?"));
            // The landscape qualifier is seen by the very next query.
            RuntimeEnvironment.setQualifiers("+land");
            assertEquals(ok("+CSO: 1"), at("AT+CSO?"));
        }
    }

    /** The USB modem of a tablet. */
    public static class Tablet extends AtTestBase {
        @Override
        protected String startType() {
            return "usb";
        }

        @Override
        protected void beforeStart() {
            event("tablet");
        }

        @Test
        public void tabletCommandSet() throws Exception {
            at("ATE0");
            assertEquals(ok("+CSQ: 20,0"), at("AT+CSQ"));
            // The tablet command set refuses +CSO and +CSCS but still answers +CSQ.
            assertEquals(ERROR, at("AT+CSO?"));
            assertEquals(ERROR, at("AT+CSCS?"));
        }

        @Test
        public void onlyListedPluginCommandsAreTaken() throws Exception {
            at("ATE0");
            assertEquals(ok("+CUSD: example plugin"), at("AT+CUSD"));
            // +CUSD from the plugin is taken, while +XPLUG, not listed for the tablet, is refused.
            assertEquals(ERROR, at("AT+XPLUG"));
        }
    }
}
