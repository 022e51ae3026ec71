/*
 * Handlers build one result per command, and AtParser merges them with addResult. The result for a
 * whole line therefore holds every command's information lines plus the last command's final code
 * and error.
 */
package com.motorola.atcmd.base;

/**
 * The outcome of one command: information lines and a final result code (V.250 numbers:
 * 0 OK, 1 CONNECT, 2 RING, 3 NO CARRIER, 4 ERROR, 6 NO DIALTONE, 7 BUSY, 8 NO ANSWER), or an
 * error code. 100 means the final result is sent later through ModemBase.sendAtCommandResult.
 */
public class AtCommandResult {
    public static final int OK = 0;
    public static final int ERROR = 4;
    public static final int ASYNC = 100;

    /**
     * ERROR when the result was built from an AtErrorCode; mErrorCode then says which +CME or +CMS
     * error to report.
     */
    private int mResultCode;
    private AtErrorCode mErrorCode = null;
    private final StringBuilder mResponse = new StringBuilder();

    public AtCommandResult(int resultCode) {
        mResultCode = resultCode;
    }

    /** An information line followed by OK. */
    public AtCommandResult(String response) {
        this(OK);
        addResponse(response);
    }

    public AtCommandResult(AtErrorCode errorCode) {
        this(ERROR);
        mErrorCode = errorCode;
    }

    public void addResponse(String response) {
        // Null or empty text adds nothing. "E: 1" becomes "\r\nE: 1\r\n", and text that already
        // ends in CRLF gets no second one.
        if (response == null || response.length() == 0) {
            return;
        }
        mResponse.append("\r\n").append(response);
        if (!response.endsWith("\r\n")) {
            mResponse.append("\r\n");
        }
    }

    /** Appends the other result's lines; its final result replaces this one's unless it is OK. */
    public void addResult(AtCommandResult result) {
        mResponse.append(result.mResponse);
        // OK never overwrites the current code. Merging a plain ERROR copies its null error code
        // as well.
        if (result.mResultCode != OK) {
            mResultCode = result.mResultCode;
            mErrorCode = result.mErrorCode;
        }
    }

    public int getResultCode() {
        return mResultCode;
    }

    public AtErrorCode getErrorCode() {
        return mErrorCode;
    }

    /** The information lines, each framed by CRLF. */
    public String getResponse() {
        return mResponse.toString();
    }
}
