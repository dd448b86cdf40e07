// Stand-in for the Play billing library's owned-purchases listener: a billing service is not
// rebuilt here; the stand-in BillingClient answers it on the main looper with the held purchases.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
