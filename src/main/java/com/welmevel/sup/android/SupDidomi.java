/*
 * Bridges the Didomi consent SDK to a list of ConsentUpdateWaiters. initialize starts the SDK with
 * the configured API key and notice ID. Once the SDK reports ready, it sets isReady, attaches an
 * event listener and sets up the UI on the activity; if the user already has some consent stored,
 * it also pushes the enabled vendor and purpose IDs to every waiter. Each later consentChanged
 * event logs the user status and pushes the IDs again. The ID getters record the exception and
 * return null while the SDK is not ready.
 */
package com.welmevel.sup.android;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HidePreferencesEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.events.ShowPreferencesEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.models.UserStatus;

import java.util.List;
import java.util.Set;

public class SupDidomi {
	private static final String DEBUG_TAG = SupDidomi.class.getName();
	/**
	 * Set only inside the onReady callback; notifyConsentUpdateWaiters does nothing until then.
	 */
	private boolean isReady = false;

	private final SupMainActivity activity;
	private final SupLogger logger;
	private final SupResourceProvider resourceProvider;
	/**
	 * Held by reference, so waiters the caller adds to this same list later are notified too.
	 */
	private final List<ConsentUpdateWaiter> consentUpdateWaiters;

	SupDidomi(SupMainActivity activity, SupLogger logger, SupResourceProvider resourceProvider, List<ConsentUpdateWaiter> consentUpdateWaiters) {
		this.activity = activity;
		this.logger = logger;
		this.resourceProvider = resourceProvider;
		this.consentUpdateWaiters = consentUpdateWaiters;
	}

	public void initialize() {
		try {
			logger.d(DEBUG_TAG, "Didomi | initialize");
			Didomi.getInstance().initialize(activity.getApplication(), new DidomiInitializeParameters(
					resourceProvider.getDidomiApiKey(),
					null,
					null,
					null,
					false,
					null,
					resourceProvider.getDidomiNoticeId(),
					null,
					false
			));

			Didomi.getInstance().onReady(() -> {
				isReady = true;
				logger.d(DEBUG_TAG, "Didomi | initialize | SDK is ready");
				addEventListeners();
				Didomi.getInstance().setupUI(activity);
				// A first load means neither vendor nor purpose consents are enabled; waiters are
				// then not notified here and get their first update from a consentChanged event.
				boolean isFirstLoad = isFirstLoad();
				logger.d(DEBUG_TAG, "Didomi | initialize | isFirstLoad: " + isFirstLoad);
				if (!isFirstLoad) {
					notifyConsentUpdateWaiters();
				}
			});
		} catch (Exception e) {
			// Any exception during setup is recorded rather than thrown; if it happens before
			// onReady is registered, isReady stays false.
			activity.recordException("Error while initializing the Didomi SDK", e);
		}
	}

	private boolean isFirstLoad() {
		Set<String> enabledVendorConsentIds = getEnabledVendorConsentIds();
		Set<String> enabledPurposeIds = getEnabledPurposeIds();

		// A null from a not-ready SDK counts the same as an empty set.
		return (enabledVendorConsentIds == null || enabledVendorConsentIds.isEmpty())
				&& (enabledPurposeIds == null || enabledPurposeIds.isEmpty());
	}

	private void addEventListeners() {
		Didomi.getInstance().addEventListener(new EventListener() {
			@Override
			public void consentChanged(ConsentChangedEvent event) {
				logger.d(DEBUG_TAG, "Didomi | addEventListener | consentChanged: " + event);
				handleConsentChanged();
			}

			@Override
			public void showNotice(ShowNoticeEvent event) {
				logger.d(DEBUG_TAG, "Didomi | addEventListener | showNotice: " + event);
			}

			@Override
			public void hidePreferences(HidePreferencesEvent event) {
				logger.d(DEBUG_TAG, "Didomi | addEventListener | hidePreferences: " + event);
			}

			@Override
			public void showPreferences(ShowPreferencesEvent event) {
				logger.d(DEBUG_TAG, "Didomi | addEventListener | showPreferences: " + event);
			}
		});
	}

	private void handleConsentChanged() {
		try {
			UserStatus userStatus = Didomi.getInstance().getUserStatus();

			// These reads are only logged; the waiters receive freshly read sets through
			// notifyConsentUpdateWaiters.
			Set<String> enabledVendorConsentIds = userStatus.getVendors().getConsent().getEnabled();

			logger.d(DEBUG_TAG, "Didomi | addEventListener | consentChanged | "
					+ "enabledVendorConsentIds: " + enabledVendorConsentIds);

			Set<String> purpose = userStatus.getPurposes().getConsent().getEnabled();

			logger.d(DEBUG_TAG, "Didomi | addEventListener | consentChanged | "
					+ "purpose: " + purpose);

			String additionalConsent = userStatus.getAdditionalConsent();

			logger.d(DEBUG_TAG, "Didomi | addEventListener | consentChanged | "
					+ "getAdditionalConsent: " + additionalConsent);

			boolean isConsentRequired = Didomi.getInstance().isConsentRequired();

			logger.d(DEBUG_TAG, "Didomi | addEventListener | consentChanged | "
					+ "isConsentRequired: " + isConsentRequired);

			notifyConsentUpdateWaiters();
		} catch (DidomiNotReadyException e) {
			activity.recordException(e);
		}
	}

	public Set<String> getEnabledVendorConsentIds() {
		try {
			UserStatus userStatus = Didomi.getInstance().getUserStatus();

			return userStatus.getVendors().getConsent().getEnabled();
		} catch (DidomiNotReadyException e) {
			activity.recordException(e);
		}

		// Null here means the SDK was not ready; callers treat it as no data.
		return null;
	}

	public Set<String> getEnabledPurposeIds() {
		try {
			UserStatus userStatus = Didomi.getInstance().getUserStatus();

			return userStatus.getPurposes().getConsent().getEnabled();
		} catch (DidomiNotReadyException e) {
			activity.recordException(e);
		}

		return null;
	}

	private void notifyConsentUpdateWaiters() {
		if (!isReady) {
			logger.d(DEBUG_TAG, "Didomi | notifyConsentUpdateWaiters | isReady: " + isReady);
			return;
		}

		Set<String> enabledVendorIds = getEnabledVendorConsentIds();
		Set<String> enabledPurposeIds = getEnabledPurposeIds();

		// If either set is unavailable, no waiter is called, so a waiter never receives only one
		// of the two sets.
		if (enabledVendorIds == null || enabledPurposeIds == null) {
			return;
		}

		for (ConsentUpdateWaiter waiter : consentUpdateWaiters) {
			waiter.onConsentUpdate(enabledVendorIds, enabledPurposeIds);
		}
	}

	public void openDidomiPreferences() {
		logger.i(DEBUG_TAG, "Didomi | openDidomiPreferences | isDidomiEnabled: " + resourceProvider.isDidomiEnabled());
		// Does nothing when Didomi is disabled in resources; a not-ready SDK is recorded, not
		// thrown.
		if (!resourceProvider.isDidomiEnabled()) {
			return;
		}
		try {
			Didomi.getInstance().showPreferences(activity);
		} catch (DidomiNotReadyException e) {
			activity.recordException(e);
		}
	}
}
