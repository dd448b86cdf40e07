/*
 * Stand-in for the initialize parameters of the Didomi consent SDK, which is not served here and is
 * a consent service that is not rebuilt: it keeps the API key and the notice id the app gives, where
 * a run can read them. The other positions (neutral names) are taken and not kept.
 */
package io.didomi.sdk;

public class DidomiInitializeParameters {

    public final String apiKey;
    public final String noticeId;

    public DidomiInitializeParameters(String apiKey, String stringOption1, String stringOption2,
                                      String stringOption3, boolean flagOption1,
                                      String stringOption4, String noticeId,
                                      String stringOption5, boolean flagOption2) {
        this.apiKey = apiKey;
        this.noticeId = noticeId;
    }

    @Override
    public String toString() {
        return "DidomiInitializeParameters{apiKey=" + apiKey + ", noticeId=" + noticeId + "}";
    }
}
