/*
 * Stand-in for the error type of the Tapjoy offerwall SDK, which is not served here and is an ad
 * service that is not rebuilt: made from a code and a message and given to onRequestFailure, which
 * does not read it. The codes below are this stand-in's own.
 */
package com.tapjoy;

public class TJError {

    /** Content was asked for before Tapjoy connected. */
    public static final int CODE_NOT_CONNECTED = 1;

    /**
     * Both values are dropped here; the Tapjoy class keeps them in its public code and message
     * fields.
     */
    public TJError(int code, String message) {
    }
}
