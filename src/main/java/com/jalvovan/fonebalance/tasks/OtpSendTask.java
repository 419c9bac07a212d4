/*
 * doInBackground runs the POST off the UI thread and onPostExecute hands the body to the callback
 * on it. The static encode and post helpers are package-visible and shared with OtpVerifyTask, so
 * both tasks have the same timeouts, error-body handling and "" failure result.
 */
package com.jalvovan.fonebalance.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.jalvovan.fonebalance.listeners.StringCallback;
import com.jalvovan.fonebalance.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the OTP service to send a code to a number. execute(countryCallingCode, mobileNumber) POSTs
 * countryCode and mobileNumber as a form to Constants.OTP_SERVICE_URL + "send". The reply body
 * (JSON: responseCode, errorMessage, verificationId, timeout, mobileNumber) goes to the callback
 * on the UI thread; it is "" when the service could not be reached, never null.
 */
public class OtpSendTask extends AsyncTask<String, Void, String> {

    /**
     * Must be non-null: onPostExecute calls it without a check.
     */
    private StringCallback callback;

    public OtpSendTask(StringCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // Needs two parameters; they are read when the task runs, as is the base address.
        return post(Constants.OTP_SERVICE_URL + "send",
                "countryCode=" + encode(params[0]) + "&mobileNumber=" + encode(params[1]));
    }

    @Override
    protected void onPostExecute(String body) {
        callback.onString(body);
    }

    static String encode(String value) {
        try {
            // Null becomes empty, and encoding keeps '&', '=' or '+' inside a value from breaking
            // the form, e.g. "+91" is sent as "%2B91".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            // UTF-8 is always available in Java, so this path gives "" only for unexpected errors.
            return "";
        }
    }

    /**
     * POSTs form to address and gives the reply body, also for an error status; "" on failure.
     */
    static String post(String address, String form) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            // 15 s each for connecting and for every read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Required before getOutputStream can send a request body.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            // The body is written out before the status is asked for.
            out.close();
            // Statuses of 400 and above are read from the error stream, so the service's JSON
            // error body still reaches the caller.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The error stream can be null, e.g. when the reply has no body.
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            // Decoded only after every byte is collected, so a multi-byte character split across
            // two buffers is still read correctly.
            return body.toString("UTF-8");
        } catch (Exception e) {
            // Bad addresses, timeouts and I/O errors all end here with "".
            Log.e("OtpTask", "OTP request to " + address + " failed", e);
            return "";
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return of "".
                connection.disconnect();
            }
        }
    }
}
