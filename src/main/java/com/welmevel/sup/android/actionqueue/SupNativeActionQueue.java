/*
 * Pulls actions that the JavaScript client has queued and runs each one against native code. A
 * repeating timer calls pollQueuedActions, which, once the client reports ready, asks the JS side
 * for its queue and hands the reply string to onQueuedActionsReceived. Gson parses that reply into
 * QueuedAction records, and each record is submitted to a single-thread executor. There its
 * jsonData is parsed into a JsonObject, and getActionExecutable maps its name to a handler that
 * reads the fields and calls SupAndroidInterface. The lifecycle methods start and stop the timer,
 * while cleanup also shuts the executor for good.
 */
package com.welmevel.sup.android.actionqueue;

import com.welmevel.sup.android.SupAndroidInterface;
import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupMainActivity;
import com.welmevel.sup.android.SupUtils;
import com.welmevel.sup.android.util.RepeatingTaskTimer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SupNativeActionQueue {
    private static final String DEBUG_TAG = SupNativeActionQueue.class.getName();
    private final Gson gson = new Gson();
    /**
     * One worker thread, so queued actions run in the order they were submitted and never overlap
     * with each other, and handler work stays off the thread that delivers the JS reply.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Drives polling: started in the constructor and in onStart and onResume, stopped in onPause,
     * onStop and cleanup.
     */
    private final RepeatingTaskTimer timer;

    private final SupMainActivity activity;
    private final SupAndroidInterface androidInterface;
    private final SupJavascriptInterface jsInterface;
    private final SupUtils utils;

    public SupNativeActionQueue(
            final SupMainActivity activity,
            final SupAndroidInterface androidInterface,
            final SupJavascriptInterface jsInterface,
            final SupUtils utils
    ) {
        this.activity = activity;
        this.androidInterface = androidInterface;
        this.jsInterface = jsInterface;
        this.utils = utils;
        // The timer is given pollQueuedActions and the value 66 and is started at once, so polling
        // runs from construction onward without waiting for a lifecycle callback.
        timer = new RepeatingTaskTimer(this::pollQueuedActions, 66);
        timer.start();
    }

    private void pollQueuedActions() {
        // Until the client reports ready, each tick does nothing instead of calling into a page
        // that cannot answer.
        if (jsInterface.getIsClientReady()) {
            // Asks the JS side for its pending actions; the reply string is passed to
            // onQueuedActionsReceived through the method reference.
            jsInterface.callJSMethod(
                    "getQueuedActions",
                    null,
                    true,
                    this::onQueuedActionsReceived
            );
        }
    }

    private void onQueuedActionsReceived(final String actions) {
        // After cleanup the executor is shut and submit would throw RejectedExecutionException, so
        // replies that arrive late are dropped here instead.
        if (executorService.isTerminated() || executorService.isShutdown()) {
            return;
        }
        final QueuedAction[] queuedActions;
        // The reply must be a JSON array of objects with name and jsonData, where jsonData is
        // itself a string of JSON. Malformed input makes Gson throw a RuntimeException, which is
        // recorded, and the whole batch is discarded.
        try {
            queuedActions = this.gson.fromJson(actions, QueuedAction[].class);
        } catch (RuntimeException e) {
            activity.recordException(e);
            return;
        }
        // Gson returns null for a null or empty reply, which is handled as nothing queued.
        if (queuedActions == null) {
            return;
        }
        // Example: a reply with one entry whose name is soundPlay and whose jsonData is the text
        // {"soundFile":"a.mp3"} yields one task. That task parses the text into an object, gets
        // the soundPlay handler and calls androidInterface.soundPlay("a.mp3").
        for (final QueuedAction action : queuedActions) {
            executorService.submit(() -> {
                // Each action has its own try block. One failure, such as jsonData that is not an
                // object, an unknown name or a missing key in a handler, is recorded and the
                // remaining actions still run.
                try {
                    final JsonObject jsonObject = JsonParser.parseString(action.jsonData)
                            .getAsJsonObject();
                    getActionExecutable(action).run(jsonObject);
                } catch (RuntimeException e) {
                    activity.recordException(e);
                }
            });
        }
    }

    /**
     * Maps an action name, matched exactly and case-sensitively, to a handler; the submitting task
     * then runs it with the parsed jsonData. A null name makes the switch throw
     * NullPointerException, which that task also records.
     */
    public QueuedActionExecutable getActionExecutable(QueuedAction action) {
        switch (action.name) {
            case "shareSimpleMessage":
                return this::shareSimpleMessage;
            case "logNewRegistration":
                return this::logNewRegistration;
            case "logEvent":
                return this::logEvent;
            case "logTutorialEvent":
                return this::logTutorialEvent;
            case "logShopOpen":
                return this::logShopOpen;
            case "beforeLoadAnotherGame":
                return this::beforeLoadAnotherGame;
            case "openExternalURL":
                return this::openExternalURL;
            case "openAppReview":
                return this::openAppReview;
            case "initIronSrc":
                return this::initIronSrc;
            case "initIronSrcWithAppKey":
                return this::initIronSrcWithAppKey;
            case "initIronSrcWithSupportedTypes":
                return this::initIronSrcWithSupportedTypes;
            case "initTapjoy":
                return this::initTapjoy;
            case "setPersonalizedAdsConsent":
                return this::setPersonalizedAdsConsent;
            case "isRewardedVideoAvailable":
                return this::isRewardedVideoAvailable;
            case "isOfferwallAvailable":
                return this::isOfferwallAvailable;
            case "showRewardedVideo":
                return this::showRewardedVideo;
            case "showOfferwall":
                return this::showOfferwall;
            case "getRewardedVideoPlacementInfo":
                return this::getRewardedVideoPlacementInfo;
            case "areRewardedVideoPlacementsCapped":
                return this::areRewardedVideoPlacementsCapped;
            case "soundRegister":
                return this::soundRegister;
            case "soundPlay":
                return this::soundPlay;
            case "soundPause":
                return this::soundPause;
            case "soundStop":
                return this::soundStop;
            case "soundVolume":
                return this::soundVolume;
            case "soundFade":
                return this::soundFade;
            case "openFAQ":
                return this::openFAQ;
            case "openLiveSupportChat":
                return this::openLiveSupportChat;
            case "showInAppPromo":
                return this::showInAppPromo;
            case "askNotificationPermission":
                return this::askNotificationPermission;
            case "openSystemPnSettings":
                return this::openSystemPnSettings;
            case "getPnStatus":
                return this::getPnStatus;
            case "getNativeOffers":
                return this::getNativeOffers;
            case "onCheckout":
                return this::onCheckout;
            case "onNativePaymentValidated":
                return this::onNativePaymentValidated;
            case "openDidomiPreferences":
                return this::openDidomiPreferences;

            default:
                // Unknown names throw instead of being skipped, so the recorded exception carries
                // the name and the raw data.
                throw new UnsupportedOperationException("Un-supported native queue action called." +
                        " action: " + action.name + " data: " + action.jsonData);
        }
    }

    /**
     * Shape of one queue entry. Gson fills name and jsonData from the matching JSON keys, and
     * jsonData holds the arguments as JSON text that each task parses separately.
     */
    static class QueuedAction {
        private final String name;
        private final String jsonData;

        public QueuedAction(String name, String jsonData) {
            this.name = name;
            this.jsonData = jsonData;
        }
    }

    /**
     * Form that every handler takes: it receives the parsed argument object and reports failure
     * only by throwing, which the executor task records.
     */
    public interface QueuedActionExecutable {
        void run(JsonObject jsonObject);
    }

    /**
     * onStart and onResume both start the timer, and onPause and onStop both stop it, so polling
     * follows the most recent of these callbacks.
     */
    public void onStart() {
        timer.start();
    }

    public void onResume() {
        timer.start();
    }

    public void onPause() {
        timer.stop();
    }

    public void onStop() {
        timer.stop();
    }

    /**
     * Stops polling and calls shutdownNow, which interrupts a running action and drops queued
     * ones. The executor cannot be restarted, so onQueuedActionsReceived ignores every reply after
     * this.
     */
    public void cleanup() {
        timer.stop();
        executorService.shutdownNow();
    }

    /**
     * Handlers read required keys with get(...).getAsString(). A missing key makes get return null
     * and throws NullPointerException, and a JSON null throws from JsonNull; either way the
     * executor task records it.
     */
    private void getNativeOffers(JsonObject jsonObject) {
        final String countryID = jsonObject.get("countryID").getAsString();
        final String[] psProductIds = utils.jsonArrayToStringArray(
                jsonObject.getAsJsonArray("psProductIDs")
        );
        // The interface takes the product IDs first and the country second, the reverse of the
        // order they are read.
        androidInterface.getNativeOffers(psProductIds, countryID);
    }

    private void onCheckout(JsonObject jsonObject) {
        final String checkoutData = jsonObject.get("checkoutData").getAsString();
        androidInterface.onCheckout(checkoutData);
    }

    private void onNativePaymentValidated(JsonObject jsonObject) {
        final String jsonReceipt = jsonObject.get("jsonReceipt").getAsString();
        androidInterface.onNativePaymentValidated(jsonReceipt);
    }

    private void openExternalURL(JsonObject jsonObject) {
        final String url = jsonObject.get("url").getAsString();
        androidInterface.openExternalURL(url);
    }

    /**
     * The argument object is unused by actions that take no parameters, but the signature must
     * still match QueuedActionExecutable.
     */
    private void openAppReview(JsonObject jsonObject) {
        androidInterface.openAppReview();
    }

    private void logNewRegistration(JsonObject jsonObject) {
        androidInterface.logNewRegistration();
    }

    private void logEvent(JsonObject jsonObject) {
        final String method = jsonObject.get("method").getAsString();
        final String parametersJsonString = jsonObject.get("parametersJsonString").getAsString();
        androidInterface.logEvent(method, parametersJsonString);
    }

    private void logTutorialEvent(JsonObject jsonObject) {
        final String name = jsonObject.get("name").getAsString();
        androidInterface.logTutorialEvent(name);
    }

    private void logShopOpen(JsonObject jsonObject) {
        androidInterface.logShopOpen();
    }

    private void beforeLoadAnotherGame(JsonObject jsonObject) {
        final String gameID = jsonObject.get("gameID").getAsString();
        androidInterface.beforeLoadAnotherGame(gameID);
    }

    private void shareSimpleMessage(JsonObject jsonObject) {
        final String message = jsonObject.get("message").getAsString();
        androidInterface.shareSimpleMessage(message);
    }

    private void initIronSrc(JsonObject jsonObject) {
        final String userID = jsonObject.get("userID").getAsString();
        androidInterface.initIronSrc(userID);
    }

    private void initIronSrcWithAppKey(JsonObject jsonObject) {
        final String userID = jsonObject.get("userID").getAsString();
        final String appKey = jsonObject.get("appKey").getAsString();
        androidInterface.initIronSrcWithAppKey(userID, appKey);
    }

    /**
     * supportedTypes must be an array. Each element goes through getAsString, so a non-primitive
     * element throws before the interface is called and nothing is initialised.
     */
    private void initIronSrcWithSupportedTypes(JsonObject jsonObject) {
        final String userID = jsonObject.get("userID").getAsString();
        final String appKey = jsonObject.get("appKey").getAsString();
        final JsonArray jsonArray = jsonObject.getAsJsonArray("supportedTypes");

        final List<String> supportedTypes = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            supportedTypes.add(jsonArray.get(i).getAsString());
        }

        androidInterface.initIronSrcWithSupportedTypes(userID, appKey, supportedTypes);
    }

    private void initTapjoy(JsonObject jsonObject) {
        final String userID = jsonObject.get("userID").getAsString();
        final String sdkKey = jsonObject.get("sdkKey").getAsString();
        final String offerwallPlacementName = jsonObject.get("offerwallPlacementName").getAsString();
        androidInterface.initTapjoy(userID, sdkKey, offerwallPlacementName);
    }

    private void isRewardedVideoAvailable(JsonObject jsonObject) {
        androidInterface.isRewardedVideoAvailable();
    }

    private void setPersonalizedAdsConsent(JsonObject jsonObject) {
        // For a string value getAsBoolean parses the text, so only "true" in any case gives true
        // and any other string gives false.
        final boolean hasPersonalizedAds = jsonObject.get("hasPersonalizedAds").getAsBoolean();
        androidInterface.setPersonalizedAdsConsent(hasPersonalizedAds);
    }

    private void showRewardedVideo(JsonObject jsonObject) {
        final String placementName = jsonObject.get("placementName").getAsString();
        androidInterface.showRewardedVideo(placementName);
    }

    private void getRewardedVideoPlacementInfo(JsonObject jsonObject) {
        final String[] placementNames = utils.jsonArrayToStringArray(
                jsonObject.getAsJsonArray("placementNames")
        );
        androidInterface.getRewardedVideoPlacementInfo(placementNames);
    }

    private void areRewardedVideoPlacementsCapped(JsonObject jsonObject) {
        final String[] placementNames = utils.jsonArrayToStringArray(
                jsonObject.getAsJsonArray("placementNames")
        );
        // The queue name areRewardedVideoPlacementsCapped is forwarded to the interface method
        // isRewardedVideoPlacementsCapped.
        androidInterface.isRewardedVideoPlacementsCapped(placementNames);
    }

    private void soundRegister(JsonObject jsonObject) {
        final String soundFile = jsonObject.get("soundFile").getAsString();
        final boolean loop = jsonObject.get("loop").getAsBoolean();
        androidInterface.soundRegister(soundFile, loop);
    }

    private void soundPlay(JsonObject jsonObject) {
        final String soundFile = jsonObject.get("soundFile").getAsString();
        androidInterface.soundPlay(soundFile);
    }

    private void soundPause(JsonObject jsonObject) {
        final String soundFile = jsonObject.get("soundFile").getAsString();
        androidInterface.soundPause(soundFile);
    }

    private void soundStop(JsonObject jsonObject) {
        final String soundFile = jsonObject.get("soundFile").getAsString();
        androidInterface.soundStop(soundFile);
    }

    private void soundVolume(JsonObject jsonObject) {
        final String soundFile = jsonObject.get("soundFile").getAsString();
        // getAsFloat accepts numbers and numeric strings; a non-numeric string throws
        // NumberFormatException.
        final float value = jsonObject.get("value").getAsFloat();
        androidInterface.soundVolume(soundFile, value);
    }

    private void soundFade(JsonObject jsonObject) {
        final String soundFile = jsonObject.get("soundFile").getAsString();
        final float from = jsonObject.get("from").getAsFloat();
        final float to = jsonObject.get("to").getAsFloat();
        // All four keys are required, and from, to and fadeDurationSecond are passed on without
        // any range check here.
        final float fadeDurationSecond = jsonObject.get("fadeDurationSecond").getAsFloat();
        androidInterface.soundFade(soundFile, from, to, fadeDurationSecond);
    }

    private void openFAQ(JsonObject jsonObject) {
        // Unlike the other handlers' keys, chatData is optional: when it is absent nothing opens
        // and nothing is recorded.
        final JsonElement chatDataJsonElement = jsonObject.get("chatData");
        if (chatDataJsonElement != null) {
            final String chatData = chatDataJsonElement.getAsString();
            androidInterface.openFAQ(chatData);
        }
    }

    private void openLiveSupportChat(JsonObject jsonObject) {
        final JsonElement chatDataJsonElement = jsonObject.get("chatData");
        if (chatDataJsonElement != null) {
            final String chatData = chatDataJsonElement.getAsString();
            androidInterface.openLiveSupportChat(chatData);
        }
    }

    private void showInAppPromo(JsonObject jsonObject) {
        androidInterface.showInAppPromo();
    }

    private void askNotificationPermission(JsonObject jsonObject) {
        androidInterface.askNotificationPermission();
    }

    private void openSystemPnSettings(JsonObject jsonObject) {
        androidInterface.openSystemPnSettings();
    }

    private void getPnStatus(JsonObject jsonObject) {
        androidInterface.getPnStatus();
    }

    private void showOfferwall(JsonObject jsonObject) {
        final String placementName = jsonObject.get("placementName").getAsString();
        androidInterface.showOfferwall(placementName);
    }

    private void isOfferwallAvailable(JsonObject jsonObject) {
        androidInterface.isOfferwallAvailable();
    }

    private void openDidomiPreferences(JsonObject jsonObject) {
        androidInterface.openDidomiPreferences();
    }
}
