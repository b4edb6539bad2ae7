/*
 * Reads the app's config data, a JSON object: extractFlag gives its "personalized_ad" value
 * ("0" turns personalised ads off), "" when absent.
 */
package com.tapsdk.tapad;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataUtil {
    private DataUtil() {
    }

    public static String extractFlag(String data) throws JSONException {
        if (data == null || data.trim().isEmpty()) {
            return "";
        }
        return new JSONObject(data).optString("personalized_ad", "");
    }
}
