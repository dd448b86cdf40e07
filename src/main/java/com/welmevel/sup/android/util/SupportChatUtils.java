/*
 * Converts JSON strings received for the support chat into maps through SupUtils. Each method
 * returns an empty map instead of throwing when parsing or conversion fails.
 */
package com.welmevel.sup.android.util;

import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupUtils;
import com.google.common.base.MoreObjects;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SupportChatUtils {
    private final static String DEBUG_TAG = SupportChatUtils.class.getCanonicalName();

    private final SupUtils utils;
    private final SupLogger logger;

    public SupportChatUtils(SupLogger logger, SupUtils utils) {
        this.logger = logger;
        this.utils = utils;
    }

    public Map<String, Object> buildMetadataFromJsonString(String jsonMetaData) {
        try {
            return utils.jsonStringToMap(jsonMetaData, true);
        } catch (JSONException | RuntimeException  e) {
            return new HashMap<>();
        }
    }

    /*
     * build helpshift params from the custom fields json string, empty map on failure
     */
    public final Map<String, Object> buildHelpShiftParams(String messageUserMetaData) {
        Map<String, Object> params = new HashMap<>();
        try {
            params = utils.customFieldsJsonStringToMap(messageUserMetaData, true);
        } catch (JSONException | RuntimeException e) {
            return params;
        }
        return params;
    }

    public Map<String, Object> buildCustomIssueFieldsFromJsonString(String jsonMetaData) {
        try {
            Map<String, Object> customIssueFields = new HashMap<>();
            Map<String, Object> metaData = utils.jsonStringToMap(jsonMetaData, true);

            // Calling equals on the literal makes a missing or non-string betaLevel count as
            // false.
            boolean isBeta = "Beta".equals(metaData.get("betaLevel"));
            customIssueFields
                    .put("beta", utils.getCustomIssueFieldMap("boolean", Boolean.toString(isBeta)));

            // Missing keys fall back to defaults; for example, {"betaLevel":"Beta","userID":42}
            // yields beta "true", userid "42", gameid "-1" and username "not-specified".
            String userId = MoreObjects.firstNonNull(metaData.get("userID"), "not-specified").toString();
            // Each field map pairs a type tag with the value as a string; userid keeps the number
            // tag even for the "not-specified" default.
            customIssueFields.put("userid", utils.getCustomIssueFieldMap("number", userId));
            String gameId = MoreObjects.firstNonNull(metaData.get("gameID"), "-1").toString();
            customIssueFields.put("gameid", utils.getCustomIssueFieldMap("number", gameId));
            String userName = MoreObjects.firstNonNull(metaData.get("username"), "not-specified").toString();
            customIssueFields.put("username", utils.getCustomIssueFieldMap("singleline", userName));

            logger.d(DEBUG_TAG, "Helpshift Custom Issue Fields: " +
                    "\nbeta: " + isBeta +
                    "\nuserid: " + userId +
                    "\ngameid: " + gameId +
                    "\nusername: " + userName
            );
            return customIssueFields;
        } catch (JSONException | RuntimeException e) {
            return new HashMap<>();
        }
    }
}
