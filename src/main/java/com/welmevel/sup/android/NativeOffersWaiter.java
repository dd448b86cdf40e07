package com.welmevel.sup.android;

import java.util.List;

import org.json.JSONObject;

/**
 * Receives the store's product details asked for by getNativeOffers.
 */
public interface NativeOffersWaiter {
    /**
     * Called once the store's details are in, with one JSONObject per product.
     */
    void onNativeOffersReady(List<JSONObject> productList);
}
