/*
 * Turns a remote-config entry into prediction analytics events. When the fetch succeeds, the JSON
 * array stored under the map key is parsed into configs. Each boolean-typed config whose named
 * remote flag is true then has its event sent through analytics. A failed fetch is only logged.
 */
package com.welmevel.sup.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupPredictionTracker {
	private static final String DEBUG_TAG = SupPredictionTracker.class.getName();
	public static final String REMOTE_PREDICTION_CONFIG_EVENT_MAP_KEY = "prediction_config_event_map";

	private final SupMainActivity activity;
	private final SupRemoteConfig remoteConfig;
	private final SupAnalytics supAnalytics;
	private final SupLogger logger;
	private final SupUtils utils;
	private final SupResourceProvider supResourceProvider;

	/**
	 * Appended to on each parse and never cleared, so it keeps configs parsed before a JSON error
	 * stopped the loop.
	 */
	private final List<RemotePredictionConfig> remotePredictionConfigs = new ArrayList<>();

	SupPredictionTracker(SupMainActivity activity, SupResourceProvider resourceProvider, SupAnalytics supAnalytics, SupLogger logger, SupUtils utils) {
		this.activity = activity;
		this.remoteConfig = resourceProvider.getRemoteConfig();
		// Method references let SupRemoteConfig's fetch completion handler call back into this
		// tracker.
		this.remoteConfig.onFetchSuccess(this::onFetchSuccess);
		this.remoteConfig.onFetchFail(this::onFetchFail);
		this.supResourceProvider = resourceProvider;
		this.supAnalytics = supAnalytics;
		this.logger = logger;
		this.utils = utils;
	}

	void onFetchSuccess() {
		logger.d(DEBUG_TAG, "Remote Config Fetch Succeeded");
		String predictionConfigEventMap = remoteConfig.getString(REMOTE_PREDICTION_CONFIG_EVENT_MAP_KEY);
		logger.d(DEBUG_TAG, "Remote Config Map: " + predictionConfigEventMap);
		// An unset key reads as an empty string; the missing setup goes to the log and
		// Crashlytics, and nothing is parsed or sent.
		if (predictionConfigEventMap.isEmpty()) {
			String message = "prediction_config_event_map config is not configured. Visit firebase console and setup 'prediction_config_event_map' config for " + utils.stringValueOf(supResourceProvider.getBuildConfig().get("APPLICATION_ID"));
			RuntimeException exception = new RuntimeException(message);
			logger.e(DEBUG_TAG, exception.getMessage(), exception);
			FirebaseCrashlytics.getInstance().recordException(exception);
			return;
		}
		parsePredictionMap(predictionConfigEventMap);
		logPredictionEvents();
	}

	void onFetchFail() {
		logger.d(DEBUG_TAG, "Remote Config Fetch Failed");
	}

	/**
	 * Expects an array of objects with string fields name, event and type, e.g.
	 * [{"name":"p","event":"e","type":"boolean"}]; a missing field or non-array input throws, and
	 * the error is passed to the activity.
	 */
	void parsePredictionMap(String map) {
		try {
			final JSONArray array = new JSONArray(map);
			for (int i = 0; i < array.length(); i++) {
				final JSONObject jsonObject = array.getJSONObject(i);
				RemotePredictionConfig config = new RemotePredictionConfig();
				config.setName(jsonObject.getString("name"));
				config.setEvent(jsonObject.getString("event"));
				config.setType(jsonObject.getString("type"));
				remotePredictionConfigs.add(config);
			}
		} catch (JSONException e) {
			activity.recordException("Remote Config Fetch | JSON parsing failed: ", e);
		}
	}

	/**
	 * With the example config, flag p true sends event e and p false sends nothing; any other type
	 * is reported and the loop continues.
	 */
	void logPredictionEvents() {
		for (RemotePredictionConfig remotePredictionConfig : remotePredictionConfigs) {
			logger.d(DEBUG_TAG, "Remote Prediction Config: " + remotePredictionConfig.toString());
			if ("boolean".equals(remotePredictionConfig.getType())) {
				boolean value = remoteConfig.getBoolean(remotePredictionConfig.getName());
				if (value) {
					String event = remotePredictionConfig.getEvent();
					logger.d(DEBUG_TAG, "Remote Prediction Event: " + event);
					supAnalytics.logPredictionEvent(event);
				}
				continue;
			}

			RuntimeException exception = new RuntimeException("Unsupported config type");
			logger.e(DEBUG_TAG, exception.getMessage(), exception);
			FirebaseCrashlytics.getInstance().recordException(exception);
		}
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	public List<RemotePredictionConfig> getRemotePredictionConfigs() {
		return remotePredictionConfigs;
	}
}
