// Stand-in for AppsFlyer's event names: no AppsFlyer SDK is rebuilt here; plain string names for
// the events the app logs through the stand-in AppsFlyerLib.
package com.appsflyer;

public final class AFInAppEventType {

    public static final String COMPLETE_REGISTRATION = "af_complete_registration";
    public static final String PURCHASE = "af_purchase";
    public static final String TUTORIAL_COMPLETION = "af_tutorial_completion";

    private AFInAppEventType() {
    }
}
