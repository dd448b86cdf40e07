/*
 * Tracks whether the previous app session ended cleanly and why the process last exited. Callers
 * store "open" or "close" through saveLastAction in user preferences. The constructor reads the
 * stored value once into a field, so didCrashAtLastSession keeps answering for the previous
 * session even after new actions are saved. On Android R and later, the constructor also reads the
 * system's most recent exit record and keeps its reason as text, which getLastCrashReason hands
 * out once.
 */
package com.welmevel.sup.android.util;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;
import com.welmevel.sup.android.SupUserPreferences;

import java.util.List;

public class SupCrashLogger {
    private static final String DEBUG_TAG = SupCrashLogger.class.getCanonicalName();

    /**
     * Preferences key holding the last action saved by saveLastAction.
     */
    private static final String LAST_USER_ACTION = "lastUserAction";
    public static final String OPEN_ACTION = "open";
    public static final String CLOSE_ACTION = "close";

    public static final String CRASH_WEBVIEW_RECOVER_LIMIT_REACHED = "crash_webview_recover_limit_reached";
    public static final String CRASH_WEBVIEW_INTERNAL_ERROR = "crash_webview_internal_error";
    public static final String CRASH_WEBVIEW_OVER_MEMORY_USAGE = "crash_webview_over_memory_usage";

    private final SupLogger logger;
    private final SupMainActivity activity;
    private final SupUserPreferences supUserPreferences;
    /**
     * Snapshot of the stored action, taken at construction and again whenever
     * updateLastActionOnPreviousSession is called.
     */
    private String lastActionOnPreviousSession;

    /**
     * Empty when no reason was found, when the code has no name below, or when the reason was
     * already read.
     */
    private String lastNativeCrashReason = "";

    public SupCrashLogger(SupMainActivity activity, SupLogger logger, SupUserPreferences supUserPreferences) {
        this.activity = activity;
        this.logger = logger;
        this.supUserPreferences = supUserPreferences;
        this.updateLastActionOnPreviousSession();
        this.setLastCrashReason();
    }

    public void updateLastActionOnPreviousSession(){
        this.lastActionOnPreviousSession = getLastAction();
    }
    public boolean didCrashAtLastSession() {
        // Any stored value other than "close", including the empty string left by clearLog, counts
        // as a crash.
        return !getLastActionOnLastSession().equals(CLOSE_ACTION);
    }

    public void saveLastAction(String action){
        supUserPreferences.setString(LAST_USER_ACTION, action);
    }

    private String getLastAction(){
        return supUserPreferences.getString(LAST_USER_ACTION);
    }

    public String getLastActionOnLastSession(){
        return lastActionOnPreviousSession;
    }

    public void clearLog(){
        supUserPreferences.setString(LAST_USER_ACTION, "");
    }

    public String getLastCrashReason() {
        // Returns the reason and clears it, so a second call gets an empty string.
        String temp = lastNativeCrashReason;
        lastNativeCrashReason = "";
        return temp;
    }

    private void setLastCrashReason() {
        ActivityManager activityManager = (ActivityManager)
                activity.getSystemService(Context.ACTIVITY_SERVICE);

        // getHistoricalProcessExitReasons exists only from API 30 (R); on older devices the reason
        // stays empty.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        List<ApplicationExitInfo> exitInfos =
                activityManager.getHistoricalProcessExitReasons(activity.getPackageName(), 0, 0);

        if(exitInfos.isEmpty()) {
            logger.i(DEBUG_TAG, "No exit info found");
        } else {
            ApplicationExitInfo info = exitInfos.get(0);
            String reason = getExitReasonText(info.getReason());
            logger.i(DEBUG_TAG, "Exit info: " + reason);

            lastNativeCrashReason = reason;
        }
    }

    private String getExitReasonText(int reason) {
        // Reason codes not matched below map to an empty string, the same result as when no exit
        // record exists.
        String text = "";
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                text = "REASON_ANR";
                break;
            case ApplicationExitInfo.REASON_CRASH:
                text = "REASON_CRASH";
                break;
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                text = "REASON_CRASH_NATIVE";
                break;
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                text = "REASON_DEPENDENCY_DIED";
                break;
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                text = "REASON_EXCESSIVE_RESOURCE_USAGE";
                break;
            case ApplicationExitInfo.REASON_FREEZER:
                text = "REASON_FREEZER";
                break;
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                text = "REASON_INITIALIZATION_FAILURE";
                break;
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                text = "REASON_LOW_MEMORY";
                break;
            case ApplicationExitInfo.REASON_OTHER:
                text = "REASON_OTHER";
                break;
            case ApplicationExitInfo.REASON_SIGNALED:
                text = "REASON_SIGNALED";
                break;
            case ApplicationExitInfo.REASON_UNKNOWN:
                text = "REASON_UNKNOWN";
                break;
        }

        return text;
    }
}
