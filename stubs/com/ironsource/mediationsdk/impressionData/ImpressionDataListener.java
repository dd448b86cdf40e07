/*
 * Stand-in for the impression listener of the IronSource ads SDK, which is not served here and is
 * an ad service that is not rebuilt: IronSource keeps the listeners it is given so a run can fire
 * impressions on them.
 */
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener {

    void onImpressionSuccess(ImpressionData impressionData);
}
