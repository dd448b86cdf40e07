/*
 * Stand-in for the not-ready error of the Didomi consent SDK, which is not served here and is a
 * consent service that is not rebuilt: thrown when consent is read or the preferences screen is
 * asked for before Didomi is initialized.
 */
package io.didomi.sdk.exceptions;

public class DidomiNotReadyException extends Exception {

    public DidomiNotReadyException() {
        super("Didomi is not ready");
    }
}
