package com.motorola.atcmd.base;

/**
 * A +CME ERROR (27.007) or +CMS ERROR (27.005) with its number and text.
 */
public final class AtErrorCode {
    public enum ErrorType {
        CME_ERROR, CMS_ERROR
    }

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
        String text = (mType == ErrorType.CME_ERROR) ? cmeText(mNumber) : cmsText(mNumber);
        return text != null ? text : "unknown";
    }

    private static String cmeText(int n) {
        switch (n) {
            case 0: return "phone failure";
            case 1: return "no connection to phone";
            case 3: return "operation not allowed";
            case 4: return "operation not supported";
            case 5: return "PH-SIM PIN required";
            case 10: return "SIM not inserted";
            case 11: return "SIM PIN required";
            case 12: return "SIM PUK required";
            case 13: return "SIM failure";
            case 14: return "SIM busy";
            case 15: return "SIM wrong";
            case 16: return "incorrect password";
            case 17: return "SIM PIN2 required";
            case 18: return "SIM PUK2 required";
            case 20: return "memory full";
            case 21: return "invalid index";
            case 22: return "not found";
            case 23: return "memory failure";
            case 24: return "text string too long";
            case 25: return "invalid characters in text string";
            case 26: return "dial string too long";
            case 27: return "invalid characters in dial string";
            case 30: return "no network service";
            case 31: return "network timeout";
            case 32: return "network not allowed - emergency calls only";
            default: return null;
        }
    }

    private static String cmsText(int n) {
        switch (n) {
            case 300: return "ME failure";
            case 301: return "SMS service of ME reserved";
            case 302: return "operation not allowed";
            case 303: return "operation not supported";
            case 304: return "invalid PDU mode parameter";
            case 305: return "invalid text mode parameter";
            case 310: return "SIM not inserted";
            case 311: return "SIM PIN required";
            case 313: return "SIM failure";
            case 320: return "memory failure";
            case 321: return "invalid memory index";
            case 322: return "memory full";
            case 330: return "SMSC address unknown";
            case 331: return "no network service";
            case 332: return "network timeout";
            case 500: return "unknown error";
            default: return null;
        }
    }
}
