// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (Firebase Performance),
// which is not available to this build. instrument() is a pass-through: it hands back the same
// connection object, unmeasured.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
