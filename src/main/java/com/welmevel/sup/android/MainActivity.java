/*
 * Builds the app's parts when the base activity calls initialize, and keeps the ad manager in step
 * with resume and pause. It also answers the web client's requests for store review, notification
 * permission and notification settings. Push permission state is derived from the system plus a
 * stored "already asked" flag, then sent to the page through SupJavascriptInterface. Every
 * recordException path logs through SupLogger and reports to Firebase Crashlytics.
 */
package com.welmevel.sup.android;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.welmevel.sup.android.billing.BillingService;
import com.welmevel.sup.android.billing.GoogleBillingService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The app's screen: the WebView holding the game's web client.
 */
public class MainActivity extends SupMainActivity {
    private static final String DEBUG_TAG = MainActivity.class.getName();
    /**
     * This code is only compared in onRequestPermissionsResult, to tell this request apart from
     * any other.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 12349002;

    /** Push notification states sent to the page by setPNAuthStatus. */
    static final int PN_STATUS_NOT_DETERMINED = 0;
    static final int PN_STATUS_DENIED = 1;
    static final int PN_STATUS_AUTHORIZED = 2;

    @Override
    void initialize() {
        // appContext must be assigned before anything else runs: every later line reads it, and so
        // does AppResourceProvider.getUDID.
        appContext = new AppContext(this, new AppResourceProvider(this));
        // The layout must be set before any view is looked up through the resource provider's view
        // getters.
        setContentView(R.layout.activity_main);
        appContext.getAdManager().initialize();
        // AdvertisingIdClient blocks and may not be called on the main thread, so it runs on the
        // executor. Any failure, for example when the ID service is unavailable, is only recorded,
        // and no GAID is stored.
        executorService.submit(() -> {
            try {
                appContext.getUserPreferences().setGAID(AdvertisingIdClient.getAdvertisingIdInfo(this).getId());
            } catch (Exception e) {
                recordException("advertising ID error", e);
            }
        });
        HandleDeepLink(getIntent());
        appContext.getSupWebViewManager().setupMainWebView();
        RemoveSoftNavigationBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appContext.getAdManager().onResume();
    }

    @Override
    protected void onPause() {
        appContext.getAdManager().onPause();
        // Ads are paused before super.onPause, mirroring onResume, where super runs first.
        super.onPause();
    }

    @Override
    public void onClientReady(String gameID) {
        super.onClientReady(gameID);
        appContext.getAdManager().onClientReady();
        // The token is fetched each time the client reports ready. Only success is handled, so a
        // failed fetch sends nothing to checkAndUpdateFirebaseToken.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(
                token -> appContext.getJsInterface().checkAndUpdateFirebaseToken(token));
    }

    @Override
    public BillingService createBillingService(SupJavascriptInterface supJavascriptInterface, SupLogger supLogger) {
        return new GoogleBillingService(this, supJavascriptInterface, supLogger);
    }

    @Override
    public void openAppReview() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    @Override
    public void askNotificationPermission() {
        // Below Android 13 there is no runtime notification permission. The current state is sent
        // at once, and the asked flag is left untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            sendPushNotificationState();
            return;
        }
        // The flag is set before requesting, so a later refusal reads as PN_STATUS_DENIED rather
        // than PN_STATUS_NOT_DETERMINED.
        appContext.getUserPreferences().setHasPushNotificationPermissionAsked(true);
        // The request is posted to the UI thread because this is reached from the JavaScript
        // bridge thread.
        runOnUiThread(() -> requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST_CODE));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            sendPushNotificationState();
        }
    }

    @Override
    public void sendPushNotificationState() {
        appContext.getJsInterface().setPNAuthStatus(getPushNotificationStatus());
    }

    private int getPushNotificationStatus() {
        // Authorized requires notifications to be enabled and, on 13 and later, the
        // POST_NOTIFICATIONS permission to be granted. Example: on 13 with the permission granted
        // but notifications switched off in settings, granted is false. The result then falls to
        // the asked flag: DENIED if the user was asked, NOT_DETERMINED otherwise.
        boolean granted = getSystemService(NotificationManager.class).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        if (granted) {
            return PN_STATUS_AUTHORIZED;
        }
        return appContext.getUserPreferences().getHasPushNotificationPermissionAsked()
                ? PN_STATUS_DENIED : PN_STATUS_NOT_DETERMINED;
    }

    @Override
    public void openSystemPnSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    @Override
    public void recordException(Throwable t) {
        // String.valueOf turns a null message into the text null, so the log line still has a
        // message.
        appContext.getLogger().e(DEBUG_TAG, String.valueOf(t.getMessage()), t);
        FirebaseCrashlytics.getInstance().recordException(t);
    }

    @Override
    public void recordException(String reason, Throwable t) {
        // The reason is logged to Crashlytics first, so it is included with the report for the
        // exception recorded just after.
        FirebaseCrashlytics.getInstance().log(reason);
        appContext.getLogger().e(DEBUG_TAG, reason, t);
        FirebaseCrashlytics.getInstance().recordException(t);
    }

    @Override
    public void recordErrorMessage(String errorMessage) {
        // The message is wrapped in a new Exception, whose stack trace points here, and sent
        // through the one-argument recordException.
        recordException(new Exception(errorMessage));
    }

    /**
     * Records the exception after the given delay in seconds.
     */
    @Override
    public void recordException(String reason, Throwable t, double delay) {
        // The delay is in seconds and is truncated after scaling. For example, 1.5 gives 1500 ms,
        // while 0.0004 gives 0 and runs on the next main-loop pass.
        new Handler(Looper.getMainLooper()).postDelayed(() -> recordException(reason, t), (long) (delay * 1000));
    }
}
