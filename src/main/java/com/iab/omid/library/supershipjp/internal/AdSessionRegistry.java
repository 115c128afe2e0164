/*
 * Keeps one process-wide list of ad sessions. Callers add and remove sessions, and others read
 * them through a read-only view.
 */
package com.iab.omid.library.supershipjp.internal;

import com.iab.omid.library.supershipjp.adsession.InternalAdSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class AdSessionRegistry {

    private static AdSessionRegistry INSTANCE = new AdSessionRegistry();
    private final ArrayList<InternalAdSession> adSessions = new ArrayList<InternalAdSession>();

    private AdSessionRegistry() { }

    public static AdSessionRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * The view is live, not a copy, so it shows later adds and removes. Adding or removing while
     * another caller iterates it makes that iterator throw.
     */
    public Collection<InternalAdSession> getAdSessions() {
        return Collections.unmodifiableCollection(adSessions);
    }

    public void addAdSession(InternalAdSession adSession) {
        adSessions.add(adSession);
    }

    public void removeAdSession(InternalAdSession adSession) {
        adSessions.remove(adSession);
    }
}
