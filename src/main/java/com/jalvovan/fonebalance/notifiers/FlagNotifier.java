/*
 * Process-wide Observable singleton created lazily under a lock. setEnabled stores the flag and
 * notifies on the calling thread, passing the Boolean as the argument, even when the value is
 * unchanged.
 */
package com.jalvovan.fonebalance.notifiers;

import java.util.Observable;

/**
 * Signals that new usage data has been collected (UpdateData sets it); the Data and Wi-Fi tabs
 * observe it and reload.
 */
public class FlagNotifier extends Observable {

    private static FlagNotifier instance;

    /**
     * Only written here; observers learn the value from the notify argument.
     */
    private boolean enabled;

    private FlagNotifier() {
    }

    public static synchronized FlagNotifier getInstance() {
        if (instance == null) {
            instance = new FlagNotifier();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Needed because java.util.Observable notifies nobody unless it is marked changed; the
        // mark is cleared after each notification.
        setChanged();
        notifyObservers(enabled);
    }
}
