/*
 * Relays ironSource offerwall callbacks to the page's JavaScript. Each callback writes an info log
 * line, then calls the JavaScript function of the same name through the interface. It passes no
 * argument, a boolean string, or a JSON string built by AdUtils. If building the JSON throws, the
 * exception goes to the activity and the log line and JavaScript call are skipped, so the page
 * gets no notice of that event.
 */
package com.welmevel.sup.android.ads;

import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

import org.json.JSONException;

public class SupOfferwallListener implements OfferwallListener {
    private static final String DEBUG_TAG = SupOfferwallListener.class.getCanonicalName();

    private final SupJavascriptInterface jsInterface;
    private final SupLogger logger;
    /**
     * Used here only to record JSON exceptions.
     */
    private final SupMainActivity activity;

    public SupOfferwallListener(SupJavascriptInterface jsInterface, SupLogger logger, SupMainActivity activity) {
        this.jsInterface = jsInterface;
        this.logger = logger;
        this.activity = activity;
    }

    @Override
    public void onOfferwallAvailable(boolean available) {
        logger.i(DEBUG_TAG, "AdManager | onOfferwallAvailable " + available);
        // Boolean.toString gives "true" or "false" as the one argument.
        jsInterface.callJSMethod("onOfferwallAvailable", Boolean.toString(available));
    }

    @Override
    public void onOfferwallOpened() {
        logger.i(DEBUG_TAG, "AdManager | onOfferwallOpened");
        jsInterface.callJSMethod("onOfferwallOpened");
    }

    @Override
    public void onOfferwallShowFailed(IronSourceError ironSourceError) {
        try {
            String jsonString = AdUtils.getIronSourceErrorJsonString(ironSourceError);
            logger.i(DEBUG_TAG, "AdManager | onOfferwallShowFailed " + jsonString);
            jsInterface.callJSMethod("onOfferwallShowFailed", jsonString);
        } catch (JSONException e) {
            activity.recordException(e);
        }
    }

    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        try {
            // Packs credits, totalCredits and the flag into one JSON string, so JavaScript
            // receives a single argument.
            String jsonString = AdUtils.getOfferwallAdCreditedData(credits, totalCredits, totalCreditsFlag);
            logger.i(DEBUG_TAG, "AdManager | onOfferwallAdCredited " + jsonString);
            jsInterface.callJSMethod("onOfferwallAdCredited", jsonString);
        } catch (JSONException e) {
            activity.recordException(e);
        }
        // Returns true in every case, even when the JSON build threw and JavaScript was never told
        // of the credit.
        return true;
    }

    @Override
    public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {
        try {
            String jsonString = AdUtils.getIronSourceErrorJsonString(ironSourceError);
            logger.i(DEBUG_TAG, "AdManager | onGetOfferwallCreditsFailed " + jsonString);
            jsInterface.callJSMethod("onGetOfferwallCreditsFailed", jsonString);
        }  catch (JSONException e) {
            activity.recordException(e);
        }    }

    @Override
    public void onOfferwallClosed() {
        logger.i(DEBUG_TAG, "AdManager | onOfferwallClosed");
        jsInterface.callJSMethod("onOfferwallClosed");
    }
}
