/*
 * Stand-in for the error type of the IronSource ads SDK, which is not served here and is an ad
 * service that is not rebuilt: it carries an error code and message so the app can report a failed
 * show to the page. The codes below are this stand-in's own.
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {

    /** A show was asked for before the rewarded-video unit was initialized. */
    public static final int CODE_NOT_INITIALIZED = 1;
    /** A show was asked for while no ad was available. */
    public static final int CODE_NO_ADS_TO_SHOW = 2;
    /** A show was asked for on a capped placement. */
    public static final int CODE_PLACEMENT_CAPPED = 3;

    private final int errorCode;
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "IronSourceError{code=" + errorCode + ", message=" + errorMessage + "}";
    }
}
