/*
 * Stand-in for the privacy settings of the Tapjoy offerwall SDK, which is not served here and is an
 * ad service that is not rebuilt: it keeps the user consent the app gives, where a run can read it.
 */
package com.tapjoy;

public class TJPrivacyPolicy {

    private TJStatus userConsent;

    public synchronized void setUserConsent(TJStatus status) {
        this.userConsent = status;
    }

    /** The last consent given, or null if none was. */
    public synchronized TJStatus getUserConsent() {
        return userConsent;
    }
}
