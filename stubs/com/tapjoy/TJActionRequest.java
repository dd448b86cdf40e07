/*
 * Stand-in for the action request of the Tapjoy offerwall SDK, which is not served here and is an
 * ad service that is not rebuilt: it is only passed through purchase/reward callbacks, which the app
 * logs; a run builds one when it fires those callbacks.
 */
package com.tapjoy;

public class TJActionRequest {

    /**
     * The id is dropped here; the Tapjoy class gives it back through getRequestId.
     */
    public TJActionRequest(String requestId) {
    }
}
