/*
 * Declares what the web client may ask of the ad layer: capability checks, IronSource and Tapjoy
 * start-up, rewarded video and offerwall actions, and ad consent. Because it extends
 * ConsentUpdateWaiter, an implementation also receives consent changes. The void query methods
 * answer the page later through page calls, not through return values.
 */
package com.welmevel.sup.android;

import java.util.List;

/**
 * Rewarded video, offerwall and ad consent features offered to the web client.
 */
public interface SupAdManager extends ConsentUpdateWaiter {
    boolean hasIronSourceSupport();

    boolean canSetPersonalizedAdsConsent();

    boolean hasRewardedAdAvailabilityChangeSupport();

    boolean hasRewardedOfferwallSupport();

    boolean hasRewardedAdSupport();

    boolean hasTapjoyOfferwallSupport();

    void initIronSrc(String userID);

    void initIronSrc(String userID, String appKey);

    void initIronSrc(String userID, String appKey, List<String> placementTypes);

    void initTapjoy(String userID, String sdkKey, String offerwallPlacementName);

    void isRewardedVideoAvailable();

    void showRewardedVideo(String placementName);

    void setPersonalizedAdsConsent(boolean hasPersonalizedAds);

    void showOfferwall(String placementName);

    void isOfferwallAvailable();

    void getRewardedVideoPlacementInfo(String[] placementNames);

    void areRewardedVideoPlacementsCapped(String[] placementNames);
}
