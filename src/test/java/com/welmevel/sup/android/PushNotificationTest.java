/*
 * Robolectric tests of how MainActivity handles push notifications: intents carrying a
 * google.message_id extra, whether they arrive at launch or while the activity runs, plus
 * foreground messages sent to the messaging service and the notification-permission calls on the
 * JavaScript bridge. Each test launches the activity through FakePage and brings the page to
 * readiness with pageLoads followed by onClientReady. It then checks, by name, the calls the app
 * made into the page: onNotificationClicked, onNotificationReceived and setPNAuthStatus. The URL
 * load counter in user preferences separates a reload from a delivery to the page already shown.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class PushNotificationTest {

    /**
     * Runs before each test and clears process-wide state, so one test's logged events, broadcast
     * receivers and session flag cannot leak into the next launch.
     */
    @Before
    public void setUp() throws Exception {
        // Clears the analytics events logged so far, because the first test asserts on the logged
        // event list.
        AppsFlyerLib.reset();
        // the app-wide LocalBroadcastManager outlives a test: drop receivers of earlier activities
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private, so access has to be forced. Setting the static field to null makes
        // the next LocalBroadcastManager.getInstance build a fresh manager with no receivers.
        instance.setAccessible(true);
        instance.set(null, null);
        // the previous session closed normally (else the crash recovery reopens its last game)
        RuntimeEnvironment.getApplication().getSharedPreferences("BL_PREFERENCES", Context.MODE_PRIVATE)
                .edit().putString("lastUserAction", "close").commit();
    }

    /**
     * Builds the intent a tapped notification would carry. The google.message_id extra marks it as
     * a push, and the varargs are read as alternating key and value, so push("gameID", "7") adds
     * gameID=7. Callers must pass an even count.
     */
    private static Intent push(String... keyValues) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("google.message_id", "m1");
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        return intent;
    }

    /** Lets the notification executor finish what it was given, then the main looper. */
    private static void settle(MainActivity activity) throws Exception {
        // Waits on the future of an empty task, so control returns only once that task has run.
        // The looper is drained afterwards because work from the executor may post to it.
        activity.appContext.getSupWebViewManager().executorService.submit(() -> { }).get();
        FakePage.idle();
    }

    /**
     * Last URL the main WebView was asked to load, as recorded by its Robolectric shadow. Each
     * reload overwrites it.
     */
    private static String url(MainActivity activity) {
        return shadowOf(FakePage.mainWebView(activity)).getLastLoadedUrl();
    }

    /**
     * URL load counter kept in user preferences. Tests compare it before and after an intent: one
     * more means a reload, no change means the data went to the page already shown.
     */
    private static int loads(MainActivity activity) {
        return activity.appContext.getUserPreferences().getURLLoadCount();
    }

    /**
     * pageLoads alone leaves the page not ready, as the external_url case below shows; readiness
     * comes with onClientReady. The final idle runs whatever the app posts in response, such as
     * held notification data.
     */
    private static void ready(MainActivity activity, String gameID) {
        FakePage.pageLoads(FakePage.mainWebView(activity));
        FakePage.bridge(activity).onClientReady(gameID);
        FakePage.idle();
    }

    @Test
    public void openedFromNotificationLoadsTheGameLogsTheOpeningAndDeliversTheDataOnceReady() throws Exception {
        // Cold start from a notification: the extras go into the play URL and, later, into the
        // data handed to the page.
        MainActivity activity = FakePage.launch(push("gameID", "7", "eventKey", "daily",
                "additional_url_parameters", "&x=1")).get();

        String url = url(activity);
        // gameID comes first, then the additional_url_parameters appended verbatim with their
        // leading '&', giving '...&gameID=7&x=1'.
        assertTrue(url, url.contains("/play.php?") && url.endsWith("&gameID=7&x=1"));
        List<AppsFlyerLib.LoggedEvent> events = AppsFlyerLib.getInstance().getLoggedEvents();
        // The opening is logged with the eventKey value ("daily") as the event's 'type'.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.getName().equals("af_opened_from_push_notification")
                && "daily".equals(e.getValues().get("type"))));
        // Even with the executor and looper drained, nothing is delivered before the page reports
        // ready.
        settle(activity);
        assertTrue(FakePage.calls("onNotificationClicked").isEmpty());

        ready(activity, "7");
        FakePage.until(() -> FakePage.calls("onNotificationClicked").size() == 1);
        String data = FakePage.calls("onNotificationClicked").get(0);
        // The data is a single-quoted key/value object string holding every extra, the message id
        // included.
        for (String part : Arrays.asList("'google.message_id': 'm1'", "'gameID': '7'", "'eventKey': 'daily'",
                "'additional_url_parameters': '&x=1'")) {
            assertTrue(data, data.contains(part));
        }
        // A second onClientReady for the same game must not resend: the data is delivered once.
        ready(activity, "7");
        settle(activity);
        assertEquals(1, FakePage.calls("onNotificationClicked").size());
    }

    @Test
    public void notificationClickedWhileRunningReachesTheReadyPageOrReloadsIt() throws Exception {
        // Starts without a notification, so each later intent reaches an already running activity
        // through newIntent.
        ActivityController<MainActivity> controller = FakePage.launch();
        MainActivity activity = controller.get();
        ready(activity, "7");
        // Baseline load count after the first page load; each reload below adds exactly one.
        int loads = loads(activity);

        // same game, no extra parameters: straight to the ready page
        controller.newIntent(push("gameID", "7"));
        FakePage.until(() -> FakePage.calls("onNotificationClicked").size() == 1);
        assertEquals(loads, loads(activity));

        // another game: reloaded with it, data after the reloaded page is ready
        controller.newIntent(push("gameID", "8"));
        // The reload happens, but nothing new is delivered: the count stays at one until the
        // reloaded page reports ready.
        settle(activity);
        assertEquals(loads + 1, loads(activity));
        assertTrue(url(activity), url(activity).contains("/play.php?") && url(activity).endsWith("&gameID=8"));
        assertEquals(1, FakePage.calls("onNotificationClicked").size());
        ready(activity, "8");
        FakePage.until(() -> FakePage.calls("onNotificationClicked").size() == 2);
        assertTrue(FakePage.calls("onNotificationClicked").get(1).contains("'gameID': '8'"));

        // same game with extra parameters: reloaded with them
        controller.newIntent(push("gameID", "8", "additional_url_parameters", "&y=2"));
        settle(activity);
        // Extra parameters force a reload even for the game already shown, so the count reaches
        // loads + 2.
        assertEquals(loads + 2, loads(activity));
        assertTrue(url(activity), url(activity).endsWith("&gameID=8&y=2"));
        ready(activity, "8");
        FakePage.until(() -> FakePage.calls("onNotificationClicked").size() == 3);

        // external_url while the page is not ready: no reload, data once it is ready
        FakePage.pageLoads(FakePage.mainWebView(activity));
        // The gameID 9 differs from the page's game 8, yet external_url prevents a reload.
        controller.newIntent(push("gameID", "9", "external_url", "https://x.example/"));
        settle(activity);
        assertEquals(loads + 2, loads(activity));
        assertEquals(3, FakePage.calls("onNotificationClicked").size());
        // Readiness is reported with game 8, not 9, and the held data is still delivered.
        FakePage.bridge(activity).onClientReady("8");
        FakePage.until(() -> FakePage.calls("onNotificationClicked").size() == 4);
        assertTrue(FakePage.calls("onNotificationClicked").get(3).contains("'external_url': 'https://x.example/'"));

        // no push id field and no data: neither
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("gameID", "10"));
        settle(activity);
        assertEquals(loads + 2, loads(activity));
        assertEquals(4, FakePage.calls("onNotificationClicked").size());
    }

    @Test
    public void foregroundMessageReachesThePageOnlyWhileStartedAndResumeClearsNotifications() throws Exception {
        ActivityController<MainActivity> controller = FakePage.launch();
        MainActivity activity = controller.get();
        ready(activity, "7");
        // a push message, delivered to the app's messaging service as the push service does
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName())
                .putExtra("title", "Hello");
        // The service is looked up through the package manager by the MESSAGING_EVENT action. The
        // test therefore runs whichever service the app registers rather than naming a class.
        ServiceInfo service = activity.getPackageManager().resolveService(message, 0).serviceInfo;
        Class<? extends Service> serviceClass = Class.forName(service.name).asSubclass(Service.class);

        // create then startCommand runs one delivery as the system would; each delivery gets its
        // own start id.
        Robolectric.buildService(serviceClass, message).create().startCommand(0, 1);
        FakePage.until(() -> FakePage.calls("onNotificationReceived").size() == 1);
        assertTrue(FakePage.calls("onNotificationReceived").get(0).contains("'title': 'Hello'"));

        // Once the activity is stopped, a second message must not reach the page. idle and settle
        // give any late delivery the chance to appear before the count is checked.
        controller.pause().stop();
        Robolectric.buildService(serviceClass, message).create().startCommand(0, 2);
        FakePage.idle();
        settle(activity);
        assertEquals(1, FakePage.calls("onNotificationReceived").size());

        NotificationManager notificationManager = activity.getApplicationContext().getSystemService(NotificationManager.class);
        // Posts an arbitrary notification under id 5 so that resume has something to clear.
        notificationManager.notify(5, new Notification());
        assertEquals(1, shadowOf(notificationManager).size());
        // Returning to the foreground clears the app's shown notifications, taking the count from
        // 1 to 0.
        controller.restart().resume();
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void permissionAskAndStatusReachThePageAndSettingsOpen() {
        MainActivity activity = FakePage.launch().get();
        FakePage.clientReady(activity);
        SupAndroidInterface bridge = FakePage.bridge(activity);

        // Status codes as the page receives them: "0" before any request, "1" after a denial, "2"
        // once granted.
        bridge.getPnStatus();
        FakePage.idle();
        assertEquals("0", last(FakePage.calls("setPNAuthStatus")));

        // Asking requests POST_NOTIFICATIONS from the activity and records in preferences that the
        // question was asked.
        bridge.askNotificationPermission();
        FakePage.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        assertTrue(activity.appContext.getUserPreferences().getHasPushNotificationPermissionAsked());
        // Robolectric shows no system dialog, so the test feeds the result back by calling the
        // activity directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        FakePage.idle();
        assertEquals("1", last(FakePage.calls("setPNAuthStatus")));

        // Granting on the application shadow as well makes the permission check agree with the
        // GRANTED result that follows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        FakePage.idle();
        assertEquals("2", last(FakePage.calls("setPNAuthStatus")));

        // Opens the app's own notification settings, named by its package in EXTRA_APP_PACKAGE.
        bridge.openSystemPnSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * Latest value the page received. An empty list fails the assertion instead of indexing at -1.
     */
    private static String last(List<String> values) {
        assertTrue(values.size() > 0);
        return values.get(values.size() - 1);
    }
}
