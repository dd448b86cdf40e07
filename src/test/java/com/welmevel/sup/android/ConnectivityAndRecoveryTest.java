/*
 * Drives MainActivity under Robolectric with the FakePage shadow to check how the app reacts to
 * the network dropping or returning, to failed loads, to a dead WebView renderer, and to a
 * previous session that ended without a close. Helpers find the main WebView as child 0 of the
 * wrapper layout and the offline or error page as child 1 once it is added. They then call the
 * WebView client's callbacks directly and idle the main looper, so posted work is done before each
 * assertion. Shared preferences carry state between launches, so writing them before a launch
 * controls what the app reads at start.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class ConnectivityAndRecoveryTest {
    /**
     * Base URL expected after a launch or a reload; the trailing & is part of what the app loads.
     */
    private static final String MAIN = "https://www.welmevel.example/index.php?source=android-app&";
    /**
     * A page other than the base one, loaded so the tests can see whether the app goes back to
     * MAIN.
     */
    private static final String GAME = "https://www.welmevel.example/play.php?gameID=5";

    private MainActivity activity;

    /**
     * Runs before each test so the recorded-exception counts asserted below cover only that test's
     * work.
     */
    @Before
    public void reset() {
        FirebaseCrashlytics.reset();
    }

    /**
     * The file the app saves lastUserAction and lastAttemptedGameID in, read through the
     * application context.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BL_PREFERENCES", Context.MODE_PRIVATE);
    }

    private WebView main() {
        return FakePage.mainWebView(activity);
    }

    private WebViewClient client() {
        return shadowOf(main()).getWebViewClient();
    }

    /**
     * 1 means only the main WebView is there, 2 means an offline or error page was added, and 0
     * means the main one was removed as well.
     */
    private int views() {
        return activity.appContext.getResourceProvider().getWrapperLayout().getChildCount();
    }

    private WebView failedView() { // the offline / error page view, added after the main WebView
        return (WebView) activity.appContext.getResourceProvider().getWrapperLayout().getChildAt(1);
    }

    /**
     * Sets the fake network state first and then broadcasts the connectivity action, so the app's
     * receiver sees the new state; idling lets its reaction finish before the caller asserts.
     */
    private static void connectivityChanges(boolean online) {
        FakePage.setOnline(online);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        FakePage.idle();
    }

    /**
     * Passes an error for url straight to the main WebView's client; only the error code and
     * description are given, and the request carries just the url.
     */
    private void loadError(String url, int errorCode) {
        client().onReceivedError(main(), DeepLinkAndSignInTest.request(url), new WebResourceError() {
            public int getErrorCode() { return errorCode; }
            public CharSequence getDescription() { return "net::ERR"; }
        });
        FakePage.idle();
    }

    /**
     * Returns the client's answer, where true means it dealt with the lost renderer itself; idling
     * afterwards lets any rebuild of the WebView finish.
     */
    private boolean rendererGone(boolean crashed) {
        boolean handled = client().onRenderProcessGone(main(), new RenderProcessGoneDetail() {
            public boolean didCrash() { return crashed; }
            public int rendererPriorityAtExit() { return 0; }
        });
        FakePage.idle();
        return handled;
    }

    @Test
    public void pageStartsShowSplashOrOfflinePageAndARestoredConnectionReloads() {
        activity = FakePage.launch().get();
        View splash = activity.findViewById(R.id.splash_screen);
        // A full page load hides the splash and runs the scripts that store device values in the
        // page's localStorage, checked key by key next.
        FakePage.pageLoads(main());
        assertEquals(View.INVISIBLE, splash.getVisibility());
        for (String key : new String[]{"availableMemory", "processorCount", "activeProcessorCount",
                "refreshRate", "udid", "hasRewardedAdSupport"}) {
            assertTrue(key, FakePage.scripts().stream().anyMatch(s -> s.contains("setItem(\"" + key + "\"")));
        }
        // A new page start shows the splash again, until the bridge reports the content loaded.
        client().onPageStarted(main(), MAIN, null);
        assertEquals(View.VISIBLE, splash.getVisibility());
        FakePage.bridge(activity).onWebViewContentLoaded();
        FakePage.idle();
        assertEquals(View.INVISIBLE, splash.getVisibility());

        // While offline, starting any page shows the bundled offline page in the second view, and
        // that page's reload call loads MAIN rather than GAME.
        connectivityChanges(false);
        main().loadUrl(GAME);
        client().onPageStarted(main(), GAME, null);
        assertEquals("file:///android_asset/offline/offline.html", shadowOf(failedView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, failedView().getVisibility());
        ((SupAndroidInterface) shadowOf(failedView()).getJavascriptInterface("SupAndroidInterface")).reload();
        FakePage.idle();
        assertEquals(MAIN, shadowOf(main()).getLastLoadedUrl());

        // Coming back online while on GAME hides the offline view and loads MAIN again.
        main().loadUrl(GAME);
        connectivityChanges(true);
        assertEquals(View.INVISIBLE, failedView().getVisibility());
        assertEquals(MAIN, shadowOf(main()).getLastLoadedUrl());
    }

    @Test
    public void loadErrorsOnTheGameSiteShowTheErrorPageOthersAreIgnored() {
        ActivityController<MainActivity> controller = FakePage.launch();
        activity = controller.get();
        // Three errors that must change nothing: a failure on another host, ERROR_UNKNOWN on the
        // game site, and a host lookup failure while paused; none adds a view or records an
        // exception.
        loadError("https://cdn.other.example/lib.js", WebViewClient.ERROR_HOST_LOOKUP);
        loadError(MAIN, WebViewClient.ERROR_UNKNOWN);
        controller.pause();
        loadError(MAIN, WebViewClient.ERROR_HOST_LOOKUP);
        controller.resume();
        assertEquals(1, views());
        assertTrue(FirebaseCrashlytics.getRecordedExceptions().isEmpty());

        // A timeout from another host under the game site's domain does count: the error page
        // appears, one exception is recorded, and the next page start hides it.
        loadError("https://static.welmevel.example/game.js", WebViewClient.ERROR_TIMEOUT);
        assertEquals("file:///android_asset/error/error.html", shadowOf(failedView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, failedView().getVisibility());
        assertEquals(1, FirebaseCrashlytics.getRecordedExceptions().size());
        client().onPageStarted(main(), MAIN, null);
        assertEquals(View.INVISIBLE, failedView().getVisibility());
    }

    @Test
    public void lostRendererRebuildsTheWebViewThreeTimesThenStops() {
        ActivityController<MainActivity> controller = FakePage.launch();
        activity = controller.get();
        WebView first = main();
        // While paused, the client answers false and keeps the same WebView.
        controller.pause();
        assertFalse(rendererGone(true));
        controller.resume();
        assertSame(first, main());

        // The reason saved for each of three rebuilds; a crash gives internal_error, and no crash
        // (i == 1) gives over_memory_usage.
        String[] saved = {"crash_webview_internal_error", "crash_webview_over_memory_usage", "crash_webview_internal_error"};
        // Each loss is handled by putting a new WebView instance in place and loading MAIN in it.
        for (int i = 0; i < 3; i++) {
            WebView before = main();
            assertTrue(rendererGone(i != 1));
            assertEquals(saved[i], prefs().getString("lastUserAction", ""));
            assertNotSame(before, main());
            assertEquals(MAIN, shadowOf(main()).getLastLoadedUrl());
        }
        // A fourth loss is still handled but no longer rebuilds: the limit reason is saved and the
        // wrapper is left empty.
        assertTrue(rendererGone(true));
        assertEquals("crash_webview_recover_limit_reached", prefs().getString("lastUserAction", ""));
        assertEquals(0, views());
    }

    @Test
    public void afterASessionWithoutCloseTheLastGameReopensOnce() {
        // When the previous session ended with close, the saved game is not reopened and MAIN
        // loads.
        prefs().edit().putString("lastUserAction", "close").putString("lastAttemptedGameID", "777").commit();
        activity = FakePage.launch().get();
        assertEquals(MAIN, shadowOf(main()).getLastLoadedUrl());

        // With lastUserAction open and a crash exit recorded for this package, the next launch
        // loads play.php with the saved game ID after the source query. It then clears the saved
        // ID to "", so the game reopens only once.
        prefs().edit().putString("lastUserAction", "open").commit();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setProcessName(RuntimeEnvironment.getApplication().getPackageName())
                        .setReason(ApplicationExitInfo.REASON_CRASH).build());
        activity = FakePage.launch().get();
        assertEquals("https://www.welmevel.example/play.php?source=android-app&&gameID=777",
                shadowOf(main()).getLastLoadedUrl());
        assertEquals("", prefs().getString("lastAttemptedGameID", null));

        // Once the page is ready, the first onAppDataReceived argument carries the last session's
        // action and the name of the exit reason.
        FakePage.clientReady(activity);
        String appData = FakePage.calls("onAppDataReceived").get(0);
        assertTrue(appData, appData.contains("'lastActionOnLastSession': 'open'"));
        assertTrue(appData, appData.contains("'lastNativeCrashReason': 'REASON_CRASH'"));
    }
}
