/*
 * Runs the 27.005 SMS commands against the modem, covering storage, listing, reading, deleting,
 * sending and reports of arriving messages. Commands with a body go through withBody(). It writes
 * the line, waits for the "> " prompt, types the body ended by Ctrl-Z (0x1A) or cancelled by ESC
 * (0x1B), and collects output until the final OK or +CMS ERROR. Sends are checked through
 * Robolectric's ShadowSmsManager, which records the last text handed to SmsManager. Received and
 * written messages share one "ME" store of 1000 entries numbered from 1.
 */
package com.motorola.atcmd;

import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The SMS commands of 27.005 on the "ME" store, through the running modem. */
public class SmsTest extends AtTestBase {
    /**
     * Used in PDU mode by the write and send tests; read back in text mode, it gives the number
     * +15551234567 and the body "hello".
     */
    private static final String SUBMIT_HELLO = "0011000B915155214365F70000AA05E8329BFD06";

    /** What arrives until it matches regex (5 s at most). */
    private String readUntil(String regex) {
        String out = "";
        // Polls in reads of 100 ms at most 50 times, and returns what it has even if the pattern
        // never matched, so callers assert on the result.
        for (int i = 0; i < 50 && !out.matches(regex); i++) {
            out += read(100);
        }
        return out;
    }

    /** A command that prompts with "> ", then the body typed after the prompt. */
    private String withBody(String line, String body) throws Exception {
        write(line + "\r");
        // The prompt follows the echoed line and a CR LF; the body is written only after the
        // prompt has appeared.
        String out = readUntil("(?s).*\r\n> ");
        assertTrue(out, out.endsWith("\r\n> "));
        write(body);
        // Waits for either a final OK or a +CMS ERROR with its number.
        return out + readUntil("(?s).*\r\n(OK|\\+CMS ERROR: \\d+)\r\n");
    }

    private ShadowSmsManager.TextSmsParams lastSent() {
        // The shadow of the default SmsManager keeps the parameters of the last text sent.
        ShadowSmsManager sms = Shadow.extract(SmsManager.getDefault());
        return sms.getLastSentTextMessageParams();
    }

    @Test
    public void cmgfSetsAndReadsTheFormat() throws Exception {
        at("AT+CMGF=0");
        assertTrue(at("AT+CMGF?").contains("+CMGF: 0\r\n"));
        at("AT+CMGF=1");
        assertTrue(at("AT+CMGF?").contains("+CMGF: 1\r\n"));
    }

    @Test
    public void csmsAnswersTheServices() throws Exception {
        assertTrue(at("AT+CSMS=128").contains("+CSMS: 1,1,0\r\n"));
    }

    @Test
    public void cgsmsSetsAndReadsTheTransport() throws Exception {
        assertTrue(at("AT+CGSMS=1").endsWith("\r\nOK\r\n"));
        assertTrue(at("AT+CGSMS?").contains("+CGSMS: 1\r\n"));
    }

    @Test
    public void cpmsCountsTheStoredMessages() throws Exception {
        at("AT+CMGF=1");
        withBody("AT+CMGW=\"123\"", "a\u001A");
        withBody("AT+CMGW=\"123\"", "b\u001A");
        // Two writes make 2 used out of 1000; setting +CPMS answers for the two stores given, and
        // the read lists all three.
        assertTrue(at("AT+CPMS=\"ME\",\"ME\"").contains("+CPMS: 2,1000,2,1000\r\n"));
        assertTrue(at("AT+CPMS?").contains("+CPMS: \"ME\",2,1000,\"ME\",2,1000,\"ME\",2,1000\r\n"));
    }

    @Test
    public void cmgwStoresTextAndPduBodies() throws Exception {
        at("AT+CMGF=1");
        String out = withBody("AT+CMGW=\"+15551234\"", "hi there\u001A");
        // In text mode the typed body is echoed before the +CMGW index.
        assertTrue(out, out.contains("hi there\r\n\r\n+CMGW: 1\r\n\r\nOK\r\n"));
        at("AT+CMGF=0");
        assertTrue(withBody("AT+CMGW=19", SUBMIT_HELLO + "\u001A").contains("+CMGW: 2\r\n"));
        at("AT+CMGF=1");
        // A written message is stored as "STO UNSENT", and the PDU one is read back decoded in
        // text mode.
        assertTrue(at("AT+CMGR=1").contains("+CMGR: \"STO UNSENT\",\"+15551234\",\r\nhi there\r\n"));
        assertTrue(at("AT+CMGR=2").contains("+CMGR: \"STO UNSENT\",\"+15551234567\",\r\nhello\r\n"));
    }

    @Test
    public void escCancelsTheBodyAndStoresNothing() throws Exception {
        at("AT+CMGF=1");
        // ESC ends the body without storing anything, yet the command still ends with OK, and
        // +CMGD=? lists no indexes.
        assertTrue(withBody("AT+CMGW=\"123\"", "abc\u001B").endsWith("\r\nOK\r\n"));
        assertTrue(at("AT+CMGD=?").contains("+CMGD: ()\r\n"));
    }

    @Test
    public void cmglListsByStatusInBothFormats() throws Exception {
        event("sms +15550001111 hello");
        at("AT+CMGF=1");
        withBody("AT+CMGW=\"123\"", "draft\u001A");
        String out = at("AT+CMGL=\"REC UNREAD\"");
        // The received message is 1 and the draft is 2; "REC UNREAD" lists only the first, and
        // listing it marks it read, so the next listing is empty.
        assertTrue(out, out.contains("+CMGL: 1,\"REC UNREAD\",\"+15550001111\",,\r\nhello\r\n"));
        assertFalse(out.contains("draft"));
        assertFalse(at("AT+CMGL=\"REC UNREAD\"").contains("+CMGL:"));
        at("AT+CMGF=0");
        out = at("AT+CMGL=4");
        // Status 4 lists every message; in PDU mode the status is a number, 1 for the read message
        // and 2 for the stored unsent one.
        assertTrue(out, out.contains("+CMGL: 1,1,,"));
        assertTrue(out, out.contains("+CMGL: 2,2,,"));
    }

    @Test
    public void cmgrMarksTheMessageRead() throws Exception {
        event("sms +15550001111 hello");
        at("AT+CMGF=1");
        assertTrue(at("AT+CMGR=1").contains("+CMGR: \"REC UNREAD\",\"+15550001111\",,\""));
        // The first read changes the status, so the second read shows "REC READ".
        assertTrue(at("AT+CMGR=1").contains("+CMGR: \"REC READ\",\"+15550001111\",,\""));
    }

    @Test
    public void cmgdDeletesOneIndex() throws Exception {
        at("AT+CMGF=1");
        withBody("AT+CMGW=\"123\"", "a\u001A");
        withBody("AT+CMGW=\"123\"", "b\u001A");
        assertTrue(at("AT+CMGD=1").endsWith("\r\nOK\r\n"));
        // Only index 2 remains, because indexes are not renumbered after a delete.
        assertTrue(at("AT+CMGD=?").contains("+CMGD: (2)\r\n"));
    }

    @Test
    public void indexPastTheCapacityIsInvalid() throws Exception {
        // 1001 is one past the 1000 entries, so both commands answer +CMS ERROR 321.
        assertTrue(at("AT+CMGD=1001").contains("+CMS ERROR: 321"));
        assertTrue(at("AT+CMGR=1001").contains("+CMS ERROR: 321"));
    }

    @Test
    public void cmgsSendsTextAndPdu() throws Exception {
        at("AT+CMGF=1");
        String out = withBody("AT+CMGS=\"+15551234567\"", "hi\u001A");
        // The message reference may be any number.
        assertTrue(out, out.matches("(?s).*\r\n\\+CMGS: \\d+\r\n\r\nOK\r\n"));
        assertEquals("+15551234567", lastSent().getDestinationAddress());
        assertEquals("hi", lastSent().getText());
        at("AT+CMGF=0");
        out = withBody("AT+CMGS=19", SUBMIT_HELLO + "\u001A");
        assertTrue(out, out.matches("(?s).*\r\n\\+CMGS: \\d+\r\n\r\nOK\r\n"));
        // The PDU body reaches SmsManager as the text "hello".
        assertEquals("hello", lastSent().getText());
    }

    @Test
    public void cmssSendsAStoredMessage() throws Exception {
        at("AT+CMGF=1");
        withBody("AT+CMGW=\"+15551234\"", "stored\u001A");
        assertTrue(at("AT+CMSS=1").matches("(?s).*\r\n\\+CMSS: \\d+\r\n\r\nOK\r\n"));
        assertEquals("+15551234", lastSent().getDestinationAddress());
        // An address given to +CMSS replaces the stored one, while the text stays the same.
        assertTrue(at("AT+CMSS=1,\"+15559999\"").contains("+CMSS: "));
        assertEquals("+15559999", lastSent().getDestinationAddress());
        assertEquals("stored", lastSent().getText());
    }

    @Test
    public void bodySentWithItsCommandLineIsEchoedOnce() throws Exception {
        at("AT+CMGF=1");
        write("AT+CMGW=\"5557777\"\rbody in one go\u001A");
        // When the body arrives in the same write as its command, the echo shows it once, after
        // the prompt.
        assertEquals("AT+CMGW=\"5557777\"\r\r\n> body in one go\r\n\r\n+CMGW: 1\r\n\r\nOK\r\n",
                readUntil("(?s).*OK\r\n"));
    }

    @Test
    public void withoutTheNetworkSendingAndDiallingFail() throws Exception {
        at("ATE0;+CMGF=1");
        withBody("AT+CMGW=\"+15551234\"", "stored\u001A");
        // With +CFUN=4, sending fails with +CMS ERROR 500 and dialling fails with ERROR.
        at("AT+CFUN=4");
        String out = withBody("AT+CMGS=\"+15551234\"", "hi\u001A");
        assertTrue(out, out.endsWith("\r\n+CMS ERROR: 500\r\n"));
        assertEquals("\r\nERROR\r\n", at("ATD123;"));
        at("AT+CFUN=1");
        // Even at full function again, after the network 0 event +CMSS fails with error 500.
        event("network 0");
        assertEquals("\r\n+CMS ERROR: 500\r\n", at("AT+CMSS=1"));
    }

    @Test
    public void cnmiReportsAnArrivingMessage() throws Exception {
        // With +CNMI=3,1 an arriving message is reported only by store and index; with 3,2 it is
        // reported whole, with address, timestamp and text.
        at("AT+CNMI=3,1");
        event("sms +15550001111 first");
        assertEquals("+CMTI: \"ME\",1\r\n", readUntil("(?s).*\r\n"));
        at("AT+CMGF=1");
        at("AT+CNMI=3,2");
        event("sms +15550001111 second one");
        String cmt = "\\+CMT: \"\\+15550001111\",,\"\\d\\d/\\d\\d/\\d\\d,"
                + "\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d\"\r\nsecond one\r\n";
        String out = readUntil(cmt);
        assertTrue(out, out.matches(cmt));
        // in PDU mode each part of a long message is reported
        at("AT+CMGF=0");
        event("sms +15550001111 " + "x".repeat(200));
        // The 200-character body comes as two parts, each reported as a length line followed by
        // its hex PDU.
        String parts = "(\\+CMT: ,\\d+\r\n[0-9A-F]+\r\n){2}";
        out = readUntil(parts);
        assertTrue(out, out.matches(parts));
    }
}
