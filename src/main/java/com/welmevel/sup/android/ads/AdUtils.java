/*
 * Static helpers that turn IronSource errors, placements, offerwall credit values and placement
 * cap results into JSON text with org.json for the JavaScript side. Single objects are built as a
 * JSONObject and returned through toString. The list helpers collect one JSONObject per element
 * into a JSONArray, in list order.
 */
package com.welmevel.sup.android.ads;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUtils {

    public static String getIronSourceErrorJsonString(IronSourceError error) throws JSONException {
        JSONObject result = new JSONObject();
        // The m-prefixed key names are written exactly as they appear here, so readers must use
        // the same keys.
        result.put("mErrorCode", error.getErrorCode());
        result.put("mErrorMsg", error.getErrorMessage());
        return result.toString();
    }

    public static JSONObject getPlacementJsonObject(Placement placement) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("mPlacementName", placement.getPlacementName());
        result.put("mRewardName", placement.getRewardName());
        result.put("mRewardAmount", placement.getRewardAmount());
        return result;
    }

    public static String getPlacementJsonString(Placement placement) throws JSONException {
        return getPlacementJsonObject(placement).toString();
    }

    /**
     * Packs the three values into one object, and the numbers and the flag stay JSON numbers and a
     * boolean, not strings.
     */
    public static String getOfferwallAdCreditedData(
            int credits,
            int totalCredits,
            boolean totalCreditsFlag
    ) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("credits", credits);
        result.put("totalCredits", totalCredits);
        result.put("totalCreditsFlag", totalCreditsFlag);
        return result.toString();
    }

    /**
     * An empty list gives "[]"; the placement getters are read in the order of the list.
     */
    public static String getPlacementsJsonString(ArrayList<Placement> placements) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < placements.size(); i++) {
            array.put(getPlacementJsonObject(placements.get(i)));
        }
        return array.toString();
    }

    /**
     * Each entry holds capped and placementName taken from the record, and an empty list gives
     * "[]".
     */
    public static String getCapInfoJsonString(ArrayList<PlacementCapInfo> capInfo) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < capInfo.size(); i++) {
            PlacementCapInfo info = capInfo.get(i);
            JSONObject obj = new JSONObject();
            obj.put("capped", info.capped);
            obj.put("placementName", info.placementName);
            array.put(obj);
        }
        return array.toString();
    }
}
