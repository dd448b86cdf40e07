/*
 * Handles push notifications for the activity. It detects a launch from a notification, shows
 * notifications for incoming messages and hands notification data to the web client through
 * SupWebViewManager. Data the client cannot take yet is held in cachedNotificationData and
 * delivered once by onClientReady. A click can instead set new URL parameters and reload the page.
 * Between onStart and onStop, a local broadcast receiver forwards each "MyOnMessageReceivedIntent"
 * message to the client with the clicked flag false.
 */
package com.welmevel.callofwar1942;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SupPushNotificationManager {

    private static final String DEBUG_TAG = "CallOfWar";

    private MainActivity activity;
    private SupWebViewManager supWebViewManager;

    /**
     * Holds at most one pending notification, and a later one overwrites it. It is set at
     * construction after a launch from a notification, or by a click that reloads or arrives
     * before the client is ready. onClientReady clears it after delivery.
     */
    private Map<String, String> cachedNotificationData = null;

    SupPushNotificationManager(MainActivity activity, SupWebViewManager supWebViewManager) {
        this.activity = activity;
        this.supWebViewManager = supWebViewManager;
        // The launch notification's game id and URL parameters are set on the web view manager and
        // its data is cached for the client. Any failure is sent to HandleException and leaves
        // nothing cached.
        if (isOpenedFromNotification(activity.getIntent())) {
            try {
                Map<String, String> notificationData = getNotificationData(activity.getIntent());
                SupAnalytics.getInstance().logPNOpening(notificationData.get("eventKey"));
                supWebViewManager.setURLParameters(
                        notificationData.get("gameID"),
                        notificationData.get("additional_url_parameters"));
                cachedNotificationData = notificationData;
            } catch (Exception ex) {
                activity.HandleException(ex.getMessage(), ex.getStackTrace());
            }
        }
    }

    /**
     * Never returns null; an intent without extras gives an empty map. Extras that are not strings
     * map to null because Bundle.getString returns null for other types.
     */
    private Map<String, String> getNotificationData(Intent intent) {
        Map<String, String> notificationData = new HashMap<>();
        if (intent.getExtras() == null) {
            return notificationData;
        }
        for (String key : intent.getExtras().keySet()) {
            notificationData.put(key, intent.getExtras().getString(key));
        }
        return notificationData;
    }

    void RemoveAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * A launch counts as coming from a notification when the "google.message_id" extra is present.
     * Any exception, for example from a null intent, gives false.
     */
    public boolean isOpenedFromNotification(Intent intent) {
        try {
            if (intent.getStringExtra("google.message_id") != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Delivers the cached data with clicked true and then clears it, so each cached notification
     * reaches the client at most once.
     */
    public void onClientReady(String resumeData) {
        if (cachedNotificationData != null) {
            supWebViewManager.passNotificationDataToClient(cachedNotificationData, true);
            cachedNotificationData = null;
        }
    }

    public void onNotificationClicked(Intent intent) {
        // Check if there is any notification data passed with the intent.
        Map<String, String> notificationData = getNotificationData(intent);
        if (notificationData == null) {
            // No notification data here get out of the function.
            return;
        }
        String gameID = notificationData.get("gameID");
        String additionalURLParams = notificationData.get("additional_url_parameters");

        // Log notification opening to analytics.
        SupAnalytics.getInstance().logPNOpening(notificationData.get("eventKey"));

        // Set the new URL parameters based on the notification opening.
        supWebViewManager.setURLParameters(gameID, additionalURLParams);

        // Reload when the client is not ready, when the notification names a different gameID, or
        // when it carries additional URL parameters. For example, a ready client with the same
        // gameID and no extra parameters gets the data directly. A different gameID caches the
        // data and reloads, and onClientReady then delivers it.
        boolean isDeepLinkRequireFullURLReload = false;
        if (!supWebViewManager.jsInterface.isClientReady) {
            isDeepLinkRequireFullURLReload = true;
        }
        if ((gameID != null && !supWebViewManager.gameID.equals(gameID)) || additionalURLParams != null) {
            isDeepLinkRequireFullURLReload = true;
        }

        String externalUrl = notificationData.get("external_url");
        if (externalUrl != null) {
            // An external_url cancels the reload. If the client is not ready, the data is cached
            // instead of delivered.
            isDeepLinkRequireFullURLReload = false;
        }

        if (isDeepLinkRequireFullURLReload) {
            // The data is cached before the reload so that the reloaded client receives it through
            // onClientReady.
            cachedNotificationData = notificationData;
            // Deep link required the full reload of the URL, pass through the hash parameters.
            supWebViewManager.LoadURLWithDeepLinkToWebView();
        } else {
            // Client is ready pass the notification data to the client so that the HUD will be refreshed.
            if (supWebViewManager.jsInterface.isClientReady) {
                supWebViewManager.passNotificationDataToClient(notificationData, true);
            } else {
                // If the client is not ready yet cache the notification data so that it will be pass to the client lately.
                cachedNotificationData = notificationData;
            }
        }
    }

    // Register mMessageReceiver to receive messages.
    protected void onStart() {
        // Messages are only received while started. This also forwards onStart to the web view
        // manager.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                mMessageReceiver, new IntentFilter("MyOnMessageReceivedIntent"));
        supWebViewManager.onStart();
    }

    // Unregister since the activity is not visible
    protected void onStop() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Builds and posts the notification on activity.executorService. If title or body is missing,
     * the exception is printed and whatever was read so far is kept, with empty strings as the
     * default. Every field is copied into the intent extras, so a tap brings MainActivity forward
     * with the same data.
     */
    public void showPushNotification(final JSONObject notificationData) {
        this.activity.executorService.submit(new Runnable() {
            @Override
            public void run() {
                Log.i(DEBUG_TAG, "showPushNotification: " + notificationData.toString());

                String title = "";
                String message = "";
                try {
                    title = notificationData.get("title").toString();
                    message = notificationData.get("body").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Context context = activity.getApplicationContext();
                Intent intent = new Intent(context, MainActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity instance is brought to
                // the top and receives the intent instead of a new instance being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle bundle = new Bundle();
                // getString turns number and boolean values into their text.
                for (int i = 0; i < notificationData.names().length(); i++) {
                    try {
                        String fieldName = notificationData.names().getString(i);
                        bundle.putString(fieldName, notificationData.getString(fieldName));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                intent.putExtras(bundle);

                // We use a new id for each incoming notification.
                String uniqueID = UUID.randomUUID().toString();
                // Derive a random number from the UUID to use as the notification id.
                BigInteger bigInteger = new BigInteger(uniqueID.replace("-", ""), 16);
                // The UUID's 32 hex digits form a 128-bit number, and intValue keeps only its low
                // 32 bits before the sign is dropped.
                int notificationId = Math.abs(bigInteger.intValue());

                // The notification id is also the request code, so each notification keeps its
                // own PendingIntent and opens with its own extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);


                NotificationCompat.Builder builder = new NotificationCompat.Builder(activity)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                builder.setContentIntent(pendingIntent);

                // The getColor overload that takes a Theme exists from API 23, so older devices
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.setColor(activity.getResources().getColor(R.color.colorNotification, activity.getApplication().getTheme()));
                } else {
                    builder.setColor(activity.getResources().getColor(R.color.colorNotification));
                }

                Notification notification = builder.build();

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity.getApplicationContext());
                // The random id is also the notify id, so each message shows as a separate
                // notification instead of replacing the previous one.
                notificationManager.notify(notificationId, notification);
            }
        });
    }

    /**
     * Registered only between onStart and onStop. Messages received here are passed with clicked
     * false because they were not opened from the notification shade.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(DEBUG_TAG, "onReceive");
            if (Objects.equals(intent.getAction(), "MyOnMessageReceivedIntent")) {
                Map<String, String> notificationData = getNotificationData(intent);
                supWebViewManager.passNotificationDataToClient(notificationData, false);
            }
        }
    };

}
