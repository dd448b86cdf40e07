// Stand-in for the Play billing library's product-details listener: a billing service is not
// rebuilt here; the stand-in BillingClient answers it on the main looper with the known products.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
