/*
 * Stand-in for the integration checker of the IronSource ads SDK, which is not served here and is
 * an ad service that is not rebuilt: there is no integration to check, so it only keeps that a
 * check was asked for, where a run can read it.
 */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {

    private static int validationCount;

    public static synchronized void validateIntegration(Activity activity) {
        validationCount++;
    }

    /** How many times a check was asked for. */
    public static synchronized int getValidationCount() {
        return validationCount;
    }

    /** Forgets every check asked for. */
    public static synchronized void reset() {
        validationCount = 0;
    }
}
