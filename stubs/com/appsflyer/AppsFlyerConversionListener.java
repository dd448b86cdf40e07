// Stand-in for AppsFlyer's attribution listener: no attribution server is rebuilt here, so the
// stand-in AppsFlyerLib never calls it by itself; only a test's own call does
// (AppsFlyerLib.getInstance().getConversionListener()).
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
