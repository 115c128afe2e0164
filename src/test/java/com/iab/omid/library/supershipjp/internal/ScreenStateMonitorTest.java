/*
 * Checks under Robolectric that the screen state monitor pushes screen on and off into each
 * registered ad session's WebView, reports changes to a listener, and ignores broadcasts once
 * unregistered. The monitor and the session registry are singletons. Each test therefore adds two
 * sessions and registers in setup, and undoes both in teardown so no state leaks into the next
 * test. Broadcasts go through the app context, and the main looper is run so the receiver acts
 * before the asserts read the last script each WebView evaluated.
 */
package com.iab.omid.library.supershipjp.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.iab.omid.library.supershipjp.adsession.InternalAdSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenStateMonitorTest {

    private static final String ON = "omidBridge.setScreenState(true)";
    private static final String OFF = "omidBridge.setScreenState(false)";

    private final Application context = RuntimeEnvironment.getApplication();
    private final ScreenStateMonitor monitor = ScreenStateMonitor.getInstance();
    /**
     * Each value passed to the listener, in order. Tests compare it with the exact list of changes
     * expected.
     */
    private final List<Boolean> told = new ArrayList<>();
    private final WebView first = new WebView(context);
    private final WebView second = new WebView(context);
    private final InternalAdSession firstSession = new InternalAdSession(first);
    private final InternalAdSession secondSession = new InternalAdSession(second);

    @Before
    public void register() {
        monitor.init(context);
        monitor.setListener(told::add);
        // Sessions are added before register() so its first publish reaches both. The first test
        // checks for ON before any broadcast is sent.
        AdSessionRegistry.getInstance().addAdSession(firstSession);
        AdSessionRegistry.getInstance().addAdSession(secondSession);
        monitor.register();
    }

    @After
    public void unregister() {
        monitor.unregister();
        AdSessionRegistry.getInstance().removeAdSession(firstSession);
        AdSessionRegistry.getInstance().removeAdSession(secondSession);
    }

    private void send(String action) {
        context.sendBroadcast(new Intent(action));
        // Robolectric queues broadcast delivery on the main looper. Without running its pending
        // tasks, the receiver would not have run when the asserts read state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String published(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    @Test
    public void publishesScreenStateToEverySessionAndTellsListener() {
        assertEquals(ON, published(first));
        assertEquals(ON, published(second));

        send(Intent.ACTION_SCREEN_OFF);
        assertFalse(monitor.isScreenOn());
        assertEquals(OFF, published(first));
        assertEquals(OFF, published(second));

        send(Intent.ACTION_USER_PRESENT);
        assertTrue(monitor.isScreenOn());
        assertEquals(ON, published(first));
        assertEquals(ON, published(second));
        // Two changes, off then on. The initial ON published by register() is not reported to the
        // listener.
        assertEquals(List.of(false, true), told);
    }

    @Test
    public void screenOnCountsOnlyWhenKeyguardIsUnlocked() {
        send(Intent.ACTION_SCREEN_OFF);
        // With input restricted, the keyguard counts as locked. SCREEN_ON alone must then leave
        // the state off and tell the listener nothing.
        shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        send(Intent.ACTION_SCREEN_ON);
        assertFalse(monitor.isScreenOn());
        assertEquals(OFF, published(first));

        shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
        send(Intent.ACTION_SCREEN_ON);
        assertEquals(ON, published(first));
        assertEquals(List.of(false, true), told);
    }

    @Test
    public void unregisterDropsReceiverStateAndListener() {
        send(Intent.ACTION_SCREEN_OFF);
        monitor.unregister();
        // Unregistering resets the state to on, and the next SCREEN_OFF is ignored until
        // register() is called again.
        assertTrue(monitor.isScreenOn());
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(monitor.isScreenOn());

        monitor.register();
        send(Intent.ACTION_SCREEN_OFF);
        assertFalse(monitor.isScreenOn());
        // Only the first false appears. The listener was dropped by unregister, so the OFF after
        // re-registering changes the state without being reported.
        assertEquals(List.of(false), told);
    }
}
