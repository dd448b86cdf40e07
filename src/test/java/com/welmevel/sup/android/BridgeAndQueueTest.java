/*
 * Exercises the JavaScript bridge between the main activity and its page under Robolectric. It
 * covers what the activity sends when the page reports clientReady, and how the page's action
 * queue is polled on a timer while the activity is started. It also covers how queued actions,
 * lifecycle events, the back key and uncaught exceptions reach the page or the SDKs. FakePage
 * records page calls and scripted answers, queue builds a getQueuedActions batch, and eventsFrom
 * reads events logged after a mark. Each test resets the SDK classes first and puts back the JVM
 * default uncaught-exception handler afterwards.
 */
package com.welmevel.sup.android;

import static com.welmevel.sup.android.FakePage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.android.billingclient.api.BillingStore;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.helpshift.Helpshift;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.welmevel.sup.android.util.RepeatingTaskTimer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class BridgeAndQueueTest {
    /**
     * Captured when the test object is built, so that restoreHandler can undo the activity's
     * replacement. That replacement is JVM-wide and would otherwise leak into later tests.
     */
    private final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void reset() {
        AppsFlyerLib.reset();
        FirebaseCrashlytics.reset();
        Helpshift.reset();
        IntegrationHelper.reset();
        BillingStore.reset();
        // This static field would otherwise carry conversion data from one test into the next.
        SupAppsFlyer.conversionData = null;
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(systemHandler);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A getQueuedActions answer: name, jsonData text, name, jsonData text, ... */
    private static void queue(String... namesAndData) {
        // For example, queue("logShopOpen", "{}") yields [{"name":"logShopOpen","jsonData":"{}"}],
        // with jsonData quoted because the page sends it as a string. Arguments must come in
        // pairs, or namesAndData[i + 1] goes out of range.
        StringBuilder batch = new StringBuilder("[");
        for (int i = 0; i < namesAndData.length; i += 2) {
            batch.append(i == 0 ? "" : ",").append("{\"name\":\"").append(namesAndData[i])
                    .append("\",\"jsonData\":").append(JSONObject.quote(namesAndData[i + 1])).append("}");
        }
        queueBatch(batch.append("]").toString());
    }

    /**
     * Returns events logged from index onward, as a view of the live list. Tests pass a size taken
     * before queueing so that launch events are ignored.
     */
    private static List<AppsFlyerLib.LoggedEvent> eventsFrom(int index) {
        List<AppsFlyerLib.LoggedEvent> events = AppsFlyerLib.getInstance().getLoggedEvents();
        return events.subList(index, events.size());
    }

    @Test
    public void clientReadySendsAppDataAndTakesUserDataPurchasesNotificationLanguageAndAds() throws Exception {
        // The owned purchase, notification extra and debuggable flag are all set before
        // clientReady so the reply covers each one. The purchase is replayed to
        // onPaymentRequestDone and the message id to onNotificationClicked.
        BillingStore.addOwnedPurchase("{\"productId\":\"gold\",\"purchaseToken\":\"t1\",\"purchaseState\":0}", "sig");
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1");
        MainActivity activity = launch(intent).get();
        AppsFlyerLib.getInstance().getConversionListener()
                .onConversionDataSuccess(Collections.singletonMap("media_source", "organic"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        answer("user.details", "{\"userID\":\"7\",\"userName\":\"ann\",\"totalGold\":250}");
        answer("userDataLocal.lang", "{\"language\":\"de\"}");

        // Blocks until an empty task on the activity's executor has run, so the advertising ID
        // lookup there has time to finish before clientReady.
        activity.executorService.submit(() -> { }).get(); // the advertising ID is read off the main thread
        clientReady(activity);
        until(() -> !calls("onNotificationClicked").isEmpty() && !calls("onPaymentRequestDone").isEmpty());

        String appDataText = calls("onAppDataReceived").get(0);
        // A trailing comma before the closing brace, if present, is removed so that org.json can
        // parse the app data.
        JSONObject appData = new JSONObject(appDataText.replaceAll(",}$", "}"));
        assertEquals("1", appData.getString("VERSION_CODE"));
        assertEquals("1.0.0", appData.getString("VERSION_NAME"));
        assertEquals("com.welmevel.sup.android", appData.getString("APPLICATION_ID"));
        assertEquals(activity.appContext.getUserPreferences().getBLUniqueID(), appData.getString("udid"));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), appData.getString("appsflyerID"));
        assertTrue(appData.getString("appsflyerConversionData").contains("organic"));
        assertTrue(appData.getString("supAnalyticsData").contains("blUniqueID"));
        // Each of these keys must be present and must not hold the text null.
        for (String key : new String[]{"BUILD_TYPE", "welmevelAppLevel", "DEBUG", "FLAVOR", "googleAdvertisingID",
                "lastActionOnLastSession", "lastNativeCrashReason"}) {
            assertNotEquals(key, "null", appData.getString(key));
        }
        assertFalse(appData.getString("googleAdvertisingID").isEmpty());
        // The token is passed wrapped in single quotes, as a JavaScript string argument.
        assertEquals(Collections.singletonList("'" + FirebaseMessaging.getInstance().getToken().getResult() + "'"),
                calls("checkAndUpdateFirebaseToken"));
        Map<String, String> analytics = activity.appContext.getSupAnalytics().getAnalyticsData();
        assertEquals("7", analytics.get("userID"));
        assertEquals("ann", analytics.get("userName"));
        assertEquals("250", analytics.get("totalGold"));
        assertTrue(calls("onPaymentRequestDone").get(0).contains("\"purchaseToken\":\"t1\""));
        assertTrue(calls("onNotificationClicked").get(0).contains("'google.message_id': 'm1'"));
        assertEquals("de", Helpshift.getLanguage());
        assertEquals(1, IntegrationHelper.getValidationCount());
    }

    @Test
    public void queuePollsWhileStartedAndRunsActionsInOrderRecordingBadOnes() {
        ActivityController<MainActivity> controller = launch();
        idleFor(660);
        assertEquals(0, polls());
        clientReady(controller.get());
        int before = polls();
        idleFor(660);
        // Before clientReady no polls happen. After it, 660 ms give exactly ten polls, one per 66
        // ms.
        assertEquals(10, polls() - before);
        FirebaseCrashlytics.reset(); // the page did not answer getClientLanguage

        int events = AppsFlyerLib.getInstance().getLoggedEvents().size();
        // Six actions are queued: three valid tutorial events a, b and c, plus three bad ones. The
        // bad ones are an unknown name, jsonData that is an array, and a tutorial event with no
        // name. Each bad action is recorded, in queue order, while the rest still run.
        queue("logTutorialEvent", "{\"name\":\"a\"}", "noSuchAction", "{}", "logTutorialEvent", "{\"name\":\"b\"}",
                "logShopOpen", "[1]", "logTutorialEvent", "{}", "logTutorialEvent", "{\"name\":\"c\"}");
        until(() -> eventsFrom(events).size() == 3 && FirebaseCrashlytics.getRecordedExceptions().size() == 3);
        List<Object> tutorials = new ArrayList<>();
        for (AppsFlyerLib.LoggedEvent event : eventsFrom(events)) {
            tutorials.add(event.getValues().get("af_tutorial_id"));
        }
        assertEquals(Arrays.asList("a", "b", "c"), tutorials);
        List<Throwable> recorded = FirebaseCrashlytics.getRecordedExceptions();
        assertTrue(recorded.get(0) instanceof UnsupportedOperationException);
        assertTrue(recorded.get(1) instanceof IllegalStateException);
        assertTrue(recorded.get(2) instanceof NullPointerException);
        // The stack trace shows that actions run on a thread pool, not on the main thread.
        assertTrue(Arrays.toString(recorded.get(0).getStackTrace()).contains("ThreadPoolExecutor"));

        // Stopping halts polling, and restarting resumes it at the same rate.
        controller.pause().stop();
        int stopped = polls();
        idleFor(660);
        assertEquals(stopped, polls());
        controller.restart();
        idleFor(660);
        assertEquals(stopped + 10, polls());
    }

    private static int polls() {
        return calls("getQueuedActions").size();
    }

    @Test
    public void shareExternalUrlAndReviewStartTheirActivities() {
        MainActivity activity = launch().get();
        clientReady(activity);
        // These three actions start three activities. The wait ends once the newest started
        // activity has a market: URI, which comes from the review action.
        queue("shareSimpleMessage", "{\"message\":\"join me\"}",
                "openExternalURL", "{\"url\":\"https://help.welmevel.example/x\"}", "openAppReview", "{}");
        until(() -> {
            Intent last = shadowOf(activity).peekNextStartedActivity();
            return last != null && last.getDataString() != null && last.getDataString().startsWith("market:");
        });
        List<Intent> started = new ArrayList<>(); // the shadow hands the latest start first
        // Each pop returns the newest start, so inserting at the front leaves the list in start
        // order.
        for (int i = 0; i < 3; i++) {
            started.add(0, shadowOf(activity).getNextStartedActivity());
        }

        // Sharing goes through a chooser that wraps a plain-text ACTION_SEND, and the review opens
        // the store page for the package id.
        assertEquals(Intent.ACTION_CHOOSER, started.get(0).getAction());
        Intent share = started.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("join me", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Intent.ACTION_VIEW, started.get(1).getAction());
        assertEquals("https://help.welmevel.example/x", started.get(1).getDataString());
        assertEquals(Intent.ACTION_VIEW, started.get(2).getAction());
        assertEquals("market://details?id=com.welmevel.sup.android", started.get(2).getDataString());
    }

    @Test
    public void analyticsActionsAreLoggedAndTheLastGameIsStored() throws Exception {
        MainActivity activity = launch().get();
        clientReady(activity);
        int events = AppsFlyerLib.getInstance().getLoggedEvents().size();
        String parameters = "{\"s\":\"x\",\"b\":true,\"n\":3}";
        // logEvent takes an event name and a JSON string of parameters, whose values keep their
        // types. The other actions map to fixed event names. beforeLoadAnotherGame logs nothing
        // but stores the game id, so waiting on that id means the earlier actions have run.
        queue("logEvent", new JSONObject().put("method", "bl_level_up").put("parametersJsonString", parameters).toString(),
                "logNewRegistration", "{}", "logTutorialEvent", "{\"name\":\"t1\"}", "logShopOpen", "{}",
                "beforeLoadAnotherGame", "{\"gameID\":\"77\"}");
        until(() -> "77".equals(activity.appContext.getUserPreferences().getLastAttemptedGameID()));

        List<AppsFlyerLib.LoggedEvent> logged = eventsFrom(events);
        assertEquals(4, logged.size());
        assertEquals("bl_level_up", logged.get(0).getName());
        assertEquals("x", logged.get(0).getValues().get("s"));
        assertEquals(true, logged.get(0).getValues().get("b"));
        assertEquals(3, logged.get(0).getValues().get("n"));
        assertEquals("af_complete_registration", logged.get(1).getName());
        assertEquals("af_tutorial_completion", logged.get(2).getName());
        assertEquals("t1", logged.get(2).getValues().get("af_tutorial_id"));
        assertEquals("bl_shop_open", logged.get(3).getName());
    }

    @Test
    public void lifecycleReachesThePageOnlyOnceTheClientIsReady() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Lifecycle and focus changes that happen before clientReady must reach the page zero
        // times.
        controller.pause().stop().restart().resume();
        activity.onWindowFocusChanged(false);
        idle();
        for (String method : new String[]{"onStart", "onStop", "onPause", "onResume", "onWindowFocusChanged"}) {
            assertTrue(method, calls(method).isEmpty());
        }

        clientReady(activity);
        controller.pause().stop().restart().resume();
        activity.onWindowFocusChanged(false);
        idle();
        // Losing focus stores close as the last user action, and gaining focus stores open.
        assertEquals("close", activity.appContext.getUserPreferences().getString("lastUserAction"));
        activity.onWindowFocusChanged(true);
        idle();
        assertEquals("open", activity.appContext.getUserPreferences().getString("lastUserAction"));
        controller.pause().stop().destroy();
        idle();

        // Only calls after clientReady count. That gives two pauses and two stops (the cycle plus
        // teardown), one start and one resume from the restart, focus false then true, and one
        // destroy.
        assertEquals(2, calls("onPause").size());
        assertEquals(2, calls("onStop").size());
        assertEquals(1, calls("onStart").size());
        assertEquals(1, calls("onResume").size());
        assertEquals(Arrays.asList("false", "true"), calls("onWindowFocusChanged"));
        assertEquals(1, calls("onDestroy").size());
    }

    @Test
    public void backKeyCallsThePageOnGamePagesAndGoesBackElsewhere() {
        MainActivity activity = launch().get();
        WebView webView = mainWebView(activity);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // On play.php and game.php pages the back key calls the page's handleBackButtonClick. On
        // other pages the web view goes back when it can, without calling the page.
        webView.loadUrl("https://www.welmevel.example/play.php?gameID=3");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        webView.loadUrl("https://www.welmevel.example/game.php?gameID=3");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals(2, calls("handleBackButtonClick").size());

        webView.loadUrl("https://www.welmevel.example/index.php?x=1");
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(2, calls("handleBackButtonClick").size());
    }

    @Test
    public void uncaughtExceptionsGoToThePageOnceReadyAndToThePreviousHandlerBefore() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        Thread.UncaughtExceptionHandler previousHandler = (thread, throwable) -> previous.add(throwable);
        // Installed before launch, so the activity's handler has this one as its previous handler.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        ActivityController<MainActivity> controller = launch();
        controller.pause().stop().restart().resume();
        MainActivity activity = controller.get();
        Thread main = Looper.getMainLooper().getThread();

        // Before clientReady, an uncaught exception is recorded and passed on to the previous
        // handler, but it is not sent to the page.
        RuntimeException early = new RuntimeException("early");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(main, early);
        idle();
        assertEquals(Collections.singletonList(early), previous);
        assertEquals(Collections.singletonList(early), FirebaseCrashlytics.getRecordedExceptions());
        assertTrue(calls("onJavaException").isEmpty());

        clientReady(activity);
        // After clientReady, the exception is recorded and sent to onJavaException as a JavaScript
        // string. The string holds a prefix, the message with its quotes intact, and the stack
        // trace, and the previous handler is not called again.
        IllegalStateException late = new IllegalStateException("boom \"quoted\"");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(main, late);
        idle();
        assertEquals(1, previous.size());
        assertTrue(FirebaseCrashlytics.getRecordedExceptions().contains(late));
        String text = (String) new JSONTokener(calls("onJavaException").get(0)).nextValue();
        assertTrue(text, text.startsWith("---- android app exception ---- boom \"quoted\" "));
        assertTrue(text, text.contains("uncaughtExceptionsGoToThePageOnceReadyAndToThePreviousHandlerBefore"));

        // Destroying the activity puts the earlier handler back.
        controller.pause().stop().destroy();
        assertSame(previousHandler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void aTimerStoppedByItsOwnTickStopsTicking() {
        // The array cells let the lambda change the count and reach its own timer. Because the
        // first tick stops the timer, 1000 ms at a 66 ms period gives one tick instead of about
        // fifteen.
        int[] ticks = {0};
        RepeatingTaskTimer[] timer = new RepeatingTaskTimer[1];
        timer[0] = new RepeatingTaskTimer(() -> {
            ticks[0]++;
            timer[0].stop();
        }, 66);
        timer[0].start();
        idleFor(1000);
        assertEquals(1, ticks[0]);
    }
}
