/*
 * Keeps a lazily created singleton over the "BL_PREFERENCES" shared preferences that stores a
 * first-open flag and two counters. Creating it needs MainActivity.getInstance() to return a live
 * activity. Constructing it records the first-open state once per process and immediately marks
 * later launches as not first.
 */
package com.welmevel.callofwar1942;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class SupUserPreferences {
    private static SupUserPreferences instance;
    /**
     * Holds the value read at construction and is never changed afterwards, so it stays true for
     * the whole process on the first launch.
     */
    private Boolean isFirstOpen = false;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    @SuppressLint("CommitPrefEdits")
    private SupUserPreferences() {
        preferences = MainActivity.getInstance().getApplicationContext().getSharedPreferences(
                "BL_PREFERENCES", Context.MODE_PRIVATE);
        // One editor is kept and reused for every write. Each write calls apply, which commits
        // asynchronously.
        editor = preferences.edit();
        setupFirstOpening();
    }

    public static SupUserPreferences getInstance() {
        if (instance == null) {
            instance = new SupUserPreferences();
        }
        return instance;
    }

    private void setFirstOpen(Boolean firstOpen) {
        isFirstOpen = firstOpen;
    }

    private void setupFirstOpening() {
        // A missing key reads as true, so only the first construction on a fresh install sees
        // true. Writing false right after makes every later launch read false.
        setFirstOpen(preferences.getBoolean("isFirstOpen", true));
        editor.putBoolean("isFirstOpen", false).apply();
    }

    public Boolean getFirstOpen() {
        return isFirstOpen;
    }

    public int getPurchaseCount() {
        // Returns 0 when nothing has been stored yet, as does getURLLoadCount.
        return preferences.getInt("purchaseCount", 0);
    }

    public int getURLLoadCount(){
        return preferences.getInt("urlLoadCount", 0);
    }

    public void setPurchaseCount(int number) {
        editor.putInt("purchaseCount", number).apply();
    }

    public void setURLLoadCount(int number){
        editor.putInt("urlLoadCount", number).apply();
    }
}
