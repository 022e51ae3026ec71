/*
 * Base class for end-to-end tests. Each test gets a fresh temp directory, a socat pair of linked
 * pseudo-terminals, a daemon thread filling a buffer from the terminal end, and a started Host.
 * Subclasses override startType to choose the modem and beforeStart to queue Host events ahead of
 * start. Tests then call at, write, read and event, and the waiting ones advance the Host with
 * turn. stopService tears this down in reverse.
 */
package com.motorola.atcmd;

import com.motorola.atcmd.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;

/**
 * Starts the service through the Host on a pseudo-terminal made by socat (the BT modem on
 * <tmp>/modem unless a test says otherwise) and talks to it from the other end, as a PC would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AtTestBase {
    /**
     * Matches only at the very end of the buffered output: either a verbose final result framed by
     * CR LF, or a lone digit followed by CR.
     */
    private static final Pattern FINAL = Pattern.compile(
            "\r\n(OK|ERROR|NO CARRIER|BUSY|NO ANSWER|CONNECT[^\r]*|\\+CM[ES] ERROR: [^\r]*)\r\n$"
            + "|(^|[\r\n])[0-9]\r$");

    protected Host host;
    protected File dir;
    private Process mSocat;
    private FileOutputStream mOut;
    /**
     * A StringBuffer, because the reader thread appends while the test thread copies and clears
     * it. read also locks it, so that the copy and the clear happen as one step.
     */
    private final StringBuffer mIn = new StringBuffer();

    /** The start type ("usb" or "bt") and the modem's device path for this test. */
    protected String startType() {
        return "bt";
    }

    protected String modemPath() {
        // The usb type uses a fixed device path; any other type gets a link under the temp
        // directory.
        return startType().equals("usb") ? "/dev/ttyGS0" : new File(dir, "modem").getPath();
    }

    @Before
    public void startService() throws Exception {
        dir = Files.createTempDirectory("atcmd").toFile();
        // Both link files must exist before they are opened, and pty waits for them.
        mSocat = pty(modemPath(), new File(dir, "dte").getPath());
        final FileInputStream in = new FileInputStream(new File(dir, "dte"));
        mOut = new FileOutputStream(new File(dir, "dte"));
        Thread reader = new Thread("dte") {
            public void run() {
                byte[] buf = new byte[1024];
                try {
                    for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                        mIn.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                    }
                } catch (Exception e) {
                    // the pseudo-terminal is gone
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        host = new Host();
        beforeStart();
        // Only the bt type is handed the modem path.
        host.start(startType(), startType().equals("bt") ? modemPath() : null);
        host.turn(100);
    }

    /** Host events that must come before the service starts (a CDMA phone, a tablet build). */
    protected void beforeStart() throws Exception {
    }

    @After
    public void stopService() {
        host.destroy();
        hangUp();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /** A socat pair of linked pseudo-terminals. */
    static Process pty(String a, String b) throws Exception {
        Process p = new ProcessBuilder("socat", "pty,link=" + a + ",raw,echo=0",
                "pty,link=" + b + ",raw,echo=0").start();
        // Polls every 20 ms for at most 100 tries, about 2 s in all, and returns even if the links
        // never appear.
        for (int i = 0; i < 100 && !(new File(a).exists() && new File(b).exists()); i++) {
            Thread.sleep(20);
        }
        return p;
    }

    /** Pulls the cable: the pseudo-terminal goes away. */
    protected void hangUp() {
        if (mSocat != null) {
            mSocat.destroy();
            mSocat = null;
        }
    }

    protected void write(String raw) throws Exception {
        mOut.write(raw.getBytes(StandardCharsets.ISO_8859_1));
        mOut.flush();
    }

    /** What arrived within ms, taken out of the buffer. */
    protected String read(long ms) {
        host.turn(ms);
        synchronized (mIn) {
            String s = mIn.toString();
            mIn.setLength(0);
            return s;
        }
    }

    /** Sends one command line and returns all output up to its final result. */
    protected String at(String line) throws Exception {
        // Drops any leftover output, so the returned text holds only this command's output.
        read(0);
        write(line + "\r");
        long end = System.currentTimeMillis() + 5000;
        // Waits at most 5 s, turning the Host in 20 ms steps until the buffer ends in a final
        // result.
        while (System.currentTimeMillis() < end && !FINAL.matcher(mIn).find()) {
            host.turn(20);
        }
        String out = read(0);
        // A timeout shows up as a failed assertion that carries whatever did arrive.
        assertTrue("no final result for " + line + ": " + out, FINAL.matcher(out).find());
        return out;
    }

    /** A user event, as typed on the runner's standard input. */
    protected void event(String line) {
        assertTrue("unknown event " + line, host.event(line));
    }
}
