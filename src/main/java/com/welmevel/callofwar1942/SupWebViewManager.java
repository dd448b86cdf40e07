/*
 * Drives the game's three WebViews: a loading panel, an offline panel and the main game view. It
 * builds the game URL from the webview_url resource plus deep-link, game and extra parameters.
 * SetupWebViews must run first, since it assigns the views and jsInterface that almost every other
 * method uses. onResume registers a connectivity receiver that onPause unregisters. The receiver
 * reloads the game when the network returns while the offline panel is showing. Activity lifecycle
 * calls are forwarded to the JavaScript side only while jsInterface.isClientReady is set.
 */
package com.welmevel.callofwar1942;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class SupWebViewManager {
    private static final String DEBUG_TAG = "CallOfWar";
    public SupJavascriptInterface jsInterface;
    private WebView offlineView;
    /**
     * Connectivity seen at the last check, so the receiver can react only to a change from offline
     * to online.
     */
    private boolean previouslyHadConnection;
    private ConnectivityChangeReceiver receiver;
    private MainActivity activity;
    private WebView loadingView;
    private WebView webview;
    private String deepLinkParameters = "";
    /**
     * Set by setURLParameters and cleared by onClientReady. It is only read when the next URL load
     * is built.
     */
    private String urlGameParameter = "";
    private String additionalURLParameters = "";
    String gameID = "";


    SupWebViewManager(MainActivity activity) {
        this.activity = activity;
    }

    private boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network, as in airplane mode, counts as no connection.
        return netInfo != null && netInfo.isConnected();
    }

    private void logURLLoad(String url){
        int urlLoadCount = SupUserPreferences.getInstance().getURLLoadCount();
        // The persisted count selects the event. At 0 it logs bl_first_url_load and stores 1; at 1
        // it logs bl_second_url_load and stores 2; from 2 on it only increments, for example 2 to
        // 3, with no event.
        if (urlLoadCount == 0){

            Map<String, Object> params = new HashMap<>();
            params.put("url", url);
            SupAnalytics.getInstance().logEvent("bl_first_url_load", params);

            SupUserPreferences.getInstance().setURLLoadCount(1);
        } else if (urlLoadCount == 1){
            Map<String, Object> params = new HashMap<>();
            params.put("url", url);
            SupAnalytics.getInstance().logEvent("bl_second_url_load", params);

            SupUserPreferences.getInstance().setURLLoadCount(2);
        } else {
            SupUserPreferences.getInstance().setURLLoadCount(urlLoadCount+1);
        }
    }

    private void sendAppDataToClient(){
        Map<String, String> appData = new HashMap<>();
        appData.put("VERSION_CODE", String.valueOf(34));
        appData.put("VERSION_NAME", "0.34");
        appData.put("APPLICATION_ID", "com.welmevel.callofwar1942");
        appData.put("BUILD_TYPE", "releaseLive");
        appData.put("welmevelStoreLevel", "live");
        appData.put("DEBUG", String.valueOf(false));
        appData.put("FLAVOR", "");
        // Called from onClientReady, once the page has signalled readiness, so the client receives
        // these fixed build values.
        jsInterface.onAppDataReceived(appData);
    }

    public void LoadURLWithDeepLinkToWebView() {
        // Does nothing before SetupWebViews has assigned the main view.
        if (webview != null) {
            String url = activity.getString(R.string.webview_url) + "&" + getDeepLinkParameters();
            if (!urlGameParameter.isEmpty()) {
                // Example: with urlGameParameter "&gameID=7", a base containing index.php has
                // every index.php replaced by play.php and then "&gameID=7" appended.
                url = url.replace("index.php", "play.php") + urlGameParameter;
            }
            if (!additionalURLParameters.isEmpty()) {
                // Appended verbatim, so the caller supplies any leading separator.
                url += additionalURLParameters;
            }
            Log.i(DEBUG_TAG, "load Url >>>> " + url);
            logURLLoad(url);
            webview.loadUrl(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void SetupWebViews() {
        // Seeds the connectivity state the receiver compares against on its first broadcast.
        previouslyHadConnection = hasConnection();

        loadingView = activity.findViewById(R.id.loadingPanel);
        loadingView.getSettings().setJavaScriptEnabled(true);
        loadingView.loadUrl("file:///android_asset/loading/loading.html");

        // One bridge instance is shared by the offline panel and the main view under the same
        // JavaScript name.
        SupAndroidInterface androidInterface = new SupAndroidInterface(activity, this);

        offlineView = activity.findViewById(R.id.offlinePanel);
        offlineView.getSettings().setJavaScriptEnabled(true);
        offlineView.addJavascriptInterface(androidInterface, "SupAndroidInterface");
        offlineView.loadUrl("file:///android_asset/offline/offline.html");

        webview = activity.findViewById(R.id.webviewMain);
        webview.setWebViewClient(new SupWebViewClient(activity));
        webview.setWebChromeClient(new WebChromeClient());
        webview.addJavascriptInterface(androidInterface, "SupAndroidInterface");
        // Created after the main view exists because it wraps it. Lifecycle methods check it for
        // null before use.
        this.jsInterface = new SupJavascriptInterface(webview);
        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Remote WebView debugging follows the app's debuggable flag.
        WebView.setWebContentsDebuggingEnabled(
                (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Appends the configured suffix to the default user agent.
        settings.setUserAgentString(webview.getSettings().getUserAgentString()+" "+activity.getString(R.string.user_agent_suffix));

        CookieManager cookieManager = CookieManager.getInstance();
        // Lets the game page set and send cookies from other domains inside the main view.
        cookieManager.setAcceptThirdPartyCookies(webview, true);

        // Runs last because it needs webview assigned above.
        this.LoadURLWithDeepLinkToWebView();
    }

    public void connectionError(WebView view, int errorCode, String description) {
        // Any load error shows the offline panel. It is hidden again by onPageStarted when a
        // connection exists, or by the connectivity receiver on reconnect.
        this.offlineView.setVisibility(View.VISIBLE);
    }

    public String getDeepLinkParameters() {
        return this.deepLinkParameters;
    }

    public void onBackKeyDown(){
        // getUrl returns null before anything has loaded; web view history handles back then.
        String url = this.webview.getUrl();

        boolean freeMenuOpen = false;
        // Pages containing play.php or game.php handle back themselves through the JavaScript
        // interface. Every other page uses WebView history.
        if (url != null && (url.contains("play.php") || url.contains("game.php"))) freeMenuOpen = true;

        if (!freeMenuOpen){
            webview.goBack();
        } else {
            jsInterface.onBackButtonDown();
        }
    }

    public void onClientReady(String gameId) {
        // Clearing both parameters means any later reload, such as after reconnecting, loads the
        // plain deep-link URL rather than reopening this game.
        urlGameParameter = ""; // reset game id
        additionalURLParameters = "";
        this.gameID = gameId;
        // Setting the ready flag enables lifecycle forwarding to the page; onPageStarted clears it
        // again on the next navigation.
        this.jsInterface.isClientReady = true;
        sendAppDataToClient();
    }

    public void onDeferredLinkReceived(String deeplinkParameters) {
        setDeepLinkParameters(deeplinkParameters);
        // Cookies are cleared for "&r=" links every time, but for "?r=" links only on the first
        // app open. For example, "?r=abc" clears cookies on a fresh install, while "?r=abc" on a
        // later launch loads directly.
        if ((SupUserPreferences.getInstance().getFirstOpen() && deepLinkParameters.contains("?r=")) || deepLinkParameters.contains("&r=")) {
            // first open with referral link, or referral link - remove cookies before loading
            new RemoveCookiesThread(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                    // The cookie callback runs on RemoveCookiesThread, so the load is posted to
                    // the WebView's UI thread. webview must already be set by SetupWebViews.
                    SupWebViewManager.this.webview.post(new Runnable() {
                        @Override
                        public void run() {
                            SupWebViewManager.this.LoadURLWithDeepLinkToWebView();
                        }
                    });
                }
            }).start();
        } else {
            // load URL as a post Runnable
            this.webview.post(new Runnable() {
                @Override
                public void run() {
                    SupWebViewManager.this.LoadURLWithDeepLinkToWebView();

                }
            });
        }
    }

    public void onDestroy() {
        // This null-and-ready guard is shared by onStart, onStop, onPause, onResume and
        // onWindowFocusChanged, so nothing reaches the page before onClientReady or after a new
        // page starts.
        if (this.jsInterface != null && this.jsInterface.isClientReady) {
            this.jsInterface.onDestroy();
        }
    }

    public void onPageFinished(WebView view, String url) {
        Log.i(DEBUG_TAG, "onPageFinished: " + url);
        this.loadingView.setVisibility(View.INVISIBLE);
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A new navigation makes the page not ready until onClientReady runs again.
        activity.supWebViewManager.jsInterface.isClientReady = false;

        // Connectivity is checked on every page start. Without it, the offline panel is shown and
        // the loading panel is left as it was.
        if (hasConnection()) {
            Log.i(DEBUG_TAG, "onPageStarted: " + url);
            this.offlineView.setVisibility(View.INVISIBLE);
            this.loadingView.setVisibility(View.VISIBLE);
        } else {
            Log.i(DEBUG_TAG, "onPageStarted: there is no connection");
            this.offlineView.setVisibility(View.VISIBLE);
        }
    }

    public void onPause() {
        // Unregisters the receiver created in the matching onResume, so onResume must have run
        // first.
        activity.unregisterReceiver(receiver);
        if (this.jsInterface != null && this.jsInterface.isClientReady) {
            this.jsInterface.onPause();
        }

        // pauseTimers pauses JavaScript timers for all WebViews in the process, not only the main
        // one.
        webview.pauseTimers();
        webview.onPause();
    }

    public void onResume() {
        // A fresh receiver is created on every resume and released in onPause.
        this.receiver = new ConnectivityChangeReceiver();
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        activity.registerReceiver(receiver, filter);

        webview.onResume();
        webview.resumeTimers();

        if (this.jsInterface != null && this.jsInterface.isClientReady) {
            this.jsInterface.onResume();
        }
    }

    public void onStart(){
        if (this.jsInterface != null && this.jsInterface.isClientReady){
            this.jsInterface.onStart();
        }
    }

    public void onStop(){
        if (this.jsInterface != null && this.jsInterface.isClientReady){
            this.jsInterface.onStop();
        }
    }

    public void onWebViewContentLoaded() {
        Log.i(DEBUG_TAG, "onWebViewContentLoaded");
        // Posting moves the visibility change onto the view's UI thread, so this method can be
        // called from another thread.
        this.loadingView.post(new Runnable() {
            @Override
            public void run() {
                SupWebViewManager.this.loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (this.jsInterface != null && this.jsInterface.isClientReady) {
            this.jsInterface.onWindowFocusChanged(hasFocus);
        }
    }

    public void passNotificationDataToClient(final Map<String, String> notificationData, final boolean isFromNotificationClick) {
        // Runs on the activity's executor rather than the calling thread. The flag chooses between
        // the click and receive callbacks.
        activity.executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (isFromNotificationClick){
                    jsInterface.onNotificationClicked(notificationData);
                } else {
                    jsInterface.onNotificationReceived(notificationData);
                }
            }
        });
    }

    public void postURLLoad(final String url){
        // Posted so that callers off the UI thread, such as the sign-in callbacks, can trigger a
        // load.
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl(url);
            }
        });
    }

    public void setDeepLinkParameters(String parameters) {
        this.deepLinkParameters = parameters;
    }

    public void setURLParameters(String gameId, String additionalParameters) {
        if (gameId != null) {
            // Example: gameId "42" gives "&gameID=42". A null gameId or null extra parameters
            // clear the stored value. Neither takes effect until the next
            // LoadURLWithDeepLinkToWebView.
            urlGameParameter = "&gameID=" + gameId;
        } else {
            urlGameParameter = "";
        }

        if (additionalParameters != null) {
            additionalURLParameters = additionalParameters;
        } else {
            additionalURLParameters = "";
        }
    }

    public class ConnectivityChangeReceiver extends BroadcastReceiver {

        private void debugIntent(Intent intent, String tag) {
            Log.v(tag, "action: " + intent.getAction());
            Log.v(tag, "component: " + intent.getComponent());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Log.v(tag, "key [" + key + "]: " + extras.get(key));
                }
            } else {
                Log.v(tag, "no extras");
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs the broadcast's action, component and every extra at verbose level.
            debugIntent(intent, DEBUG_TAG);

            boolean hasConnection = hasConnection();
            // Reloads only on an offline-to-online transition while the offline panel is visible.
            // Repeated online broadcasts and reconnects with the game still showing leave the page
            // alone.
            if (hasConnection && !previouslyHadConnection) {
                Log.d(DEBUG_TAG, "network connection is restored");
                if (SupWebViewManager.this.offlineView.getVisibility() == View.VISIBLE){
                    SupWebViewManager.this.offlineView.setVisibility(View.INVISIBLE);
                    LoadURLWithDeepLinkToWebView();
                }
            }
            // Updated on every broadcast, so the next transition is judged against this one.
            previouslyHadConnection = hasConnection;
        }
    }

    private class RemoveCookiesThread extends Thread {
            private final ValueCallback<Boolean> mCallback;
            RemoveCookiesThread(ValueCallback<Boolean> callback) {
                mCallback = callback;
            }

        @Override
        public void run(){
            // removeAllCookies delivers its callback through a Looper, so this thread prepares one
            // and blocks in loop until the callback has run and quits it.
            Looper.prepare();
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean removed) {
                    // Runs on this worker thread, before its looper quits. The passed callback
                    // must post any UI work itself, as onDeferredLinkReceived does.
                    mCallback.onReceiveValue(removed);
                    Looper.myLooper().quit();
                }
            });
            Looper.loop();
        }
    }
}
