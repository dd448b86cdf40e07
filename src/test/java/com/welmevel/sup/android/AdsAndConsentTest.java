/*
 * Robolectric tests that launch MainActivity with FakePage as a shadow and drive the web client by
 * queuing page actions. Each test then checks two things: what reached the IronSource, Tapjoy and
 * Didomi SDKs, and what the app sent back to the page as calls or local-storage writes. A @Before
 * method clears SDK and Crashlytics state so that each test starts empty. Small helpers turn
 * recorded page calls, executed scripts and recorded exceptions into the values the assertions
 * compare. Tests that wait on asynchronous answers use FakePage.until with a condition on the page
 * calls seen so far.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;

import io.didomi.sdk.Didomi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FakePage is installed as a Robolectric shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class AdsAndConsentTest {

    /**
     * Runs before each test so that listeners, consent, counts and recorded exceptions from one
     * test cannot affect the next.
     */
    @Before
    public void resetStandIns() {
        IronSource.reset();
        Tapjoy.reset();
        Didomi.reset();
        FirebaseCrashlytics.reset();
    }

    /**
     * Brings the activity to the point where the page has reported ready, which most tests need
     * before they queue actions.
     */
    private static MainActivity start() {
        MainActivity activity = FakePage.launch().get();
        FakePage.clientReady(activity);
        return activity;
    }

    private static List<String> calls(String method) {
        return FakePage.calls(method);
    }

    private static String last(String method) {
        List<String> calls = calls(method);
        // Returns null when the method was never called, so an assertEquals against a string fails
        // cleanly instead of throwing an index error.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /**
     * Counts every recorded exception whose message contains the text, including repeats.
     * String.valueOf turns a null message into the text null, so contains never throws.
     */
    private static int recorded(String message) {
        int count = 0;
        for (Throwable t : FirebaseCrashlytics.getRecordedExceptions()) {
            if (String.valueOf(t.getMessage()).contains(message)) {
                count++;
            }
        }
        return count;
    }

    /** The last value the app wrote to the page's local storage under that key. */
    private static String storageItem(String key) {
        // Matches localStorage.setItem with the JSON-quoted key followed by a double-quoted value
        // that may contain backslash escapes. For key udid and a script
        // localStorage.setItem("udid", "x"), group 1 is x.
        Pattern pattern = Pattern.compile("localStorage\\.setItem\\(" + Pattern.quote(JSONObject.quote(key))
                + ", \"((?:[^\"\\\\]|\\\\.)*)\"\\)");
        String value = null;
        // Scripts are scanned in order and each match overwrites value, so the last write wins.
        // Null means the key was never written.
        for (String script : FakePage.scripts()) {
            Matcher matcher = pattern.matcher(script);
            while (matcher.find()) {
                // Only escaped double quotes are turned back into plain quotes; any other escape
                // stays as written.
                value = matcher.group(1).replace("\\\"", "\"");
            }
        }
        return value;
    }

    @Test
    public void rewardedVideoInitShowAndCallbacksReachThePage() throws Exception {
        start();
        // Set before the init, so the availability change reported during initialisation is true.
        IronSource.setRewardedVideoAvailable(true);

        FakePage.queueAction("initIronSrc", "{\"userID\":\"u1\"}");
        // Waits for the second availability call; the last one is checked to be true below.
        FakePage.until(() -> calls("adManager.onRewardedVideoAvailabilityChanged").size() == 2);
        // The action carried no app key, so this value comes from the app's own configuration.
        assertEquals("welmevel-ironsource", IronSource.getAppKey());
        assertEquals("u1", IronSource.getUserId());
        assertEquals("0", IronSource.getMetaData("Pangle_COPPA"));
        assertEquals(Collections.singleton(IronSource.AD_UNIT.REWARDED_VIDEO), IronSource.getInitAdUnits());
        assertEquals(1, IronSource.getImpressionDataListeners().size());
        assertEquals(Boolean.FALSE, IronSource.getConsent()); // Didomi is ready with nothing enabled
        assertEquals("true", last("adManager.onRewardedVideoAvailabilityChanged"));

        // An impression reported to the SDK's listener should end up in local storage as JSON
        // under lastOpenedAdImpressionData.
        IronSource.getImpressionDataListeners().get(0)
                .onImpressionSuccess(new ImpressionData(new JSONObject().put("adNetwork", "net")));
        // Lets queued work finish before the executed scripts are read.
        FakePage.idle();
        assertEquals("{\"adNetwork\":\"net\"}", storageItem("lastOpenedAdImpressionData"));

        FakePage.queueAction("showRewardedVideo", "{\"placementName\":\"p1\"}");
        // Showing a video drops availability to false, and that last call is taken as the sign the
        // show was handled.
        FakePage.until(() -> "false".equals(last("adManager.onRewardedVideoAvailabilityChanged")));
        assertEquals(Collections.singletonList("p1"), IronSource.getShowRequests());
        assertEquals(1, calls("adManager.onRewardedVideoAdOpened").size());
        assertEquals(1, calls("adManager.onRewardedVideoAdStarted").size());

        LevelPlayRewardedVideoListener listener = IronSource.getRewardedVideoListener();
        AdInfo adInfo = new AdInfo("rewardedVideo");
        // Rewarded and clicked both carry the Placement, serialised with its m-prefixed field
        // names as in placementJson below.
        listener.onAdRewarded(new Placement("p1", "gold", 5), adInfo);
        listener.onAdClicked(new Placement("p1", "gold", 5), adInfo);
        listener.onAdClosed(adInfo);
        FakePage.idle();
        String placementJson = "{\"mPlacementName\":\"p1\",\"mRewardName\":\"gold\",\"mRewardAmount\":5}";
        assertEquals(Collections.singletonList(placementJson), calls("adManager.onRewardedVideoAdRewarded"));
        assertEquals(Collections.singletonList(placementJson), calls("adManager.onRewardedVideoAdClicked"));
        // A single onAdClosed produces both an ended call and a closed call to the page.
        assertEquals(1, calls("adManager.onRewardedVideoAdEnded").size());
        assertEquals(1, calls("adManager.onRewardedVideoAdClosed").size());
    }

    @Test
    public void unsupportedTypeAndEmptyAppKeyInitialiseNothing() {
        MainActivity activity = start();

        // banner is not a supported type, so this init records one exception and starts nothing.
        FakePage.queueAction("initIronSrcWithSupportedTypes",
                "{\"userID\":\"u1\",\"appKey\":\"k1\",\"supportedTypes\":[\"rewardedVideo\",\"banner\"]}");
        // An empty app key is also refused, so no user ID or listener is set.
        FakePage.queueAction("initIronSrcWithAppKey", "{\"userID\":\"u1\",\"appKey\":\"\"}");
        FakePage.queueAction("isRewardedVideoAvailable", "{}");
        FakePage.until(() -> !calls("adManager.onRewardedVideoAvailabilityChanged").isEmpty());
        assertEquals(1, recorded("ad type banner is not available"));
        assertFalse(IronSource.isInitialized());
        assertNull(IronSource.getRewardedVideoListener());
        assertNull(IronSource.getUserId());

        // After the failed inits, a fresh page load writes hasRewardedAdSupport as false, whereas
        // a plain launch writes true.
        FakePage.pageLoads(FakePage.mainWebView(activity));
        assertEquals("false", storageItem("hasRewardedAdSupport"));

        // After a new ready call, a non-empty key and user ID do start the SDK, with exactly those
        // values.
        FakePage.clientReady(activity);
        FakePage.queueAction("initIronSrcWithAppKey", "{\"userID\":\"u2\",\"appKey\":\"k2\"}");
        FakePage.until(IronSource::isInitialized);
        assertEquals("k2", IronSource.getAppKey());
        assertEquals("u2", IronSource.getUserId());
    }

    @Test
    public void placementInfoAndCapsAnswerInTheOrderAsked() {
        start();
        // Only b has a placement and only a is capped, so each list mixes a known entry and a
        // default one.
        IronSource.setRewardedVideoPlacement(new Placement("b", "gems", 3));
        IronSource.setRewardedVideoPlacementCapped("a", true);

        FakePage.queueAction("getRewardedVideoPlacementInfo", "{\"placementNames\":[\"b\",\"a\"]}");
        FakePage.queueAction("areRewardedVideoPlacementsCapped", "{\"placementNames\":[\"a\",\"b\"]}");
        FakePage.until(() -> !calls("adManager.onRewardedVideoPlacementCappedInfoReceived").isEmpty());

        // Answers follow the order asked. a has no placement, so it comes back with an empty
        // reward name and an amount of 0.
        assertEquals("[{\"mPlacementName\":\"b\",\"mRewardName\":\"gems\",\"mRewardAmount\":3},"
                        + "{\"mPlacementName\":\"a\",\"mRewardName\":\"\",\"mRewardAmount\":0}]",
                last("adManager.onRewardedVideoPlacementInfoReceived"));
        // Capped info also keeps the order asked: a first and capped, then b not capped.
        assertEquals("[{\"capped\":true,\"placementName\":\"a\"},{\"capped\":false,\"placementName\":\"b\"}]",
                last("adManager.onRewardedVideoPlacementCappedInfoReceived"));
    }

    @Test
    public void tapjoyOfferwallConnectsRequestsShowsAndRequestsAgain() {
        start();
        // Content for ow is ready before init, so one of the two availability calls awaited below
        // must be true.
        Tapjoy.setContentAvailable("ow", true);

        FakePage.queueAction("initTapjoy", "{\"userID\":\"u1\",\"sdkKey\":\"tk\",\"offerwallPlacementName\":\"ow\"}");
        // initTapjoy's own answer and the content becoming ready, in either order.
        FakePage.until(() -> calls("onOfferwallAvailable").size() == 2 && calls("onOfferwallAvailable").contains("true"));
        assertEquals("tk", Tapjoy.getSdkKey());
        assertEquals("u1", Tapjoy.getUserId());
        // Init creates exactly one placement, for the name given in the action.
        assertEquals(1, Tapjoy.getPlacements().size());
        assertEquals("ow", Tapjoy.getLastPlacement().getName());

        FakePage.queueAction("isOfferwallAvailable", "{}");
        FakePage.until(() -> calls("onOfferwallAvailable").size() == 3);
        assertEquals("true", last("onOfferwallAvailable"));

        FakePage.queueAction("showOfferwall", "{\"placementName\":\"ow\"}");
        FakePage.until(() -> !calls("onOfferwallOpened").isEmpty());

        // Dismissing the content closes the offerwall and reports it unavailable as the fourth
        // availability call. It also creates a second placement, which is requested again.
        Tapjoy.getPlacements().get(0).dismissContent();
        FakePage.idle();
        assertEquals(1, calls("onOfferwallClosed").size());
        assertEquals("false", calls("onOfferwallAvailable").get(3));
        assertEquals(2, Tapjoy.getPlacements().size());
        assertTrue(Tapjoy.getLastPlacement().isRequested());
    }

    @Test
    public void offerwallBeforeTapjoyAndEmptySdkKeyAreRecorded() {
        start();

        // Both actions come before initTapjoy, so each records "Tapjoy is not initialized", two in
        // all, and availability answers false.
        FakePage.queueAction("showOfferwall", "{\"placementName\":\"ow\"}");
        FakePage.queueAction("isOfferwallAvailable", "{}");
        FakePage.until(() -> !calls("onOfferwallAvailable").isEmpty());
        assertEquals("false", last("onOfferwallAvailable"));
        assertEquals(2, recorded("Tapjoy is not initialized"));

        // An empty SDK key is recorded and Tapjoy is never connected, yet the page still gets an
        // availability answer, false.
        FakePage.queueAction("initTapjoy", "{\"userID\":\"u1\",\"sdkKey\":\"\",\"offerwallPlacementName\":\"ow\"}");
        FakePage.until(() -> calls("onOfferwallAvailable").size() == 2);
        assertEquals(1, recorded("TapJoy sdkKey is null or empty"));
        assertEquals(0, Tapjoy.getConnectCount());
        assertEquals("false", last("onOfferwallAvailable"));
    }

    @Test
    public void ironSourceOfferwallCallbacksReachThePage() {
        start();

        FakePage.queueAction("initIronSrcWithSupportedTypes",
                "{\"userID\":\"u1\",\"appKey\":\"k1\",\"supportedTypes\":[\"rewardedVideo\",\"offerwall\"]}");
        // Including offerwall in the types makes the app report offerwall availability once init
        // is done.
        FakePage.until(() -> !calls("onOfferwallAvailable").isEmpty());
        assertEquals("k1", IronSource.getAppKey());
        assertEquals("u1", IronSource.getUserId());

        OfferwallListener listener = IronSource.getOfferwallListener();
        // The listener is called directly, and after idle each callback should reach the page
        // exactly once.
        listener.onOfferwallAvailable(true);
        listener.onOfferwallOpened();
        // The app answers true to the SDK when credits are reported.
        assertTrue(listener.onOfferwallAdCredited(5, 20, false));
        listener.onOfferwallShowFailed(new IronSourceError(7, "x"));
        listener.onOfferwallClosed();
        FakePage.idle();
        assertEquals("true", last("onOfferwallAvailable"));
        assertEquals(1, calls("onOfferwallOpened").size());
        assertEquals("{\"credits\":5,\"totalCredits\":20,\"totalCreditsFlag\":false}", last("onOfferwallAdCredited"));
        assertEquals("{\"mErrorCode\":7,\"mErrorMsg\":\"x\"}", last("onOfferwallShowFailed"));
        assertEquals(1, calls("onOfferwallClosed").size());
    }

    @Test
    public void personalizedAdsConsentGoesToIronSourceAndTapjoyOnceSetUp() {
        start();

        // Before Tapjoy is initialised, only IronSource receives the consent, and Tapjoy's user
        // consent stays null.
        FakePage.queueAction("setPersonalizedAdsConsent", "{\"hasPersonalizedAds\":true}");
        FakePage.until(() -> IronSource.getConsent() != null);
        assertEquals(Boolean.TRUE, IronSource.getConsent());
        assertNull(Tapjoy.getPrivacyPolicy().getUserConsent());

        FakePage.queueAction("initTapjoy", "{\"userID\":\"u1\",\"sdkKey\":\"tk\",\"offerwallPlacementName\":\"ow\"}");
        // After initTapjoy, sending the same consent reaches Tapjoy as TJStatus.TRUE, and
        // IronSource keeps TRUE.
        FakePage.queueAction("setPersonalizedAdsConsent", "{\"hasPersonalizedAds\":true}");
        FakePage.until(() -> Tapjoy.getPrivacyPolicy().getUserConsent() == TJStatus.TRUE);
        assertEquals(Boolean.TRUE, IronSource.getConsent());
    }

    @Test
    public void didomiStoredAndChangedChoicesReachThePageAndTheAds() {
        // These choices are stored before launch, with the select_personalized_ads purpose
        // enabled, so IronSource consent is true right after start and the page gets one update.
        Didomi.getInstance().setUserChoice(Collections.singleton("select_personalized_ads"),
                Collections.singleton("v1"));
        MainActivity activity = start();
        assertEquals("welmevel-didomi", Didomi.getInstance().getInitializeParameters().apiKey);
        assertEquals("welmevel-notice", Didomi.getInstance().getInitializeParameters().noticeId);
        assertEquals(Boolean.TRUE, IronSource.getConsent());
        assertEquals(1, calls("onDidomiConsentUpdate").size());

        // A new choice without that purpose turns IronSource consent false, sends a second update
        // to the page, and rewrites nativeDidomiConsentData.
        Didomi.getInstance().setUserChoice(Collections.singleton("cookies"), Collections.singleton("v2"));
        FakePage.idle();
        assertEquals(Boolean.FALSE, IronSource.getConsent());
        assertEquals(2, calls("onDidomiConsentUpdate").size());
        assertEquals("{\"enabledVendorConsentIds\":[\"v2\"],\"enabledPurposeIds\":[\"cookies\"]}",
                storageItem("nativeDidomiConsentData"));

        FakePage.queueAction("openDidomiPreferences", "{}");
        // The preferences screen must be opened once, for this activity.
        FakePage.until(() -> Didomi.getInstance().getShowPreferencesCount() == 1);
        assertEquals(activity, Didomi.getInstance().getPreferencesActivity());
    }

    @Test
    public void pageStartTellsThePageWhatTheAppSupports() {
        // No clientReady here: a page load alone writes the support flags to local storage.
        MainActivity activity = FakePage.launch().get();
        FakePage.pageLoads(FakePage.mainWebView(activity));

        String[] supported = {"hasRewardedAdSupport", "canSetPersonalizedAdsConsent",
                "hasRewardedAdAvailabilityChangeSupport", "hasRewardedOfferwallSupport", "hasTapjoyOfferwallSupport",
                "hasDidomiSupport", "hasNativeSoundSupport", "supportsInAppReview", "hasSimpleShare",
                "hasNativeActionQueueSupport", "hasDynamicIronSourceAppKeySupport",
                "hasIronSourceSelectiveAdTypeInitialization", "hasNativeUserSupportSystem"};
        for (String key : supported) {
            assertEquals(key, "true", storageItem(key));
        }
        assertEquals("false", storageItem("hasGoogleInAppPromo"));
        assertEquals("false", storageItem("hasNativeKeyboardHandling"));
        // The udid written to the page must equal the provider's getUDID, which reads the unique
        // ID from preferences.
        assertEquals(activity.appContext.getResourceProvider().getUDID(), storageItem("udid"));
    }
}
