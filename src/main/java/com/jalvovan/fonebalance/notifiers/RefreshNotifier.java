/*
 * Lazily created singleton that notifies observers on the calling thread, with a null argument,
 * each time notifyChanged runs.
 */
package com.jalvovan.fonebalance.notifiers;

import java.util.Observable;

/**
 * Tells the Data and Wi-Fi tabs to rebuild their lists (e.g. after usage access was granted).
 */
public class RefreshNotifier extends Observable {

    private static RefreshNotifier instance;

    private RefreshNotifier() {
    }

    public static synchronized RefreshNotifier getInstance() {
        if (instance == null) {
            instance = new RefreshNotifier();
        }
        return instance;
    }

    public void notifyChanged() {
        // Without setChanged, notifyObservers would skip every observer.
        setChanged();
        notifyObservers();
    }
}
