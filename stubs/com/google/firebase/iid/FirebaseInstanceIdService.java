// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (old Firebase Instance ID API),
// which is not available to this build. A plain android.app.Service (the manifest declares the
// app's subclass); the token never changes by itself, so onTokenRefresh() runs only when a run
// calls it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
