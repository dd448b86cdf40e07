/*
 * Routes the main WebView's page events to the activity's SupWebViewManager and intercepts
 * navigations to Facebook or Google sign-in pages so they run as native sign-in through
 * SupSSOManager instead.
 */
package com.welmevel.callofwar1942;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class SupWebViewClient extends WebViewClient {

    private static final String DEBUG_TAG = "CallOfWar";
    private final MainActivity activity;

    SupWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Logs the error, then has the manager show the offline panel.
     */
    void connectionError(WebView view, int errorCode, String description) {
        Log.i(DEBUG_TAG, "error: " + errorCode + " " + description);
        activity.supWebViewManager.connectionError(view, errorCode, description);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.supWebViewManager.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.supWebViewManager.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(DEBUG_TAG, "shouldOverrideUrlLoading: " + url);
        // The match is a plain substring test anywhere in the URL, including the query string.
        // Facebook is tested first, so a URL containing both hosts starts Facebook sign-in.
        if (url.contains("facebook.com")) {
            Log.i(DEBUG_TAG, "shouldOverrideUrlLoading: facebook login");
            activity.supSSOManager.signInFacebook();
            // Returning true cancels the WebView's own navigation; the native flow reports back
            // later by loading an SSO URL.
            return true;
        } else if (url.contains("accounts.google.com")) {
            Log.i(DEBUG_TAG, "shouldOverrideUrlLoading: google login");
            activity.supSSOManager.signInGoogle();
            return true;
        } else {
            // False lets the WebView load every other URL itself.
            return false;
        }
    }
}
