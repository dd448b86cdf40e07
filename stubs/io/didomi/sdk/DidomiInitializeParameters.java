/*
 * Stand-in for the initialize parameters of the Didomi consent SDK, which is not served here and is
 * a consent service that is not rebuilt: it keeps every value the app gives, where a run can read
 * them. The app gives only the API key and the notice id; the other positions are kept as given,
 * under neutral names.
 */
package io.didomi.sdk;

public class DidomiInitializeParameters {

    public final String apiKey;
    public final String stringOption1;
    public final String stringOption2;
    public final String stringOption3;
    public final boolean flagOption1;
    public final String stringOption4;
    public final String noticeId;
    public final String stringOption5;
    public final boolean flagOption2;

    public DidomiInitializeParameters(String apiKey, String stringOption1, String stringOption2,
                                      String stringOption3, boolean flagOption1,
                                      String stringOption4, String noticeId,
                                      String stringOption5, boolean flagOption2) {
        this.apiKey = apiKey;
        this.stringOption1 = stringOption1;
        this.stringOption2 = stringOption2;
        this.stringOption3 = stringOption3;
        this.flagOption1 = flagOption1;
        this.stringOption4 = stringOption4;
        this.noticeId = noticeId;
        this.stringOption5 = stringOption5;
        this.flagOption2 = flagOption2;
    }

    @Override
    public String toString() {
        return "DidomiInitializeParameters{apiKey=" + apiKey + ", noticeId=" + noticeId + "}";
    }
}
