/*
 * Stand-in for the event listener of the Didomi consent SDK, which is not served here and is a
 * consent service that is not rebuilt: Didomi keeps the listeners it is given and tells them about
 * consent changes and the consent screens. Each method does nothing unless overridden.
 */
package io.didomi.sdk.events;

public interface EventListener {

    default void consentChanged(ConsentChangedEvent event) {
    }

    default void showNotice(ShowNoticeEvent event) {
    }

    default void hidePreferences(HidePreferencesEvent event) {
    }

    default void showPreferences(ShowPreferencesEvent event) {
    }
}
