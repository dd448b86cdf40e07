/*
 * Drives the main activity under Robolectric with the FakePage shadow and checks four areas. The
 * first is how intercepted web requests are answered, either from bundled assets or from a disk
 * cache filled through a local HTTP server. The second is how the cache index is saved to shared
 * preferences on each leave point and loaded again at the next launch. The third is how a
 * remote-config prediction map turns true flags into analytics events or recorded errors, and the
 * fourth is how the support chat is configured and opened with chat data from the page.
 */
package com.welmevel.sup.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.helpshift.Helpshift;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Bundled assets, the asset cache, remote config predictions and the support chat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class AssetsConfigAndChatTest {
    private HttpServer server;
    private String base;
    /**
     * Request paths the local server has seen, in arrival order. The list is copy-on-write because
     * the server handler runs on its own thread while tests read it. Tests count entries here to
     * tell a cache hit (no new entry) from a download.
     */
    private final List<String> hits = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Clears what these SDK classes kept from earlier tests, so recorded exceptions, config
        // values, logged events and chat settings start empty.
        FirebaseCrashlytics.reset();
        FirebaseRemoteConfig.reset();
        AppsFlyerLib.reset();
        Helpshift.reset();
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cache/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(path);
            byte[] body = path.endsWith("empty.js") ? new byte[0] : ("var at = '" + path + "';").getBytes(UTF_8);
            // Only hour.js and stale.js get a Cache-Control header. The test still expects the
            // others, such as day.js, to be indexed with a one-day age of 86,400,000 ms, so that
            // age is chosen by the app.
            if (path.endsWith("hour.js")) {
                exchange.getResponseHeaders().add("Cache-Control", "public, max-age=3600");
            } else if (path.endsWith("stale.js")) {
                exchange.getResponseHeaders().add("Cache-Control", "max-age=0");
            }
            exchange.getResponseHeaders().add("Content-Type", "application/javascript");
            // A length of -1 tells HttpServer there is no body, while 0 would ask for chunked
            // encoding; that is why the empty body is special-cased here.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The game's own URLs reach the local server through Java's HTTP proxy settings.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // This host is never resolved locally. Every request to it goes through the proxy to the
        // server above, which only answers the /cache/ context.
        base = "http://www.welmevel.example/cache/";
    }

    @After
    public void tearDown() {
        // The proxy properties are JVM-wide, so they are cleared here; otherwise later tests would
        // route through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * A bundled asset URL is served from the asset file without its extra name segment and query.
     * For example, app.3fa9c1.js?v=7 comes back as bundled/app.js with status 200, range support
     * and a text/javascript type.
     */
    @Test
    public void assetUrlIsServedFromTheBundledAssetsAndAMissingAssetIsRecordedAfterTenMs() throws Exception {
        MainActivity activity = FakePage.launch().get();

        WebResourceResponse response = intercept(activity, "https://static.welmevel.example/bundled/app.3fa9c1.js?v=7");
        assertEquals(200, response.getStatusCode());
        assertEquals("OK", response.getReasonPhrase());
        assertEquals("bytes", response.getResponseHeaders().get("Accept-Ranges"));
        assertEquals("text/javascript", response.getMimeType());
        assertArrayEquals(read(activity.getAssets().open("bundled/app.js")), read(response.getData()));

        // A missing asset yields null, and its error is recorded on the main looper after a 10 ms
        // delay. At 9 ms nothing is recorded yet; at 10 ms exactly one exception and its log line
        // appear.
        assertNull(intercept(activity, "https://static.welmevel.example/bundled/gone.js"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9));
        assertTrue(FirebaseCrashlytics.getRecordedExceptions().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, FirebaseCrashlytics.getRecordedExceptions().size());
        assertTrue(FirebaseCrashlytics.getLogLines().contains("Error loading bundled/gone.js from assets"));
        // Neither lookup reached the network.
        assertTrue(hits.isEmpty());
    }

    @Test
    public void downloadIsCachedWhileReadAndItsIndexIsSavedOnEachLeaveAndLoadedAtTheNextStart() throws Exception {
        // The first download of hour.js is written to a cache file named by the MD5 of the full
        // URL, while the stream is being read. After one read the file already holds exactly the
        // bytes returned.
        ActivityController<MainActivity> controller = FakePage.launch();
        MainActivity activity = controller.get();

        WebResourceResponse first = intercept(activity, base + "hour.js");
        InputStream data = first.getData();
        byte[] page = new byte[1024];
        int length = data.read(page);
        File cacheFile = new File(activity.getCacheDir(), activity.appContext.getUtils().getMd5(base + "hour.js"));
        assertEquals(new String(page, 0, length, UTF_8), new String(Files.readAllBytes(cacheFile.toPath()), UTF_8));
        data.close();
        // Losing window focus saves the index; the max-age of 3600 s from the header is stored as
        // 3,600,000 ms.
        activity.onWindowFocusChanged(false);
        assertEquals(3600_000L, savedMaxAge(base + "hour.js"));

        // Pause, stop and destroy each save the index too. Here day.js and empty.js, which have no
        // header, get one day, and stale.js keeps its max-age of 0.
        read(intercept(activity, base + "day.js").getData());
        controller.pause();
        assertEquals(86_400_000L, savedMaxAge(base + "day.js"));
        read(intercept(activity, base + "stale.js").getData());
        controller.stop();
        assertEquals(0L, savedMaxAge(base + "stale.js"));
        read(intercept(activity, base + "empty.js").getData());
        controller.destroy();
        assertEquals(86_400_000L, savedMaxAge(base + "empty.js"));

        // A new activity loads the saved index. hour.js is answered from disk with no second
        // request, one hit in total. stale.js, aged 0, and empty.js, despite its one-day age, are
        // downloaded again, two hits each.
        MainActivity next = FakePage.launch().get();
        assertEquals("var at = '/cache/hour.js';", new String(read(intercept(next, base + "hour.js").getData()), UTF_8));
        read(intercept(next, base + "stale.js").getData());
        read(intercept(next, base + "empty.js").getData());
        assertEquals(1, Collections.frequency(hits, "/cache/hour.js"));
        assertEquals(2, Collections.frequency(hits, "/cache/stale.js"));
        assertEquals(2, Collections.frequency(hits, "/cache/empty.js"));

        // These two URLs differ only in the bust query. Once the newer one is cached and the index
        // saved, the older file is deleted and its entry dropped, while the newer keeps the
        // one-day age.
        read(intercept(next, base + "levels.json?bust=1001").getData());
        File outdated = new File(next.getCacheDir(), next.appContext.getUtils().getMd5(base + "levels.json?bust=1001"));
        assertTrue(outdated.exists());
        read(intercept(next, base + "levels.json?bust=1002").getData());
        next.onWindowFocusChanged(false);
        assertFalse(outdated.exists());
        assertFalse(savedIndex().has(base + "levels.json?bust=1001"));
        assertEquals(86_400_000L, savedMaxAge(base + "levels.json?bust=1002"));
    }

    @Test
    public void fetchedPredictionMapLogsTheEventOfEachTrueBooleanFlag() {
        // The map is a JSON array of name, event and type entries. Only predicted_payer has a
        // server value of true, so only bl_predicted_payer is logged; predicted_churner, which has
        // no server value, logs nothing.
        FirebaseRemoteConfig.setServerValues(Map.of(MAP, "[" + entry("predicted_payer", "boolean")
                + "," + entry("predicted_churner", "boolean") + "]", "predicted_payer", "true"));
        FakePage.launch();
        assertEquals(List.of("bl_predicted_payer"), predictionEvents());
        assertTrue(FirebaseCrashlytics.getRecordedExceptions().isEmpty());
    }

    @Test
    public void shippedDefaultsNeedNoServerAndBadMapsAreRecorded() {
        // Each launch reads the map again, and lastRecorded picks the newest error. With no server
        // values, the shipped defaults produce no prediction events and no errors.
        FakePage.launch();
        assertTrue(predictionEvents().isEmpty());
        assertTrue(FirebaseCrashlytics.getRecordedExceptions().isEmpty());

        // An empty map string records an exception whose message starts with the not-configured
        // text.
        FirebaseRemoteConfig.setServerValues(Map.of(MAP, ""));
        FakePage.launch();
        assertTrue(lastRecorded().getMessage().startsWith("prediction_config_event_map config is not configured"));

        // Truncated JSON records a JSONException together with a fetch log line.
        FirebaseRemoteConfig.setServerValues(Map.of(MAP, "[{\"name\":"));
        FakePage.launch();
        assertTrue(lastRecorded() instanceof JSONException);
        assertTrue(FirebaseCrashlytics.getLogLines().contains("Remote Config Fetch | JSON parsing failed: "));

        // A type other than boolean records Unsupported config type, and no event is logged even
        // though the value is true.
        FirebaseRemoteConfig.setServerValues(Map.of(MAP, "[" + entry("predicted_payer", "string") + "]", "predicted_payer", "true"));
        FakePage.launch();
        assertEquals("Unsupported config type", lastRecorded().getMessage());
        assertTrue(predictionEvents().isEmpty());
    }

    @Test
    public void supportChatIsInstalledTakesTheClientLanguageAndOpensScreensWithTheChatData() {
        // At launch the chat SDK gets its app key, domain and in-app notification flag. The
        // language stays unset until the page answers userDataLocal.lang after clientReady.
        MainActivity activity = FakePage.launch().get();
        assertEquals("welmevel_platform", Helpshift.getAppKey());
        assertEquals("welmevel.helpshift.example", Helpshift.getDomain());
        assertEquals(true, Helpshift.getInstallConfig().get("enableInAppNotification"));
        assertNull(Helpshift.getLanguage());
        FakePage.answer("userDataLocal.lang", "{\"language\":\"de\"}");
        FakePage.clientReady(activity);
        assertEquals("de", Helpshift.getLanguage());

        // chatData travels as a JSON string inside JSON, hence the quote call. Plain chat data
        // fills both the metadata, with numbers kept numeric, and the typed issue fields.
        // betaLevel Beta becomes a boolean field beta=true, and userID and gameID become number
        // fields under lower-case keys.
        FakePage.queueAction("openFAQ", "{\"chatData\":" + JSONObject.quote(CHAT) + "}");
        FakePage.until(() -> Helpshift.getScreenRequestCount() == 1);
        assertEquals(Helpshift.SCREEN_FAQS, Helpshift.getLastScreen());
        assertEquals(Map.of("userID", 5, "gameID", 7, "username", "bob", "betaLevel", "Beta"),
                Helpshift.getLastScreenConfig().get("customMetadata"));
        assertEquals(Map.of("beta", field("boolean", "true"), "userid", field("number", "5"),
                "gameid", field("number", "7"), "username", field("singleline", "bob")),
                Helpshift.getLastScreenConfig().get("customIssueFields"));

        // With hasArbitraryTypes set, each entry carries its own type code: n gives a number field
        // and sl gives a singleline one. The flag itself is left out of both maps.
        String arbitrary = "{\"hasArbitraryTypes\":true,\"level\":{\"type\":\"n\",\"value\":12},"
                + "\"clan\":{\"type\":\"sl\",\"value\":\"Red\"}}";
        FakePage.queueAction("openLiveSupportChat", "{\"chatData\":" + JSONObject.quote(arbitrary) + "}");
        FakePage.until(() -> Helpshift.getScreenRequestCount() == 2);
        assertEquals(Helpshift.SCREEN_CONVERSATION, Helpshift.getLastScreen());
        assertEquals(Map.of("level", 12, "clan", "Red"), Helpshift.getLastScreenConfig().get("customMetadata"));
        assertEquals(Map.of("level", field("number", "12"), "clan", field("singleline", "Red")),
                Helpshift.getLastScreenConfig().get("customIssueFields"));
    }

    @Test
    public void chatDataThatIsNotJsonIsRecordedAndWithoutAnAppKeyNothingOpens() throws Exception {
        MainActivity activity = FakePage.launch().get();
        // Chat data that is not JSON still opens the conversation screen, but with only the base
        // options, and the parse error is recorded.
        FakePage.bridge(activity).openLiveSupportChat("not json");
        assertEquals(Helpshift.SCREEN_CONVERSATION, Helpshift.getLastScreen());
        assertEquals(Map.of("showConversationInfoScreen", true, "enableContactUs", "ALWAYS"), Helpshift.getLastScreenConfig());
        assertTrue(lastRecorded() instanceof JSONException);

        // Uses reflection to replace the app context's resource provider with a proxy. The proxy
        // returns an empty chat app key and forwards every other call to the real provider.
        SupResourceProvider settings = activity.appContext.getResourceProvider();
        Field field = AppContext.class.getDeclaredField("resourceProvider");
        field.setAccessible(true);
        field.set(activity.appContext, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SupResourceProvider.class},
                (proxy, method, args) -> method.getName().equals("getHelpshiftAppKey") ? "" : method.invoke(settings, args)));
        FakePage.bridge(activity).openFAQ(CHAT);
        FakePage.bridge(activity).openLiveSupportChat(CHAT);
        // With an empty key, neither FAQ nor chat opens, so the count stays at the one request
        // made above.
        assertEquals(1, Helpshift.getScreenRequestCount());
    }

    private static final String MAP = "prediction_config_event_map";
    private static final String CHAT = "{\"userID\":5,\"gameID\":7,\"username\":\"bob\",\"betaLevel\":\"Beta\"}";

    /**
     * Builds one map entry whose event is the name with a bl_ prefix; for example, predicted_payer
     * maps to bl_predicted_payer.
     */
    private static String entry(String name, String type) {
        return "{\"name\":\"" + name + "\",\"event\":\"bl_" + name + "\",\"type\":\"" + type + "\"}";
    }

    /**
     * Returns the names of logged events that start with bl_predicted, in logging order, leaving
     * out any other events logged at launch.
     */
    private static List<String> predictionEvents() {
        return AppsFlyerLib.getInstance().getLoggedEvents().stream().map(AppsFlyerLib.LoggedEvent::getName)
                .filter(name -> name.startsWith("bl_predicted")).collect(Collectors.toList());
    }

    /**
     * Returns the newest recorded exception; it throws an index error if nothing was recorded.
     */
    private static Throwable lastRecorded() {
        List<Throwable> recorded = FirebaseCrashlytics.getRecordedExceptions();
        return recorded.get(recorded.size() - 1);
    }

    private static Map<String, String> field(String type, String value) {
        return Map.of("type", type, "value", value);
    }

    /**
     * Reads the saved cache index, a JSON object keyed by full URL, from the BL_PREFERENCES file.
     * A missing index reads as an empty object.
     */
    private static JSONObject savedIndex() throws JSONException {
        return new JSONObject(org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("BL_PREFERENCES", Context.MODE_PRIVATE).getString("asset_cache_db", "{}"));
    }

    /**
     * Throws JSONException if the URL has no entry in the index.
     */
    private static long savedMaxAge(String url) throws Exception {
        return savedIndex().getJSONObject(url).getLong("maxAgeMillis");
    }

    /**
     * Calls the main web view's installed client directly, as the web view would for a
     * subresource. The request is a GET that is not main frame, not a redirect and has no gesture,
     * with no headers.
     */
    static WebResourceResponse intercept(MainActivity activity, String url) {
        WebView webView = FakePage.mainWebView(activity);
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
    }

    /**
     * Reads the stream to its end and closes it; tests read downloads fully before a leave point
     * saves the index.
     */
    private static byte[] read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            return in.readAllBytes();
        }
    }
}
