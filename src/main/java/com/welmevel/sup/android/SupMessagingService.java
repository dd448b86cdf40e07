package com.welmevel.sup.android;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push messages while the app runs and hands their data to SupPushNotificationManager's
 * receiver as the local broadcast "MyOnMessageReceivedIntent".
 */
public class SupMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The action must match the filter of the receiver that reads these extras.
        Intent intent = new Intent("MyOnMessageReceivedIntent");
        // Only the data payload is copied, each pair as a String extra; a notification payload's
        // title and body are not.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // A local broadcast reaches only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
