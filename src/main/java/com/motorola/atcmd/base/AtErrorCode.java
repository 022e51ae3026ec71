/*
 * Pairs an error type with its number. The constants are the errors handlers report, and
 * getStringError maps known numbers to their text.
 */
package com.motorola.atcmd.base;

/**
 * A +CME ERROR (27.007) or +CMS ERROR (27.005) with its number and text.
 */
public final class AtErrorCode {
    public enum ErrorType {
        CME_ERROR, CMS_ERROR
    }

    /**
     * Shared instances that handlers pass to AtCommandResult.
     */
    public static final AtErrorCode CME_PHONE_FAILURE = new AtErrorCode(ErrorType.CME_ERROR, 0);
    public static final AtErrorCode CME_OPERATION_NOT_ALLOWED = new AtErrorCode(ErrorType.CME_ERROR, 3);
    public static final AtErrorCode CME_SIM_NOT_INSERTED = new AtErrorCode(ErrorType.CME_ERROR, 10);
    public static final AtErrorCode CME_INVALID_INDEX = new AtErrorCode(ErrorType.CME_ERROR, 21);
    public static final AtErrorCode CME_NETWORK_TIMEOUT = new AtErrorCode(ErrorType.CME_ERROR, 31);
    public static final AtErrorCode CMS_UNKNOWN = new AtErrorCode(ErrorType.CMS_ERROR, 500);

    private final ErrorType mType;
    private final int mNumber;

    private AtErrorCode(ErrorType type, int number) {
        mType = type;
        mNumber = number;
    }

    /**
     * Always builds a new object, and the class does not override equals. Compare getErrorType and
     * getNumericError rather than the object itself.
     */
    public static AtErrorCode valueOf(ErrorType type, int number) {
        return new AtErrorCode(type, number);
    }

    public ErrorType getErrorType() {
        return mType;
    }

    public int getNumericError() {
        return mNumber;
    }

    public String getStringError() {
        // Numbers without text fall back to "unknown": CME 3 gives "operation not allowed", CME 4
        // gives "unknown".
        String text = (mType == ErrorType.CME_ERROR) ? cmeText(mNumber) : cmsText(mNumber);
        return text != null ? text : "unknown";
    }

    private static String cmeText(int n) {
        switch (n) {
            case 0: return "phone failure";
            case 3: return "operation not allowed";
            case 10: return "SIM not inserted";
            case 21: return "invalid index";
            case 31: return "network timeout";
            default: return null;
        }
    }

    /**
     * This table also has text for 302, 304 and 321, which have no constant; build those with
     * valueOf.
     */
    private static String cmsText(int n) {
        switch (n) {
            case 302: return "operation not allowed";
            case 304: return "invalid PDU mode parameter";
            case 321: return "invalid memory index";
            case 500: return "unknown error";
            default: return null;
        }
    }
}
