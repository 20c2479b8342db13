/*
 * Stand-in for the AT command framework's extended error codes: a +CME ERROR (3GPP 27.007) or
 * +CMS ERROR (3GPP 27.005) number.
 */
package com.motorola.atcmd.base;

public class AtErrorCode {
    public enum ErrorType { CME_ERROR, CMS_ERROR }

    public static final AtErrorCode CME_PHONE_FAILURE = new AtErrorCode(ErrorType.CME_ERROR, 0);
    public static final AtErrorCode CME_OPERATION_NOT_ALLOWED = new AtErrorCode(ErrorType.CME_ERROR, 3);
    public static final AtErrorCode CME_OPERATION_NOT_SUPPORTED = new AtErrorCode(ErrorType.CME_ERROR, 4);

    private final ErrorType mType;
    private final int mCode;

    private AtErrorCode(ErrorType type, int code) {
        mType = type;
        mCode = code;
    }

    public static AtErrorCode valueOf(ErrorType type, int code) {
        return new AtErrorCode(type, code);
    }

    /** The verbose form, sent while +CMEE is not 0. */
    @Override
    public String toString() {
        return (mType == ErrorType.CME_ERROR ? "+CME ERROR: " : "+CMS ERROR: ") + mCode;
    }
}
