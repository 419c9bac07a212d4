// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID), which is not
// available to this build. getToken() gives a token made once per process from a random UUID, so
// the app sees a registered device; nothing is registered anywhere.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = "standin-" + UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Never null, unlike the Firebase method, which returns null until a token has been fetched
     * from the server.
     */
    public String getToken() {
        return token;
    }
}
