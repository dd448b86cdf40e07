// Stand-in for the Facebook SDK's token tracker: no Facebook SDK is rebuilt here; while tracking
// it hears each change of AccessToken's current token, on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Trackers hear a token change, posted to the main looper, only between startTracking and
 * stopTracking; unlike the Facebook SDK, whose constructor starts tracking, this constructor does
 * not.
 */
public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> trackers = new ArrayList<>();

    private boolean tracking;

    public AccessTokenTracker() {
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (trackers) {
            if (!tracking) {
                tracking = true;
                trackers.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (trackers) {
            if (tracking) {
                tracking = false;
                trackers.remove(this);
            }
        }
    }

    public boolean isTracking() {
        synchronized (trackers) {
            return tracking;
        }
    }

    static void notifyChanged(final AccessToken oldAccessToken, final AccessToken currentAccessToken) {
        final List<AccessTokenTracker> listening;
        synchronized (trackers) {
            listening = new ArrayList<>(trackers);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AccessTokenTracker tracker : listening) {
                if (tracker.isTracking()) {
                    tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
                }
            }
        });
    }
}
