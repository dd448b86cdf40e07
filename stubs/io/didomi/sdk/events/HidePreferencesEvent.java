/*
 * Stand-in for an event of the Didomi consent SDK, which is not served here and is a consent
 * service that is not rebuilt: it tells event listeners that the preferences screen was closed.
 */
package io.didomi.sdk.events;

public class HidePreferencesEvent {

    @Override
    public String toString() {
        return "HidePreferencesEvent";
    }
}
