// Stand-in for the Facebook SDK's old API (com.facebook.android), not rebuilt here.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    // The reply as JSON, or a FacebookError with the message of its "error" field
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            JSONObject error = json.optJSONObject("error");
            throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
        }
        return json;
    }
}
