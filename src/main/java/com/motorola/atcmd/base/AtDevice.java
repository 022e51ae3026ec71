/*
 * Wraps the device path in a FileInputStream and a FileOutputStream. open must come before write.
 * read, write, reset and close may run on different threads; read stays outside the lock so that a
 * blocked read does not stall the others.
 */
package com.motorola.atcmd.base;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The serial device a modem talks on (type 1 USB, 2 BT), as plain file I/O on its path. End of
 * file or an I/O error while reading is the hang-up.
 */
public class AtDevice {
    private final String mPath;
    private final int mType;
    private FileInputStream mIn = null;
    private FileOutputStream mOut = null;

    public AtDevice(String path, int type) {
        mPath = path;
        mType = type;
    }

    public int getDeviceType() {
        return mType;
    }

    public synchronized void open() throws AtDeviceException {
        try {
            mIn = new FileInputStream(mPath);
            mOut = new FileOutputStream(mPath);
        } catch (IOException e) {
            throw new AtDeviceException("cannot open " + mPath, e);
        }
    }

    /** Blocks until input arrives; returns the count read, or -1 on hang-up. */
    public int read(byte[] buf) {
        // Takes the stream under the lock and reads outside it. A null stream, or one already
        // closed by close, gives -1 through the IOException branch.
        FileInputStream in;
        synchronized (this) {
            in = mIn;
        }
        try {
            return in == null ? -1 : in.read(buf);
        } catch (IOException e) {
            return -1;
        }
    }

    public synchronized void write(String s) throws AtDeviceException {
        try {
            // ISO-8859-1 writes one byte per char; chars above 0xFF become '?'.
            mOut.write(s.getBytes("ISO-8859-1"));
            mOut.flush();
        } catch (IOException | NullPointerException e) {
            throw new AtDeviceException("cannot write " + mPath, e);
        }
    }

    /** Reopens the device for writing after another user (pppd) had it. */
    public synchronized void reset() throws AtDeviceException {
        // Only the output stream is replaced; the input stream and any read blocked on it are left
        // as they are.
        try {
            if (mOut != null) {
                mOut.close();
            }
            mOut = new FileOutputStream(mPath);
        } catch (IOException e) {
            throw new AtDeviceException("cannot reset " + mPath, e);
        }
    }

    public synchronized void close() {
        try {
            if (mIn != null) {
                mIn.close();
            }
            if (mOut != null) {
                mOut.close();
            }
        } catch (IOException e) {
            AtCommandLogUtil.loge("ATCMD", "close " + mPath, e);
        }
        // Cleared even when closing failed, so later reads return -1 and writes throw.
        mIn = null;
        mOut = null;
    }
}
