/*
 * Tracks whether the device screen is on and unlocked, as one process-wide instance, by listening
 * to screen-off, screen-on and user-present broadcasts through a receiver registered on the
 * application context. Each real change of state is pushed to every ad session in
 * AdSessionRegistry through its state publisher, and then to the single optional Listener. init
 * must run before register, because register uses the stored application context. unregister
 * removes the receiver and resets the state to screen-on with no listener.
 */
package com.iab.omid.library.supershipjp.internal;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.iab.omid.library.supershipjp.adsession.InternalAdSession;

import java.util.Collection;

public class ScreenStateMonitor {

    @SuppressLint("StaticFieldLeak")
    private static ScreenStateMonitor INSTANCE = new ScreenStateMonitor();
    private Context appContext;
    private BroadcastReceiver receiver;
    Listener listener;
    /**
     * Starts false, so the screen counts as on until a screen-off broadcast arrives.
     */
    boolean screenOff;
    boolean registered;

    private ScreenStateMonitor() { }

    public static ScreenStateMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Acts only on a real change, so a repeated broadcast of the same state does nothing. While
     * unregistered, the flag is updated silently, with no publish and no listener call.
     */
    private void setScreenOff(boolean screenOff) {
        if (this.screenOff != screenOff) {
            this.screenOff = screenOff;
            if (registered) {
                publishScreenState();
                if (listener != null) {
                    listener.onStateChanged(isScreenOn());
                }
            }
        }
    }

    /**
     * Sends the current on/off state to every registered ad session whether or not it changed;
     * register calls it once so that sessions learn the state right away.
     */
    final void publishScreenState() {
        boolean screenOn = !screenOff;
        Collection<InternalAdSession> sessions = AdSessionRegistry.getInstance().getAdSessions();
        for (InternalAdSession session : sessions) {
            session.getAdSessionStatePublisher().onScreenStateChanged(screenOn);
        }
    }


    public void init(@NonNull Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Each call builds and registers a new receiver, and appContext must already be set by init.
     */
    public void register() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    setScreenOff(true);
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    // User-present means the device was unlocked, so the screen counts as on
                    // whatever the keyguard says.
                    setScreenOff(false);
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    // a screen that turns on behind the lock screen still counts as off
                    KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    // If no KeyguardManager is available, the screen-on event is ignored as well,
                    // and the state stays off until user-present arrives.
                    if (manager != null && !manager.inKeyguardRestrictedInputMode()) {
                        setScreenOff(false);
                    }
                }
            }
        };
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        appContext.registerReceiver(receiver, screenStateFilter);
        // registered is set before the first publish so that later changes in setScreenOff are
        // published too.
        registered = true;
        //now that we're registered, publish the screen state
        publishScreenState();
    }

    public void unregister() {
        if (appContext != null && receiver != null) {
            appContext.unregisterReceiver(receiver);
            receiver = null;
        }
        // Clearing these means a later register starts from screen-on again, and the old listener
        // is no longer called.
        registered = false;
        screenOff = false;
        listener = null;
    }

    public boolean isScreenOn() {
        return !screenOff;
    }

    public interface Listener {
        void onStateChanged(boolean screenOn);
    }
}
