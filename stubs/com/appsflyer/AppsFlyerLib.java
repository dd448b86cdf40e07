// Stand-in for the AppsFlyer SDK: no attribution server is rebuilt here. The one instance keeps
// the conversion listener it is given and whether it is stopped, and every event
// logged while not stopped (name and a copy of its values) for a run to read; the install id is
// made once and kept in SharedPreferences. The conversion listener is only called by a test.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    static final String PREFERENCES_NAME = "appsflyer_stand_in";
    static final String PREFERENCE_UID = "uid";

    /** One logged event: its name and a copy of its values. */
    public static final class LoggedEvent {
        private final String name;
        private final Map<String, Object> values;

        LoggedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = Collections.unmodifiableMap(values == null ? new HashMap<>() : new HashMap<>(values));
        }

        public String getName() {
            return name;
        }

        public Map<String, Object> getValues() {
            return values;
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }

    private static AppsFlyerLib instance;

    private AppsFlyerConversionListener conversionListener;
    private boolean stopped;
    private final List<LoggedEvent> loggedEvents = new ArrayList<>();

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /** Drops the instance and all it kept (the install id stays in SharedPreferences). */
    public static synchronized void reset() {
        instance = null;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.conversionListener = conversionListener;
        return this;
    }

    public synchronized void setOneLinkCustomDomain(String... domains) {
    }

    public synchronized void start(Context context) {
    }

    /** stop(true) stops the SDK: events are not kept until stop(false). */
    public synchronized void stop(boolean shouldStop, Context context) {
        stopped = shouldStop;
    }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (stopped) {
            return;
        }
        loggedEvents.add(new LoggedEvent(eventName, eventValues));
    }

    /** One id per install: made on first ask and kept in SharedPreferences. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        synchronized (AppsFlyerLib.class) {
            String uid = preferences.getString(PREFERENCE_UID, null);
            if (uid == null) {
                uid = System.currentTimeMillis() + "-" + UUID.randomUUID();
                preferences.edit().putString(PREFERENCE_UID, uid).commit();
            }
            return uid;
        }
    }

    public synchronized AppsFlyerConversionListener getConversionListener() {
        return conversionListener;
    }

    /** Every event kept so far, in order. */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }
}
