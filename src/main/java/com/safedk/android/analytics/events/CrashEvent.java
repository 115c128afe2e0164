/*
 * Wraps crash data as the JSON object {type, data}. Subclasses change only the type string,
 * through getType, which toJson reads.
 */
package com.safedk.android.analytics.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event of an uncaught app crash
 */
public class CrashEvent {

    private final JSONObject data;

    public CrashEvent(JSONObject data) {
        this.data = data;
    }

    protected String getType() {
        return "crash";
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", getType());
        // The data is nested under its own key, not merged. Null data leaves the key out.
        json.put("data", data);
        return json;
    }
}
