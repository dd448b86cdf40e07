/*
 * Hosts the app's web client in a WebView. It builds the start URL from the base URL plus
 * deep-link, game and extra parameters, and relays Activity lifecycle and system events to the
 * JavaScript bridge, the native action queue and the asset provider. setupMainWebView creates the
 * bridge objects, configures the WebView, writes cookies, and loads the URL once the last cookie
 * write calls back. onPageStarted then shows either the splash screen or a lazily created overlay
 * WebView for the offline and error pages, and onClientReady pushes app and user data to the page.
 * A connectivity receiver is registered in onResume and unregistered in onPause; it reloads the
 * page when the connection returns while the overlay is visible.
 */
package com.welmevel.sup.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerLib;
import com.welmevel.sup.android.actionqueue.SupNativeActionQueue;
import com.welmevel.sup.android.sound.SoundManager;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manager class to set up and manage the WebView component.
 */
public class SupWebViewManager implements ConsentUpdateWaiter {

    /**
     * Log tag; the debug-only JavaScript console tag is built from it by adding "-JS".
     */
    private static final String DEBUG_TAG = SupWebViewManager.class.getName();

    /**
     * One Gson instance shared by user-data parsing, app-data serialization and consent
     * serialization.
     */
    private final Gson gson = new Gson();
    /**
     * A single worker thread, so notification callbacks run one at a time, in submission order,
     * off the caller's thread.
     */
    final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private final SupMainActivity activity;
    private final SupResourceProvider supResourceProvider;
    private final SupEnvSettings supEnvSettings;
    private final SupAnalytics supAnalytics;
    private final SupPurchaseManager supPurchaseManager;
    private final SupSSOManager supSSOManager;
    private final SupUserPreferences supUserPreferences;
    private final SoundManager soundManager;
    private final SupJavascriptInterface jsInterface;
    private final SupAdManager supAdManager;
    private final SupLogger logger;
    private final SupUtils utils;
    /**
     * Created in setupMainWebView and nulled in cleanupMainWebView, which is why every lifecycle
     * forward checks it for null.
     */
    private SupNativeActionQueue actionQueue;

    /**
     * Bound under the name "SupAndroidInterface" to both the main WebView and the overlay WebView,
     * so bundled offline and error pages reach the same bridge.
     */
    public SupAndroidInterface supAndroidInterface;
    private WebView webview;
    private View splashScreen;
    /**
     * Lazily created overlay that shows the bundled offline and error pages; once created it stays
     * in the layout and is only hidden or shown.
     */
    private WebView failedLoadingView = null;
    /**
     * Replaced by a new receiver on every onResume and unregistered in onPause.
     */
    private ConnectivityChangeReceiver receiver;
    private SupAssetProvider supAssetProvider;
    /**
     * Joined to the base URL after an "&", so with the empty default the start URL simply ends in
     * "&".
     */
    private String deepLinkParameters = "";
    private String urlGameParameter = "";
    private String additionalURLParameters = "";
    /**
     * Connectivity state last seen, seeded in setupMainWebView and updated by each connectivity
     * broadcast, so only a change from offline to online triggers a reload.
     */
    private boolean previouslyHadConnection;
    /** Set by the first load after a crashed session, which reopens the last attempted game. */
    private boolean crashedGameReopened = false;

    /**
     * Game ID reported by the most recent client-ready event.
     */
    String gameID = "";

    /**
     * Only stores its collaborators; no view exists until setupMainWebView runs.
     */
    SupWebViewManager(final SupMainActivity activity,
                      final SupResourceProvider supResourceProvider,
                      final SupEnvSettings supEnvSettings,
                      final SupAnalytics supAnalytics,
                      final SupPurchaseManager supPurchaseManager,
                      final SupSSOManager supSSOManager,
                      final SupUserPreferences supUserPreferences,
                      final SoundManager soundManager,
                      final SupJavascriptInterface supJavascriptInterface,
                      final SupAdManager supAdManager,
                      final SupLogger logger,
                      final SupUtils utils) {
        this.activity = activity;
        this.supResourceProvider = supResourceProvider;
        this.supEnvSettings = supEnvSettings;
        this.supAnalytics = supAnalytics;
        this.supPurchaseManager = supPurchaseManager;
        this.supSSOManager = supSSOManager;
        this.supUserPreferences = supUserPreferences;
        this.soundManager = soundManager;
        this.jsInterface = supJavascriptInterface;
        this.supAdManager = supAdManager;
        this.logger = logger;
        this.utils = utils;
    }

    /**
     * Creates and sets up the main WebView
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void setupMainWebView() {

        // isDebug enables remote content debugging and JS console logging. Boolean.TRUE.equals
        // treats a missing or non-Boolean DEBUG entry as false; level "alpha" or "local" forces
        // debug regardless.
        HashMap<String, Object> buildConfig = supResourceProvider.getBuildConfig();
        String welmevelAppLevel = utils.stringValueOf(buildConfig.get("welmevelAppLevel"));
        boolean isDebug = Boolean.TRUE.equals(buildConfig.get("DEBUG"))
                || "alpha".equals(welmevelAppLevel)
                || "local".equals(welmevelAppLevel);

        // Seeds the connectivity baseline so the first broadcast is compared with the state at
        // startup.
        previouslyHadConnection = hasConnection();

        // retrieve splash screen
        splashScreen = supResourceProvider.getSplashScreen();

        // Setup Java Script interfaces
        supAndroidInterface = new SupAndroidInterface(
                activity,
                supPurchaseManager,
                jsInterface,
                supAnalytics,
                supUserPreferences,
                soundManager,
                supAdManager,
                this::onWebViewContentLoaded,
                this::reloadWebView);

        // The action queue depends on the bridge interface, so it has to be created after it.
        actionQueue = new SupNativeActionQueue(activity, supAndroidInterface, jsInterface, utils);

        webview = new WebView(activity);
        FrameLayout.LayoutParams webViewLayout = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(webViewLayout);
        webview.setPadding(0, 0, 0, 0);
        webview.setVisibility(View.VISIBLE);

        // add the WebView to the main layout of the app
        supResourceProvider.getWrapperLayout().addView(webview);

        // The JavaScript interface gets the WebView before any page loads, so its calls into the
        // page have a target.
        jsInterface.setWebView(webview);

        // A static setting: it applies to every WebView in the process, the overlay included.
        WebView.setWebContentsDebuggingEnabled(isDebug);

        // Configure the WebView
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setTextZoom(100); // Keep text at 100% regardless of system font size
        webSettings.setDisplayZoomControls(false);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Allow media playback without a user gesture
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Enable responsive layout
        webSettings.setUseWideViewPort(true);
        // User-agent suffix of space-separated Name/value tokens, for example
        // "WelmevelNativeApp/<source> WelmevelNativeAppBuildNumber/<code> ..." ending with the
        // UDID, so the server can identify the native build and device.
        String addition = "WelmevelNativeApp/" + supEnvSettings.getSource()
                + " WelmevelNativeAppBuildNumber/" + buildConfig.get("VERSION_CODE")
                + " WelmevelNativeAppVersion/" + buildConfig.get("VERSION_NAME")
                + " WelmevelNativeAppOsSdk/" + Build.VERSION.SDK_INT
                + " WelmevelTitleId/" + supResourceProvider.getTitleID()
                + " WelmevelUDID/" + supResourceProvider.getUDID();
        // Appended to the WebView's default user agent rather than replacing it, so the standard
        // browser tokens remain.
        webSettings.setUserAgentString(webview.getSettings().getUserAgentString() + " " + addition);

        supAssetProvider = new SupAssetProvider(activity, supResourceProvider, supUserPreferences, logger, utils);
        // The page client receives this manager along with the asset provider created just above.
        webview.setWebViewClient(new SupWebViewClient(activity, supAssetProvider, supEnvSettings, this,
                supSSOManager, supAnalytics, soundManager, logger, utils));
        // Without debug no chrome client is set here, so JS console output is not logged.
        if (isDebug) {
            webview.setWebChromeClient(new WebChromeClient() {
                final String JS_LOG_TAG = DEBUG_TAG + "-JS";

                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    logger.d(JS_LOG_TAG, "(" + cm.sourceId() + ":" + cm.lineNumber() + ") " + cm.message());
                    // Returning true marks the console message as handled.
                    return true;
                }
            });
        }

        webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // Bind JavaScript interface
        webview.addJavascriptInterface(supAndroidInterface, "SupAndroidInterface");

        // Enable third party cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);

        // The first load is chained to the callback of the final cookie write, so the request is
        // made after the cookie calls. The Boolean result is ignored, so a failed write still
        // loads. If building the cookies throws, the exception is recorded and the URL loads
        // without waiting.
        try {
            setAppSpecificCookies(success -> loadURLWithDeepLinkToWebView());
        } catch (Exception e) {
            activity.recordException(e);
            loadURLWithDeepLinkToWebView();
        }
    }

    /**
     * Clean the main WebView.
     */
    public void cleanupMainWebView() {
        // The view is removed from the layout before destroy(). The jsInterface cleanup runs only
        // when a WebView existed; the overlay WebView and the receiver are left untouched.
        if (webview != null) {
            supResourceProvider.getWrapperLayout().removeView(webview);
            webview.destroy();
            webview = null;
            jsInterface.cleanup();
        }
        supAndroidInterface = null;

        if (actionQueue != null) {
            actionQueue.cleanup();
            actionQueue = null;
        }
    }

    /**
     * Write App specific cookies into the WebView cookie manager.
     */
    private void setAppSpecificCookies(ValueCallback<Boolean> onSetupSuccess) {
        // Analytics data becomes JSON and is then URL-encoded, so characters such as ';' cannot
        // break the cookie value. All five cookies go to the domain derived from the base URL, and
        // only the last write reports completion.
        Map<String, String> analyticsDataMap = supAnalytics.getAnalyticsData();
        String analyticsDataString = utils.mapToJsonString(analyticsDataMap);
        String analyticsDataStringURLencoded = utils.URLEncoder(analyticsDataString);
        String baseURL = activity.getBaseURL();
        String cookieDomain = utils.getCookieDomain(baseURL);
        CookieManager cookieManager = CookieManager.getInstance();
        HashMap<String, Object> buildConfig = supResourceProvider.getBuildConfig();
        cookieManager.setCookie(cookieDomain, "source=" + supResourceProvider.getSource());
        cookieManager.setCookie(cookieDomain, "udid=" + supResourceProvider.getUDID());
        cookieManager.setCookie(cookieDomain, "app_publisher_id=" + supResourceProvider.getPublisherID());
        cookieManager.setCookie(cookieDomain, "app_bundle_id=" + utils.stringValueOf(buildConfig.get("APPLICATION_ID")));
        cookieManager.setCookie(cookieDomain, "sup_analytics=" + analyticsDataStringURLencoded, onSetupSuccess);
    }

    /**
     * Pass onStart life cycle callback to the JavaScript interface.
     */
    public void onStart() {
        // JS is notified only while isClientReady, which holds from onClientReady until the next
        // onPageStarted.
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onStart();
        }

        if (actionQueue != null) {
            actionQueue.onStart();
        }
    }

    /**
     * Pass onStop life cycle callback to the JavaScript interface.
     */
    public void onStop() {
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onStop();
        }

        // supAssetProvider is assigned only in setupMainWebView, so this and the other saveDB
        // calls expect setup to have run.
        supAssetProvider.saveDB();

        if (actionQueue != null) {
            actionQueue.onStop();
        }
    }

    /**
     * Pass onPause life cycle callback to the JavaScript interface.
     */
    public void onPause() {
        // Releases the receiver registered by the matching onResume, so the two calls must stay
        // paired.
        activity.unregisterReceiver(receiver);
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onPause();
        }
        if (webview != null) {
            webview.onPause();
        }

        supAssetProvider.saveDB();
        if (actionQueue != null) {
            actionQueue.onPause();
        }
    }

    /**
     * Pass onResume life cycle callback to the JavaScript interface.
     */
    public void onResume() {
        // Listens for connectivity broadcasts while resumed; a fresh receiver is created each
        // time.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new ConnectivityChangeReceiver(this);
        activity.registerReceiver(receiver, filter);

        if (webview != null) {
            webview.onResume();
        }
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onResume();
        }

        if (actionQueue != null) {
            actionQueue.onResume();
        }
    }

    /**
     * Pass onDestroy life cycle callback to the JavaScript interface.
     */
    public void onDestroy() {
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onDestroy();
        }

        supAssetProvider.saveDB();

        if (actionQueue != null) {
            actionQueue.cleanup();
        }
    }

    /**
     * Pass onWindowFocusChanged life cycle callback to the JavaScript interface.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onWindowFocusChanged(hasFocus);
        }

        // Saves the asset DB whenever the window loses focus, in addition to onPause, onStop and
        // onDestroy.
        if (!hasFocus) {
            supAssetProvider.saveDB();
        }
    }

    /**
     * Handles a back button key press: navigates back in the WebView, or passes it
     * to the JavaScript interface while a game page is shown.
     */
    public void onBackKeyDown() {
        // Example: ".../index.php?x=1" or no URL calls goBack(); ".../play.php?gameID=7" hands the
        // key to the page, which decides what back means inside a game.
        if (webview != null) {
            String url = webview.getUrl();
            // outside of a game page (play.php / game.php) the WebView navigates back itself
            boolean goBackInWebView = url == null
                    || (!url.contains("play.php") && !url.contains("game.php"));
            if (goBackInWebView) {
                webview.goBack();
            } else {
                jsInterface.onBackButtonDown();
            }
        }
    }

    /**
     * Post loading of the given URL to the UI thread.
     */
    public void postURLLoad(String url) {
        // The outer check avoids posting when there is no WebView. The inner check runs again on
        // the UI thread because cleanupMainWebView may null the field before the runnable
        // executes.
        if (webview != null) {
            webview.post(() -> {
                if (webview != null) {
                    logger.i(DEBUG_TAG, "postURLLoad >>>> " + url);
                    webview.loadUrl(url);
                }
            });
        }
    }

    /**
     * Reloads the webview with the deep link URL
     */
    public void loadURLWithDeepLinkToWebView() {
        // The flag limits crash recovery to the first load per manager. The last attempted game
        // becomes the game parameter, any extra parameters are cleared, and the stored ID is
        // erased so a later crash-free start does not reopen it. An empty stored ID yields no game
        // parameter.
        if (webview != null) {
            if (!crashedGameReopened && supAnalytics.getCrashLogger().didCrashAtLastSession()) {
                crashedGameReopened = true;
                setURLParameters(supUserPreferences.getLastAttemptedGameID(), null);
                supUserPreferences.setLastAttemptedGameID("");
            }

            String urlWithDeepLink = activity.getBaseURL() + "&" + getDeepLinkParameters();
            if (!urlGameParameter.isEmpty()) {
                // To load the desired game screen instead of the base screen, target play.php and append the game ID
                urlWithDeepLink = urlWithDeepLink.replace("index.php", "play.php") + urlGameParameter;
            }
            if (!additionalURLParameters.isEmpty()) {
                // to give the ability to manipulate the url just before loading to the web view
                urlWithDeepLink += additionalURLParameters;
            }

            logger.i(DEBUG_TAG, "load Url >>>> " + urlWithDeepLink);
            logURLLoad(urlWithDeepLink);

            webview.loadUrl(urlWithDeepLink);
        }
    }

    /**
     * The persisted load count drives two one-time analytics events, for the first and second URL
     * loads ever; the counter keeps increasing on every load after that.
     */
    private void logURLLoad(String urlWithDeepLink) {
        int urlLoadCount = supUserPreferences.getURLLoadCount();
        if (urlLoadCount == 0) {
            Map<String, Object> firstUrlLoad = new HashMap<>();
            firstUrlLoad.put("url", urlWithDeepLink);
            supAnalytics.logEvent("bl_first_url_load", firstUrlLoad);
        } else if (urlLoadCount == 1) {
            Map<String, Object> secondUrlLoad = new HashMap<>();
            secondUrlLoad.put("url", urlWithDeepLink);
            supAnalytics.logEvent("bl_second_url_load", secondUrlLoad);
        }
        supUserPreferences.setURLLoadCount(urlLoadCount + 1);
    }

    /**
     * Sets additional parameters which will be appended to the default URI.
     *
     * @param gameId               game id to be set as GET param
     * @param additionalParameters request additional GET params
     */
    public void setURLParameters(String gameId, String additionalParameters) {
        // A null or empty game ID clears the game parameter; otherwise it becomes "&gameID=<id>".
        // Extra parameters are appended verbatim, so callers supply their own leading "&".
        urlGameParameter = (TextUtils.isEmpty(gameId)) ? "" : "&gameID=" + gameId;
        additionalURLParameters = (additionalParameters == null) ? "" : additionalParameters;
    }

    /**
     * Passes a map of data received by a push notification  to the JavaScript client
     *
     * @param data map of notification data
     */
    public void passNotificationDataToClient(Map<String, String> data, boolean receivedAsClicked) {
        // Runs on the single executor thread rather than the caller's thread, preserving the
        // arrival order of notifications.
        executorService.submit(() -> {
            if (receivedAsClicked) {
                jsInterface.onNotificationClicked(data);
            } else {
                jsInterface.onNotificationReceived(data);
            }
        });
    }

    /**
     * Handles the client ready event
     */
    public void onClientReady(String gameID) {
        // Clears the one-shot game and extra parameters so later reloads open the base screen.
        // Deep-link parameters are kept.
        this.urlGameParameter = "";
        this.additionalURLParameters = "";

        this.gameID = gameID;
        // Marking the client ready before sending app data also enables lifecycle forwarding from
        // this point on.
        jsInterface.isClientReady = true;
        sendAppDataToClient();

        // A null parse result leaves the analytics user data unchanged.
        jsInterface.getUserData(serializedUserData -> {
            logger.i(DEBUG_TAG, "getUserData: " + serializedUserData);
            UserData userData = gson.fromJson(serializedUserData, UserData.class);
            if (userData != null) {
                supAnalytics.setUserData(userData);
            }
        });

        // flush() blocks until cookies are synced, so run it on a separate thread
        new Thread(() -> CookieManager.getInstance().flush()).start();
    }

    /**
     * Send app data to the JavaScript client.
     */
    private void sendAppDataToClient() {
        jsInterface.onAppDataReceived(getAppData());
    }

    /**
     * Every value is a string. Conversion data and analytics data are nested as JSON strings, and
     * missing config entries go through utils.stringValueOf.
     */
    private Map<String, String> getAppData() {
        Map<String, String> appData = new HashMap<>();
        HashMap<String, Object> buildConfig = supResourceProvider.getBuildConfig();

        appData.put("VERSION_CODE", utils.stringValueOf(buildConfig.get("VERSION_CODE")));
        appData.put("VERSION_NAME", utils.stringValueOf(buildConfig.get("VERSION_NAME")));
        appData.put("APPLICATION_ID", utils.stringValueOf(buildConfig.get("APPLICATION_ID")));
        appData.put("BUILD_TYPE", utils.stringValueOf(buildConfig.get("BUILD_TYPE")));
        appData.put("welmevelAppLevel", utils.stringValueOf(buildConfig.get("welmevelAppLevel")));
        appData.put("DEBUG", utils.stringValueOf(buildConfig.get("DEBUG")));
        appData.put("FLAVOR", utils.stringValueOf(buildConfig.get("FLAVOR")));
        appData.put("googleAdvertisingID", supUserPreferences.getGAID());
        appData.put("appsflyerID", AppsFlyerLib.getInstance().getAppsFlyerUID(activity.getApplicationContext()));
        appData.put("appsflyerConversionData", gson.toJson(SupAppsFlyer.conversionData));
        appData.put("supAnalyticsData", gson.toJson(supAnalytics.getAnalyticsData()));
        appData.put("lastActionOnLastSession", supAnalytics.getCrashLogger().getLastActionOnLastSession());
        appData.put("udid", supResourceProvider.getUDID());
        appData.put("lastNativeCrashReason", supAnalytics.getCrashLogger().getLastCrashReason());
        logger.d(DEBUG_TAG, "googleAdvertisingID: " + supUserPreferences.getGAID());

        return appData;
    }

    /**
     * Each value is URL-encoded as UTF-8 (a space becomes "+"), and the whole map is stored as
     * JSON under the single key "appData". Replacing the value of an existing key is not a
     * structural change, so putting inside the entrySet loop is allowed.
     */
    private void storeAppDataInClientLocalStorage() {
        Map<String, String> appData = getAppData();
        for (Map.Entry<String, String> item : appData.entrySet()) {
            try {
                appData.put(item.getKey(), URLEncoder.encode(item.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                activity.recordException(e);
            }
        }
        String serializedAppData = gson.toJson(appData);
        Map<String, String> localStorage = new HashMap<>();
        localStorage.put("appData", serializedAppData);
        jsInterface.setLocalStorageItems(localStorage);
    }

    /**
     * Posting moves the visibility change onto the UI thread, whichever thread the callback
     * arrives on.
     */
    public void onWebViewContentLoaded() {
        logger.i(DEBUG_TAG, "onWebViewContentLoaded");
        splashScreen.post(this::hideSplashScreen);
    }

    /**
     * Posts the full URL rebuild and load to the WebView's thread; does nothing once the WebView
     * is gone.
     */
    private void reloadWebView() {
        if (webview != null) {
            webview.post(this::loadURLWithDeepLinkToWebView);
        }
    }

    public void setDeepLinkParameters(final String params) {
        this.deepLinkParameters = params;
    }

    /**
     * Checks if the device has internet connection.
     */
    private boolean hasConnection() {
        // No connectivity service, no capabilities for the active network, or no INTERNET
        // capability all count as offline. The capability is checked without requiring the network
        // to be validated.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        final Network network = cm.getActiveNetwork();
        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
        return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Resets readiness so lifecycle events are not forwarded to a page that has not yet reported
     * ready. Online, it hides the overlay, shows the splash and writes device options; offline, it
     * shows the bundled offline page instead. App data is stored in both cases.
     */
    public void onPageStarted(String url) {
        jsInterface.isClientReady = false;
        if (hasConnection()) {
            logger.i(DEBUG_TAG, "onPageStarted: " + url);
            hideFailedLoadingScreen();
            showSplashScreen();
            setupLocalStorageOptions();
        } else {
            logger.i(DEBUG_TAG, "onPageStarted: there is no connection");
            showOfflineScreen();
        }

        storeAppDataInClientLocalStorage();
    }

    public void onPageFinished(String url) {
        logger.i(DEBUG_TAG, "onPageFinished: " + url);
        hideSplashScreen();
    }

    /**
     * Capabilities are sent to the page as "true"/"false" strings. Ad-related keys are written
     * only when an ad manager exists, so otherwise the page finds them absent rather than false.
     * requireNonNull throws if no window service is available.
     */
    private void setupLocalStorageOptions() {
        Map<String, String> keyValueMap = new HashMap<>();
        keyValueMap.put("availableMemory", Long.toString(utils.getMaxMemoryAvailable(activity)));
        keyValueMap.put("processorCount", Integer.toString(utils.getProcessorCount(activity)));
        keyValueMap.put("activeProcessorCount", Integer.toString(Runtime.getRuntime().availableProcessors()));
        WindowManager windowManager = (WindowManager) Objects.requireNonNull(activity.getSystemService(Context.WINDOW_SERVICE));
        float refreshRate = windowManager.getDefaultDisplay().getRefreshRate();
        keyValueMap.put("refreshRate", Float.toString(refreshRate));
        keyValueMap.put("hasNativeSoundSupport", Boolean.toString(supResourceProvider.hasNativeSoundSupport()));
        keyValueMap.put("hasSimpleShare", Boolean.toString(true));
        keyValueMap.put("supportsInAppReview", Boolean.toString(supResourceProvider.hasInAppReviewSupport()));
        keyValueMap.put("hasNativeActionQueueSupport", Boolean.toString(true));
        keyValueMap.put("hasNativeKeyboardHandling", Boolean.toString(supResourceProvider.hasNativeKeyboardHandling()));
        keyValueMap.put("hasHelpshiftArbitraryTypes", Boolean.toString(true));
        keyValueMap.put("hasHelpshiftSdkX", Boolean.toString(true));
        keyValueMap.put("hasGoogleInAppPromo", Boolean.toString(supResourceProvider.hasGoogleInAppPromo()));
        keyValueMap.put("canAskPushNotificationPermission", Boolean.toString(true));
        keyValueMap.put("canOpenSystemPnSettings", Boolean.toString(true));
        keyValueMap.put("hasPnStatusUpdateFeature", Boolean.toString(true));
        if (supAdManager != null) {
            keyValueMap.put("hasRewardedAdSupport", Boolean.toString(supAdManager.hasRewardedAdSupport()));
            keyValueMap.put("canSetPersonalizedAdsConsent", Boolean.toString(supAdManager.canSetPersonalizedAdsConsent()));
            keyValueMap.put("hasRewardedAdAvailabilityChangeSupport", Boolean.toString(supAdManager.hasRewardedAdAvailabilityChangeSupport()));
            keyValueMap.put("hasRewardedOfferwallSupport", Boolean.toString(supAdManager.hasRewardedOfferwallSupport()));
            keyValueMap.put("hasDynamicIronSourceAppKeySupport", Boolean.toString(true));
            keyValueMap.put("hasIronSourceSelectiveAdTypeInitialization", Boolean.toString(true));
            keyValueMap.put("hasTapjoyOfferwallSupport", Boolean.toString(supAdManager.hasTapjoyOfferwallSupport()));
        }
        keyValueMap.put("hasNativeUserSupportSystem", Boolean.toString(activity.hasNativeUserSupportSystem()));
        keyValueMap.put("udid", supResourceProvider.getUDID());
        keyValueMap.put("hasDidomiSupport", Boolean.toString(supResourceProvider.isDidomiEnabled()));

        jsInterface.setLocalStorageItems(keyValueMap);
    }

    public void connectionError() {
        showConnectionErrorScreen();
    }

    private void showSplashScreen() {
        if (splashScreen != null) {
            splashScreen.setVisibility(View.VISIBLE);
        }
    }

    private void hideSplashScreen() {
        if (splashScreen != null) {
            splashScreen.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The offline and error pages share the one overlay WebView and differ only in the bundled
     * asset they load.
     */
    private void showOfflineScreen() {
        initializeAndShowPage("file:///android_asset/offline/offline.html");
    }

    private void showConnectionErrorScreen() {
        initializeAndShowPage("file:///android_asset/error/error.html");
    }

    /**
     * The overlay is only hidden, so the next failure reuses the same view.
     */
    private void hideFailedLoadingScreen() {
        if (failedLoadingView != null) {
            failedLoadingView.setVisibility(View.INVISIBLE);
        }
    }

    public String getDeepLinkParameters() {
        return deepLinkParameters;
    }

    /**
     * A non-static inner class, so it reads and writes the manager's connection flag and overlay
     * directly.
     */
    public class ConnectivityChangeReceiver extends BroadcastReceiver {
        SupWebViewManager manager;

        public ConnectivityChangeReceiver(SupWebViewManager manager) {
            this.manager = manager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            debugIntent(intent);
            // Example: previously offline, now online, with the overlay visible: it hides the
            // overlay and reloads the start URL. If the overlay is hidden or the state is
            // unchanged, only the baseline updates; losing the connection here shows nothing.
            boolean hasConnection = hasConnection();
            if(hasConnection && !previouslyHadConnection){
                logger.d(DEBUG_TAG, "network connection is restored");
                if(failedLoadingView != null && failedLoadingView.getVisibility() == View.VISIBLE){
                    // the connection is back while the error screen is shown, so reload the main webview page
                    hideFailedLoadingScreen();
                    loadURLWithDeepLinkToWebView();
                }
            }

            previouslyHadConnection = hasConnection;
        }

        /**
         * Logs the broadcast at verbose level. An intent without extras makes getExtras return
         * null; the exception that follows is caught and recorded.
         */
        private void debugIntent(Intent intent) {
            logger.v(DEBUG_TAG, "action: " + intent.getAction());
            logger.v(DEBUG_TAG, "component: " + intent.getComponent());
            Bundle extras = intent.getExtras();
            try
            {
                for (String key: extras.keySet())
                {
                    logger.v(DEBUG_TAG, "key [" + key + "]: " + extras.get(key));
                }
            }
            catch(Exception e)
            {
                activity.recordException(e);
            }
        }
    }

    /**
     * Every call rebinds JavaScript, the page client and the bridge on the overlay before loading,
     * so reusing the overlay for another page behaves the same as the first use.
     */
    private void initializeAndShowPage(String urlToInitialize) {
        createFailedLoadingPageIfNecessary();

        logger.d(DEBUG_TAG, "initializeOfflinePage with url: " + urlToInitialize);
        failedLoadingView.getSettings().setJavaScriptEnabled(true);
        failedLoadingView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
                // Returning true tells the WebView that the lost renderer was handled, and only a
                // log line is written. Returning false while backgrounded leaves it to the
                // system's default handling, which ends the app.
                if (activity.isInBackground()) {
                    return false;
                } else {
                    logger.e(DEBUG_TAG, "failedLoadingView onRenderProcessGone: " + urlToInitialize);
                    return true;
                }
            }
        });
        failedLoadingView.addJavascriptInterface(supAndroidInterface, "SupAndroidInterface");
        failedLoadingView.loadUrl(urlToInitialize);
        failedLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Check, lock on this, check again: even if two callers race, at most one overlay is created
     * and added to the wrapper layout.
     */
    private void createFailedLoadingPageIfNecessary(){
        if(failedLoadingView == null){
            synchronized (this){
                if (failedLoadingView == null) {
                    failedLoadingView = new WebView(activity);
                    FrameLayout.LayoutParams webViewLayout = new FrameLayout.LayoutParams
                            (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    failedLoadingView.setLayoutParams(webViewLayout);
                    supResourceProvider.getWrapperLayout().addView(failedLoadingView);
                    failedLoadingView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Both ID sets are serialized as JSON arrays under one local-storage key, written before
     * "onDidomiConsentUpdate" is called, so the page can read the new data when notified.
     */
    @Override
    public void onConsentUpdate(Set<String> enabledVendorIds, Set<String> enabledPurposeIds) {
        logger.d(DEBUG_TAG, "onConsentUpdate: " + enabledVendorIds + " " + enabledPurposeIds);
        Map<String, Object> consentData = new HashMap<>();
        consentData.put("enabledVendorConsentIds", enabledVendorIds);
        consentData.put("enabledPurposeIds", enabledPurposeIds);
        String serializedConsentData = gson.toJson(consentData);
        Map<String, String> localStorage = new HashMap<>();
        localStorage.put("nativeDidomiConsentData", serializedConsentData);
        jsInterface.setLocalStorageItems(localStorage);
        jsInterface.callJSMethod("onDidomiConsentUpdate");
    }
}
