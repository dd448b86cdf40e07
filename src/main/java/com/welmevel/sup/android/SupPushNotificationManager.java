package com.welmevel.sup.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Bridges push notification data from intents and local broadcasts to the web client, holding it
 * until the client reports ready.
 */
public class SupPushNotificationManager {

    private static final String DEBUG_TAG = SupPushNotificationManager.class.getName();


    private final SupMainActivity activity;
    private final SupResourceProvider supResourceProvider;
    private final SupWebViewManager supWebViewManager;
    private final SupAnalytics supAnalytics;
    private final SupJavascriptInterface jsInterface;
    /**
     * Used to cache the notification data if the js client is not ready to display game information (e.g. app is not yet loaded)
     */
    private Map<String, String> cachedNotificationData = null;
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            activity.appContext.getLogger().i(DEBUG_TAG, "onReceive"); // TODO REMOVE
            // Only broadcasts with this action are forwarded; the action must match the filter
            // registered in onStart.
            if (Objects.equals(intent.getAction(), "MyOnMessageReceivedIntent")) {
                Map<String, String> notificationData = getNotificationData(intent);
                // Passes false, unlike the click and ready paths, which pass true.
                supWebViewManager.passNotificationDataToClient(notificationData, false);
            }
        }
    };


    SupPushNotificationManager(
        SupMainActivity activity,
        SupResourceProvider supResourceProvider,
        SupWebViewManager supWebViewManager,
        SupJavascriptInterface jsInterface,
        SupAnalytics supAnalytics
    ) {
        this.activity = activity;
        this.supResourceProvider = supResourceProvider;
        this.supWebViewManager = supWebViewManager;
        this.jsInterface = jsInterface;
        this.supAnalytics = supAnalytics;

        // App was opened from a push notification
        if (this.isOpenedFromNotification(activity.getIntent())) {
            try {
                // List of key / value Bundle
                Map<String, String> notificationData = this.getNotificationData(activity.getIntent());

                // Log push notification opening
                supAnalytics.logPNOpening(notificationData.get("eventKey"));
                // cache game and additional url parameters
                supWebViewManager.setURLParameters(notificationData.get("gameID"), notificationData.get("additional_url_parameters"));
                // Held until onClientReady, because the web client is not loaded yet while the
                // activity is still being built.
                this.cachedNotificationData = notificationData;
            } catch (Exception e) {
                // A malformed notification intent must not stop the manager from being built; the
                // app then opens without the deep link.
                this.activity.handleException(e);
            }
        }
    }

    // This Message Receiver is called when fcm intent was received
    protected void onStart() {
        // Registered on start and removed on stop, so foreground messages reach the client only
        // while the activity is visible.
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(mMessageReceiver,
                new IntentFilter("MyOnMessageReceivedIntent"));
    }

    protected void onStop() {
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(mMessageReceiver);
    }


    /**
     * Delivers the cached data once and then clears it, so a second ready signal does not repeat
     * the notification.
     */
    public void onClientReady() {
        if(cachedNotificationData != null) {
            supWebViewManager.passNotificationDataToClient(cachedNotificationData, true);
            cachedNotificationData = null;
        }
    }

    /**
     * extracts parameters from app intent and validates that intent is a notification intent
     */
    public boolean isOpenedFromNotification(Intent intent) {
        try {
            // Only the presence of the configured ID field matters; an empty string still counts
            // as opened from a notification.
            return intent.getStringExtra(this.supResourceProvider.getPushNotificationIDField()) != null;
        } catch (Exception e) {
            this.activity.recordException(e);
            return false;
        }
    }

    /**
     * Copies every extra as a string; extras stored under other types become null values. Never
     * returns null, and returns an empty map when there are no extras.
     */
    private Map<String, String> getNotificationData(Intent intent) {
        HashMap<String, String> keyValMapData = new HashMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            // no bundle found, return empty map
            return keyValMapData;
        }
        for (String key: bundle.keySet()) {
            keyValMapData.put(key, bundle.getString(key));
        }
        return keyValMapData;
    }

    /**
     * Use to open push notifications from background / foreground
     */
    public void onNotificationClicked(Intent intent) {
        Map<String, String> notificationData = getNotificationData(intent);
        // The map is never null here, so this return is never taken.
        if(notificationData == null) {
            return;
        }
        // null if not available
        String requestedGameID = notificationData.get("gameID");
        String requestedAdditionalUrlParameters = notificationData.get("additional_url_parameters");

        this.supAnalytics.logPNOpening(notificationData.get("eventKey"));
        // Update game and additional url parameters
        this.supWebViewManager.setURLParameters(requestedGameID, requestedAdditionalUrlParameters);

        // estimate that we need to reload the page
        boolean shouldReloadUrl = !jsInterface.isClientReady
            || (requestedGameID != null && !supWebViewManager.gameID.equals(requestedGameID))
            || requestedAdditionalUrlParameters != null;
        // if clicked notification provides a url to load to, use it. Do NOT refresh the page, instead cache the data and postUrl later!
        if(notificationData.get("external_url") == null && shouldReloadUrl) {
            // Cached before the reload so onClientReady can deliver it once the reloaded page
            // reports ready.
            cachedNotificationData = notificationData;
            supWebViewManager.loadURLWithDeepLinkToWebView();
        } else {
            // client is assumed to handle game navigation
            if(jsInterface.isClientReady) {
                supWebViewManager.passNotificationDataToClient(notificationData, true);
            } else {
                // A notification with external_url lands here even when a reload would otherwise
                // be needed, and waits for the client.
                cachedNotificationData = notificationData;
            }
        }
    }


    /**
     * Clears every notification this app has posted, not only push notifications.
     */
    void RemoveAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) this.activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
