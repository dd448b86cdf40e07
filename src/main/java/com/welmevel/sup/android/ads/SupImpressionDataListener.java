/*
 * Receives impression callbacks from the ironSource mediation SDK. For each impression it logs the
 * string form of getAllData() and then writes that string into the page's local storage through
 * the JavaScript bridge. The listener keeps no state beyond the bridge and logger it is given.
 */
package com.welmevel.sup.android.ads;

import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;

import java.util.HashMap;
import java.util.Map;

public class SupImpressionDataListener implements ImpressionDataListener {

    private final static String DEBUG_TAG = SupImpressionDataListener.class.getName();

    private final SupJavascriptInterface jsInterface;
    private final SupLogger logger;

    public SupImpressionDataListener(final SupJavascriptInterface jsInterface, final SupLogger logger) {
        this.jsInterface = jsInterface;
        this.logger = logger;
    }

    @Override
    public void onImpressionSuccess(ImpressionData impressionData) {
        final String impressionDataString = impressionData.getAllData().toString();

        logger.i(DEBUG_TAG, "AdManager | onImpressionSuccess" + " | impressionData: " + impressionDataString);

        final Map<String, String> localStorage = new HashMap<>();
        // Every impression writes to the same key, so the page only ever sees the most recent
        // impression.
        localStorage.put("lastOpenedAdImpressionData", impressionDataString);
        jsInterface.setLocalStorageItems(localStorage);
    }
}
