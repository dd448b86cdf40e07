// Stand-in for Firebase Remote Config: no Remote Config server is rebuilt here. Defaults are read
// for real from the XML resource given to setDefaultsAsync (<defaultsMap><entry><key/><value/>
// </entry></defaultsMap>, a compiled res/xml file or the same text in res/raw), through the
// application's Resources. The "server" holds no values unless a test sets them
// (setServerValues); fetchAndActivate then makes them the active values. Getters answer active
// values, then defaults, then "" / false. Every task completes on the main looper.
package com.google.firebase.remoteconfig;

import android.app.AppGlobals;
import android.app.Application;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Unlike Firebase, nothing is fetched over the network: fetchAndActivate copies the values a run
 * set with setServerValues into the active values on the main looper, and after reset a new
 * instance has no defaults until setDefaultsAsync runs again.
 */
public class FirebaseRemoteConfig {

    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static final Map<String, String> serverValues = new HashMap<>();
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activeValues = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Sets what the "server" answers to later fetches (replacing what it held). */
    public static void setServerValues(Map<String, String> values) {
        synchronized (FirebaseRemoteConfig.class) {
            serverValues.clear();
            if (values != null) {
                serverValues.putAll(values);
            }
        }
    }

    /** Empties the "server" and drops the instance with its defaults and active values. */
    public static synchronized void reset() {
        serverValues.clear();
        instance = null;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are ignored here, unlike Firebase, which applies them (such as the minimum
        // fetch interval) to later fetches; the task just succeeds on the main looper.
        return completeOnMainLooper(null, null);
    }

    /** Reads the defaults now; the task fails when the resource cannot be read. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed;
        try {
            parsed = readDefaults(resourceId);
        } catch (IOException | XmlPullParserException | Resources.NotFoundException e) {
            return completeOnMainLooper(null, e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(parsed);
        }
        return completeOnMainLooper(null, null);
    }

    /** Fetches the server values and activates them; the result tells whether active values changed. */
    public Task<Boolean> fetchAndActivate() {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, String> fetched;
            synchronized (FirebaseRemoteConfig.class) {
                fetched = new HashMap<>(serverValues);
            }
            boolean changed;
            synchronized (this) {
                changed = !activeValues.equals(fetched);
                activeValues.clear();
                activeValues.putAll(fetched);
            }
            source.setResult(changed);
        });
        return source.getTask();
    }

    public synchronized String getString(String key) {
        String value = lookUp(key);
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }

    public synchronized boolean getBoolean(String key) {
        String value = lookUp(key);
        if (value == null) {
            return DEFAULT_VALUE_FOR_BOOLEAN;
        }
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "1":
            case "true":
            case "t":
            case "yes":
            case "y":
            case "on":
                return true;
            default:
                return false;
        }
    }

    private String lookUp(String key) {
        if (activeValues.containsKey(key)) {
            return activeValues.get(key);
        }
        return defaults.get(key);
    }

    private static Map<String, String> readDefaults(int resourceId) throws IOException, XmlPullParserException {
        Application application = AppGlobals.getInitialApplication();
        if (application == null) {
            throw new IllegalStateException("No application is running to read the Remote Config defaults from");
        }
        Resources resources = application.getResources();
        if ("raw".equals(resources.getResourceTypeName(resourceId))) {
            try (InputStream input = resources.openRawResource(resourceId)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(input, "UTF-8");
                return parseDefaults(parser);
            }
        }
        return parseDefaults(resources.getXml(resourceId));
    }

    private static Map<String, String> parseDefaults(XmlPullParser parser) throws IOException, XmlPullParserException {
        Map<String, String> parsed = new HashMap<>();
        String currentTag = null;
        String key = null;
        String value = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
                if ("entry".equals(currentTag)) {
                    key = null;
                    value = null;
                }
            } else if (event == XmlPullParser.TEXT) {
                if ("key".equals(currentTag)) {
                    key = (key == null ? "" : key) + parser.getText().trim();
                } else if ("value".equals(currentTag)) {
                    value = (value == null ? "" : value) + parser.getText();
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("entry".equals(parser.getName()) && key != null && !key.isEmpty()) {
                    parsed.put(key, value != null ? value : "");
                }
                currentTag = null;
            }
            event = parser.next();
        }
        return parsed;
    }

    private static <T> Task<T> completeOnMainLooper(final T result, final Exception failure) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure != null) {
                source.setException(failure);
            } else {
                source.setResult(result);
            }
        });
        return source.getTask();
    }
}
