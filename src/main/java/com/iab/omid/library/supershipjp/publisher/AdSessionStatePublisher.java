/*
 * Pushes screen on or off into the ad WebView by running omidBridge.setScreenState with true or
 * false as script text.
 */
package com.iab.omid.library.supershipjp.publisher;

import android.webkit.WebView;

public class AdSessionStatePublisher {

    private final WebView webView;

    public AdSessionStatePublisher(WebView webView) {
        this.webView = webView;
    }

    public void onScreenStateChanged(boolean screenOn) {
        webView.evaluateJavascript("omidBridge.setScreenState(" + screenOn + ")", null);
    }
}
