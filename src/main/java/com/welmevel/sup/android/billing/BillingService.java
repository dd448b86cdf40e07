/*
 * Declares the billing operations the app relies on: fetching native offers for product IDs,
 * starting checkout for a store offer, consuming a receipt's product or owned products, and
 * showing an in-app promo. It also declares activity lifecycle and result hooks, which do nothing
 * unless overridden.
 */
package com.welmevel.sup.android.billing;

import android.content.Intent;
import android.content.IntentSender;
import android.os.RemoteException;

import com.welmevel.sup.android.NativeOffersWaiter;

import java.util.List;

public interface BillingService {

    void getNativeOffers(List<String> productIds, NativeOffersWaiter nativeOffersWaiter);

    // Consume the product listed in the receipt and return its product ID
    String consumeTheProductOfReceipt(String receipt);

    void checkout(String storeOfferId, String appId) throws IntentSender.SendIntentException, RemoteException;

    void tryToConsumeOwnedProducts();

    default void onStart() {}

    default void onResume() {}

    default void onStop() {}

    default void onDestroy() {}

    void showInAppPromo();

    default void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
