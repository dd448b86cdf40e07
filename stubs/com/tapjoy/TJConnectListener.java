/*
 * Stand-in for the connect listener of the Tapjoy offerwall SDK, which is not served here and is an
 * ad service that is not rebuilt: Tapjoy.connect keeps it and tells it whether connecting worked.
 */
package com.tapjoy;

public abstract class TJConnectListener {

    public abstract void onConnectSuccess();

    public abstract void onConnectFailure();
}
