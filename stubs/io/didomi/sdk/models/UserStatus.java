/*
 * Stand-in for the user status of the Didomi consent SDK, which is not served here and is a consent
 * service that is not rebuilt: a snapshot of the vendor and purpose consents the user enabled, and
 * the additional consent string, as Didomi held them when asked.
 */
package io.didomi.sdk.models;

import java.util.HashSet;
import java.util.Set;

public class UserStatus {

    private final Consents vendors;
    private final Consents purposes;
    private final String additionalConsent;

    public UserStatus(Set<String> enabledVendorConsents, Set<String> enabledPurposeConsents,
                      String additionalConsent) {
        this.vendors = new Consents(new Ids(enabledVendorConsents));
        this.purposes = new Consents(new Ids(enabledPurposeConsents));
        this.additionalConsent = additionalConsent;
    }

    public Consents getVendors() {
        return vendors;
    }

    public Consents getPurposes() {
        return purposes;
    }

    public String getAdditionalConsent() {
        return additionalConsent;
    }

    @Override
    public String toString() {
        return "UserStatus{vendors=" + vendors.getConsent().getEnabled()
                + ", purposes=" + purposes.getConsent().getEnabled()
                + ", additionalConsent=" + additionalConsent + "}";
    }

    /** The consent state of one kind of thing (vendors or purposes). */
    public static class Consents {

        private final Ids consent;

        public Consents(Ids consent) {
            this.consent = consent;
        }

        public Ids getConsent() {
            return consent;
        }
    }

    /** A set of ids the user enabled. */
    public static class Ids {

        private final Set<String> enabled;

        public Ids(Set<String> enabled) {
            this.enabled = enabled == null ? new HashSet<String>() : new HashSet<>(enabled);
        }

        /** The enabled ids, as a fresh copy; never null. */
        public Set<String> getEnabled() {
            return new HashSet<>(enabled);
        }
    }
}
