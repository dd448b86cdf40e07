package com.welmevel.sup.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Class handles saving and loading of user preferences
 * Preferences are saved as key-value pairs must be a great way, especially for small data operations
 * example: is_first_run
 */
public class SupUserPreferences {
    /**
     * One shared editor is reused for all writes; each setter applies asynchronously.
     */
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;
    /**
     * Stays false unless setupFirstOpening reads true, which only happens on the first launch
     * after install or after data is cleared.
     */
    private Boolean isFirstOpen = false;


    public SupUserPreferences(Activity activity) {
        preferences = activity.getApplicationContext().getSharedPreferences("BL_PREFERENCES", Context.MODE_PRIVATE);
        editor = preferences.edit();

        this.setupFirstOpening();
        if (this.getFirstOpen()) {
            // Written only on the first open, so the stored time marks the first launch.
            this.setFirstOpenTime();
        }
    }

    private void setupFirstOpening() {
        // Reads the flag before clearing it, so this instance alone reports the first open; later
        // instances read false.
        this.setFirstOpen(this.preferences.getBoolean("isFirstOpen", true));

        editor.putBoolean("isFirstOpen", false).apply();
    }

    public Boolean getFirstOpen() {
        return this.isFirstOpen;

    }

    public String getBLUniqueID() {
        String uniqueID = preferences.getString("uniqueID", null);

        // The ID is created on first request and kept until the app data is cleared.
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            editor.putString("uniqueID", uniqueID).apply();
        }
        return uniqueID;
    }

    private void setFirstOpenTime() {
        editor.putLong("firstOpenTime", System.currentTimeMillis()).apply();
    }

    public long getFirstOpenTime() {
        // Returns 0 when no first open time was ever stored.
        return preferences.getLong("firstOpenTime", 0);
    }

    private void setFirstOpen(Boolean isFirstOpen) {
        this.isFirstOpen = isFirstOpen;
    }

    public int getURLLoadCount() {
        return preferences.getInt("urlLoadCount", 0);
    }
    public void setURLLoadCount(int cnt) {
        editor.putInt("urlLoadCount", cnt).apply();
    }

    public int getPurchaseCount() {
        return preferences.getInt("purchaseCount", 0);
    }
    public void setPurchaseCount(int cnt) {
        editor.putInt("purchaseCount", cnt).apply();
    }

    /**
     * Generic method to save a key-value pair
     * @param key: The key
     * @param value: The value
     */
    public void setString(String key, String value) {
        editor.putString(key, value).apply();
    }

    /**
     * Generic method to get a value associated with a known key
     * @param key: The key
     * @return String: The value stored with the key provided
     */
    public String getString(String key) {
        // Missing keys return an empty string rather than null, so the last attempted game ID is
        // empty when it was never set.
        return preferences.getString(key, "");
    }

    public void setGAID(String value) {
        editor.putString("GAID", value).apply();
    }

    public String getGAID() {
        return preferences.getString("GAID", "");
    }

    /** set last attempted game id for analytics events */
    public void setLastAttemptedGameID(String gameID) {
        setString("lastAttemptedGameID", gameID);
    }

    /** get last attempted game id for analytics events */
    public String getLastAttemptedGameID() {
        return getString("lastAttemptedGameID");
    }

    /**
     * set if the user was requested to grant push notification permission
     * e.g. if the user already received a request dialog
     */
    public void setHasPushNotificationPermissionAsked(boolean asked) {
        editor.putBoolean("hasPushNotificationPermissionAsked", asked).apply();
    }

    /**
     * get if the user was requested to grant push notification permission
     * e.g. if the user already received a request dialog
     */
    public boolean getHasPushNotificationPermissionAsked() {
        return preferences.getBoolean("hasPushNotificationPermissionAsked", false);
    }
}
