/*
 * Checks that the host loads command handlers from its example plugin maps. +XPLUG answers, a bad
 * map is skipped without stopping the others, and a map entry whose class can't be found is logged
 * under the ATCMD tag while the entries after it still load. The nested Udp class starts the
 * "test" modem on a UDP port, sends a command line from a local socket, and joins the datagrams
 * that come back.
 */
package com.motorola.atcmd;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The example plugin of the Host: +XPLUG and +CUSD load, +XGONE has no class, +XBAD's map is bad. */
public class PluginTest extends AtTestBase {
    /**
     * The full answer of +XPLUG with echo off, shared by all the tests here.
     */
    static final String XPLUG = "\r\n+XPLUG: example plugin\r\n\r\nOK\r\n";

    @Test
    public void pluginCommandAnswers() throws Exception {
        at("ATE0");
        assertEquals(XPLUG, at("AT+XPLUG"));
    }

    @Test
    public void badMapIsSkippedAndTheRestLoad() throws Exception {
        at("ATE0");
        // +XBAD belongs to a map that fails to load, so no handler answers it, while +XPLUG from
        // another map still does.
        assertEquals("\r\nERROR\r\n", at("AT+XBAD"));
        assertEquals(XPLUG, at("AT+XPLUG"));
    }

    @Test
    public void missingClassIsLoggedAndSkipped() throws Exception {
        boolean logged = false;
        // The log is searched at the start of the test because plugin loading already happened
        // when the host started.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ATCMD")) {
            logged |= item.msg.equals("Could not find plugin class")
                    && item.throwable.getMessage().contains("AtXGONE");
        }
        assertTrue(logged);
        // +XPLUG comes after +XGONE in the same map
        at("ATE0");
        assertEquals(XPLUG, at("AT+XPLUG"));
    }

    /** The test modem on its UDP port. */
    public static class Udp extends AtTestBase {
        private final InetAddress mLocal = InetAddress.getLoopbackAddress();
        private int mPort;

        @Override
        protected String startType() {
            return "test";
        }

        @Override
        protected void beforeStart() throws Exception {
            // Binding to port 0 lets the system choose a free port; the socket is closed again so
            // the modem can bind it, and the property hands the number over before the start.
            DatagramSocket free = new DatagramSocket(0, mLocal);
            mPort = free.getLocalPort();
            free.close();
            ShadowSystemProperties.override("atcmd.testmodem.port", String.valueOf(mPort));
        }

        @Test
        public void testModemAnswersDatagrams() throws Exception {
            DatagramSocket pc = new DatagramSocket(0, mLocal);
            // A 20 ms receive timeout keeps each pass short, so host.turn gets to run between
            // receives.
            pc.setSoTimeout(20);
            byte[] line = "AT+XPLUG\r".getBytes();
            pc.send(new DatagramPacket(line, line.length, mLocal, mPort));
            String got = "";
            // At most 200 passes of 10 ms each; the answer may come in several datagrams, so they
            // are joined until the text ends with OK.
            for (int i = 0; i < 200 && !got.endsWith("OK\r\n"); i++) {
                host.turn(10);
                DatagramPacket answer = new DatagramPacket(new byte[256], 256);
                try {
                    pc.receive(answer);
                    got += new String(answer.getData(), 0, answer.getLength());
                } catch (SocketTimeoutException e) {
                    // nothing yet
                }
            }
            pc.close();
            // Echo is on here, so the sent line comes back first, then the +XPLUG answer.
            assertEquals("AT+XPLUG\r" + XPLUG, got);
        }
    }
}
