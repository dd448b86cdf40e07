package com.welmevel.sup.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the game's web page for the tests: it records every script the app evaluates on a
 * WebView and answers it as the page would. Tests use it with @Config(shadows = FakePage.class).
 */
@Implements(WebView.class)
public class FakePage extends ShadowWebView {
    /**
     * Kept in static fields, so the state outlives one WebView. launch clears it for every test.
     */
    private static final List<String> scripts = new CopyOnWriteArrayList<>();
    /** Answers by a piece of the script they answer, e.g. "user.details" for getUserData. */
    private static final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Each getQueuedActions poll takes the next batch; an empty queue answers "[]". */
    private static final Queue<String> queuedActions = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calling super keeps the shadow's own record of the evaluation.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback != null) {
            // The answer arrives before evaluateJavascript returns, unlike on a real WebView.
            callback.onReceiveValue(answerTo(script));
        }
    }

    private static String answerTo(String script) {
        // The poll is matched first, so a registered answer can never shadow it.
        if (script.contains(".getQueuedActions(")) {
            String batch = queuedActions.poll();
            return batch == null ? "[]" : batch;
        }
        // Iteration order is not fixed, so two parts matching one script give no fixed answer.
        for (Map.Entry<String, String> answer : answers.entrySet()) {
            if (script.contains(answer.getKey())) {
                return answer.getValue();
            }
        }
        // This is the text a real WebView returns for a null or undefined result.
        return "null";
    }

    static void clear() {
        scripts.clear();
        answers.clear();
        queuedActions.clear();
    }

    static void answer(String scriptPart, String value) {
        answers.put(scriptPart, value);
    }

    /** Queues one action for the app's next poll; jsonData is given as a JSON object text. */
    static void queueAction(String name, String jsonData) {
        // jsonData is quoted, so the page hands it over as a string. For example, ("x", "{}")
        // becomes [{"name":"x","jsonData":"{}"}].
        queuedActions.add("[{\"name\":" + org.json.JSONObject.quote(name) + ",\"jsonData\":"
                + org.json.JSONObject.quote(jsonData) + "}]");
    }

    static void queueBatch(String json) {
        queuedActions.add(json);
    }

    static List<String> scripts() {
        return scripts;
    }

    /** The argument texts of each call the app made to the page's interface method. */
    static List<String> calls(String method) {
        List<String> arguments = new ArrayList<>();
        String marker = ".nativeAppInterface." + method + "(";
        for (String script : scripts) {
            // Only the last call in each script counts.
            int start = script.lastIndexOf(marker);
            if (start >= 0) {
                // The app's wrapper must put this text after every call. Otherwise end is -1 and
                // substring throws.
                int end = script.indexOf(");  } catch", start);
                arguments.add(script.substring(start + marker.length(), end));
            }
        }
        return arguments;
    }

    /** The device's active network has internet access, or has none. */
    static void setOnline(boolean online) {
        ConnectivityManager connectivityManager =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Fresh capabilities have no internet capability, which means offline.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // Clearing happens before the activity is built, so scripts and answers from an earlier
        // launch never leak in.
        clear();
        setOnline(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    static WebView mainWebView(MainActivity activity) {
        return (WebView) activity.appContext.getResourceProvider().getWrapperLayout().getChildAt(0);
    }

    static SupAndroidInterface bridge(MainActivity activity) {
        return (SupAndroidInterface) shadowOf(mainWebView(activity)).getJavascriptInterface("SupAndroidInterface");
    }

    /** The page reports ready, as its client does once loaded. */
    static void clientReady(MainActivity activity) {
        bridge(activity).onClientReady("42");
        idle();
    }

    /** The WebView's page starts and finishes loading, as a browser reports it. */
    static void pageLoads(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, and lets the background threads work, until the condition holds. */
    static void until(BooleanSupplier condition) {
        // Each pass advances the looper clock 70 ms and sleeps 10 ms of real time so background
        // threads can run. The condition must hold within 5 s of wall time.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in 5 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(70));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
