/*
 * Wraps the Firebase Remote Config singleton: the constructor applies settings and defaults and
 * starts one fetch-and-activate, and on completion runs each success or each failure callback in
 * registration order.
 */
package com.welmevel.sup.android;

import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.List;

public class SupRemoteConfig {
	private final List<Runnable> fetchSuccessCallbacks = new ArrayList<>();
	private final List<Runnable> fetchFailCallbacks = new ArrayList<>();
	private final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

	SupRemoteConfig(Activity activity, int remoteConfigRawFileRes) {
		// Fetched values stay fresh for 3600 seconds, one hour, within which fetches reuse the
		// cache.
		FirebaseRemoteConfigSettings firebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
				.setMinimumFetchIntervalInSeconds(3600L)
				.build();
		firebaseRemoteConfig.setConfigSettingsAsync(firebaseRemoteConfigSettings);
		firebaseRemoteConfig.setDefaultsAsync(remoteConfigRawFileRes);
		firebaseRemoteConfig.fetchAndActivate()
				.addOnCompleteListener(activity, task -> {
					if (task.isSuccessful())
						onFetchSuccess();
					else
						onFetchFail();
				});
	}

	public void onFetchSuccess(Runnable r) {
		fetchSuccessCallbacks.add(r);
	}

	public void onFetchFail(Runnable r) {
		fetchFailCallbacks.add(r);
	}

	private void onFetchSuccess() {
		for (Runnable r : fetchSuccessCallbacks) {
			r.run();
		}
	}

	private void onFetchFail() {
		for (Runnable r : fetchFailCallbacks) {
			r.run();
		}
	}

	/**
	 * Keys absent from both fetched values and defaults give an empty string here, or false from
	 * getBoolean.
	 */
	public String getString(String key) {
		return firebaseRemoteConfig.getString(key);
	}

	public boolean getBoolean(String key) {
		return firebaseRemoteConfig.getBoolean(key);
	}
}
