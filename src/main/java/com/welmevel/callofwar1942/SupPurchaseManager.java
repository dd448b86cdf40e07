/*
 * Binds to the in-app billing service, queries product details, starts purchase flows and reports
 * their outcomes to the web client through SupJavascriptInterface. The constructor only requests
 * the bind; the ServiceConnection sets mService later. Query, checkout, consume and owned-purchase
 * calls therefore depend on that connection having completed. getNativeOffers caches product
 * detail strings in productList, and onCheckout and logPurchase search that cache by product id.
 * Purchase results come back through onActivityResult, matched on PAYMENT_REQUEST_CODE.
 * consumeTheProductOfReceipt consumes a receipt the client sends back and logs the sale to
 * analytics.
 */
package com.welmevel.callofwar1942;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class SupPurchaseManager {

    /**
     * Passed to startIntentSenderForResult in onCheckout and matched in onActivityResult. Results
     * with any other request code are ignored.
     */
    private static final int PAYMENT_REQUEST_CODE = 123456789;
    private static final String DEBUG_TAG = "CallOfWar";
    private MainActivity activity;
    private SupJavascriptInterface jsInterface;
    private IInAppBillingService mService;
    /**
     * Holds the last bundle returned by getSkuDetails and is overwritten on every query, even a
     * failed one. productList is replaced only when a query returns response 0.
     */
    private Bundle skuDetails = null;
    private ArrayList<String> productList = null;
    /**
     * mService is null until onServiceConnected runs and is set back to null on disconnect.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(DEBUG_TAG, "ServiceConnection: billing service disconnected");

            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            Log.i(DEBUG_TAG, "ServiceConnection: billing service connection established");

            // asInterface wraps the binder in the AIDL proxy that the billing calls go through.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    SupPurchaseManager(MainActivity activity, SupJavascriptInterface jsInterface) {
        this.activity = activity;
        this.jsInterface = jsInterface;
        BindBillingService();
    }

    private void BindBillingService() {
        // The intent names an explicit package because Android rejects bindService with an
        // implicit intent from API 21 on.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A true result only means the bind request was accepted; the connection arrives later
        // through onServiceConnected.
        Boolean result = activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        if (result) {
            Log.i(DEBUG_TAG, "Billing service was bind");
        } else {
            Log.e(DEBUG_TAG, "Billing service wasn't bind!");
        }
    }

    private String getProductCurrency(String productDetail) throws JSONException {
        JSONObject jo = new JSONObject(productDetail);
        return jo.getString("price_currency_code");
    }

    /**
     * Returns the first cached detail string that contains productId anywhere in its text, so it
     * is a substring match and not a field comparison. Returns null when no offers are cached or
     * none match.
     */
    private String getProductDetail(String productId) {
        if (productList != null) {
            for (String s : productList) {
                if (s.contains(productId)) {
                    return s;
                }
            }
        }
        return null;
    }

    private Float getProductPrice(String productDetail) throws JSONException {
        JSONObject jo = new JSONObject(productDetail);
        // Price of a product in micro-units, where 1,000,000 micro-units equal one unit of the currency.
        // For example, if price is "€7.99", price_amount_micros is 7990000.
        float price = jo.getLong("price_amount_micros") / 1000000f;
        return Float.valueOf(price);
    }

    /**
     * A missing detail is reported through activity.HandleException instead of being thrown. A
     * JSONException from parsing the detail propagates to the caller.
     */
    private void logPurchase(String productId) throws JSONException {
        String productDetail = getProductDetail(productId);
        if (productDetail != null) {
            Float price = getProductPrice(productDetail);

            String currency = getProductCurrency(productDetail);
            SupAnalytics.getInstance().logPurchase(price, currency, productId);
        } else {
            activity.HandleException(new Exception("productDetail is missing for productId: " + productId));
        }
    }

    /**
     * RESPONSE_CODE 0 means success. Each owned purchase is sent to the client as its own task on
     * activity.executorService, so the client gets one onPaymentRequestDone per item and can send
     * it back for consumption.
     */
    private void onOwnedItemsReceived(Bundle ownedItems) {
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0) {
            // Returns a list of the purchases made by the requesting user for the current app, including the
            // data format specific to each purchase listed in INAPP_PURCHASE_DATA_LIST.
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureDataList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            if (purchaseDataList == null || signatureDataList == null) {
                return;
            } else {
                // The purchase and signature lists are read in parallel by index, so the signature
                // list must have at least as many entries as the purchase list.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    final String purchaseData = purchaseDataList.get(i);
                    final String signature = signatureDataList.get(i);
                    // init stores the pair in the anonymous Runnable's fields and returns the
                    // Runnable, so it can be built and submitted in one expression.
                    activity.executorService.submit(new Runnable() {
                        String purchaseData;

                        String signature;

                        Runnable init(String purchaseData, String signature) {
                            this.purchaseData = purchaseData;
                            this.signature = signature;
                            return this;
                        }

                        @Override
                        public void run() {
                            jsInterface.onPaymentRequestDone(purchaseData, signature);
                        }
                    }.init(purchaseData, signature));

                }
            }
        } else {
            Log.w(DEBUG_TAG, "onOwnedItemsReceived: response is not success.");
        }
    }

    /**
     * The purchase extras are read before the result code is examined. On RESULT_OK, reading
     * productId and purchaseToken works as a check: if purchaseData is not JSON or lacks either
     * key, the exception is printed and the client is not notified.
     */
    private void onPaymentRequestResult(int resultCode, Intent data) {
        Log.i(DEBUG_TAG, "onActivityResult: called with PAYMENT_REQUEST_CODE");
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        switch (resultCode) {
            case Activity.RESULT_OK:
                Log.i(DEBUG_TAG, "onActivityResult: RESULT_OK");
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String purchaseToken = jo.getString("purchaseToken");
                    Log.i(DEBUG_TAG, "onActivityResult: RESULT_OK: You have bought the " + sku);

                    // Tell the client that request is done.
                    jsInterface.onPaymentRequestDone(purchaseData, dataSignature);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case Activity.RESULT_CANCELED:
                Log.i(DEBUG_TAG, "onActivityResult: RESULT_CANCELED:");

                // Tell the client that payment request is cancelled.
                jsInterface.onPaymentRequestCancelled();
                break;
            // Any other result code is only logged, and the client hears nothing.
            default:
                Log.i(DEBUG_TAG, "onActivityResult: unknown responseCode for PAYMENT_REQUEST_CODE");
                break;
        }
    }

    // Public methods.

    public void consumeTheProductOfReceipt(String receipt) {
        // The receipt is expected to be a JSON object whose "json" field holds the purchase data
        // as JSON text. That inner text must contain purchaseToken and productId.
        try {
            JSONObject jo = new JSONObject(receipt);
            String json = jo.getString("json");
            jo = new JSONObject(json);
            String purchaseToken = jo.getString("purchaseToken");
            String productId = jo.getString("productId");
            Log.i(DEBUG_TAG, "consumeTheProductOfReceipt: productId: " + productId);
            // Billing API version 3. logPurchase runs after every consumePurchase call that does
            // not throw, whatever response code the call returns.
            mService.consumePurchase(3, activity.getPackageName(), purchaseToken);

            logPurchase(productId);
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a blocking remote call on the caller's thread and needs mService to be connected. Only
     * response 0 reaches the client, through onNativeOffersReceived; every other code is only
     * logged.
     */
    public void getNativeOffers(String[] skuIds, String itemType) {

        ArrayList<String> skuList = new ArrayList<String>();
        // Copies the array into the ArrayList that Bundle.putStringArrayList requires.
        Collections.addAll(skuList, skuIds);

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            String packageName = this.activity.getPackageName();

            skuDetails = mService.getSkuDetails(3, packageName, "inapp", querySkus);
            int responseCode = skuDetails.getInt("RESPONSE_CODE");

            switch (responseCode) {
                case 0:
                    // Return to client, which item can be purchased
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_OK");
                    // This bundle contains the details about the products requested, a
                    // ArrayList containing purchase information for each product.
                    productList = skuDetails.getStringArrayList("DETAILS_LIST");

                    // Details that fail to parse are logged and skipped, so the client may receive
                    // fewer offers than DETAILS_LIST holds.
                    ArrayList<JSONObject> nativeOffers = new ArrayList<JSONObject>();
                    for (String product : productList) {
                        try {
                            JSONObject jsonObject = new JSONObject(product);
                            nativeOffers.add(jsonObject);
                            Log.i(DEBUG_TAG, "Available Product: " + jsonObject);
                        } catch (JSONException e) {
                            Log.e(DEBUG_TAG, "JSONObject: " + e);
                        }
                    }
                    jsInterface.onNativeOffersReceived(nativeOffers);
                    break;
                case 1:
                    // This is an optional return code.
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_USER_CANCELED");
                    break;
                case 2:
                    // This is an optional return code.
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE");
                    break;
                case 3:
                    // The method should not be called if in-app billing is not available.
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                    break;
                case 4:
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                    break;
                case 5:
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
                    break;
                case 6:
                    // This is an optional return code.
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_ERROR");
                    break;
                case 7:
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                    break;
                case 8:
                    // For V3+ it means that the product can't be consumed.
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
                    break;
                default:
                    Log.i(DEBUG_TAG, "getSkuDetails: invalid response");
                    break;
            }
        } catch (RemoteException ex) {
            Log.e(DEBUG_TAG, "getOffers: App couldn't gather available products from play store.");
            ex.printStackTrace();
        }
    }

    /**
     * Only PAYMENT_REQUEST_CODE is handled, so every activity result can be forwarded here without
     * a check.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A payment request was initiated with PAYMENT_REQUEST_CODE.
            case PAYMENT_REQUEST_CODE:
                onPaymentRequestResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * The first cached detail containing the sku becomes the developer payload for getBuyIntent.
     * It stays empty when offers were never loaded or nothing matches.
     */
    public void onCheckout(String sku) {
        Log.i(DEBUG_TAG, "Purchase flow was started for product id: " + sku);

        String packageName = activity.getPackageName();
        String metaData = "";

        try {
            if (productList != null) {
                for (String s : productList) {
                    if (s.contains(sku)) {
                        metaData = s;
                        break;
                    }
                }
            }
            // On success, the purchase outcome comes back later through onActivityResult, not from
            // this call.
            Bundle buyIntentBundle = mService.getBuyIntent(3, packageName, sku, "inapp", metaData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            switch (response) {
                case 0:
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_OK");

                    // The returned PendingIntent is an initiated API call to purchase the item on Google Play.
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Start the returned pending intent to begin the transaction and return the request code.
                    // After the transaction completes (successfully or not), handle the result on `onActivityResult`.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            PAYMENT_REQUEST_CODE, new Intent(), 0, 0, 0);
                    break;
                case 1:
                    // This is an optional return code.
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_USER_CANCELED");
                    break;
                case 2:
                    // This is an optional return code.
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE");
                    break;
                case 3:
                    // The method should not be called if in-app billing is not available.
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                    break;
                case 4:
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                    break;
                case 5:
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
                    break;
                case 6:
                    // This is an optional return code.
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_ERROR");
                    break;
                case 7:
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                    break;
                case 8:
                    // For V3+ it means that the product can't be consumed.
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
                    break;
                default:
                    Log.i(DEBUG_TAG, "onCheckout: invalid response");
                    break;
            }
        } catch (RemoteException ex) {
            Log.e(DEBUG_TAG, "onCheckout: App couldn't start purchase. " + ex);
            ex.printStackTrace();
        } catch (IntentSender.SendIntentException ex2) {
            Log.e(DEBUG_TAG, "onCheckout: An error occurred during startIntentSenderForResult" + ex2);
            ex2.printStackTrace();
        }
    }

    /**
     * Unbinds only while connected. After a disconnect mService is null, so no unbind is
     * attempted.
     */
    public void onDestroy() {
        if (mService != null) {
            activity.unbindService(mServiceConn);
        }
    }

    /**
     * getPurchases is a remote call, so it runs on activity.executorService. A null continuation
     * token requests the first page only, and no later pages are fetched.
     */
    public void tryToConsumeOwnedProducts() {
        activity.executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    onOwnedItemsReceived(mService.getPurchases(3, activity.getPackageName(), "inapp", null));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
