// Stand-in for the Facebook SDK entry point: no Facebook SDK is rebuilt here; full initialisation
// does nothing.
package com.facebook;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Does nothing, unlike the SDK, which initialises itself here.
     */
    public static void fullyInitialize() {
    }
}
