/*
 * Checks how view intents with the app's custom scheme choose the environment and base URL, both
 * at launch and while running. It also checks how sign-in pages opened by the page go to native
 * Facebook and Google sign-in, whose results come back as an SSO URL loaded in the WebView. Tests
 * send intents through the controller or call the client's shouldOverrideUrlLoading, then read the
 * last loaded URL and the bl_reg_step events logged for AppsFlyer. request is also used by
 * ConnectivityAndRecoveryTest to build error requests.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class DeepLinkAndSignInTest {
    /**
     * The base expected after a launch link with campaign=c1; sign-in results are appended to it.
     */
    private static final String SSO = "https://www.welmevel-sso.example/index.php?source=android-app&campaign=c1";

    private MainActivity activity;

    @Before
    public void reset() {
        AppsFlyerLib.reset();
        FirebaseCrashlytics.reset();
    }

    /**
     * Builds the intent a tapped link would deliver: ACTION_VIEW on the open host with query as
     * its query.
     */
    private static Intent view(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("welmevel://open?" + query));
    }

    /**
     * Idles first, so loads posted to the main looper have happened before the URL is read.
     */
    private String loaded() {
        FakePage.idle();
        return shadowOf(FakePage.mainWebView(activity)).getLastLoadedUrl();
    }

    /** The page navigates to the URL; returns whether the app kept it out of the WebView. */
    private boolean navigate(String url) {
        WebView page = FakePage.mainWebView(activity);
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request(url));
    }

    /** A request of the page for the URL (the app reads only its URL). */
    static WebResourceRequest request(String url) {
        // Every method call on the proxy returns the parsed Uri, so only getUrl gives a meaningful
        // answer.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    private void signInReturns(String action, int resultCode, Intent data) {
        // Takes the activity the sign-in started for a result and checks its action. It then
        // delivers the given result as if the user had finished there.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        shadowOf(activity).receiveResult(started, resultCode, data);
        FakePage.idle();
    }

    /**
     * Walks every bl_reg_step event for the method and keeps the last reg_step value, or null if
     * none was logged.
     */
    private static String lastRegStep(String method) {
        return AppsFlyerLib.getInstance().getLoggedEvents().stream()
                .filter(e -> e.getName().equals("bl_reg_step") && method.equals(e.getValues().get("reg_method")))
                .map(e -> (String) e.getValues().get("reg_step")).reduce(null, (a, b) -> b);
    }

    @Test
    public void deepLinksChooseEnvironmentAndBaseUrlAtLaunchAndWhileRunning() {
        // env and taskID make the host, so alpha with T1 gives alpha-t1, and the whole link query
        // is kept after source=android-app.
        ActivityController<MainActivity> controller = FakePage.launch(view("env=alpha&taskID=T1&campaign=c1"));
        activity = controller.get();
        assertEquals("https://alpha-t1.welmevel.example/index.php?source=android-app&env=alpha&taskID=T1&campaign=c1",
                loaded());

        controller.newIntent(view("env=beta&taskID=T2"));
        assertEquals("https://beta.welmevel.example/index.php?source=android-app&env=beta&taskID=T2", loaded());
        controller.newIntent(view("env=RC"));
        assertEquals("https://rc.welmevel.example/index.php?source=android-app&env=RC", loaded());
        controller.newIntent(view("taskID=T3"));
        assertEquals("https://www.welmevel.example/index.php?source=android-app&taskID=T3", loaded());
        // A link with a path and no query loads the default base with nothing after the trailing
        // &.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("welmevel://open/events/summer")));
        assertEquals("https://www.welmevel.example/index.php?source=android-app&", loaded());
        // customBaseURL becomes the base, keeping its own query before source, while the encoded
        // value is still appended.
        controller.newIntent(view("customBaseURL=https%3A%2F%2Fwww.custom.example%2Fstart.php%3Fx%3D1"));
        assertEquals("https://www.custom.example/start.php?x=1&source=android-app"
                + "&customBaseURL=https%3A%2F%2Fwww.custom.example%2Fstart.php%3Fx%3D1", loaded());
        // %252526 in the link ends as %26 in the loaded base, so two layers of encoding are
        // removed.
        controller.newIntent(view("customBaseURL=https%3A%2F%2Fwww.custom.example%2Fstart.php%3Fx%3Da%252526b"));
        assertEquals("https://www.custom.example/start.php?x=a%26b&source=android-app"
                + "&customBaseURL=https%3A%2F%2Fwww.custom.example%2Fstart.php%3Fx%3Da%252526b", loaded());
    }

    @Test
    public void addedQueryValuesKeepTheirSeparatorsAndSignInOutsideTheAppNeedsNoTeardown() throws Exception {
        activity = FakePage.launch().get();
        // The value's &, = and + are percent-encoded, so a&b=c+d stays one parameter; a bare host
        // gets / before the query.
        assertEquals("https://h.example/?r=a%26b%3Dc%2Bd",
                activity.appContext.getUtils().addQueryParameter("https://h.example", "r", "a&b=c+d"));

        // A resource provider whose every call returns "web" is enough to build the SSO manager by
        // hand; onDestroy on a manager that never signed in must not throw.
        SupResourceProvider web = (SupResourceProvider) Proxy.newProxyInstance(SupResourceProvider.class.getClassLoader(),
                new Class<?>[]{SupResourceProvider.class}, (proxy, method, args) -> "web");
        new SupSSOManager(activity, web, activity.appContext.getSupAnalytics(), new SupEnvSettings(web),
                activity.appContext.getUtils()).onDestroy();
    }

    @Test
    public void signInPagesStartNativeSignInAndLoadTheSignInUrl() {
        activity = FakePage.launch(view("campaign=c1")).get();

        // A Facebook OAuth dialog is kept out of the WebView and logs start; the returned token is
        // sent as accessToken together with ref, titleID and scope.
        assertTrue(navigate("https://m.facebook.com/v12.0/dialog/oauth?client_id=1"));
        assertEquals("start", lastRegStep("facebook"));
        signInReturns(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));
        assertEquals(SSO + "&eID=sso&ref=facebook&titleID=12&scope=email,public_profile&accessToken=tok", loaded());
        assertEquals("success", lastRegStep("facebook"));

        // A Google accounts URL follows the same path, with the server auth code sent as code and
        // ref set to googleSignIn.
        assertTrue(navigate("https://accounts.google.com/o/oauth2/auth"));
        assertEquals("start", lastRegStep("google"));
        signInReturns(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("server_auth_code", "c0de"));
        assertEquals(SSO + "&eID=sso&ref=googleSignIn&titleID=12&code=c0de", loaded());
        assertEquals("success", lastRegStep("google"));
    }

    @Test
    public void signInCancelsAndErrorsAreLoggedAndOnlyGoogleFailureIsRecorded() {
        activity = FakePage.launch(view("campaign=c1")).get();
        String page = loaded();

        // A cancelled Facebook result logs cancel, and an OK result without a token logs error.
        navigate("https://www.facebook.com/login");
        signInReturns(LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", lastRegStep("facebook"));
        navigate("https://www.facebook.com/login");
        signInReturns(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent());
        assertEquals("error", lastRegStep("facebook"));

        navigate("https://accounts.google.com/signin");
        // Status 12501 with a cancelled result logs cancel and records nothing, while 12500 logs
        // error and records one exception.
        signInReturns(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_CANCELED,
                new Intent().putExtra("status_code", 12501));
        assertEquals("cancel", lastRegStep("google"));
        assertTrue(FirebaseCrashlytics.getRecordedExceptions().isEmpty());
        navigate("https://accounts.google.com/signin");
        signInReturns(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("status_code", 12500));
        assertEquals("error", lastRegStep("google"));
        assertEquals(1, FirebaseCrashlytics.getRecordedExceptions().size());

        // No failed sign-in loads anything, so the launch URL is still the last one loaded.
        assertEquals(page, loaded());
    }
}
