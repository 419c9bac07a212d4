/*
 * doInBackground sends the form through OtpSendTask.post off the UI thread, and onPostExecute
 * passes the reply to the receiver on it.
 */
package com.jalvovan.fonebalance.tasks;

import android.os.AsyncTask;

import com.jalvovan.fonebalance.listeners.StringReceiver;
import com.jalvovan.fonebalance.utils.Constants;

/**
 * Checks a code with the OTP service. execute(verificationId, otp) POSTs verificationId and otp as
 * a form to Constants.OTP_SERVICE_URL + "verify". The reply body (JSON: responseCode,
 * verificationStatus) goes to the receiver on the UI thread; it is "" when the service could not
 * be reached, never null.
 */
public class OtpVerifyTask extends AsyncTask<String, Void, String> {

    /**
     * Must be non-null: onPostExecute calls it without a check.
     */
    private StringReceiver receiver;

    public OtpVerifyTask(StringReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected String doInBackground(String... params) {
        // Params are verificationId then otp; both are encoded as in OtpSendTask, with null sent
        // as empty.
        return OtpSendTask.post(Constants.OTP_SERVICE_URL + "verify",
                "verificationId=" + OtpSendTask.encode(params[0]) + "&otp=" + OtpSendTask.encode(params[1]));
    }

    @Override
    protected void onPostExecute(String body) {
        receiver.onText(body);
    }
}
