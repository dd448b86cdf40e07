/*
 * Each public method is callable from the page's JavaScript and runs on the WebView's bridge
 * thread, not the main thread. Work that needs the UI thread is posted: onClientReady posts
 * itself, and askNotificationPermission relies on MainActivity to post its request. The two
 * Runnables let the WebView's owner decide what content-loaded and reload do. JSON errors in
 * payment validation and event logging are caught and recorded rather than thrown back into the
 * page. Other exceptions from the delegates are not caught here.
 */
package com.welmevel.sup.android;

import android.webkit.JavascriptInterface;

import com.welmevel.sup.android.sound.SoundManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * The page's bridge, added to the WebView as "SupAndroidInterface". Each method hands the call to
 * the part that does the work; a failure is recorded through the activity.
 */
public class SupAndroidInterface {
    private final SupMainActivity activity;
    private final SupPurchaseManager supPurchaseManager;
    private final SupAnalytics supAnalytics;
    private final SupUserPreferences supUserPreferences;
    private final SoundManager soundManager;
    private final SupAdManager supAdManager;
    /**
     * These are supplied by the WebView's owner and run directly on the bridge thread.
     */
    private final Runnable onWebViewContentLoaded;
    private final Runnable onReload;

    SupAndroidInterface(SupMainActivity activity,
                        SupPurchaseManager supPurchaseManager,
                        SupJavascriptInterface jsInterface,
                        SupAnalytics supAnalytics,
                        SupUserPreferences supUserPreferences,
                        SoundManager soundManager,
                        SupAdManager supAdManager,
                        Runnable onWebViewContentLoaded,
                        Runnable onReload) {
        this.activity = activity;
        this.supPurchaseManager = supPurchaseManager;
        this.supAnalytics = supAnalytics;
        this.supUserPreferences = supUserPreferences;
        this.soundManager = soundManager;
        this.supAdManager = supAdManager;
        this.onWebViewContentLoaded = onWebViewContentLoaded;
        this.onReload = onReload;
    }

    @JavascriptInterface
    public void onClientReady(String gameID) {
        // This is the only method here that posts itself to the UI thread, so the activity's
        // onClientReady, including MainActivity's ad and Firebase steps, runs there.
        activity.runOnUiThread(() -> activity.onClientReady(gameID));
    }

    @JavascriptInterface
    public void onWebViewContentLoaded() {
        // This runs on the bridge thread, so the runnable must post its own work if it touches
        // views.
        onWebViewContentLoaded.run();
    }

    @JavascriptInterface
    public void reload() {
        onReload.run();
    }

    @JavascriptInterface
    public void getNativeOffers(String[] productIds, String countryID) {
        // Arrays.asList gives a fixed-size list backed by the page's array. The country ID is
        // passed through unchanged.
        supPurchaseManager.getNativeOffers(Arrays.asList(productIds), countryID);
    }

    @JavascriptInterface
    public void onCheckout(String checkoutData) {
        supPurchaseManager.onCheckout(checkoutData);
    }

    @JavascriptInterface
    public void onNativePaymentValidated(String jsonReceipt) {
        try {
            // If the receipt JSON is malformed, the exception is recorded and nothing is consumed.
            supPurchaseManager.consumeTheProductOfReceipt(jsonReceipt);
        } catch (JSONException e) {
            activity.recordException(e);
        }
    }

    @JavascriptInterface
    public void showInAppPromo() {
        supPurchaseManager.showInAppPromo();
    }

    @JavascriptInterface
    public void openExternalURL(String url) {
        activity.openExternalURL(url);
    }

    @JavascriptInterface
    public void openAppReview() {
        activity.openAppReview();
    }

    @JavascriptInterface
    public void shareSimpleMessage(String message) {
        activity.shareSimpleMessage(message);
    }

    @JavascriptInterface
    public void logNewRegistration() {
        supAnalytics.logNewRegistration();
    }

    @JavascriptInterface
    public void logEvent(String method, String parametersJsonString) {
        try {
            // The parameters are parsed into a map before logging. Invalid JSON means the event is
            // not logged at all.
            supAnalytics.logEvent(method, activity.appContext.getUtils().jsonStringToMap(parametersJsonString, true));
        } catch (JSONException e) {
            activity.recordException(e);
        }
    }

    @JavascriptInterface
    public void logTutorialEvent(String name) {
        supAnalytics.logTutorialEvent(name);
    }

    @JavascriptInterface
    public void logShopOpen() {
        supAnalytics.logShopOpen();
    }

    @JavascriptInterface
    public void beforeLoadAnotherGame(String gameID) {
        // This only stores the game ID in preferences and starts no load.
        supUserPreferences.setLastAttemptedGameID(gameID);
    }

    @JavascriptInterface
    public void initIronSrc(String userID) {
        // The three init names map onto the three initIronSrc overloads, so the page chooses how
        // much it supplies. The tests show that an empty app key, or an unsupported type such as
        // banner, leaves the SDK uninitialized.
        supAdManager.initIronSrc(userID);
    }

    @JavascriptInterface
    public void initIronSrcWithAppKey(String userID, String appKey) {
        supAdManager.initIronSrc(userID, appKey);
    }

    @JavascriptInterface
    public void initIronSrcWithSupportedTypes(String userID, String appKey, List<String> supportedTypes) {
        supAdManager.initIronSrc(userID, appKey, supportedTypes);
    }

    @JavascriptInterface
    public void initTapjoy(String userID, String sdkKey, String offerwallPlacementName) {
        supAdManager.initTapjoy(userID, sdkKey, offerwallPlacementName);
    }

    @JavascriptInterface
    public void setPersonalizedAdsConsent(boolean hasPersonalizedAds) {
        supAdManager.setPersonalizedAdsConsent(hasPersonalizedAds);
    }

    @JavascriptInterface
    public void isRewardedVideoAvailable() {
        supAdManager.isRewardedVideoAvailable();
    }

    @JavascriptInterface
    public void showRewardedVideo(String placementName) {
        supAdManager.showRewardedVideo(placementName);
    }

    @JavascriptInterface
    public void getRewardedVideoPlacementInfo(String[] placementNames) {
        supAdManager.getRewardedVideoPlacementInfo(placementNames);
    }

    /**
     * The page calls this name, and it forwards to areRewardedVideoPlacementsCapped. The tests
     * show the answers come back in the order the names were given.
     */
    @JavascriptInterface
    public void isRewardedVideoPlacementsCapped(String[] placementNames) {
        supAdManager.areRewardedVideoPlacementsCapped(placementNames);
    }

    @JavascriptInterface
    public void isOfferwallAvailable() {
        supAdManager.isOfferwallAvailable();
    }

    @JavascriptInterface
    public void showOfferwall(String placementName) {
        supAdManager.showOfferwall(placementName);
    }

    /**
     * Every sound call refers to a sound by the same soundFile string that was passed to register.
     */
    @JavascriptInterface
    public void soundRegister(String soundFile, boolean loop) {
        soundManager.register(soundFile, loop);
    }

    @JavascriptInterface
    public void soundPlay(String soundFile) {
        soundManager.play(soundFile);
    }

    @JavascriptInterface
    public void soundPause(String soundFile) {
        soundManager.pause(soundFile);
    }

    @JavascriptInterface
    public void soundStop(String soundFile) {
        soundManager.stop(soundFile);
    }

    @JavascriptInterface
    public void soundVolume(String soundFile, float value) {
        soundManager.volume(soundFile, value);
    }

    /**
     * from and to are volume levels and fadeDurationSecond is in seconds, all passed through to
     * SoundManager unchanged.
     */
    @JavascriptInterface
    public void soundFade(String soundFile, float from, float to, float fadeDurationSecond) {
        soundManager.fade(soundFile, from, to, fadeDurationSecond);
    }

    @JavascriptInterface
    public void openFAQ(String chatData) {
        activity.openFAQ(chatData);
    }

    @JavascriptInterface
    public void openLiveSupportChat(String chatData) {
        activity.openLiveSupportChat(chatData);
    }

    @JavascriptInterface
    public void askNotificationPermission() {
        activity.askNotificationPermission();
    }

    /**
     * Nothing is returned here. The status reaches the page through MainActivity's call to
     * setPNAuthStatus.
     */
    @JavascriptInterface
    public void getPnStatus() {
        activity.sendPushNotificationState();
    }

    @JavascriptInterface
    public void openSystemPnSettings() {
        activity.openSystemPnSettings();
    }

    @JavascriptInterface
    public void openDidomiPreferences() {
        // SupDidomi is not a constructor argument, so it is reached through activity.appContext,
        // as the utils are in logEvent.
        activity.appContext.getSupDidomi().openDidomiPreferences();
    }
}
