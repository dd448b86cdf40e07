/*
 * Wraps the AppsFlyer SDK for one activity. The constructor stores its collaborators and the dev
 * key. initialize builds the SDK instance with the conversion listener. start, stop and every
 * logEvent overload act only after initialize; before it they log a line and return. The helper
 * methods build parameter maps for registration, purchase, tutorial and push-notification events
 * and send them through logEvent, and purchase logging also keeps a running purchase count in user
 * preferences to fire milestone events.
 */
package com.welmevel.sup.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SupAppsFlyer {
	/**
	 * Static because createAppsFlyerLib is static, and each construction overwrites it, so
	 * initialize uses the key read by the most recently built instance.
	 */
	private static String AF_DEV_KEY;

	private static final String DEBUG_TAG = SupAppsFlyer.class.getName();

	private final Activity activity;
	private final SupUserPreferences supUserPreferences;
	private final String appsflyerOnelinkCustomDomain;
	private final SupLogger logger;
	private final SupUtils utils;

	private AppsFlyerLib appsFlyerLib = null;
	/**
	 * Static, so it is shared by all instances and readable from outside. It stays null until the
	 * first conversion-success callback and is replaced wholesale, not merged, on each later
	 * callback.
	 */
	public static Map<String, String> conversionData;

	/**
	 * The SDK calls this listener with attribution results; only a conversion success changes
	 * state, and the other callbacks just log.
	 */
	AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
		@Override
		public void onConversionDataSuccess(Map<String, Object> map) {
			conversionData = new HashMap<>();
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				// Only String values are copied, so entries of any other type from the SDK are
				// dropped.
				if (entry.getValue() instanceof String) {
					conversionData.put(entry.getKey(), entry.getValue().toString());
				}
			}

			utils.printMap(conversionData, DEBUG_TAG + " onConversionDataSuccess");
		}

		@Override
		public void onConversionDataFail(String s) {
			logger.i(SupAppsFlyer.DEBUG_TAG, "onConversionDataFail: " + s);
		}

		@Override
		public void onAppOpenAttribution(Map<String, String> map) {
			utils.printMap(map, SupAppsFlyer.DEBUG_TAG + " onAppOpenAttribution");
		}

		@Override
		public void onAttributionFailure(String s) {
			logger.i(SupAppsFlyer.DEBUG_TAG, "onAttributionFailure: " + s);
		}
	};

	SupAppsFlyer(Activity activity, SupUserPreferences supUserPreferences, String appsflyerOnelinkCustomDomain, SupLogger logger, SupUtils utils, SupResourceProvider supResourceProvider) {
		this.activity = activity;
		this.supUserPreferences = supUserPreferences;
		this.appsflyerOnelinkCustomDomain = appsflyerOnelinkCustomDomain;
		this.logger = logger;
		this.utils = utils;
		AF_DEV_KEY = supResourceProvider.getAppsflyerDevKey();

	}

	public void initialize() {
		logger.i(DEBUG_TAG, "AppsFlyer initialize");
		// Must run before start, stop or any logEvent; until then appsFlyerLib is null and those
		// calls do nothing beyond a log line.
		appsFlyerLib = createAppsFlyerLib(activity.getApplication(), conversionDataListener, appsflyerOnelinkCustomDomain);
	}

	public void start() {
		logger.i(DEBUG_TAG, "AppsFlyer start");
		if (appsFlyerLib == null) {
			logger.i(DEBUG_TAG, "AppsFlyer not initialized yet");
			return;
		}
		appsFlyerLib.start(activity);
	}

	public void stop() {
		logger.i(DEBUG_TAG, "AppsFlyer stop");
		if (appsFlyerLib == null) {
			logger.i(DEBUG_TAG, "AppsFlyer not initialized yet");
			return;
		}
		appsFlyerLib.stop(true, activity);
	}

	private static AppsFlyerLib createAppsFlyerLib(Application application, AppsFlyerConversionListener conversionDataListener, String appsflyerOnelinkCustomDomain) {
		AppsFlyerLib appsflyer = AppsFlyerLib.getInstance();

		// The custom OneLink domain is set only when non-empty, and always before init.
		if (!Strings.isNullOrEmpty(appsflyerOnelinkCustomDomain)) {
			appsflyer.setOneLinkCustomDomain(appsflyerOnelinkCustomDomain);
		}

		appsflyer.init(AF_DEV_KEY, conversionDataListener, application.getApplicationContext());
		return appsflyer;
	}

	public void logEvent(String eventName) {
		if (appsFlyerLib == null) {
			logger.i(DEBUG_TAG, "AppsFlyer not initialized yet");
			return;
		}
		Map<String, Object> eventValues = new HashMap<>();
		appsFlyerLib.logEvent(activity.getApplicationContext(), eventName, eventValues);
	}

	public void logEvent(final String eventName, final Map<String, Object> eventValues) {
		if (appsFlyerLib == null) {
			logger.i(DEBUG_TAG, "AppsFlyer not initialized yet");
			return;
		}
		appsFlyerLib.logEvent(activity.getApplicationContext(), eventName, eventValues);
	}

	public void logEvent(String eventName, Bundle eventValues) {
		if (appsFlyerLib == null) {
			logger.i(DEBUG_TAG, "AppsFlyer not initialized yet");
			return;
		}
		// Each Bundle key is copied into a plain map because the SDK call takes Map<String,
		// Object>; eventValues must not be null.
		Set<String> keySet = eventValues.keySet();
		Map<String, Object> values = new HashMap<>();

		for (String key : keySet) {
			values.put(key, eventValues.get(key));
		}

		appsFlyerLib.logEvent(activity.getApplicationContext(), eventName, values);
	}

	public void logRegistration(String userType) {
		Map<String, Object> eventValues = new HashMap<>();
		// A null userType sends the registration event without a method parameter rather than with
		// a null value.
		if (userType != null) {
			eventValues.put("af_registration_method", userType);
		}
		this.logEvent(AFInAppEventType.COMPLETE_REGISTRATION, eventValues);
	}

	public void logRegistrationStep(String regType, String step) {
		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put("reg_step", step);
		eventValues.put("reg_method", regType);

		logEvent("bl_reg_step", eventValues);
	}

	public void logPurchase(float revenue, String currencyCode, String productId) {
		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put(AFInAppEventParameterName.REVENUE, revenue);
		eventValues.put(AFInAppEventParameterName.CURRENCY, currencyCode);
		eventValues.put(AFInAppEventParameterName.CONTENT_ID, productId);
		// The milestone event for the purchase count is logged before the purchase event itself.
		logPurchaseCount(productId, revenue);
		logEvent(AFInAppEventType.PURCHASE, eventValues);
	}

	private void logPurchaseCount(String productId, float revenue) {
		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put(AFInAppEventParameterName.CONTENT_ID, productId);
		eventValues.put(AFInAppEventParameterName.PRICE, revenue);
		// Example: a stored count of 2 becomes 3, fires bl_third_purchase, and 3 is saved; new
		// counts of 2, 4 to 9 and above 10 fire nothing. The count is saved even when the SDK is
		// not initialized and the event is dropped.
		int purchaseCount = supUserPreferences.getPurchaseCount();
		purchaseCount++;
		switch (purchaseCount) {
			case 1:
				logEvent("bl_first_purchase", eventValues);
				break;
			case 3:
				logEvent("bl_third_purchase", eventValues);
				break;
			case 10:
				logEvent("bl_tenth_purchase", eventValues);
				break;
			default:
				break;
		}
		supUserPreferences.setPurchaseCount(purchaseCount);
	}

	public void logTutorialEvent(final String tutorialId) {
		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put(AFInAppEventParameterName.TUTORIAL_ID, tutorialId);
		logEvent(AFInAppEventType.TUTORIAL_COMPLETION, eventValues);
	}

	public void logPNOpening(String eventValue) {
		Map<String, Object> eventValues = new HashMap<>();
		// A null type becomes an empty string, so the key is always present.
		eventValues.put("type", eventValue != null ? eventValue : "");
		logEvent("af_opened_from_push_notification", eventValues);
	}

}
