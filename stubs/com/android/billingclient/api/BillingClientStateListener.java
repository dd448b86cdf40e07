// Stand-in for the Play billing library's connection listener: a billing service is not rebuilt
// here; the stand-in BillingClient calls it on the main looper when its connection is set up.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
