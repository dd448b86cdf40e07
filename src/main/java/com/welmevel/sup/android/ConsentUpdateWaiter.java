package com.welmevel.sup.android;

import java.util.Set;

/**
 * Receives the enabled vendor and purpose IDs whenever SupDidomi reports a consent update.
 */
public interface ConsentUpdateWaiter {
    /**
     * Each call carries the full enabled sets, not only what changed.
     */
    void onConsentUpdate(Set<String> enabledVendorIds, Set<String> enabledPurposeIds);
}
