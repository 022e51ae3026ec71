/*
 * A checked exception that keeps the underlying IOException or other cause.
 */
package com.motorola.atcmd.base;

/**
 * An I/O failure on the AT device.
 */
public class AtDeviceException extends Exception {
    public AtDeviceException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
