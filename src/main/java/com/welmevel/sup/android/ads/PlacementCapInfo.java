/*
 * Immutable pair of a placement name and whether it is capped, serialised by AdUtils.
 */
package com.welmevel.sup.android.ads;

public class PlacementCapInfo {

    public final String placementName;
    public final boolean capped;

    public PlacementCapInfo(String placementName, boolean isCapped) {
        this.placementName = placementName;
        this.capped = isCapped;
    }
}
