/*
 * Converts between JSON text and maps for exchange with the web client.
 */
package com.welmevel.callofwar1942;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class SupUtils {
    public static Map<String, Object> jsonStringToMap(String json) throws JSONException {
        Map<String, Object> mappings = new HashMap<>();
        JSONObject jObject = new JSONObject(json);
        for (Iterator<String> iter = jObject.keys(); iter.hasNext(); ) {
            String key = iter.next();
            // Values are stored as org.json returns them, so nested objects and arrays stay
            // JSONObject or JSONArray, and JSON null becomes JSONObject.NULL. Malformed text
            // throws JSONException.
            mappings.put(key, jObject.get(key));
        }
        return mappings;
    }

    public static String mapToJson(Map<String, String> map) {
        StringBuilder builder = new StringBuilder("{");
        for (String key : map.keySet()) {
            // Keys and values are wrapped in single quotes and each pair is followed by a comma,
            // in the map's key order. For example, {a=1} becomes "{'a': '1',}".
            builder.append("'").append(key).append("': '").append(map.get(key)).append("',");
        }
        return builder.append("}").toString();
    }
}
