// Stand-in for the Play billing library's purchase-flow listener: a billing service is not rebuilt
// here; the stand-in BillingClient calls it on the main looper when a purchase flow ends.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
