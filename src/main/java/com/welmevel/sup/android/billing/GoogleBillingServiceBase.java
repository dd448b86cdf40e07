/*
 * Runs Google Play Billing for the app's web layer: it connects a BillingClient, queries in-app
 * product details, launches purchase flows, consumes purchases named in receipts and polls owned
 * purchases, reporting results through jsInterface and failures through activity. Each public
 * operation proceeds only when the client is connected and ready; otherwise checkAndPostDelay
 * rebuilds the client and reposts the same call on a main-looper handler, counted by that
 * operation's own RetryPolicy. Checkout finds only products cached by an earlier successful offers
 * query, and onStop or onDestroy drop the client until onStart or onResume builds a new one.
 */
package com.welmevel.sup.android.billing;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welmevel.sup.android.NativeOffersWaiter;
import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object is handed to setListener, querySkuDetailsAsync, consumeAsync and
 * queryPurchasesAsync, so the four listener methods below receive the asynchronous results of
 * those calls.
 */
public class GoogleBillingServiceBase implements BillingService, PurchasesUpdatedListener, ConsumeResponseListener, PurchasesResponseListener, SkuDetailsResponseListener {

    /**
     * Sentinel returned by getBillingClientConnectionState while billingClient is null, so
     * isInitialized and the state-name switch can tell "no client object" apart from the library's
     * own connection states.
     */
    private static final int BILLING_CLIENT_NOT_INITIALIZED_CODE = -1;
    private static final String DEBUG_TAG = GoogleBillingServiceBase.class.getCanonicalName();
    protected final SupMainActivity activity;
    protected final SupJavascriptInterface jsInterface;

    private final SupLogger logger;

    protected BillingClient billingClient;
    /**
     * Non-null only between startPurchaseStatePolling and stopPurchaseStatePolling; starting
     * cancels any earlier timer, so at most one polling timer exists at a time.
     */
    private Timer purchaseStatePollingTimer = null;

    /**
     * Per-action attempt counter. hasExceed turns true only once tryCount passes maxNumTry, so
     * maxNumTry + 1 delayed retries are posted before giving up. For example, with maxNumTry 3 the
     * counter goes 0→1→2→3→4 across four posts, and the fifth check (4 > 3) fails.
     */
    private static class RetryPolicy {
        private final int maxNumTry;
        private final long tryIntervalMillis;

        private int tryCount = 0;

        public RetryPolicy(int intervalSeconds, int maxNumTry) {
            // Interval is given in seconds and stored in milliseconds, e.g. 5 becomes 5000.
            this.tryIntervalMillis = TimeUnit.MILLISECONDS.convert(intervalSeconds, TimeUnit.SECONDS);
            this.maxNumTry = maxNumTry;
        }

        public void resetTryCount() {
            tryCount = 0;
        }

        public void incrementTry() {
            ++tryCount;
        }

        public boolean hasExceed() {
            return tryCount > maxNumTry;
        }

        public long getTryIntervalMillis() {
            return tryIntervalMillis;
        }
    }

    /**
     * Each action keeps a separate counter, so one action's retries never use up another's budget.
     * For example, checkout allows 4 retries one second apart, while getNativeOffers allows 51
     * retries two seconds apart.
     */
    private final RetryPolicy connectionRetryPolicy = new RetryPolicy(5, 100);
    private final RetryPolicy consumeOwnedProductsRetryPolicy = new RetryPolicy(5, 100);
    private final RetryPolicy consumeProductRetryPolicy = new RetryPolicy(5, 10);
    private final RetryPolicy getOfferRetryPolicy = new RetryPolicy(2, 50);
    private final RetryPolicy checkoutRetryPolicy = new RetryPolicy(1, 3);

    /**
     * Bound to the main looper, so every retry runs on the main thread whatever thread scheduled
     * it; onStop and onDestroy clear all pending retries here.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    /**
     * Replaced on each getNativeOffers call, so onSkuDetailsResponse delivers to whichever waiter
     * asked last.
     */
    private NativeOffersWaiter nativeOffersWaiter;
    /**
     * Result of the last successful SKU query, kept even when a later query fails; checkout looks
     * offers up here.
     */
    private List<SkuDetails> skuDetailsList;

    /**
     * The fields are assigned before initBillingClient runs because it logs through logger and
     * builds the client from activity.
     */
    public GoogleBillingServiceBase(SupMainActivity activity, SupJavascriptInterface jsInterface, SupLogger logger) {
        this.activity = activity;
        this.jsInterface = jsInterface;
        this.logger = logger;

        // Create an instance of BillingClient
        initBillingClient();
    }

    private String getBillingClientConnectionStateName() {
        return getBillingClientConnectionStateName(getBillingClientConnectionState());
    }

    private int getBillingClientConnectionState() {
        // The null check comes first, so the connection-state helpers can be called before
        // initialization or after teardown without touching a missing client.
        return billingClient == null ? BILLING_CLIENT_NOT_INITIALIZED_CODE : billingClient.getConnectionState();
    }

    private boolean isInitialized() {
        // True whenever a client object exists, even if it is disconnected or closed; it becomes
        // false only after endBillingClientConnection clears the reference.
        return getBillingClientConnectionState() != BILLING_CLIENT_NOT_INITIALIZED_CODE;
    }

    private boolean isConnected() {
        return getBillingClientConnectionState() == BillingClient.ConnectionState.CONNECTED;
    }

    private boolean isConnecting() {
        return getBillingClientConnectionState() == BillingClient.ConnectionState.CONNECTING;
    }

    /**
     * For ordinary operations (directBillingClientCall false), the client is rebuilt right away
     * unless a connection is already in progress. The connection listener passes true so that only
     * its delayed reposted initBillingClient rebuilds. Once the policy is exceeded, the counter
     * stays above its limit until a later call finds the client ready and resets it, so each
     * further unready call gives up at once.
     */
    private void checkAndPostDelay(Runnable delayedTask, Runnable exceedPolicyTask, @NonNull RetryPolicy retryPolicy, String actionName, boolean directBillingClientCall) {
        if (!directBillingClientCall && !isConnecting()) {
            initBillingClient();
        }
        if (retryPolicy.hasExceed()) {
            activity.recordException(new GoogleBillingServiceIllegalStateException("Illegal google billing client state: " + getBillingClientConnectionStateName() + ", action: " + actionName));
            if (exceedPolicyTask != null) {
                exceedPolicyTask.run();
            }
        } else {
            retryPolicy.incrementTry();
            retryHandler.postDelayed(delayedTask, retryPolicy.getTryIntervalMillis());
        }
    }

    @Override
    public void getNativeOffers(List<String> productIds, NativeOffersWaiter nativeOffersWaiter) {
        logger.d(DEBUG_TAG, "getNativeOffers: " + productIds);
        this.nativeOffersWaiter = nativeOffersWaiter;
        // isConnected is checked first and is false when billingClient is null, so isReady is only
        // reached on an existing client.
        if (isConnected() && billingClient.isReady()) {
            getOfferRetryPolicy.resetTryCount();
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(productIds).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), this);
        } else {
            // No give-up task is passed, so if retries run out the waiter receives no callback.
            checkAndPostDelay(() -> getNativeOffers(productIds, nativeOffersWaiter), null, getOfferRetryPolicy, "getNativeOffers", false);
        }
    }

    /**
     * Google return the result of call billingClient.querySkuDetailsAsync.
     */
    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult responseCode, @NonNull List<SkuDetails> skuDetailsList) {
        // On failure, the cached skuDetailsList keeps its previous contents and the waiter is not
        // called.
        if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            activity.recordErrorMessage("GoogleBillingServiceBase | onPurchasesUpdated responseCode: " + responseCode.getResponseCode() + " message: " + responseCode.getDebugMessage());
            return;
        }

        logger.i(DEBUG_TAG, "onSkuDetailsResponse: success");
        this.skuDetailsList = skuDetailsList;

        List<JSONObject> productList = new ArrayList<>();
        // Each SKU's raw JSON is parsed separately; a product whose JSON fails to parse is
        // recorded and left out, and the remaining products are still delivered.
        for (SkuDetails skuDetails : skuDetailsList) {
            String originalJson = skuDetails.getOriginalJson();
            try {
                JSONObject product = new JSONObject(originalJson);
                productList.add(product);
                logger.i(DEBUG_TAG, "Available Product: " + product);
            } catch (JSONException e) {
                activity.recordException(e);
            }
        }
        nativeOffersWaiter.onNativeOffersReady(productList);
    }

    @Override
    public void showInAppPromo() {
        throw new UnsupportedOperationException("showInAppPromo is not supported");
    }

    /**
     * The receipt is a JSON object whose "json" field holds a JSON string with purchaseToken and
     * productId; e.g. {"json":"{\"productId\":\"a\",\"purchaseToken\":\"t\"}"} returns "a". The
     * product ID is returned as soon as the consume request is issued, before onConsumeResponse
     * reports its outcome. The method returns null when parsing fails or the client isn't ready; a
     * later retry may still consume, but its return value is discarded.
     */
    @Override
    public String consumeTheProductOfReceipt(String receipt) {
        if (isConnected() && billingClient.isReady()) {
            consumeProductRetryPolicy.resetTryCount();
            try {
                JSONObject json = new JSONObject(receipt);
                String jsonPurchaseInfo = json.getString("json");

                json = new JSONObject(jsonPurchaseInfo);
                String purchaseToken = json.getString("purchaseToken");
                String productId = json.getString("productId");

                logger.i(DEBUG_TAG, "consumeTheProductOfReceipt: productId: " + productId);
                // The procedure to consume productId
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                // The outcome arrives in onConsumeResponse, which only logs or records it.
                billingClient.consumeAsync(consumeParams, this);
                return productId;

            } catch (JSONException e) {
                activity.recordException("consumeTheProductOfReceipt:", e);
            }
        } else {
            checkAndPostDelay(() -> consumeTheProductOfReceipt(receipt), null, consumeProductRetryPolicy, "consumeTheProductOfReceipt", false);
        }
        return null;
    }

    @Override
    public void onConsumeResponse(@NonNull final BillingResult responseCode, @NonNull String outToken) {
        // A failed consume is recorded with its token, but it isn't retried and the web layer
        // isn't notified.
        if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            activity.recordErrorMessage("GoogleBillingServiceBase | onConsumeResponse responseCode: " + responseCode.getResponseCode() + " message: " + responseCode.getDebugMessage() + " token: " + outToken);
            return;
        }
        logger.i(DEBUG_TAG, "onConsumeResponse: success");
    }

    @Override
    public void checkout(String storeOfferID, String appId) {
        logger.i(DEBUG_TAG, "checkout storeOfferID: " + storeOfferID);

        if (isConnected() && billingClient.isReady()) {
            checkoutRetryPolicy.resetTryCount();
            // Returns null unless a successful getNativeOffers included this offer ID.
            SkuDetails skuDetails = getSkuDetails(storeOfferID);
            if (skuDetails == null) {
                activity.recordException(new MissingSkuDetailsException(storeOfferID));
                jsInterface.onPaymentRequestCancelled();
                return;
            }

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // The purchase outcome is delivered to onPurchasesUpdated through the listener set in
            // initBillingClient.
            billingClient.launchBillingFlow(activity, billingFlowParams);
        } else {
            // When the retries run out, onPaymentRequestCancelled tells the web layer the payment
            // ended instead of leaving it waiting.
            checkAndPostDelay(() -> checkout(storeOfferID, appId), jsInterface::onPaymentRequestCancelled, checkoutRetryPolicy, "checkoutRetryPolicy", false);
        }
    }

    @Nullable
    private SkuDetails getSkuDetails(String id) {
        if (skuDetailsList != null) {
            for (SkuDetails sku : skuDetailsList) {
                if (sku.getSku().equals(id)) {
                    return sku;
                }
            }
        }
        return null;
    }

    @Override
    public void onStart() {
        // After onStop or onDestroy, billingClient is null, so whichever of onStart and onResume
        // runs first builds a new client and the other finds it already there.
        if (!isInitialized()) {
            initBillingClient();
        }
    }

    @Override
    public void onResume() {
        // initBillingClient if that's not done yet.
        if (!isInitialized()) {
            initBillingClient();
        }
    }

    @Override
    public void onStop() {
        // Ending the connection also stops purchase polling. Clearing the handler afterwards
        // removes any posted retry that would otherwise rebuild the client while the activity is
        // stopped.
        endBillingClientConnection();
        retryHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // Same teardown as onStop: polling, connection and pending retries are all dropped.
        endBillingClientConnection();
        retryHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts polling the owned purchases, which are reported through onQueryPurchasesResponse.
     * Retries later while the billing client isn't connected.
     */
    @Override
    public void tryToConsumeOwnedProducts() {
        logger.i(DEBUG_TAG, "tryToConsumeOwnedProducts");
        // Polling only reports purchase states to the web layer through processOkBillingStatus;
        // nothing in the polling path consumes purchases.
        if (isConnected() && billingClient.isReady()) {
            consumeOwnedProductsRetryPolicy.resetTryCount();
            startPurchaseStatePolling();
        } else {
            checkAndPostDelay(this::tryToConsumeOwnedProducts, null, consumeOwnedProductsRetryPolicy, "tryToConsumeOwnedProducts", false);
        }
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult responseCode, List<Purchase> list) {
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            logger.d(DEBUG_TAG, "onQueryPurchasesResponse | success");
            // false marks this as a polling result, so a pending purchase does not bring up the
            // pending-purchase popup on every tick.
            processOkBillingStatus(list, false);
        } else {
            activity.recordErrorMessage("GoogleBillingServiceBase | onQueryPurchasesResponse responseCode: " + responseCode.getResponseCode() + " message: " + responseCode.getDebugMessage());
            // API got error. We couldn't get purchases products. Because that is an error, don't do repetitively.
            stopPurchaseStatePolling();
        }
    }

    /**
     * Create instance of BillingClient
     */
    private void initBillingClient() {
        logger.i(DEBUG_TAG, "initBillingClient");
        // The previous client is ended before being replaced, so a rebuild never leaves two live
        // connections, and the state checks always refer to the newest client.
        if (billingClient != null) {
            billingClient.endConnection();
        }

        // enablePendingPurchases allows PENDING purchases, which processOkBillingStatus treats as
        // unfinished; setListener routes purchase-flow results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Connect it
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    logger.i(DEBUG_TAG, "Billing client connection: billing service connection established (state: " + getBillingClientConnectionStateName() + ")");
                    // Only the connection counter is reset here; each operation resets its own
                    // counter when it next finds the client ready.
                    connectionRetryPolicy.resetTryCount();
                } else {
                    logger.e(DEBUG_TAG, "Billing client connection failed (state: " + getBillingClientConnectionStateName() + ")");
                    // true skips the immediate rebuild inside checkAndPostDelay, so the only
                    // rebuild is the one posted after the 5-second interval, up to 101 times.
                    checkAndPostDelay(GoogleBillingServiceBase.this::initBillingClient, null, connectionRetryPolicy, "onBillingSetupFinished", true);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                logger.i(DEBUG_TAG, "Billing client connection: billing service disconnected (state: " + getBillingClientConnectionStateName() + ")");
                // A disconnect uses the same delayed rebuild and shares the same connection
                // counter as a failed setup.
                checkAndPostDelay(GoogleBillingServiceBase.this::initBillingClient, null, connectionRetryPolicy, "onBillingServiceDisconnected", true);
            }
        });
    }

    private static String getBillingClientConnectionStateName(int state) {
        String stateName = "UNKNOWN";
        // Any value outside the listed cases is reported as "UNKNOWN".
        switch (state) {
            case BillingClient.ConnectionState.DISCONNECTED:
                stateName = "DISCONNECTED";
                break;
            case BillingClient.ConnectionState.CONNECTING:
                stateName = "CONNECTING";
                break;
            case BillingClient.ConnectionState.CONNECTED:
                stateName = "CONNECTED";
                break;
            case BillingClient.ConnectionState.CLOSED:
                stateName = "CLOSED";
                break;
            case BILLING_CLIENT_NOT_INITIALIZED_CODE:
                stateName = "BILLING_CLIENT_NOT_INITIALIZED";
                break;
        }
        return stateName;
    }

    private void endBillingClientConnection() {
        logger.i(DEBUG_TAG, "endBillingClientConnection");
        // Polling is stopped first because its timer task uses billingClient. The reference is
        // then cleared so that isInitialized turns false.
        stopPurchaseStatePolling();
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Purchase events are reported to your application by implementing the PurchasesUpdatedListener interface.
     * The onPurchasesUpdated method is called when a response is available.
     */
    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult responseCode, final List<Purchase> purchaseList) {

        // OK goes to processOkBillingStatus as a payment result. USER_CANCELED is only logged,
        // while every other code is recorded as an error; both notify the web layer with
        // onPaymentRequestCancelled.
        switch (responseCode.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                logger.i(DEBUG_TAG, "onPurchasesUpdated: OK");
                logger.d(DEBUG_TAG, "onPurchasesUpdated | success");
                processOkBillingStatus(purchaseList, true);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                logger.i(DEBUG_TAG, "onPurchasesUpdated responseCode: " + responseCode.getResponseCode() + " message: " + responseCode.getDebugMessage());
                jsInterface.onPaymentRequestCancelled();
                break;
            default:
                activity.recordErrorMessage("GoogleBillingServiceBase | onPurchasesUpdated responseCode: " + responseCode.getResponseCode() + " message: " + responseCode.getDebugMessage());
                jsInterface.onPaymentRequestCancelled();
        }
    }

    /**
     * Every PURCHASED entry is sent to the web layer with its raw JSON and signature each time it
     * is seen, so while polling continues, an already-reported purchase is sent again on each
     * tick. Polling stops only when every entry is PURCHASED, which includes an empty list. For
     * example, [PURCHASED A, PENDING B] reports A, then calls onPaymentRequestNotFinished and
     * keeps polling.
     */
    private void processOkBillingStatus(List<Purchase> purchaseList, boolean isPaymentResult) {
        logger.i(DEBUG_TAG, "processOkBillingStatus | isPaymentResult: " + isPaymentResult);
        boolean allPurchaseDone = true;
        for (Purchase purchase : purchaseList) {
            boolean isPaymentDone = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
            if (isPaymentDone) {
                String purchaseJson = purchase.getOriginalJson();
                String signature = purchase.getSignature();
                logger.d(DEBUG_TAG, "purchase data : " + purchaseJson);
                logger.d(DEBUG_TAG, "signature: " + signature);
                logger.d(DEBUG_TAG, "product IDs: " + purchase.getSkus());
                jsInterface.onPaymentRequestDone(purchaseJson, signature);
            } else {
                allPurchaseDone = false;
            }
        }
        if (allPurchaseDone) {
            stopPurchaseStatePolling();
        } else {
            jsInterface.onPaymentRequestNotFinished();
            // Don't show this popup with timer based queryPurchase calls.
            if (isPaymentResult) {
                jsInterface.showPendingPurchasePopup();
            }
        }
    }

    /**
     * Starts the timer that checks for purchase states periodically
     */
    private void startPurchaseStatePolling() {
        logger.i(DEBUG_TAG, "startPurchaseStatePolling");
        stopPurchaseStatePolling();
        purchaseStatePollingTimer = new Timer();
        TimerTask purchaseStatePollingTask = new TimerTask() {
            @Override
            public void run() {
                if (isConnected()) {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, GoogleBillingServiceBase.this);
                } else {
                    initBillingClient();
                }
            }
        };
        purchaseStatePollingTimer.schedule(purchaseStatePollingTask, 0, TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
    }

    /**
     * Does nothing when no timer exists, so any path may call it whether or not polling was
     * started.
     */
    private void stopPurchaseStatePolling() {
        if (purchaseStatePollingTimer != null) {
            purchaseStatePollingTimer.cancel();
            purchaseStatePollingTimer = null;
        }
    }

    /**
     * Recorded through activity.recordException when a retry policy runs out; the message carries
     * the client state name and the action name.
     */
    private static class GoogleBillingServiceIllegalStateException extends IllegalStateException {

        public GoogleBillingServiceIllegalStateException(String message) {
            super(message);
        }
    }

    /**
     * Recorded when checkout's offer ID is not among the cached SKU details; the web layer then
     * receives onPaymentRequestCancelled.
     */
    private static class MissingSkuDetailsException extends RuntimeException {
        public MissingSkuDetailsException(String productId) {
            super("Missing SKU details. Product ID: " + productId);
        }
    }
}
