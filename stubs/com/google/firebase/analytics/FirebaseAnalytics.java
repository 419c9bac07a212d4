// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics), which is not
// available to this build. Written from the app's calls: getInstance, logEvent, Param.VALUE.
// Events are not sent anywhere: each one is written to logcat (tag "FirebaseAnalytics") and kept
// in getLoggedEvents(), a stand-in-only accessor, so a run can read what was logged.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private static final List<LoggedEvent> loggedEvents = Collections.synchronizedList(new ArrayList<LoggedEvent>());

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? null : new Bundle(params);
        loggedEvents.add(new LoggedEvent(name, copy));
        Log.i(TAG, "logEvent " + name + " " + (copy == null ? "{}" : copy.toString()));
    }

    /** Stand-in only: the events logged so far in this process, oldest first. */
    public static List<LoggedEvent> getLoggedEvents() {
        // The copy is made while holding the synchronized list's lock, because copying iterates
        // the list. Callers get a list that later logEvent calls do not change.
        synchronized (loggedEvents) {
            return new ArrayList<LoggedEvent>(loggedEvents);
        }
    }

    /** Stand-in only: forgets the events logged so far. */
    public static void clearLoggedEvents() {
        loggedEvents.clear();
    }

    /** Stand-in only: one logged event, its name and a copy of its parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static class Param {
        public static final String VALUE = "value";
    }
}
