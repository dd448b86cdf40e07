/*
 * Stand-in for the yes/no status type of the Tapjoy offerwall SDK, which is not served here and is
 * an ad service that is not rebuilt: it is the value the app gives for the user's consent.
 */
package com.tapjoy;

public enum TJStatus {
    TRUE,
    FALSE
}
