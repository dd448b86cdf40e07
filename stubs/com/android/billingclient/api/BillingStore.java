// Stand-in store behind the stand-in Play BillingClient: a billing service is not rebuilt here, so
// this holds what a store would: it knows no products and holds no purchases until a test's own
// call adds them, and a purchase flow ends USER_CANCELED unless a test made the next one paid or
// pending. Shared by every BillingClient instance, as the one store of the device would be.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingStore {

    /** Value of the purchase JSON's "purchaseState" for a completed purchase. */
    public static final int JSON_STATE_PURCHASED = 0;
    /** Value of the purchase JSON's "purchaseState" for a pending purchase. */
    public static final int JSON_STATE_PENDING = 4;

    private enum FlowOutcome { CANCEL, PAID, PENDING }

    private static final Object LOCK = new Object();
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();
    private static final List<String> consumedTokens = new ArrayList<>();
    private static final List<String> launchedSkus = new ArrayList<>();
    private static FlowOutcome nextOutcome = FlowOutcome.CANCEL;
    private static String nextSignature;
    private static int orderCount;

    private BillingStore() {
    }

    /** Makes a product known to the store, from its SkuDetails JSON ("productId" required). */
    public static SkuDetails addProduct(String skuDetailsJson) throws JSONException {
        SkuDetails skuDetails = new SkuDetails(skuDetailsJson);
        synchronized (LOCK) {
            products.put(skuDetails.getSku(), skuDetails);
        }
        return skuDetails;
    }

    /**
     * The next purchase flow ends OK with a PURCHASED purchase of the product bought, held until
     * consumed, with the given signature (when null, the Base64 SHA-256 digest of the purchase JSON).
     */
    public static void setNextPurchasePaid(String signature) {
        synchronized (LOCK) {
            nextOutcome = FlowOutcome.PAID;
            nextSignature = signature;
        }
    }

    /** The next purchase flow ends OK with a PENDING purchase of the product bought, held. */
    public static void setNextPurchasePending() {
        synchronized (LOCK) {
            nextOutcome = FlowOutcome.PENDING;
            nextSignature = null;
        }
    }

    /** Adds a purchase the user already owns; queryPurchasesAsync answers it until consumed. */
    public static Purchase addOwnedPurchase(String purchaseJson, String signature) throws JSONException {
        Purchase purchase = new Purchase(purchaseJson, signature);
        if (purchase.getPurchaseToken().isEmpty()) {
            throw new IllegalArgumentException("Purchase JSON has no purchaseToken");
        }
        synchronized (LOCK) {
            ownedPurchases.put(purchase.getPurchaseToken(), purchase);
        }
        return purchase;
    }

    /**
     * Turns a held pending purchase into a completed one (same token), as the store does when
     * the payment clears. Returns the new purchase, or null when no such pending purchase is held.
     */
    public static Purchase completePendingPurchase(String purchaseToken) {
        synchronized (LOCK) {
            Purchase pending = ownedPurchases.get(purchaseToken);
            if (pending == null || pending.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(pending.getOriginalJson());
                json.put("purchaseState", JSON_STATE_PURCHASED);
                String purchaseJson = json.toString();
                Purchase completed = new Purchase(purchaseJson, digest(purchaseJson));
                ownedPurchases.put(purchaseToken, completed);
                return completed;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static List<Purchase> getOwnedPurchases() {
        synchronized (LOCK) {
            return new ArrayList<>(ownedPurchases.values());
        }
    }

    /** Tokens of the purchases consumed so far, in order. */
    public static List<String> getConsumedTokens() {
        synchronized (LOCK) {
            return new ArrayList<>(consumedTokens);
        }
    }

    /** Product ids of every purchase flow launched on a connected client, in order. */
    public static List<String> getLaunchedSkus() {
        synchronized (LOCK) {
            return new ArrayList<>(launchedSkus);
        }
    }

    /** Forgets every product, purchase, consumed token and launched flow. */
    public static void reset() {
        synchronized (LOCK) {
            products.clear();
            ownedPurchases.clear();
            consumedTokens.clear();
            launchedSkus.clear();
            nextOutcome = FlowOutcome.CANCEL;
            nextSignature = null;
            orderCount = 0;
        }
    }

    static List<SkuDetails> findProducts(List<String> productIds, String skuType) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (LOCK) {
            for (String productId : productIds) {
                SkuDetails skuDetails = products.get(productId);
                if (skuDetails != null && skuDetails.getType().equals(skuType) && !found.contains(skuDetails)) {
                    found.add(skuDetails);
                }
            }
        }
        return found;
    }

    static List<Purchase> findOwnedPurchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        synchronized (LOCK) {
            for (Purchase purchase : ownedPurchases.values()) {
                if (typeOf(purchase).equals(skuType)) {
                    found.add(purchase);
                }
            }
        }
        return found;
    }

    static boolean consume(String purchaseToken) {
        synchronized (LOCK) {
            if (ownedPurchases.remove(purchaseToken) == null) {
                return false;
            }
            consumedTokens.add(purchaseToken);
            return true;
        }
    }

    /** Runs one purchase flow of the given product: the answer for the PurchasesUpdatedListener. */
    static FlowResult runPurchaseFlow(SkuDetails skuDetails, String packageName) {
        synchronized (LOCK) {
            FlowOutcome outcome = nextOutcome;
            String signature = nextSignature;
            nextOutcome = FlowOutcome.CANCEL;
            nextSignature = null;
            launchedSkus.add(skuDetails.getSku());

            if (!products.containsKey(skuDetails.getSku())) {
                return new FlowResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Item is not known to the store", null);
            }
            if (outcome == FlowOutcome.CANCEL) {
                return new FlowResult(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled", null);
            }
            for (Purchase owned : ownedPurchases.values()) {
                if (owned.getSkus().contains(skuDetails.getSku())) {
                    return new FlowResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned", null);
                }
            }
            try {
                orderCount++;
                JSONObject json = new JSONObject();
                json.put("orderId", "order-" + orderCount);
                json.put("packageName", packageName);
                json.put("productId", skuDetails.getSku());
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", outcome == FlowOutcome.PAID ? JSON_STATE_PURCHASED : JSON_STATE_PENDING);
                json.put("purchaseToken", "token-" + orderCount + "-" + UUID.randomUUID());
                json.put("quantity", 1);
                json.put("acknowledged", false);
                String purchaseJson = json.toString();
                Purchase purchase = new Purchase(purchaseJson, signature != null ? signature : digest(purchaseJson));
                ownedPurchases.put(purchase.getPurchaseToken(), purchase);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                return new FlowResult(BillingClient.BillingResponseCode.OK, "", purchases);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String typeOf(Purchase purchase) {
        for (String sku : purchase.getSkus()) {
            SkuDetails skuDetails = products.get(sku);
            if (skuDetails != null) {
                return skuDetails.getType();
            }
        }
        return BillingClient.SkuType.INAPP;
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class FlowResult {
        final int responseCode;
        final String debugMessage;
        final List<Purchase> purchases;

        FlowResult(int responseCode, String debugMessage, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.debugMessage = debugMessage;
            this.purchases = purchases;
        }
    }
}
