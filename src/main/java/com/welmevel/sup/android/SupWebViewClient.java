/*
 * Connects the main WebView's events to the rest of the app. Page starts and finishes are passed
 * to the web view manager. When running as the Android app, navigation to Facebook or Google
 * sign-in URLs is handed to the SSO manager. Each resource request goes through the asset
 * provider, and a lost renderer restarts the main WebView. gameHost starts as the site label of
 * the base URL and is updated on each page start; onReceivedError uses it to ignore errors from
 * other sites.
 */
package com.welmevel.sup.android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welmevel.sup.android.sound.SoundManager;
import com.facebook.FacebookSdk;

import java.util.Objects;

class SupWebViewClient extends WebViewClient {

    private final SupLogger logger;

    private static final String DEBUG_TAG = SupWebViewClient.class.getName();
    private final SupWebViewManager supWebViewManager;
    private final SupMainActivity activity;
    private final SupAssetProvider assetProvider;
    private final SupEnvSettings envSettings;
    private final SupSSOManager supSSOManager;
    private final SupAnalytics supAnalytics;
    private final SoundManager soundManager;
    private final SupUtils utils;
    /**
     * Null when the URL has no host; then only requests whose label is also null count as the same
     * site.
     */
    private String gameHost;

    SupWebViewClient(SupMainActivity activity,
                     SupAssetProvider assetProvider,
                     SupEnvSettings envSettings,
                     SupWebViewManager supWebViewManager,
                     SupSSOManager supSSOManager,
                     SupAnalytics supAnalytics,
                     SoundManager soundManager,
                     SupLogger logger, SupUtils utils
    ) {
        this.activity = activity;
        this.assetProvider = assetProvider;
        this.envSettings = envSettings;
        this.supWebViewManager = supWebViewManager;
        this.supSSOManager = supSSOManager;
        this.supAnalytics = supAnalytics;
        this.soundManager = soundManager;
        this.logger = logger;
        this.utils = utils;
        gameHost = utils.buildGameHost(activity.getBaseURL());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        supWebViewManager.onPageStarted(url);

        String newGameHost = utils.buildGameHost(url);
        if (!Objects.equals(gameHost, newGameHost)) {
            gameHost = newGameHost;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        supWebViewManager.onPageFinished(url);
    }


    /**
     * Returning true cancels the WebView's own navigation so the native sign-in can run instead;
     * the match is a plain substring test on the whole URL. Any other navigation stops all sounds
     * and proceeds in the WebView.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        logger.i(DEBUG_TAG, "shouldOverrideUrlLoading: " + url);
        if (envSettings.isAndroidApp() && url.contains("facebook.com")) {
            FacebookSdk.fullyInitialize();
            logger.i(DEBUG_TAG, "shouldOverrideUrlLoading: facebook login");
            supSSOManager.signInFacebook();
            return true;
        } else if (envSettings.isAndroidApp() && url.contains("accounts.google.com")) {
            logger.i(DEBUG_TAG, "shouldOverrideUrlLoading: google login");
            supSSOManager.signInGoogle();
            return true;
        } else {
            soundManager.stopAll();
            return false;
        }
    }

    /**
     * Logs the code and description, then lets the web view manager react to the failed load.
     */
    void connectionError(int errorCode, CharSequence description) {
        logger.i(DEBUG_TAG, "error: " + errorCode + " " + description);
        supWebViewManager.connectionError();
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (activity.isInBackground()) {
            // Returning false lets the app crash while it is in the background.
            return false;
        }
        logger.e(DEBUG_TAG, "webView onRenderProcessGone");
        // didCrash exists only from API 26, so on older versions every loss is treated as the
        // system reclaiming memory.
        boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash();
        if (!crashed) {
            logger.e(DEBUG_TAG, "System killed the WebView rendering process to reclaim memory.");
            supAnalytics.getCrashLogger().saveLastAction("crash_webview_over_memory_usage");
        } else {
            logger.e(DEBUG_TAG, "The WebView rendering process crashed!");
            supAnalytics.getCrashLogger().saveLastAction("crash_webview_internal_error");
        }
        // Returning true tells the system the loss was handled, so the app process keeps running.
        activity.restartMainWebView();
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Called for every request, including off the main thread; a null result lets the WebView
        // load the resource itself.
        return assetProvider.load(request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        int errorCode = error.getErrorCode();
        Uri url = request.getUrl();

        // Only errors with a known code, raised while the app is in the foreground for a request
        // on the current site, are recorded and reported.
        if (errorCode == ERROR_UNKNOWN
                || activity.isInBackground()
                || isRequestFromDifferentSite(url)
        ) {
            return;
        }

        CharSequence description = error.getDescription();
        activity.recordException(new DummyWebViewException("errorCode: " + errorCode + ", reason: " + description + ", url: " + url));
        connectionError(errorCode, description);
    }

    /**
     * A null URL counts as the same site. A URL with no usable host is recorded, then still
     * compared, so it matches only when gameHost is null too.
     */
    private boolean isRequestFromDifferentSite(Uri requestUrl) {
        if (requestUrl == null) {
            return false;
        }
        String newGameHost = utils.buildGameHost(requestUrl.toString());
        if (newGameHost == null) {
            activity.recordException(new DummyWebViewException("Failed to build host from URL: " + requestUrl));
        }
        return !Objects.equals(gameHost, newGameHost);
    }

    /**
     * Carries a message for recordException; the shown code creates it but never throws it.
     */
    private static class DummyWebViewException extends RuntimeException {
        public DummyWebViewException(String message) {
            super(message);
        }
    }
}
