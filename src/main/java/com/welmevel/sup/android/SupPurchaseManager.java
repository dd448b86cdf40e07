/*
 * Wraps a lazily created BillingService for SupMainActivity and forwards lifecycle calls and
 * activity results to it. It caches the product list from the last offers query. That list is the
 * only source of price and currency for checkout developer info and for purchase logging after a
 * receipt is consumed, so offers must be loaded first for either to include them. Offer queries,
 * owned-product consumption and promos are skipped while the activity reports being in the
 * background.
 */
package com.welmevel.sup.android;

import android.content.Intent;
import android.content.IntentSender;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.welmevel.sup.android.billing.BillingService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Handles in-app purchases through the billing service. */
public class SupPurchaseManager {
  private static final String DEBUG_TAG = SupPurchaseManager.class.getName();

  private final SupMainActivity activity;
  private final SupAnalytics supAnalytics;
  private final SupJavascriptInterface jsInterface;
  private final SupResourceProvider supResourceProvider;
  /**
   * Replaced by each non-null offers result; it stays null until the first one.
   */
  private List<JSONObject> productList = null;

  private BillingService billingService = null;

  SupPurchaseManager(
      @NonNull final SupMainActivity activity,
      SupAnalytics supAnalytics,
      SupJavascriptInterface jsInterface,
      SupResourceProvider supResourceProvider) {
    this.activity = activity;
    this.supAnalytics = supAnalytics;
    this.jsInterface = jsInterface;
    this.supResourceProvider = supResourceProvider;
  }

  private BillingService getBillingService() {
    if (billingService == null) {
      // Created on first use by any method, including the onStart lifecycle call.
      billingService =
          activity.createBillingService(
              jsInterface, activity.appContext.getLogger());
    }
    return billingService;
  }

  public void getNativeOffers(List<String> productIdList, String sku_type) {
    if (activity.isInBackground()) {
      return;
    }

    getBillingService()
        .getNativeOffers(
            productIdList,
            productList -> {
              // A null result is ignored, so the previous list is kept and the activity is not
              // notified.
              if (productList != null) {
                this.productList = productList;
                activity.onNativeOffersReceived(productList);
              }
            });
  }

  public void consumeTheProductOfReceipt(String receiptAndSignature) throws JSONException {
    String productId = getBillingService().consumeTheProductOfReceipt(receiptAndSignature);
    // When the billing service returns a null product id, nothing is logged.
    if (productId != null) {
      logPurchase(productId, receiptAndSignature);
    }
  }

  private void logPurchase(String productId, String receiptAndSignature) throws JSONException {
    JSONObject productDetail = getProductDetail(productId);
    if (productDetail != null) {
      float price = getProductPrice(productDetail);
      String currency = getProductCurrency(productDetail);
      supAnalytics.logPurchase(price, currency, productId);
      if (supResourceProvider.hasRestApiEnabled()) {
        // The receipt is the "json" field of the receipt-and-signature JSON; the price is added to
        // the product detail as units, not micros.
        JSONObject receiptAndSignatureObject = new JSONObject(receiptAndSignature);
        String receipt = receiptAndSignatureObject.getString("json");
        productDetail.put("receipt", receipt);
        productDetail.put("price", price);
        jsInterface.logPurchaseCompleteEvent(productDetail.toString());
      }
    } else {
      // This goes to the web client when it is ready; otherwise handleException returns false and
      // the ignored result means nothing is recorded.
      activity.handleException(
          new Exception("productDetail is missing for productId: " + productId));
    }
  }

  private JSONObject getProductDetail(String productId) throws JSONException {
    if (productList != null) {
      for (JSONObject product : productList) {
        // The first product whose "productId" matches is used. A product without that key throws a
        // JSONException to the caller.
        if (product.getString("productId").equals(productId)) {
          return product;
        }
      }
    }
    return null;
  }

  private String getProductCurrency(JSONObject productDetail) throws JSONException {
    return productDetail.getString("price_currency_code");
  }

  private float getProductPrice(JSONObject productDetail) throws JSONException {
    // Micros are converted to currency units: 4990000 becomes 4.99f.
    return getProductPriceMicros(productDetail) / 1000000.0f;
  }

  private long getProductPriceMicros(JSONObject productDetail) throws JSONException {
    return productDetail.getLong("price_amount_micros");
  }

  public void onCheckout(String purchaseInfo) {
    try {

      JSONObject jsonOb = new JSONObject(purchaseInfo);

      // The purchase info uses "productID", while cached products use "productId".
      String productId = jsonOb.getString("productID");
      activity.appContext.getLogger().i(DEBUG_TAG, "Purchase flow was started for product id: " + productId);

      JSONObject developerInfo = new JSONObject();
      // If the product is not cached, the developer info holds only the invoiceID.
      if (productList != null) {
        for (JSONObject product : productList) {
          if (product.getString("productId").equals(productId)) {
            long priceAmountMicros = getProductPriceMicros(product);
            String priceCurrencyCode = getProductCurrency(product);
            developerInfo.put("price_amount_micros", priceAmountMicros);
            developerInfo.put("price_currency_code", priceCurrencyCode);
            break;
          }
        }
      }
      // A missing invoiceID throws here, so checkout never starts and the client is told the
      // payment was cancelled.
      developerInfo.put("invoiceID", jsonOb.getString("invoiceID"));

      getBillingService().checkout(productId, developerInfo.toString());

    } catch (RemoteException | IntentSender.SendIntentException | JSONException e) {
      // The client is told the payment was cancelled after a failed checkout launch as well as
      // after bad purchase JSON.
      activity.recordException(e);
      jsInterface.onPaymentRequestCancelled();
    }
  }

  public void tryToConsumeOwnedProducts() {
    if (activity.isInBackground()) {
      return;
    }
    getBillingService().tryToConsumeOwnedProducts();
  }

  public void onStart() {
    // Because getBillingService creates the service on demand, the first onStart also creates it.
    getBillingService().onStart();
  }

  public void onResume() {
    getBillingService().onResume();
  }

  public void onStop() {
    getBillingService().onStop();
  }

  public void onDestroy() {
    getBillingService().onDestroy();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getBillingService().onActivityResult(requestCode, resultCode, data);
  }

  public void showInAppPromo() {
    if (activity.isInBackground()) {
      return;
    }

    getBillingService().showInAppPromo();
  }
}
