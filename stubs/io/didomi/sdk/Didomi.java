/*
 * Stand-in for the Didomi consent SDK, which is not served here and is a consent service that is
 * not rebuilt: there is no consent screen or server. initialize makes it ready and runs the onReady
 * callbacks, posted to the main looper. Consent starts empty (no vendor or purpose enabled) until a
 * run sets the user's choice (setUserChoice), which tells the event listeners consentChanged.
 * showPreferences keeps that the screen was asked for and tells the listeners showPreferences. It
 * keeps the initialize parameters and the preferences screen's activity, where a run can read them.
 */
package io.didomi.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.ShowPreferencesEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.models.UserStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Didomi {

    private static Didomi instance;

    private DidomiInitializeParameters initializeParameters;
    private boolean ready;
    private final List<Runnable> pendingReadyCallbacks = new ArrayList<>();
    private final List<EventListener> eventListeners = new ArrayList<>();
    private int showPreferencesCount;
    private Activity preferencesActivity;
    private Set<String> enabledPurposeIds = new HashSet<>();
    private Set<String> enabledVendorIds = new HashSet<>();
    private String additionalConsent = "";
    private boolean consentRequired = true;

    public static synchronized Didomi getInstance() {
        if (instance == null) {
            instance = new Didomi();
        }
        return instance;
    }

    /** Drops the instance, so the next getInstance is a fresh, not-ready one. */
    public static synchronized void reset() {
        instance = null;
    }

    // ---- calls made by the app ----

    /** Keeps the parameters and becomes ready; waiting onReady callbacks are posted to the main looper. */
    public void initialize(Application app, DidomiInitializeParameters parameters) {
        List<Runnable> toRun;
        synchronized (this) {
            initializeParameters = parameters;
            ready = true;
            toRun = new ArrayList<>(pendingReadyCallbacks);
            pendingReadyCallbacks.clear();
        }
        for (Runnable callback : toRun) {
            postToMain(callback);
        }
    }

    /** Once ready, the callback is posted to the main looper; before that it waits for initialize. */
    public void onReady(Runnable callback) {
        synchronized (this) {
            if (!ready) {
                pendingReadyCallbacks.add(callback);
                return;
            }
        }
        postToMain(callback);
    }

    /**
     * Does nothing in this stub, unlike the Didomi SDK, where setupUI shows the consent notice on
     * that activity when consent is needed.
     */
    public synchronized void setupUI(Activity activity) {
    }

    public synchronized void addEventListener(EventListener listener) {
        if (listener != null) {
            eventListeners.add(listener);
        }
    }

    public synchronized UserStatus getUserStatus() throws DidomiNotReadyException {
        if (!ready) {
            throw new DidomiNotReadyException();
        }
        return new UserStatus(enabledVendorIds, enabledPurposeIds, additionalConsent);
    }

    /**
     * Always true in this stub, since nothing sets it; the Didomi SDK decides this from where the
     * user is.
     */
    public synchronized boolean isConsentRequired() {
        return consentRequired;
    }

    public void showPreferences(Activity activity) throws DidomiNotReadyException {
        List<EventListener> listeners;
        synchronized (this) {
            if (!ready) {
                throw new DidomiNotReadyException();
            }
            showPreferencesCount++;
            preferencesActivity = activity;
            listeners = new ArrayList<>(eventListeners);
        }
        ShowPreferencesEvent event = new ShowPreferencesEvent();
        for (EventListener listener : listeners) {
            listener.showPreferences(event);
        }
    }

    // ---- what a run can read ----

    public synchronized DidomiInitializeParameters getInitializeParameters() {
        return initializeParameters;
    }

    /** How many times the preferences screen was asked for. */
    public synchronized int getShowPreferencesCount() {
        return showPreferencesCount;
    }

    /** The activity the preferences screen was last asked for on, or null. */
    public synchronized Activity getPreferencesActivity() {
        return preferencesActivity;
    }

    // ---- what a run can set, as the user or the consent service would ----

    /**
     * The user makes a choice: these purposes and vendors become the enabled ones, and every event
     * listener hears consentChanged (directly, on the calling thread).
     */
    public void setUserChoice(Set<String> purposeIds, Set<String> vendorIds) {
        List<EventListener> listeners;
        synchronized (this) {
            enabledPurposeIds = purposeIds == null ? new HashSet<String>() : new HashSet<>(purposeIds);
            enabledVendorIds = vendorIds == null ? new HashSet<String>() : new HashSet<>(vendorIds);
            listeners = new ArrayList<>(eventListeners);
        }
        ConsentChangedEvent event = new ConsentChangedEvent();
        for (EventListener listener : listeners) {
            listener.consentChanged(event);
        }
    }

    private static void postToMain(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
