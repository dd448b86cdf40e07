/*
 * Exposes the source string from SupResourceProvider and whether it equals "android-app".
 */
package com.welmevel.sup.android;

public class SupEnvSettings {
    private static final String DEBUG_TAG = SupEnvSettings.class.getName();

    private final boolean isAndroidApp;
    private final SupResourceProvider supResourceProvider;

    public SupEnvSettings(SupResourceProvider supResourceProvider) {
        this.supResourceProvider = supResourceProvider;
        // Computed once at construction, whereas getSource asks the provider again on every call.
        this.isAndroidApp = getSource().equals("android-app");
    }

    public String getSource() {
        return supResourceProvider.getSource();
    }

    public boolean isAndroidApp() {
        return isAndroidApp;
    }

}
