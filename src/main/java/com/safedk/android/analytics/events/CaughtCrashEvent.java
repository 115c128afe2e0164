/*
 * Same crash event, but tagged caught_crash so handled exceptions can be told apart from crashes.
 */
package com.safedk.android.analytics.events;

import org.json.JSONObject;

/**
 * Event of a caught exception
 */
public class CaughtCrashEvent extends CrashEvent {

    public CaughtCrashEvent(JSONObject data) {
        super(data);
    }

    @Override
    protected String getType() {
        return "caught_crash";
    }
}
