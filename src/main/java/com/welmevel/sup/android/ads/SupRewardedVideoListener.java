/*
 * Forwards rewarded video events from the ironSource LevelPlay SDK to the page, logging each one
 * and then calling a named adManager function through the JavaScript bridge. Open and close each
 * send two page events in a fixed order. Availability changes pass "true" or "false" as a string.
 * Reward, show-failure and click events first turn their payload into JSON with AdUtils; on a
 * JSONException the page is not called and the exception goes to the activity instead.
 */
package com.welmevel.sup.android.ads;

import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import org.json.JSONException;

public class SupRewardedVideoListener implements LevelPlayRewardedVideoListener {

    private final static String DEBUG_TAG = SupRewardedVideoListener.class.getName();

    private final SupJavascriptInterface jsInterface;
    private final SupLogger logger;
    private final SupMainActivity activity;

    public SupRewardedVideoListener(final SupJavascriptInterface jsInterface, final SupLogger logger,
                                    final SupMainActivity activity) {
        this.jsInterface = jsInterface;
        this.logger = logger;
        this.activity = activity;
    }

    @Override
    public void onAdOpened(AdInfo adInfo) {
        logger.i(DEBUG_TAG, "AdManager | onAdOpened");
        // Started is sent right after opened from the same callback, so the page gets both events
        // for every open.
        jsInterface.callJSMethod("adManager.onRewardedVideoAdOpened");

        logger.i(DEBUG_TAG, "AdManager | onRewardedVideoAdStarted");
        jsInterface.callJSMethod("adManager.onRewardedVideoAdStarted");
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
        // Ended is sent before closed, the reverse of the open order, so page code sees ended
        // first.
        logger.i(DEBUG_TAG, "AdManager | onRewardedVideoAdEnded");
        jsInterface.callJSMethod("adManager.onRewardedVideoAdEnded");

        logger.i(DEBUG_TAG, "AdManager | onAdClosed");
        jsInterface.callJSMethod("adManager.onRewardedVideoAdClosed");
    }

    @Override
    public void onAdAvailable(AdInfo adInfo) {
        logger.i(DEBUG_TAG, "AdManager | onAdAvailable");
        // Boolean.toString(true) gives the string "true", passed as the single argument of the
        // page call.
        jsInterface.callJSMethod("adManager.onRewardedVideoAvailabilityChanged", Boolean.toString(true));
    }

    @Override
    public void onAdUnavailable() {
        logger.i(DEBUG_TAG, "AdManager | onAdUnavailable");
        jsInterface.callJSMethod("adManager.onRewardedVideoAvailabilityChanged", Boolean.toString(false));
    }

    @Override
    public void onAdRewarded(Placement placement, AdInfo adInfo) {
        try {
            final String placementJsonString = AdUtils.getPlacementJsonString(placement);
            logger.i(DEBUG_TAG, "AdManager | onRewardedVideoAdRewarded " + placementJsonString);
            jsInterface.callJSMethod("adManager.onRewardedVideoAdRewarded", placementJsonString);
        } catch (JSONException e) {
            // When serialization fails the page gets no reward call at all; the exception only
            // reaches the activity's recordException.
            activity.recordException(e);
        }
    }

    @Override
    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {

        try {
            final String errorJsonString = AdUtils.getIronSourceErrorJsonString(ironSourceError);
            logger.i(DEBUG_TAG, "AdManager | onAdShowFailed " + errorJsonString);
            // Same pattern as the reward path: the log and the page call happen only after the
            // JSON string was built.
            jsInterface.callJSMethod("adManager.onRewardedVideoAdShowFailed", errorJsonString);
        } catch (JSONException e) {
            activity.recordException(e);
        }
    }

    @Override
    public void onAdClicked(Placement placement, AdInfo adInfo) {
        try {
            final String placementJsonString = AdUtils.getPlacementJsonString(placement);
            logger.i(DEBUG_TAG, "AdManager | onAdClicked " + placementJsonString);
            jsInterface.callJSMethod("adManager.onRewardedVideoAdClicked", placementJsonString);
        } catch (JSONException e) {
            activity.recordException(e);
        }
    }
}
