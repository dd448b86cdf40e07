/*
 * Runs the billing flow between the page and the store. The page asks for offers, checkouts and
 * validations by queueing actions that the app collects when it polls getQueuedActions. The app
 * answers through nativeAppInterface calls, which calls() reads back from the recorded scripts.
 * BillingStore holds the products, owned purchases, launched SKUs and consumed tokens, and is
 * reset around every test so no state crosses tests. Work runs partly off the main thread, so
 * waits use FakePage.until rather than one idle.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class PurchaseTest {
    /**
     * The offer answers are expected in exactly this text, and 990000 micros yields the 0.99 EUR
     * revenue checked later.
     */
    private static final String GOLD_100 = "{\"productId\":\"gold_100\",\"type\":\"inapp\",\"price_amount_micros\":990000,\"price_currency_code\":\"EUR\"}";
    private static final String GOLD_500 = "{\"productId\":\"gold_500\",\"type\":\"inapp\",\"price_amount_micros\":4490000,\"price_currency_code\":\"EUR\"}";

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        BillingStore.reset();
        AppsFlyerLib.reset();
    }

    /**
     * Each test must have called start(), or controller is still null here.
     */
    @After
    public void tearDown() {
        controller.pause().stop(); // ends the billing connection and its polling
        BillingStore.reset();
    }

    /**
     * Launches, finishes the page load and reports the client ready; the reset afterwards keeps
     * launch-time records out of the exception assertions.
     */
    private MainActivity start() {
        controller = FakePage.launch();
        FakePage.pageLoads(FakePage.mainWebView(controller.get()));
        FakePage.clientReady(controller.get());
        FirebaseCrashlytics.reset();
        return controller.get();
    }

    /**
     * Counts the answers first and waits for one more, so it also works when called twice in one
     * test.
     */
    private static void getOffers() {
        FakePage.queueAction("getNativeOffers", "{\"countryID\":\"DE\",\"psProductIDs\":[\"gold_100\",\"gold_500\"]}");
        int before = calls("onNativeOffersReceived").size();
        FakePage.until(() -> calls("onNativeOffersReceived").size() > before);
    }

    private static List<String> calls(String method) {
        return FakePage.calls(method);
    }

    /**
     * The inner object is turned into a string and stored as checkoutData, so the app has to parse
     * two levels of JSON.
     */
    private static String checkout(String productId, String invoiceId) throws JSONException {
        String data = new JSONObject().put("productID", productId).put("invoiceID", invoiceId).toString();
        return new JSONObject().put("checkoutData", data).toString();
    }

    /**
     * Same two-level shape: the receipt object becomes a string under jsonReceipt.
     */
    private static String validated(String purchaseJson, String signature) throws JSONException {
        String receipt = new JSONObject().put("json", purchaseJson).put("signature", signature).toString();
        return new JSONObject().put("jsonReceipt", receipt).toString();
    }

    /**
     * Built by hand so the exact text can be compared with what the app sends back; below, state 0
     * is handled as paid and 4 as pending.
     */
    private static String purchase(String productId, int state, String token) {
        return "{\"productId\":\"" + productId + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\"}";
    }

    /**
     * The expected argument of onPaymentRequestDone: unquoted keys, the purchase JSON inline and
     * the signature quoted.
     */
    private static String done(String purchaseJson, String signature) {
        return "{json:" + purchaseJson + ",signature:\"" + signature + "\"}";
    }

    /** Live java.util.Timer threads not in known: the billing poll is the app's only Timer. */
    private static Set<Thread> timers(Set<Thread> known) {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(t -> !t.getName().startsWith("Timer-") || !t.isAlive() || known.contains(t));
        return threads;
    }

    @Test
    public void offersOfTheStoreReachThePage() throws Exception {
        BillingStore.addProduct(GOLD_100);
        BillingStore.addProduct(GOLD_500);
        start();
        getOffers();
        // After the reset the store has no products, so the second request gets "[]".
        BillingStore.reset();
        getOffers();
        assertEquals(Arrays.asList("[" + GOLD_100 + "," + GOLD_500 + "]", "[]"), calls("onNativeOffersReceived"));
    }

    @Test
    public void offersAreIgnoredInTheBackgroundAndRetriedUntilTheStoreIsConnected() throws Exception {
        BillingStore.addProduct(GOLD_100);
        SupAndroidInterface bridge = FakePage.bridge(start());
        String[] ids = {"gold_100"};
        // While paused, a request for offers is dropped, and three seconds later nothing has been
        // answered.
        controller.pause();
        bridge.getNativeOffers(ids, "DE");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(calls("onNativeOffersReceived").isEmpty());

        // Right after the restart the store connection is not ready, so the request gets no answer
        // at once; the retry two seconds later delivers the offer.
        controller.stop().start(); // a new billing connection is being set up
        bridge.getNativeOffers(ids, "DE");
        FakePage.idle();
        assertTrue(calls("onNativeOffersReceived").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the retry interval
        assertEquals(Collections.singletonList("[" + GOLD_100 + "]"), calls("onNativeOffersReceived"));
        controller.resume();
    }

    @Test
    public void checkoutEndsCancelledPendingOrPaid() throws Exception {
        BillingStore.addProduct(GOLD_100);
        BillingStore.addProduct(GOLD_500);
        start();
        getOffers();
        // With no outcome set for the next purchase, this checkout ends in
        // onPaymentRequestCancelled.
        FakePage.queueAction("onCheckout", checkout("gold_100", "inv-1"));
        FakePage.until(() -> calls("onPaymentRequestCancelled").size() == 1);

        // A pending purchase brings both the pending popup and onPaymentRequestNotFinished.
        BillingStore.setNextPurchasePending();
        FakePage.queueAction("onCheckout", checkout("gold_500", "inv-2"));
        FakePage.until(() -> calls("showPendingPurchasePopup").size() == 1);
        assertEquals(1, calls("onPaymentRequestNotFinished").size());

        // The paid purchase is reported with its original JSON and the given signature; all three
        // checkouts reached the store, including the cancelled one.
        BillingStore.setNextPurchasePaid("sig-1");
        FakePage.queueAction("onCheckout", checkout("gold_100", "inv-3"));
        FakePage.until(() -> calls("onPaymentRequestDone").size() == 1);
        Purchase paid = BillingStore.getOwnedPurchases().stream()
                .filter(p -> p.getSkus().contains("gold_100")).findFirst().get();
        assertEquals(done(paid.getOriginalJson(), "sig-1"), calls("onPaymentRequestDone").get(0));
        assertEquals(Arrays.asList("gold_100", "gold_500", "gold_100"), BillingStore.getLaunchedSkus());
        assertEquals(1, calls("onPaymentRequestCancelled").size());
    }

    @Test
    public void checkoutOfAnUnofferedProductOrOfBadDataIsRecordedAndCancelled() throws Exception {
        start();
        // Three bad checkouts: an unoffered product, checkoutData that is not JSON, and data
        // without invoiceID. Each is cancelled and recorded in this order, and none reaches the
        // store.
        FakePage.queueAction("onCheckout", checkout("gold_999", "inv-1"));
        FakePage.queueAction("onCheckout", "{\"checkoutData\":\"not json\"}");
        FakePage.queueAction("onCheckout", "{\"checkoutData\":\"{\\\"productID\\\":\\\"gold_100\\\"}\"}");
        FakePage.until(() -> calls("onPaymentRequestCancelled").size() == 3);
        List<Throwable> recorded = FirebaseCrashlytics.getRecordedExceptions();
        assertEquals(3, recorded.size());
        assertEquals("Missing SKU details. Product ID: gold_999", recorded.get(0).getMessage());
        assertTrue(recorded.get(1) instanceof JSONException);
        assertTrue(recorded.get(2) instanceof JSONException);
        assertTrue(BillingStore.getLaunchedSkus().isEmpty());
    }

    @Test
    public void validatedPurchasesAreConsumedAndLoggedWithTheirMilestones() throws Exception {
        BillingStore.addProduct(GOLD_100);
        List<String> tokens = new ArrayList<>();
        // Ten owned purchases, so the milestones for the first, third and tenth purchase can all
        // occur.
        for (int i = 1; i <= 10; i++) {
            tokens.add("token-" + i);
            BillingStore.addOwnedPurchase(purchase("gold_100", 0, "token-" + i), "sig-" + i);
        }
        start();
        getOffers();
        for (int i = 1; i <= 10; i++) {
            FakePage.queueAction("onNativePaymentValidated", validated(purchase("gold_100", 0, "token-" + i), "sig-" + i));
        }
        // Waits until all ten REST purchase logs are sent; tokens must be consumed in the order
        // they were queued.
        FakePage.until(() -> calls("logRestApiPurchaseEvent").size() == 10);
        assertEquals(tokens, BillingStore.getConsumedTokens());

        List<AppsFlyerLib.LoggedEvent> events = AppsFlyerLib.getInstance().getLoggedEvents();
        // Only the first, third and tenth purchases raise milestone events, while af_purchase is
        // logged for all ten; revenue is 990000 / 1000000 = 0.99.
        assertEquals(Arrays.asList("bl_first_purchase", "bl_third_purchase", "bl_tenth_purchase"), events.stream()
                .map(AppsFlyerLib.LoggedEvent::getName).filter(n -> n.matches("bl_.*_purchase")).collect(Collectors.toList()));
        List<Map<String, Object>> purchases = events.stream().filter(e -> e.getName().equals("af_purchase"))
                .map(AppsFlyerLib.LoggedEvent::getValues).collect(Collectors.toList());
        assertEquals(10, purchases.size());
        assertEquals(0.99, ((Number) purchases.get(0).get("af_revenue")).doubleValue(), 1e-6);
        assertEquals("EUR", purchases.get(0).get("af_currency"));
        assertEquals("gold_100", purchases.get(0).get("af_content_id"));

        // The REST event carries the product, the purchase JSON as receipt, and the price in
        // currency units.
        JSONObject restEvent = new JSONObject(calls("logRestApiPurchaseEvent").get(0));
        assertEquals("gold_100", restEvent.getString("productId"));
        assertEquals(purchase("gold_100", 0, "token-1"), restEvent.getString("receipt"));
        assertEquals(0.99, restEvent.getDouble("price"), 1e-6);
    }

    @Test
    public void aReceiptForAnUnofferedProductIsReportedToThePage() throws Exception {
        start();
        // No offers were fetched, so the product has no details; the error goes to the page and no
        // purchase is logged.
        FakePage.queueAction("onNativePaymentValidated", validated(purchase("gold_999", 0, "token-9"), "sig-9"));
        FakePage.until(() -> calls("onJavaException").size() == 1);
        assertTrue(calls("onJavaException").get(0).contains("productDetail is missing for productId: gold_999"));
        assertTrue(calls("logRestApiPurchaseEvent").isEmpty());
    }

    @Test
    public void ownedPurchasesAreSentOnEachPollUntilConsumedAndPollingEndsWhenAllAreDone() throws Exception {
        // One paid (0) and one pending (4) purchase are owned before launch. The first poll
        // reports the paid one as done and the pending one as not finished, with no popup, and the
        // Timer keeps running.
        String paid = purchase("gold_100", 0, "token-1");
        BillingStore.addOwnedPurchase(paid, "sig-1");
        BillingStore.addOwnedPurchase(purchase("gold_500", 4, "token-2"), "sig-2");
        Set<Thread> known = timers(Collections.emptySet());
        MainActivity activity = start();
        FakePage.until(() -> calls("onPaymentRequestNotFinished").size() == 1);
        assertEquals(Collections.singletonList(done(paid, "sig-1")), calls("onPaymentRequestDone"));
        assertTrue(calls("showPendingPurchasePopup").isEmpty());
        assertEquals(1, timers(known).size()); // still polling for the pending purchase

        // Each client ready repeats the report for purchases not yet consumed.
        FakePage.clientReady(activity); // the page is ready again: a poll at once
        FakePage.until(() -> calls("onPaymentRequestNotFinished").size() == 2);
        assertEquals(Arrays.asList(done(paid, "sig-1"), done(paid, "sig-1")), calls("onPaymentRequestDone"));

        // Validation consumes token-1; after the pending purchase completes, the next poll reports
        // it as done, and the Timer ends because nothing is left.
        FakePage.queueAction("onNativePaymentValidated", validated(paid, "sig-1"));
        FakePage.until(() -> BillingStore.getConsumedTokens().contains("token-1"));
        Purchase cleared = BillingStore.completePendingPurchase("token-2");
        FakePage.clientReady(activity);
        FakePage.until(() -> calls("onPaymentRequestDone").size() == 3 && timers(known).isEmpty());
        assertEquals(done(cleared.getOriginalJson(), cleared.getSignature()), calls("onPaymentRequestDone").get(2));
        // No further not-finished report follows the completion.
        assertEquals(2, calls("onPaymentRequestNotFinished").size());
    }

    @Test
    public void pollingEndsWhenTheActivityStops() throws Exception {
        // A pending purchase keeps the polling Timer alive until the activity stops.
        BillingStore.addOwnedPurchase(purchase("gold_500", 4, "token-2"), "sig-2");
        Set<Thread> known = timers(Collections.emptySet());
        start();
        FakePage.until(() -> calls("onPaymentRequestNotFinished").size() == 1);
        assertEquals(1, timers(known).size());

        controller.pause().stop();
        FakePage.until(() -> timers(known).isEmpty());
        // Started and resumed again so that tearDown's pause and stop act on a running activity.
        controller.start().resume();
    }

    @Test
    public void inAppPromoIsUnsupportedAndOnlyRecorded() {
        start();
        // Scripts other than queue polls are counted before and after, to show the unsupported
        // action sends nothing to the page.
        long pageCalls = pageCalls();
        FakePage.queueAction("showInAppPromo", "{}");
        FakePage.until(() -> !FirebaseCrashlytics.getRecordedExceptions().isEmpty());
        // One more idle, so any page call made after the exception is recorded would show up in
        // the count.
        FakePage.idle();
        List<Throwable> recorded = FirebaseCrashlytics.getRecordedExceptions();
        assertEquals(1, recorded.size());
        assertTrue(recorded.get(0) instanceof UnsupportedOperationException);
        assertEquals("showInAppPromo is not supported", recorded.get(0).getMessage());
        assertEquals(pageCalls, pageCalls());
        assertTrue(FakePage.scripts().stream().anyMatch(s -> s.contains("localStorage.setItem(\"hasGoogleInAppPromo\", \"false\")")));
    }

    private static long pageCalls() {
        // Queue polls keep running during the wait and would change the count, so they are left
        // out.
        return FakePage.scripts().stream().filter(s -> !s.contains("getQueuedActions")).count();
    }
}
