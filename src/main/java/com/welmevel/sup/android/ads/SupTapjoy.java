/*
 * Wraps the Tapjoy SDK to connect with a user id, request one offerwall placement and report its
 * state to the page through the JavaScript bridge. init must run first: it stores the placement
 * name and starts Tapjoy.connect with this object as listener. onConnectSuccess then sets the
 * activity and calls requestPlacement. Content ready, shown and dismissed events become page
 * calls, and a dismissal also requests new content. Two flags guard requestPlacement, so a request
 * only happens while connected and while no earlier request is pending.
 */
package com.welmevel.sup.android.ads;

import android.content.Context;
import android.text.TextUtils;

import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

@SuppressWarnings("unused")
public class SupTapjoy extends TJConnectListener implements TJPlacementListener {

    private static final String DEBUG_TAG = SupTapjoy.class.getName();
    private final SupMainActivity activity;
    private final SupLogger logger;
    private final SupJavascriptInterface jsInterface;
    /**
     * Null until the first requestPlacement after a successful connect; showOfferwall and
     * isOfferwallAvailable treat null as not available.
     */
    private TJPlacement placement;
    @SuppressWarnings("FieldCanBeLocal")
    private String offerwallPlacementName;
    @SuppressWarnings("FieldCanBeLocal")
    boolean isTapjoyConnected = false;
    /**
     * True from requestContent until the success or failure callback, which blocks overlapping
     * requests.
     */
    private boolean placementHasRequested = false;

    public SupTapjoy(final SupMainActivity activity, final SupLogger logger, final SupJavascriptInterface jsInterface) {
        this.activity = activity;
        this.logger = logger;
        this.jsInterface = jsInterface;
    }

    public void init(final String userId, final String sdkKey, final String placementName) {
        // The name is saved before the key check, so it is kept even when init returns early.
        offerwallPlacementName = placementName;

        if (TextUtils.isEmpty(sdkKey)) {
            // Failures here go to the activity as recorded exceptions; nothing is thrown to the
            // caller and no connect happens.
            activity.recordException(new DummyTapjoyException("TapJoy sdkKey is null or empty"));
            return;
        }

        activity.appContext.getLogger().d(DEBUG_TAG, "initTapjoy | sdkKey: " + sdkKey);

        Hashtable<String, String> connectFlags = new Hashtable<>();
        // A Hashtable rejects null values, so userId must be non-null here.
        connectFlags.put("TJC_OPTION_USER_ID", userId);

        final Context context = activity.getApplicationContext();

        if (context == null) {
            activity.recordException(new DummyTapjoyException("TapJoy context is null or empty"));
            return;
        }

        Tapjoy.connect(context, sdkKey, connectFlags, this);
    }

    /**
     * Static, so it needs no instance; it maps the flag onto TJStatus.TRUE or TJStatus.FALSE on
     * the SDK's privacy policy object.
     */
    public static void setConsent(boolean hasConsent) {
        final TJPrivacyPolicy tapjoyPrivacyPolicy = Tapjoy.getPrivacyPolicy();
        if (hasConsent) {
            tapjoyPrivacyPolicy.setUserConsent(TJStatus.TRUE);
        } else {
            tapjoyPrivacyPolicy.setUserConsent(TJStatus.FALSE);
        }
    }

    public void showOfferwall() {
        if (placement == null) {
            activity.recordException(new DummyTapjoyException("TapJoy placement is null"));
            return;
        }

        // Showing is refused unless content is ready; calling isOfferwallAvailable first avoids
        // the recorded exception.
        if (!placement.isContentReady()) {
            activity.recordException(new DummyTapjoyException("TapJoy placement content is not ready"));
            return;
        }

        logger.d(DEBUG_TAG, "TapJoy show offerwall");
        placement.showContent();
    }

    public boolean isOfferwallAvailable() {
        if (placement == null) {
            logger.d(DEBUG_TAG, "isOfferwallAvailable: TapJoy placement is null");
            return false;
        }

        final boolean placementContentReady = placement.isContentReady();

        logger.d(DEBUG_TAG, "TapJoy is offerwall available: " + placementContentReady);

        return placementContentReady;
    }

    private void requestPlacement() {
        if (!isTapjoyConnected) {
            logger.d(DEBUG_TAG, "requestPlacement: TapJoy is not connected");
            return;
        }
        if (placementHasRequested) {
            logger.d(DEBUG_TAG, "requestPlacement: TapJoy placement has already requested");
            return;
        }
        // An empty name means init was not called or got no name, so nothing is requested.
        if(TextUtils.isEmpty(offerwallPlacementName)) {
            logger.d(DEBUG_TAG, "requestPlacement: TapJoy offerwallPlacementName is null or empty");
            return;
        }

        placement = Tapjoy.getPlacement(offerwallPlacementName, this);
        placement.requestContent();
        placementHasRequested = true;
    }

    @Override
    public void onConnectFailure() {
        logger.d(DEBUG_TAG, "TapJoy connect failed");
        isTapjoyConnected = false;
    }

    @Override
    public void onConnectSuccess() {
        logger.d(DEBUG_TAG, "TapJoy connect success");
        isTapjoyConnected = true;
        Tapjoy.setActivity(activity);
        requestPlacement();
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
        // Clearing the flag on success and on failure lets a later requestPlacement, such as the
        // one after dismissal, send a new request.
        placementHasRequested = false;

        logger.d(DEBUG_TAG, "TapJoy request success");
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        placementHasRequested = false;

        logger.d(DEBUG_TAG, "TapJoy request failed");
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        logger.d(DEBUG_TAG, "TapJoy content ready: " + placement.isContentReady());
        // Sends "true" or "false" to the page depending on whether the stored placement has
        // content now.
        jsInterface.callJSMethod("onOfferwallAvailable", Boolean.toString(placement.isContentReady()));
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {
        logger.d(DEBUG_TAG, "TapJoy content show");
        jsInterface.callJSMethod("onOfferwallOpened");
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        logger.d(DEBUG_TAG, "TapJoy content dismiss");
        jsInterface.callJSMethod("onOfferwallClosed");

        logger.d(DEBUG_TAG, "TapJoy content ready: " + placement.isContentReady());
        jsInterface.callJSMethod("onOfferwallAvailable", Boolean.toString(placement.isContentReady()));

        // After reporting the current availability, fresh content is requested for the next show.
        requestPlacement();
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
        // Purchase, reward and click callbacks are only logged; nothing reaches the page.
        logger.d(DEBUG_TAG, "TapJoy purchase request");
    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
        logger.d(DEBUG_TAG, "TapJoy reward request");
    }

    @Override
    public void onClick(TJPlacement tjPlacement) {
        logger.d(DEBUG_TAG, "TapJoy click");
    }

    /**
     * Only passed to recordException; this class never throws it.
     */
    private static class DummyTapjoyException extends RuntimeException {
        public DummyTapjoyException(String message) {
            super(message);
        }
    }
}
