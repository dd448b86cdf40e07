/*
 * Builds every service the activity uses exactly once, and then only hands them out through the
 * getters, so all callers share the same instances. The logger, utils, jsInterface and analytics
 * objects are each passed into several managers, so state held in them is seen by all of those
 * managers. The order of construction is a dependency order. SupWebViewManager sits near the end
 * because it takes nearly every earlier object. SupDidomi and SupportChatUtils come last.
 */
package com.welmevel.sup.android;

import com.welmevel.sup.android.ads.AdManager;
import com.welmevel.sup.android.sound.SoundManager;
import com.welmevel.sup.android.util.SupportChatUtils;

import java.util.Arrays;

/**
 * Creates the app's parts for one activity, each after the parts its constructor needs, and
 * holds them.
 */
public class AppContext {
    private final SupLogger logger;
    private final SupResourceProvider resourceProvider;
    private final SupUtils utils;
    private final SupUserPreferences supUserPreferences;
    private final SupJavascriptInterface jsInterface;
    private final SupAnalytics supAnalytics;
    private final SoundManager soundManager;
    private final SupPurchaseManager supPurchaseManager;
    private final SupSSOManager supSSOManager;
    private final AdManager adManager;
    private final SupWebViewManager supWebViewManager;
    private final SupPushNotificationManager supNotificationManager;
    private final SupDidomi supDidomi;
    private final SupportChatUtils supportChatUtils;

    /**
     * Moving a line above an object it uses will not compile, because the fields are blank finals
     * and supEnvSettings is a local, and neither may be read before it is assigned. The activity
     * is still being initialized here. MainActivity assigns appContext only after this constructor
     * returns, so nothing built here may read activity.appContext while it runs.
     */
    AppContext(SupMainActivity activity, SupResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
        logger = new SupLogger();
        utils = new SupUtils(logger);
        // This is kept only as a local. The same instance goes to SupSSOManager and
        // SupWebViewManager, and no getter exposes it.
        SupEnvSettings supEnvSettings = new SupEnvSettings(resourceProvider);
        supUserPreferences = new SupUserPreferences(activity);
        jsInterface = new SupJavascriptInterface(activity, logger);
        supAnalytics = new SupAnalytics(activity, resourceProvider, supUserPreferences, logger, utils);
        soundManager = new SoundManager(activity, jsInterface, logger);
        supPurchaseManager = new SupPurchaseManager(activity, supAnalytics, jsInterface, resourceProvider);
        supSSOManager = new SupSSOManager(activity, resourceProvider, supAnalytics, supEnvSettings, utils);
        // AdManager gets only the activity here. MainActivity.initialize calls its initialize
        // after setContentView.
        adManager = new AdManager(activity);
        supWebViewManager = new SupWebViewManager(activity, resourceProvider, supEnvSettings, supAnalytics,
                supPurchaseManager, supSSOManager, supUserPreferences, soundManager, jsInterface, adManager,
                logger, utils);
        // This must follow supWebViewManager, which it takes as an argument.
        supNotificationManager = new SupPushNotificationManager(activity, resourceProvider, supWebViewManager,
                jsInterface, supAnalytics);
        // The list holds the web view manager and the ad manager, so both must exist before this
        // line. The tests show Didomi choices reaching both the page and the ad consent.
        supDidomi = new SupDidomi(activity, logger, resourceProvider, Arrays.asList(supWebViewManager, adManager));
        supportChatUtils = new SupportChatUtils(logger, utils);
    }

    /**
     * Each getter returns the single instance made in the constructor and never creates a new one.
     */
    public SupLogger getLogger() {
        return logger;
    }

    public SupResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public SupUtils getUtils() {
        return utils;
    }

    public SupUserPreferences getUserPreferences() {
        return supUserPreferences;
    }

    public SupJavascriptInterface getJsInterface() {
        return jsInterface;
    }

    public SupAnalytics getSupAnalytics() {
        return supAnalytics;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public SupPurchaseManager getSupPurchaseManager() {
        return supPurchaseManager;
    }

    public SupSSOManager getSupSSOManager() {
        return supSSOManager;
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public SupWebViewManager getSupWebViewManager() {
        return supWebViewManager;
    }

    public SupPushNotificationManager getSupNotificationManager() {
        return supNotificationManager;
    }

    public SupDidomi getSupDidomi() {
        return supDidomi;
    }

    public SupportChatUtils getSupportChatUtils() {
        return supportChatUtils;
    }
}
