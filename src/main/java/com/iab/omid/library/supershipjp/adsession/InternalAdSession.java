/*
 * Holds the single publisher that sends screen state into the ad's WebView. The publisher is built
 * in the constructor and kept for the session's whole life.
 */
package com.iab.omid.library.supershipjp.adsession;

import android.webkit.WebView;

import com.iab.omid.library.supershipjp.publisher.AdSessionStatePublisher;

public class InternalAdSession {

    private final AdSessionStatePublisher adSessionStatePublisher;

    public InternalAdSession(WebView adView) {
        adSessionStatePublisher = new AdSessionStatePublisher(adView);
    }

    public AdSessionStatePublisher getAdSessionStatePublisher() {
        return adSessionStatePublisher;
    }
}
