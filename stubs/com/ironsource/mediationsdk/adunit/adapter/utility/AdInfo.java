/*
 * Stand-in for the ad description of the IronSource ads SDK, which is not served here and is an ad
 * service that is not rebuilt: it names the ad unit a callback is about (the app never reads it).
 */
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {

    private final String adUnit;

    public AdInfo(String adUnit) {
        this.adUnit = adUnit;
    }

    @Override
    public String toString() {
        return "AdInfo{adUnit=" + adUnit + "}";
    }
}
