// Stand-in for the phone's vendor operator record: one network of a query result, or the
// network asked for in a manual selection.
package com.motorola.android.telephony;

public class NetworkInfoExt {
    public enum State {
        UNKNOWN, AVAILABLE, CURRENT, FORBIDDEN
    }

    private final String mAlphaLong;
    private final String mAlphaShort;
    private final String mNumeric;
    private final State mState;

    public NetworkInfoExt(String alphaLong, String alphaShort, String numeric, State state) {
        mAlphaLong = alphaLong;
        mAlphaShort = alphaShort;
        mNumeric = numeric;
        mState = state;
    }

    public String getOperatorAlphaLong() {
        return mAlphaLong;
    }

    public String getOperatorAlphaShort() {
        return mAlphaShort;
    }

    public String getOperatorNumeric() {
        return mNumeric;
    }

    public State getState() {
        return mState;
    }
}
