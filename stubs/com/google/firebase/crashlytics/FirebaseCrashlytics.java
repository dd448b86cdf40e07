// Stand-in for Firebase Crashlytics: no crash-report server is rebuilt here, so each recorded
// exception and each log line is kept in order for a run to read (and written to the Android log).
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final List<Throwable> recordedExceptions = new ArrayList<>();
    private static final List<String> logLines = new ArrayList<>();
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /** Keeps the exception; a null one is only logged, as there is nothing to report. */
    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException called with null; ignored");
            return;
        }
        // Nothing is sent, unlike Crashlytics, which queues the exception for upload; here it is
        // only logged and kept.
        Log.e(TAG, "recordException", throwable);
        synchronized (FirebaseCrashlytics.class) {
            recordedExceptions.add(throwable);
        }
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
        synchronized (FirebaseCrashlytics.class) {
            logLines.add(message);
        }
    }

    /** Every exception recorded so far, in order. */
    public static synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(recordedExceptions);
    }

    /** Every log line so far, in order. */
    public static synchronized List<String> getLogLines() {
        return new ArrayList<>(logLines);
    }

    /** Forgets the recorded exceptions and log lines. */
    public static synchronized void reset() {
        recordedExceptions.clear();
        logLines.clear();
    }
}
