/*
 * Stand-in for the unsupported-OS error of the Helpshift support SDK, which is not served here and
 * is a support service that is not rebuilt: Helpshift.install throws it on an OS older than the
 * stand-in supports.
 */
package com.helpshift;

public class UnsupportedOSVersionException extends Exception {

    public UnsupportedOSVersionException(String message) {
        super(message);
    }
}
