/*
 * Stand-in for the Tapjoy offerwall SDK, which is not served here and is an ad service that is not
 * rebuilt: there is no ad inventory unless a run puts some in (setContentAvailable). Connecting
 * succeeds when an SDK key is given and fails otherwise; the listener hears it directly, on the
 * calling thread. It keeps the SDK key, connect flags, user id, privacy policy and every placement
 * created, so a run can read them.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Tapjoy {

    /** Connect flag the app uses to pass its user id. */
    private static final String USER_ID_FLAG = "TJC_OPTION_USER_ID";

    private static final Object LOCK = new Object();

    private static String sdkKey;
    private static Map<String, Object> connectFlags = Collections.emptyMap();
    private static int connectCount;
    private static boolean connected;
    private static TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();
    private static final List<TJPlacement> placements = new ArrayList<>();
    private static final Set<String> placementsWithContent = new HashSet<>();

    // ---- calls made by the app ----

    /**
     * Keeps the key, flags and listener, then tells the listener onConnectSuccess when the SDK key
     * is non-empty and onConnectFailure otherwise.
     */
    public static void connect(Context context, String key, Hashtable<String, ?> flags,
                               TJConnectListener listener) {
        boolean success = key != null && !key.isEmpty();
        synchronized (LOCK) {
            connectCount++;
            sdkKey = key;
            connectFlags = flags == null
                    ? Collections.<String, Object>emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(flags));
            connected = success;
        }
        if (listener != null) {
            if (success) {
                listener.onConnectSuccess();
            } else {
                listener.onConnectFailure();
            }
        }
    }

    /**
     * Ignored here, unlike the Tapjoy SDK, which uses this activity to show content.
     */
    public static void setActivity(Activity newActivity) {
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        synchronized (LOCK) {
            return privacyPolicy;
        }
    }

    /** Creates a new placement of that name and keeps it. */
    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        TJPlacement placement = new TJPlacement(placementName, listener);
        synchronized (LOCK) {
            placements.add(placement);
        }
        return placement;
    }

    // ---- what a run can read ----

    public static boolean isConnected() {
        synchronized (LOCK) {
            return connected;
        }
    }

    public static int getConnectCount() {
        synchronized (LOCK) {
            return connectCount;
        }
    }

    public static String getSdkKey() {
        synchronized (LOCK) {
            return sdkKey;
        }
    }

    /** The user id passed in the connect flags, or null. */
    public static String getUserId() {
        synchronized (LOCK) {
            Object id = connectFlags.get(USER_ID_FLAG);
            return id == null ? null : id.toString();
        }
    }

    /** Every placement created, in order. */
    public static List<TJPlacement> getPlacements() {
        synchronized (LOCK) {
            return Collections.unmodifiableList(new ArrayList<>(placements));
        }
    }

    /** The last placement created, or null. */
    public static TJPlacement getLastPlacement() {
        synchronized (LOCK) {
            return placements.isEmpty() ? null : placements.get(placements.size() - 1);
        }
    }

    // ---- what a run can set, as the network would ----

    /**
     * Puts content in inventory for a placement name (or takes it out). Content requests made after
     * this find it.
     */
    public static void setContentAvailable(String placementName, boolean available) {
        synchronized (LOCK) {
            if (available) {
                placementsWithContent.add(placementName);
            } else {
                placementsWithContent.remove(placementName);
            }
        }
    }

    public static boolean hasContent(String placementName) {
        synchronized (LOCK) {
            return placementsWithContent.contains(placementName);
        }
    }

    /** Forgets everything kept, back to a fresh process. */
    public static void reset() {
        synchronized (LOCK) {
            sdkKey = null;
            connectFlags = Collections.emptyMap();
            connectCount = 0;
            connected = false;
            privacyPolicy = new TJPrivacyPolicy();
            placements.clear();
            placementsWithContent.clear();
        }
    }
}
