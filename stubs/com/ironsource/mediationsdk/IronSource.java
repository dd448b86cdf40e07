/*
 * Stand-in for the IronSource ads SDK, which is not served here and is an ad service that is not
 * rebuilt: there is no ad inventory, so no rewarded video is available until a run says so
 * (setRewardedVideoAvailable). It keeps what it is given (app key, user id, metadata, consent, ad
 * units, listeners, shows asked for) so a run can read it and fire the listener callbacks
 * as the network would. Callbacks are called directly on the calling thread.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IronSource {

    /** The ad units the app can initialize. The text form is the one the page uses for ad types. */
    public enum AD_UNIT {
        REWARDED_VIDEO("rewardedVideo");

        private final String value;

        AD_UNIT(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private static final Object LOCK = new Object();

    private static String appKey;
    private static String userId;
    private static final Map<String, String> metaData = new LinkedHashMap<>();
    private static Boolean consent;
    private static final Set<AD_UNIT> initAdUnits = new LinkedHashSet<>();
    private static int initCount;

    private static LevelPlayRewardedVideoListener rewardedVideoListener;
    private static final List<ImpressionDataListener> impressionDataListeners = new ArrayList<>();
    private static OfferwallListener offerwallListener;

    private static boolean rewardedVideoInventory;
    private static final Map<String, Placement> configuredPlacements = new HashMap<>();
    private static final Set<String> cappedPlacements = new HashSet<>();
    private static final List<String> showRequests = new ArrayList<>();

    // ---- calls made by the app ----

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void setMetaData(String key, String value) {
        synchronized (LOCK) {
            metaData.put(key, value);
        }
    }

    public static void setUserId(String id) {
        synchronized (LOCK) {
            userId = id;
        }
    }

    public static void setConsent(boolean hasConsent) {
        synchronized (LOCK) {
            consent = hasConsent;
        }
    }

    /**
     * The flag is ignored here, unlike the IronSource SDK, which watches connectivity when it is
     * true.
     */
    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        synchronized (LOCK) {
            rewardedVideoListener = listener;
        }
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        synchronized (LOCK) {
            if (listener != null) {
                impressionDataListeners.add(listener);
            }
        }
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        synchronized (LOCK) {
            offerwallListener = listener;
        }
    }

    /**
     * Keeps the app key and ad units. If a rewarded video is already in inventory when its unit is
     * first initialized, the listener hears that it became available.
     */
    public static void init(Context context, String key, AD_UNIT... adUnits) {
        boolean wasAvailable;
        boolean nowAvailable;
        LevelPlayRewardedVideoListener listener;
        synchronized (LOCK) {
            wasAvailable = isRewardedVideoAvailableLocked();
            appKey = key;
            initCount++;
            if (adUnits != null) {
                for (AD_UNIT unit : adUnits) {
                    if (unit != null) {
                        initAdUnits.add(unit);
                    }
                }
            }
            nowAvailable = isRewardedVideoAvailableLocked();
            listener = rewardedVideoListener;
        }
        notifyAvailability(listener, wasAvailable, nowAvailable);
    }

    public static boolean isRewardedVideoAvailable() {
        synchronized (LOCK) {
            return isRewardedVideoAvailableLocked();
        }
    }

    /**
     * Without an initialized unit, a capped placement or an available video, the listener gets
     * onAdShowFailed. Otherwise the video is taken from inventory: the listener gets onAdOpened and
     * then onAdUnavailable. What follows (reward, close) is for a run to fire on the listener.
     */
    public static void showRewardedVideo(String placementName) {
        LevelPlayRewardedVideoListener listener;
        IronSourceError error = null;
        synchronized (LOCK) {
            showRequests.add(placementName);
            listener = rewardedVideoListener;
            if (!initAdUnits.contains(AD_UNIT.REWARDED_VIDEO)) {
                error = new IronSourceError(IronSourceError.CODE_NOT_INITIALIZED,
                        "Rewarded video is not initialized");
            } else if (placementName != null && cappedPlacements.contains(placementName)) {
                error = new IronSourceError(IronSourceError.CODE_PLACEMENT_CAPPED,
                        "Placement " + placementName + " is capped");
            } else if (!rewardedVideoInventory) {
                error = new IronSourceError(IronSourceError.CODE_NO_ADS_TO_SHOW,
                        "No ads to show");
            } else {
                rewardedVideoInventory = false;
            }
        }
        // No video is shown: the callbacks come at once on the calling thread, where the
        // IronSource SDK first shows a full-screen ad.
        if (listener == null) {
            return;
        }
        AdInfo adInfo = new AdInfo(AD_UNIT.REWARDED_VIDEO.toString());
        if (error != null) {
            listener.onAdShowFailed(error, adInfo);
        } else {
            listener.onAdOpened(adInfo);
            listener.onAdUnavailable();
        }
    }

    /**
     * A placement configured by a run (setRewardedVideoPlacement) is given back as configured. Any
     * other name is only known by its name: it comes back with no reward ("" and 0), never null.
     */
    public static Placement getRewardedVideoPlacementInfo(String placementName) {
        synchronized (LOCK) {
            Placement placement = configuredPlacements.get(placementName);
            if (placement == null) {
                placement = new Placement(placementName, "", 0);
            }
            return placement;
        }
    }

    /** Only placements a run marked capped (setRewardedVideoPlacementCapped) are capped. */
    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        synchronized (LOCK) {
            return placementName != null && cappedPlacements.contains(placementName);
        }
    }

    // ---- what a run can read ----

    public static String getAppKey() {
        synchronized (LOCK) {
            return appKey;
        }
    }

    public static String getUserId() {
        synchronized (LOCK) {
            return userId;
        }
    }

    public static String getMetaData(String key) {
        synchronized (LOCK) {
            return metaData.get(key);
        }
    }

    /** The last consent given, or null if none was. */
    public static Boolean getConsent() {
        synchronized (LOCK) {
            return consent;
        }
    }

    /** Every ad unit initialized so far, in the order first given. */
    public static Set<AD_UNIT> getInitAdUnits() {
        synchronized (LOCK) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(initAdUnits));
        }
    }

    public static boolean isInitialized() {
        synchronized (LOCK) {
            return initCount > 0;
        }
    }

    public static LevelPlayRewardedVideoListener getRewardedVideoListener() {
        synchronized (LOCK) {
            return rewardedVideoListener;
        }
    }

    public static List<ImpressionDataListener> getImpressionDataListeners() {
        synchronized (LOCK) {
            return Collections.unmodifiableList(new ArrayList<>(impressionDataListeners));
        }
    }

    public static OfferwallListener getOfferwallListener() {
        synchronized (LOCK) {
            return offerwallListener;
        }
    }

    /** Placement names given to showRewardedVideo, in order. */
    public static List<String> getShowRequests() {
        synchronized (LOCK) {
            return Collections.unmodifiableList(new ArrayList<>(showRequests));
        }
    }

    // ---- what a run can set, as the network would ----

    /**
     * Puts a rewarded video in inventory (or takes it out). When this changes what
     * isRewardedVideoAvailable answers, the listener hears onAdAvailable / onAdUnavailable.
     */
    public static void setRewardedVideoAvailable(boolean available) {
        boolean wasAvailable;
        boolean nowAvailable;
        LevelPlayRewardedVideoListener listener;
        synchronized (LOCK) {
            wasAvailable = isRewardedVideoAvailableLocked();
            rewardedVideoInventory = available;
            nowAvailable = isRewardedVideoAvailableLocked();
            listener = rewardedVideoListener;
        }
        notifyAvailability(listener, wasAvailable, nowAvailable);
    }

    /** Configures a placement's reward, as the ad service's dashboard would. */
    public static void setRewardedVideoPlacement(Placement placement) {
        synchronized (LOCK) {
            configuredPlacements.put(placement.getPlacementName(), placement);
        }
    }

    public static void setRewardedVideoPlacementCapped(String placementName, boolean capped) {
        synchronized (LOCK) {
            if (capped) {
                cappedPlacements.add(placementName);
            } else {
                cappedPlacements.remove(placementName);
            }
        }
    }

    /** Forgets everything kept, back to a fresh process. */
    public static void reset() {
        synchronized (LOCK) {
            appKey = null;
            userId = null;
            metaData.clear();
            consent = null;
            initAdUnits.clear();
            initCount = 0;
            rewardedVideoListener = null;
            impressionDataListeners.clear();
            offerwallListener = null;
            rewardedVideoInventory = false;
            configuredPlacements.clear();
            cappedPlacements.clear();
            showRequests.clear();
        }
    }

    private static boolean isRewardedVideoAvailableLocked() {
        return rewardedVideoInventory && initAdUnits.contains(AD_UNIT.REWARDED_VIDEO);
    }

    private static void notifyAvailability(LevelPlayRewardedVideoListener listener,
                                           boolean wasAvailable, boolean nowAvailable) {
        if (listener == null || wasAvailable == nowAvailable) {
            return;
        }
        if (nowAvailable) {
            listener.onAdAvailable(new AdInfo(AD_UNIT.REWARDED_VIDEO.toString()));
        } else {
            listener.onAdUnavailable();
        }
    }
}
