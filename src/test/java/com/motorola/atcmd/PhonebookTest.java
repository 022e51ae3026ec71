/*
 * Exercises the phonebook commands through at() and checks substrings of the answers with has(),
 * so echo and framing don't affect the result. ME holds 4096 entries and SM holds 10, as the
 * storage and test forms report. A write with no index goes to the first free slot. Type 145
 * appears when a number starts with "+", and 129 appears otherwise. +CSCS changes how names are
 * written and read, and +CMEE=1 makes an index outside the range show as code 21.
 */
package com.motorola.atcmd;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.IPhoneSubInfo;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** +CPBS, +CPBR, +CPBF, +CPBW and +CNUM on the phone's contacts (ME) and the SIM's ADN (SM). */
public class PhonebookTest extends AtTestBase {

    private void has(String out, String expected) {
        // The message carries the whole answer, so a failure shows what actually came back.
        assertTrue("expected " + expected + " in " + out, out.contains(expected));
    }

    @Test
    public void storageReadCountsUsedAndTotal() throws Exception {
        has(at("AT+CPBW=,\"123\",,\"Ann\""), "OK");
        // One entry out of 4096 in ME, the store used when none has been chosen.
        has(at("AT+CPBS?"), "+CPBS: \"ME\",1,4096");
        has(at("AT+CPBS=\"SM\""), "OK");
        has(at("AT+CPBS?"), "+CPBS: \"SM\",0,10");
        has(at("AT+CPBW=,\"123\",,\"Ann\""), "OK");
        has(at("AT+CPBS?"), "+CPBS: \"SM\",1,10");
    }

    @Test
    public void simAddsAtFirstFreeWritesAtIndexAndErases() throws Exception {
        at("AT+CPBS=\"SM\"");
        has(at("AT+CPBW=2,\"4567\""), "OK");
        // Index 2 is already taken, so the write without an index lands at 1, the first free slot.
        has(at("AT+CPBW=,\"+4912\",145,\"Ann\""), "OK");
        String out = at("AT+CPBR=1,10");
        has(out, "+CPBR: 1,\"+4912\",145,\"Ann\"\r\n");
        // With no name the line ends after the comma following the type; with no type given,
        // "4567" gets 129.
        has(out, "+CPBR: 2,\"4567\",129,\r\n");
        has(at("AT+CPBW=1"), "OK");
        assertFalse(at("AT+CPBR=1,10").contains("+CPBR: 1,"));
    }

    @Test
    public void phoneAddsWritesAtIndexErasesAndRewrites() throws Exception {
        has(at("AT+CPBW=,\"123\",,\"Ann\""), "OK");
        // Index 5 is written directly, which leaves 2 to 4 empty.
        has(at("AT+CPBW=5,\"789\",,\"Cy\""), "OK");
        String out = at("AT+CPBR=1,9");
        has(out, "+CPBR: 1,\"123\",129,\"Ann\"");
        has(out, "+CPBR: 5,\"789\",129,\"Cy\"");
        has(at("AT+CPBW=1"), "OK");
        // Once index 1 is erased, reading it alone lists nothing.
        assertFalse(at("AT+CPBR=1").contains("+CPBR:"));
        has(at("AT+CPBW=1,\"321\",,\"Di\""), "OK");
        has(at("AT+CPBR=1"), "+CPBR: 1,\"321\",129,\"Di\"");
    }

    @Test
    public void testFormsGiveRangesAndSimLengths() throws Exception {
        // ME gives no number or text lengths, so those fields are empty; SM gives 20 and 14.
        has(at("AT+CPBR=?"), "+CPBR: (1-4096),,");
        at("AT+CPBS=\"SM\"");
        has(at("AT+CPBR=?"), "+CPBR: (1-10),20,14");
        has(at("AT+CPBW=?"), "+CPBW: (1-10),20,(129,145),14");
        has(at("AT+CPBF=?"), "+CPBF: 20,14");
    }

    @Test
    public void findListsNamesContainingText() throws Exception {
        at("AT+CPBW=,\"123\",,\"Ann\"");
        at("AT+CPBW=,\"456\",,\"Bob\"");
        String out = at("AT+CPBF=\"An\"");
        has(out, "+CPBF: 1,\"123\",129,\"Ann\"");
        assertFalse(out.contains("Bob"));
        at("AT+CPBS=\"SM\"");
        at("AT+CPBW=3,\"+456\",,\"Bob\"");
        // "+456" is stored with type 145 even though the write left the type empty.
        has(at("AT+CPBF=\"ob\""), "+CPBF: 3,\"+456\",145,\"Bob\"");
    }

    @Test
    public void ownNumber() throws Exception {
        has(at("AT+CNUM"), "+CNUM: \"My Number\",\"+15550100\",145");
        // a SIM without an alpha tag for line 1
        TelephonyManager.setupIPhoneSubInfoForTest(new IPhoneSubInfo.Default());
        try {
            has(at("AT+CNUM"), "+CNUM: \"\",\"+15550100\",145");
        } finally {
            TelephonyManager.setupIPhoneSubInfoForTest(null);
        }
    }

    @Test
    public void ucs2NamesAreHexInAndOut() throws Exception {
        at("AT+CSCS=\"UCS2\"");
        at("AT+CPBS=\"SM\"");
        // In UCS2 the name is given unquoted as hex, four digits per character, and is read back
        // the same way; after switching to ASCII, the same entry reads "Ann".
        has(at("AT+CPBW=,\"123\",,0041006E006E"), "OK");
        has(at("AT+CPBR=1"), "+CPBR: 1,\"123\",129,\"0041006E006E\"");
        at("AT+CSCS=\"ASCII\"");
        has(at("AT+CPBR=1"), "+CPBR: 1,\"123\",129,\"Ann\"");
    }

    @Test
    public void indexOutOfRangeIsCmeError21() throws Exception {
        at("AT+CMEE=1");
        // 0 is below the first index of ME, and 11 is past the 10 SIM entries for both reading and
        // writing.
        has(at("AT+CPBR=0"), "+CME ERROR: 21");
        at("AT+CPBS=\"SM\"");
        has(at("AT+CPBR=11"), "+CME ERROR: 21");
        has(at("AT+CPBW=11,\"123\""), "+CME ERROR: 21");
    }
}
