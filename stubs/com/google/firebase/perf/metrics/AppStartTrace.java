// Stand-in for com.google.firebase.perf.metrics.AppStartTrace (Firebase Performance), which is not
// available to this build. The app's activities call its launcher-activity hooks from onCreate,
// onStart and onResume; here they only note the activity at debug level and measure nothing.
package com.google.firebase.perf.metrics;

import android.util.Log;

public class AppStartTrace {

    private static final String TAG = "AppStartTrace";

    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
        Log.d(TAG, "onCreate " + activity);
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        Log.d(TAG, "onStart " + activity);
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        Log.d(TAG, "onResume " + activity);
    }
}
