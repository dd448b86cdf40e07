/*
 * Stand-in for the impression data of the IronSource ads SDK, which is not served here and is an
 * ad service that is not rebuilt: it holds the impression's data as a JSON object, which a run
 * builds itself when it fires an impression.
 */
package com.ironsource.mediationsdk.impressionData;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionData {

    private final JSONObject allData;

    public ImpressionData(JSONObject allData) {
        JSONObject copy;
        try {
            copy = allData == null ? new JSONObject() : new JSONObject(allData.toString());
        } catch (JSONException e) {
            copy = new JSONObject();
        }
        this.allData = copy;
    }

    public JSONObject getAllData() {
        return allData;
    }

    @Override
    public String toString() {
        return "ImpressionData" + allData;
    }
}
