// Stand-in for AppsFlyer's event parameter names: no AppsFlyer SDK is rebuilt here; plain string
// keys for the event values the app logs through the stand-in AppsFlyerLib.
package com.appsflyer;

public final class AFInAppEventParameterName {

    public static final String REVENUE = "af_revenue";
    public static final String CURRENCY = "af_currency";
    public static final String CONTENT_ID = "af_content_id";
    public static final String PRICE = "af_price";
    public static final String TUTORIAL_ID = "af_tutorial_id";

    private AFInAppEventParameterName() {
    }
}
