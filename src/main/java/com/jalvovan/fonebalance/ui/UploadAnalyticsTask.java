/*
 * Sends a text body by HTTP POST to a given URL on a background thread. On a 200 response it
 * stores the supplied timestamp in preferences as the last upload time. It also logs a success,
 * server-error or exception event to Firebase Analytics, depending on the outcome. All inputs come
 * through the constructor, and the work runs when the task is executed.
 */
package com.jalvovan.fonebalance.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class UploadAnalyticsTask extends AsyncTask<Void, Void, Void> {

    URL endpoint;

    String body;

    /**
     * This timestamp, not the time the request finishes, is what gets saved as the last upload
     * time.
     */
    Date timestamp;

    Context context;

    public UploadAnalyticsTask(Date timestamp, URL endpoint, String body, Context context) {
        this.endpoint = endpoint;
        this.body = body;
        this.timestamp = timestamp;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The connection is wrapped for Firebase performance monitoring and cast back to
            // HttpURLConnection so the POST method can be set.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(endpoint.openConnection());
            // Output must be enabled before connect() for the body to be written.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty( "Content-Type", "text/plain");
            connection.connect();
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the body text must be ASCII to
            // arrive unchanged.
            wr.writeBytes(body);
            wr.flush();
            wr.close();
            // Reading the response code waits for the server's reply to the body just sent.
            int respCode = connection.getResponseCode();
            // Only exactly 200 counts as success. Any other code, including other 2xx codes, is
            // logged as a server error.
            if (respCode == 200) {
                PreferenceUtils.putLong(context, "last_analytics_data_uploaded_time", timestamp.getTime());
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                Bundle params = new Bundle();
                params.putString("value", "logging");
                mFirebaseAnalytics.logEvent("analytics_logging_success", params);
            } else {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                Bundle params = new Bundle();
                params.putString("value", "error");
                params.putString("exception", String.valueOf(connection.getResponseMessage()));
                mFirebaseAnalytics.logEvent("analytics_logging_server_error", params);
            }
            // This event is logged for every response, including 200, and records the code under
            // the "error" name.
            AppUtils.logFirebaseEvent(context, "error", "server_resp_code_"+connection.getResponseCode());
            connection.disconnect();
        } catch (MalformedURLException e) {
            Log.e("PostRequest","Error occurred while submitting analytics log", e) ;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putString("value", "error");
            params.putString("exception", e.toString());
            mFirebaseAnalytics.logEvent("analytics_logging_error", params);
        } catch (IOException e) {
            Log.e("PostRequest","Error occurred while submitting analytics log", e) ;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putString("value", "error");
            params.putString("exception", e.toString());
            mFirebaseAnalytics.logEvent("analytics_logging_error", params);
        }
        // The result type is Void, so null is the only value to return.
        return null;
    }
}
