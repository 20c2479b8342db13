/*
 * Stand-in for the AT command framework's answer to one command: response lines and a V.250
 * result code (0 OK, 1 CONNECT, 3 NO CARRIER, 4 ERROR, 7 BUSY), or an extended error code.
 * Code 100 means the final answer follows later through ModemBase.sendAtCommandResult, so
 * nothing is sent for it now.
 */
package com.motorola.atcmd.base;

public class AtCommandResult {
    private static final String[] RESULT_CODES = {
            "OK", "CONNECT", "RING", "NO CARRIER", "ERROR", "", "NO DIALTONE", "BUSY" };

    private final int mResultCode;
    private final AtErrorCode mErrorCode;
    private final StringBuilder mResponse = new StringBuilder();

    public AtCommandResult(int resultCode) {
        mResultCode = resultCode;
        mErrorCode = null;
    }

    /** One response line followed by OK. */
    public AtCommandResult(String response) {
        this(0);
        addResponse(response);
    }

    public AtCommandResult(AtErrorCode errorCode) {
        mResultCode = 4;
        mErrorCode = errorCode;
    }

    public void addResponse(String response) {
        mResponse.append("\r\n").append(response).append("\r\n");
    }

    public AtErrorCode getErrorCode() {
        return mErrorCode;
    }

    /** The text for the DTE, or null for code 100; an error code shows as ERROR unless verbose. */
    String toDteText(boolean verboseErrors) {
        if (mResultCode == 100) {
            return null;
        }
        String last = (mErrorCode != null && verboseErrors) ? mErrorCode.toString()
                : RESULT_CODES[mResultCode];
        return mResponse + "\r\n" + last + "\r\n";
    }
}
