// Stand-in for the phone's vendor call forwarding record, as set and queried through
// ISupplementaryService.
package com.motorola.android.telephony;

public class CallForwardInfo {
    public int status;
    public int reason;
    public int serviceClass;
    public int toa;
    public String number;
    public int timeSeconds;

    public String toString() {
        return "[CallForwardInfo: status=" + status + ", reason=" + reason + ", serviceClass="
                + serviceClass + ", toa=" + toa + ", number=" + number + ", timeSeconds="
                + timeSeconds + "]";
    }
}
