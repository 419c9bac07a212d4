/*
 * Static helpers for the onboarding and shell tests. idle() drains the paused main looper, and
 * waitFor() alternates real sleeps with drains until a Condition holds. grant and deny set runtime
 * permissions on the application shadow, database() points Firebase at a JSON file through a
 * system property, and next() reports which activity an activity launched.
 */
package com.jalvovan.fonebalance.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Shared setup of the onboarding and main-shell tests. */
final class ShellFixture {

    /**
     * Single-method check polled by waitFor, so a lambda fits.
     */
    interface Condition {
        boolean holds();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while real threads (Timer, AsyncTask, HTTP) work, until done holds (at most 10 s). */
    static void waitFor(Condition done) throws InterruptedException {
        // Deadline of 10,000 ms counted from the call.
        long end = System.currentTimeMillis() + 10000;
        // Draining once before the first check lets results that are already posted count without
        // any sleep.
        idle();
        while (!done.holds()) {
            // Fails only when the condition is still false after the deadline; a condition that
            // turns true at any drain returns at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static void deny(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
    }

    /** The Firebase database stand-in answers from this JSON tree (null: never answers). */
    static void database(String json) throws IOException {
        if (json == null) {
            System.clearProperty(FirebaseDatabase.JSON_FILE_PROPERTY);
            return;
        }
        // The JSON goes to a fresh temp file that is removed when the JVM exits, and the property
        // then holds that file's path.
        File file = File.createTempFile("firebase-db", ".json");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes("UTF-8"));
        }
        System.setProperty(FirebaseDatabase.JSON_FILE_PROPERTY, file.getPath());
    }

    /** Class name of the next activity a started, or null. */
    static String next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Returns null both when nothing was started and when the intent has no component, as with
        // an implicit action intent.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /**
     * No instances; every member is static.
     */
    private ShellFixture() {
    }
}
