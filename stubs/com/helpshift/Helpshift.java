/*
 * Stand-in for the Helpshift support SDK, which is not served here and is a support service that is
 * not rebuilt: there are no support screens. It keeps the app key, domain and config given to
 * install, the language set, and which screen (FAQs or conversation) was asked for with its config,
 * where a run can read them.
 */
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Helpshift {

    /** Oldest OS level this stand-in installs on. */
    public static final int MIN_SUPPORTED_SDK = 21;

    /** Screens the app can ask for. */
    public static final String SCREEN_FAQS = "faqs";
    public static final String SCREEN_CONVERSATION = "conversation";

    private static final Object LOCK = new Object();

    private static String appKey;
    private static String domain;
    private static Map<String, Object> installConfig;
    private static String language;
    private static String lastScreen;
    private static Map<String, Object> lastScreenConfig;
    private static int screenRequestCount;

    // ---- calls made by the app ----

    public static void install(Application app, String key, String supportDomain,
                               Map<String, Object> config) throws UnsupportedOSVersionException {
        if (Build.VERSION.SDK_INT < MIN_SUPPORTED_SDK) {
            throw new UnsupportedOSVersionException(
                    "OS level " + Build.VERSION.SDK_INT + " is below " + MIN_SUPPORTED_SDK);
        }
        synchronized (LOCK) {
            appKey = key;
            domain = supportDomain;
            installConfig = copy(config);
        }
    }

    public static void setLanguage(String newLanguage) {
        synchronized (LOCK) {
            language = newLanguage;
        }
    }

    /**
     * The activity is ignored and no screen opens here, unlike the Helpshift SDK, which starts its
     * FAQ screen; showConversation below likewise only records the request.
     */
    public static void showFAQs(Activity activity, Map<String, Object> config) {
        recordScreen(SCREEN_FAQS, config);
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        recordScreen(SCREEN_CONVERSATION, config);
    }

    // ---- what a run can read ----

    public static String getAppKey() {
        synchronized (LOCK) {
            return appKey;
        }
    }

    public static String getDomain() {
        synchronized (LOCK) {
            return domain;
        }
    }

    /** The config given to install, or null. */
    public static Map<String, Object> getInstallConfig() {
        synchronized (LOCK) {
            return installConfig;
        }
    }

    /** The last language set, or null. */
    public static String getLanguage() {
        synchronized (LOCK) {
            return language;
        }
    }

    /** SCREEN_FAQS or SCREEN_CONVERSATION for the last screen asked for, or null. */
    public static String getLastScreen() {
        synchronized (LOCK) {
            return lastScreen;
        }
    }

    /** The config given with the last screen asked for, or null. */
    public static Map<String, Object> getLastScreenConfig() {
        synchronized (LOCK) {
            return lastScreenConfig;
        }
    }

    /** How many screens were asked for. */
    public static int getScreenRequestCount() {
        synchronized (LOCK) {
            return screenRequestCount;
        }
    }

    /** Forgets everything kept, back to a fresh process. */
    public static void reset() {
        synchronized (LOCK) {
            appKey = null;
            domain = null;
            installConfig = null;
            language = null;
            lastScreen = null;
            lastScreenConfig = null;
            screenRequestCount = 0;
        }
    }

    private static void recordScreen(String screen, Map<String, Object> config) {
        synchronized (LOCK) {
            lastScreen = screen;
            lastScreenConfig = copy(config);
            screenRequestCount++;
        }
    }

    private static Map<String, Object> copy(Map<String, Object> config) {
        return config == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(config));
    }
}
