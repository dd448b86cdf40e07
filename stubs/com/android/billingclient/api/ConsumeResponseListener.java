// Stand-in for the Play billing library's consume listener: a billing service is not rebuilt here;
// the stand-in BillingClient answers it on the main looper with the consumed purchase token.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
