/*
 * Stand-in for the error type of the Tapjoy offerwall SDK, which is not served here and is an ad
 * service that is not rebuilt: a code and a message given to onRequestFailure. The codes below are
 * this stand-in's own.
 */
package com.tapjoy;

public class TJError {

    /** Content was asked for before Tapjoy connected. */
    public static final int CODE_NOT_CONNECTED = 1;

    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "TJError{code=" + code + ", message=" + message + "}";
    }
}
