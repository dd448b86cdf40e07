// Stand-in for the Facebook SDK entry point: no Facebook SDK is rebuilt here; it only keeps
// whether the app asked for full initialisation, so a run can read it.
package com.facebook;

public final class FacebookSdk {

    private static volatile boolean fullyInitialized;

    private FacebookSdk() {
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
    }

    public static boolean isFullyInitialized() {
        return fullyInitialized;
    }

    /** Forgets the initialisation, for a run that starts over. */
    public static void reset() {
        fullyInitialized = false;
    }
}
