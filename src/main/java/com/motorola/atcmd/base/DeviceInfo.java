/*
 * Carries which kind of AT device a disconnect message refers to.
 */
package com.motorola.atcmd.base;

/**
 * Sent with a modem's disconnect message: device_type is "USB MODEM" or "BT MODEM".
 */
public class DeviceInfo {
    public String device_type;

    public DeviceInfo() {
    }
}
