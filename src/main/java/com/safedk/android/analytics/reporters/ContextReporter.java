package com.safedk.android.analytics.reporters;

import android.content.Context;

/**
 * Base of the reporters that need the app's context
 */
public class ContextReporter {

    /**
     * Stays null when the no-argument constructor is used.
     */
    protected Context context;

    public ContextReporter() {
    }

    public ContextReporter(Context context) {
        this.context = context;
    }
}
