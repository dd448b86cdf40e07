/*
 * Puts SupAppsFlyer, SupCrashLogger and SupPredictionTracker behind one object that the bridge and
 * the managers call. In the constructor, the crash logger and the AppsFlyer wrapper are built, and
 * AppsFlyer is initialized, before the prediction tracker receives this object. AppsFlyer tracking
 * starts only when onStart is called; the other lifecycle methods only write debug logs.
 * getAnalyticsData merges preference values with the user data most recently passed to
 * setUserData.
 */
package com.welmevel.sup.android;

import com.welmevel.sup.android.util.SupCrashLogger;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics: events go through SupAppsFlyer, the last user action through
 * SupCrashLogger, and the remote config predictions through SupPredictionTracker.
 */
public class SupAnalytics {
    private static final String DEBUG_TAG = SupAnalytics.class.getName();

    private final SupMainActivity activity;
    private final SupUserPreferences supUserPreferences;
    private final SupLogger logger;
    private final SupUtils utils;
    private final SupAppsFlyer supAppsFlyer;
    private final SupCrashLogger supCrashLogger;
    private final SupPredictionTracker supPredictionTracker;
    /**
     * This is null until setUserData is first called, and each call replaces it whole.
     */
    private UserData userData;

    SupAnalytics(SupMainActivity activity, SupResourceProvider supResourceProvider, SupUserPreferences supUserPreferences, SupLogger logger, SupUtils utils) {
        this.activity = activity;
        this.supUserPreferences = supUserPreferences;
        this.logger = logger;
        this.utils = utils;
        this.supCrashLogger = new SupCrashLogger(activity, logger, supUserPreferences);
        this.supAppsFlyer = new SupAppsFlyer(activity, supUserPreferences, supResourceProvider.getAppsflyerOnelinkCustomDomain(), logger, utils, supResourceProvider);
        // initialize runs while constructing, whereas start waits until onStart.
        this.supAppsFlyer.initialize();
        // This object is passed out before its constructor returns. Only the fields assigned above
        // are set at that point, and every one of them is assigned by now.
        this.supPredictionTracker = new SupPredictionTracker(activity, supResourceProvider, this, logger, utils);
    }

    public void onStart() {
        supAppsFlyer.start();
    }

    public void onStop() {
        logger.d(DEBUG_TAG, "onStop");
    }

    public void onPause() {
        logger.d(DEBUG_TAG, "onPause");
    }

    public void onResume() {
        logger.d(DEBUG_TAG, "onResume");
    }

    public void onDestroy() {
        logger.d(DEBUG_TAG, "onDestroy");
    }

    public SupCrashLogger getCrashLogger() {
        return supCrashLogger;
    }

    public void logOpenAction() {
        supCrashLogger.saveLastAction(SupCrashLogger.OPEN_ACTION);
    }

    public void logCloseAction() {
        supCrashLogger.saveLastAction(SupCrashLogger.CLOSE_ACTION);
    }

    /**
     * The analytics values the app holds now: install, network and, once the client sent it, the
     * user's data.
     */
    public Map<String, String> getAnalyticsData() {
        Map<String, String> data = new HashMap<>();
        data.put("blUniqueID", supUserPreferences.getBLUniqueID());
        // The map is String to String, so numbers and booleans are stored as their text forms, for
        // example a firstOpenTime of 1000 becomes "1000".
        data.put("firstOpenTime", Long.toString(supUserPreferences.getFirstOpenTime()));
        data.put("isFirstOpen", String.valueOf(supUserPreferences.getFirstOpen()));
        data.put("networkType", utils.getActiveNetworkType(activity.getApplicationContext()));
        data.put("hasPushNotificationPermissionAsked", Boolean.toString(supUserPreferences.getHasPushNotificationPermissionAsked()));
        // Until the client sends user data, the three user keys are absent. Afterwards, a null
        // field is stored as an empty string instead of null.
        if (userData != null) {
            data.put(UserData.USER_ID_FIELD_NAME, Strings.nullToEmpty(userData.userID));
            data.put(UserData.USER_NAME_FIELD_NAME, Strings.nullToEmpty(userData.userName));
            data.put(UserData.TOTAL_GOLD_FIELD_NAME, Strings.nullToEmpty(userData.totalGold));
        }
        return data;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public void logEvent(String eventName, Map<String, Object> eventValues) {
        supAppsFlyer.logEvent(eventName, eventValues);
    }

    public void logPurchase(float revenue, String currencyCode, String productId) {
        supAppsFlyer.logPurchase(revenue, currencyCode, productId);
    }

    public void logRegistrationStep(String regType, String step) {
        supAppsFlyer.logRegistrationStep(regType, step);
    }

    public void logNewRegistration() {
        supAppsFlyer.logRegistration(null);
    }

    public void logTutorialEvent(String tutorialId) {
        supAppsFlyer.logTutorialEvent(tutorialId);
    }

    public void logShopOpen() {
        // This is a fixed event name sent with no values.
        supAppsFlyer.logEvent("bl_shop_open");
    }

    public void logPNOpening(String eventValue) {
        supAppsFlyer.logPNOpening(eventValue);
    }

    /**
     * Only the event name is sent, with no values.
     */
    public void logPredictionEvent(String event) {
        supAppsFlyer.logEvent(event);
    }
}
