/*
 * Implements SupAdManager with the IronSource SDK for rewarded video and SupTapjoy for the
 * offerwall, and reports results to the JavaScript side through callJSMethod. initialize must run
 * before the other calls because it loads the app key and the JS interface that every reply uses.
 * The presence of that key decides whether the IronSource features are enabled. The initIronSrc
 * overloads register listeners, set user details, start the SDK and then push availability and
 * consent, while initTapjoy builds the offerwall wrapper. Consent comes either from the SupDidomi
 * purpose set during init or from onConsentUpdate, and both paths go through handleConsentState to
 * setPersonalizedAdsConsent.
 */
package com.welmevel.sup.android.ads;

import android.text.TextUtils;

import com.welmevel.sup.android.SupAdManager;
import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.model.Placement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class AdManager implements SupAdManager {
    private static final String DEBUG_TAG = AdManager.class.getName();

    private final SupMainActivity activity;
    /**
     * Fetched from the app context on first use by getLogger instead of in the constructor.
     */
    private SupLogger _logger;
    /**
     * Null until initTapjoy runs; the offerwall and consent calls check it first.
     */
    private SupTapjoy tapjoy;
    /**
     * Loaded from resources by initialize and replaced by the initIronSrc overloads that take a
     * key. A null or empty value disables IronSource support.
     */
    private String appKey;
    /**
     * Ad type string accepted alongside the IronSource rewarded-video unit name by the typed
     * initIronSrc and by initListeners.
     */
    public static final String OFFERWALL = "offerwall";
    private SupJavascriptInterface jsInterface;

    public AdManager(SupMainActivity activity) {
        this.activity = activity;
    }

    private SupLogger getLogger() {
        if (_logger == null) {
            _logger = activity.appContext.getLogger();
        }
        return _logger;
    }

    public void initialize() {
        this.appKey = activity.appContext.getResourceProvider().getIronSrcAppKey();
        this.jsInterface = activity.appContext.getJsInterface();
    }

    public void onResume() {
        if (hasIronSourceSupport()) {
            IronSource.onResume(activity);
        }
    }

    public void onPause() {
        if (hasIronSourceSupport()) {
            IronSource.onPause(activity);
        }
    }

    @Override
    public boolean hasIronSourceSupport() {
        // TextUtils.isEmpty treats null and "" alike, so support stays off until a non-empty key
        // is set.
        return !TextUtils.isEmpty(this.appKey);
    }

    @Override
    public boolean canSetPersonalizedAdsConsent() {
        return hasIronSourceSupport();
    }

    @Override
    public boolean hasRewardedAdAvailabilityChangeSupport() {
        return hasIronSourceSupport();
    }

    @Override
    public boolean hasRewardedOfferwallSupport() {
        // Unlike the rewarded checks, offerwall support is reported as true whatever the app key
        // is.
        return true;
    }

    @Override
    public boolean hasRewardedAdSupport() {
        return hasIronSourceSupport();
    }

    @Override
    public boolean hasTapjoyOfferwallSupport() {
        return true;
    }

    public void onClientReady() {
        // Integration validation runs only in debuggable builds.
        if (activity.appContext.getUtils().isDebuggable(activity.getBaseContext())) {
            IntegrationHelper.validateIntegration(activity);
        }
    }

    /**
     * Sets IronSource user details. Both initIronSrc paths call it after registering listeners and
     * before IronSource.init, and a null or empty userID leaves the user ID unset.
     */
    private void beforeInitIronSrc(String userID) {
        getLogger().d(DEBUG_TAG, "setupUserDetails | userID: " + userID);

        IronSource.setMetaData("Pangle_COPPA", "0");

        if (!TextUtils.isEmpty(userID))
            IronSource.setUserId(userID);
    }

    /**
     * The rewarded-video type registers the video and impression listeners, the offerwall type
     * the offerwall listener.
     */
    private void initListeners(List<String> adTypes) {
        // Network state tracking is turned on whatever types are requested.
        IronSource.shouldTrackNetworkState(activity, true);

        // Listeners are set only for the requested types, so a list with neither type registers
        // nothing beyond network tracking.
        if (adTypes.contains(IronSource.AD_UNIT.REWARDED_VIDEO.toString())) {
            IronSource.setLevelPlayRewardedVideoListener(new SupRewardedVideoListener(
                    this.jsInterface,
                    getLogger(),
                    activity
            ));
            IronSource.addImpressionDataListener(new SupImpressionDataListener(this.jsInterface, getLogger()));
        }

        if (adTypes.contains(OFFERWALL)) {
            IronSource.setOfferwallListener(new SupOfferwallListener(this.jsInterface, getLogger(), activity));
        }
    }

    @Override
    public void initIronSrc(String userID) {
        getLogger().i(DEBUG_TAG, "initIronSrc: " + userID);
        if (hasIronSourceSupport()) {
            List<String> placementTypes = new ArrayList<>();

            placementTypes.add(IronSource.AD_UNIT.REWARDED_VIDEO.toString());

            initListeners(placementTypes);

            beforeInitIronSrc(userID);

            IronSource.init(activity, this.appKey, IronSource.AD_UNIT.REWARDED_VIDEO);

            checkAndUpdateConsent();

            this.isRewardedVideoAvailable();
        }
    }

    @Override
    public void initIronSrc(String userID, String appKey) {
        getLogger().i(DEBUG_TAG, "initIronSrc | userID: " + userID + " appKey: " + appKey);
        // The new key replaces the stored one even when it is empty, which turns IronSource
        // support off for the delegated call.
        this.appKey = appKey;

        initIronSrc(userID);
    }

    @Override
    public void initIronSrc(String userID, String appKey, List<String> placementTypes) {
        getLogger().i(DEBUG_TAG, "initIronSrc | userID: " + userID + ", appKey: " + appKey + ", types: " + placementTypes.toString());
        this.appKey = appKey;

        List<String> availableAdTypes = new ArrayList<>();
        availableAdTypes.add(IronSource.AD_UNIT.REWARDED_VIDEO.toString());
        availableAdTypes.add(OFFERWALL);

        // Every requested type must be rewarded video or offerwall. For example, a list containing
        // "banner" records "ad type banner is not available" and returns before any listener or
        // SDK call, though the app key has already been replaced above.
        for (String type : placementTypes) {
            if (!availableAdTypes.contains(type)) {
                activity.recordException(new UnsupportedOperationException("ad type " + type + " is not available"));
                return;
            }
        }

        if (hasIronSourceSupport()) {

            initListeners(placementTypes);

            beforeInitIronSrc(userID);

            // IronSource.init runs only for rewarded video. The offerwall type only gets its
            // listener and a SupTapjoy availability report, which also records an exception if
            // initTapjoy has not run.
            if (placementTypes.contains(IronSource.AD_UNIT.REWARDED_VIDEO.toString())) {
                IronSource.init(activity, this.appKey, IronSource.AD_UNIT.REWARDED_VIDEO);
                isRewardedVideoAvailable();
            }

            if (placementTypes.contains(OFFERWALL)) {
                isOfferwallAvailable();
            }

            checkAndUpdateConsent();
        }
    }

    @Override
    public void initTapjoy(String userID, String sdkKey, String offerwallPlacementName) {
        getLogger().i(DEBUG_TAG, "initTapjoy | userID: " + userID + ", sdkKey: " + sdkKey + ", offerwallPlacementName: " + offerwallPlacementName);

        // Each call builds a new SupTapjoy and replaces any earlier one; consent and availability
        // are pushed right after its init.
        this.tapjoy = new SupTapjoy(this.activity, getLogger(), this.jsInterface);
        this.tapjoy.init(userID, sdkKey, offerwallPlacementName);

        checkAndUpdateConsent();

        isOfferwallAvailable();
    }

    @Override
    public void isRewardedVideoAvailable() {
        boolean isAvailable = IronSource.isRewardedVideoAvailable();
        getLogger().i(DEBUG_TAG, "adManager.onRewardedVideoAvailabilityChanged: " + isAvailable);
        // Availability reaches JS as the string "true" or "false".
        this.jsInterface.callJSMethod("adManager.onRewardedVideoAvailabilityChanged", Boolean.toString(isAvailable));
    }

    @Override
    public void showRewardedVideo(String placementName) {
        getLogger().i(DEBUG_TAG, "showRewardedVideo | placement Name: " + placementName);
        IronSource.showRewardedVideo(placementName);
    }

    @Override
    public void setPersonalizedAdsConsent(boolean hasPersonalizedAds) {
        getLogger().i(DEBUG_TAG, "setPersonalizedAdsConsent | personalizedAdsConsent: " + hasPersonalizedAds);

        // An Exception from either SDK is recorded instead of propagated. SupTapjoy.setConsent is
        // static, but it is applied only once an instance exists.
        try {
            IronSource.setConsent(hasPersonalizedAds);

            if (this.tapjoy != null) {
                SupTapjoy.setConsent(hasPersonalizedAds);
            }
        } catch (Exception e) {
            this.activity.recordException(e);
        }
    }

    @Override
    public void showOfferwall(String placementName) {
        getLogger().i(DEBUG_TAG, "showOfferwall | placement Name: " + placementName);
        if (this.tapjoy != null) {
            this.tapjoy.showOfferwall();
        } else {
            activity.recordException(new UnsupportedOperationException("Tapjoy is not initialized"));
        }
    }

    @Override
    public void isOfferwallAvailable() {
        // Starts as false, so without SupTapjoy the JS side receives "false" and an exception is
        // recorded.
        boolean isAvailable = false;

        if (this.tapjoy != null) {
            isAvailable = this.tapjoy.isOfferwallAvailable();
        } else {
            this.activity.recordException(new UnsupportedOperationException("Tapjoy is not initialized"));
        }

        getLogger().i(DEBUG_TAG, "onOfferwallAvailable: " + isAvailable);
        this.jsInterface.callJSMethod("onOfferwallAvailable", Boolean.toString(isAvailable));
    }

    @Override
    public void getRewardedVideoPlacementInfo(String[] placementNames) {
        ArrayList<Placement> placements = new ArrayList<>();
        // One placement per name in input order, and the JSON array keeps that order.
        for (String placementName : placementNames) {
            placements.add(IronSource.getRewardedVideoPlacementInfo(placementName));
        }

        try {
            String result = AdUtils.getPlacementsJsonString(placements);
            getLogger().i(DEBUG_TAG, "getRewardedVideoPlacementInfo: " + result);
            this.jsInterface.callJSMethod("adManager.onRewardedVideoPlacementInfoReceived", result);
        } catch (JSONException e) {
            activity.recordException(e);
        }
    }

    @Override
    public void areRewardedVideoPlacementsCapped(String[] placementNames) {

        ArrayList<PlacementCapInfo> placements = new ArrayList<>();
        for (String placementName : placementNames) {
            // Example: names a and b with only b capped give two entries in that order, a with
            // capped false and b with capped true.
            boolean capped = IronSource.isRewardedVideoPlacementCapped(placementName);
            placements.add(new PlacementCapInfo(placementName, capped));
        }

        try {
            String result = AdUtils.getCapInfoJsonString(placements);
            getLogger().d(DEBUG_TAG, "isRewardedVideoPlacementsCapped: " + result);
            this.jsInterface.callJSMethod("adManager.onRewardedVideoPlacementCappedInfoReceived", result);
        } catch (JSONException e) {
            activity.recordException(e);
        }
    }

    public void checkAndUpdateConsent() {
        getLogger().d(DEBUG_TAG, "checkAndUpdateConsent");

        // A null purpose set leaves consent untouched; only a non-null set is applied.
        Set<String> enabledPurposeIds = this.activity.appContext.getSupDidomi().getEnabledPurposeIds();

        if (enabledPurposeIds != null) {
            handleConsentState(enabledPurposeIds);
        }
    }

    public void handleConsentState(Set<String> enabledPurposeIds) {
        getLogger().d(DEBUG_TAG, "handleConsentState | enabledPurposeIds: " + enabledPurposeIds);

        if (enabledPurposeIds == null) {
            return;
        }

        // Personalized ads are allowed only when this exact purpose ID is enabled, so any other
        // set, including an empty one, sends false.
        boolean isPersonalizedAdsConsentEnabled = enabledPurposeIds.contains(
                "select_personalized_ads"
        );

        getLogger().d(DEBUG_TAG, "handleConsentState | isPersonalizedAdsConsentEnabled: " + isPersonalizedAdsConsentEnabled);

        setPersonalizedAdsConsent(isPersonalizedAdsConsentEnabled);
    }

    @Override
    public void onConsentUpdate(
            Set<String> enabledVendorIds,
            Set<String> enabledPurposeIds
    ) {
        // Vendor IDs are ignored; only purposes decide consent.
        getLogger().d(DEBUG_TAG, "onConsentUpdate | enabledPurposeIds: " + enabledPurposeIds);
        handleConsentState(enabledPurposeIds);
    }
}
