/*
 * Logs Firebase Analytics events from campaign data that arrives in two forms. One form is the
 * utm_source, utm_medium and utm_campaign extras sent directly on the intent. The other is the
 * same keys parsed out of the referrer string of an install-referrer broadcast. Each value becomes
 * an event name with the prefix src_, med_ or cmp_, and every event carries a value parameter of
 * notification_click. The two paths are independent, so an intent holding both forms logs both
 * sets of events.
 */
package com.jalvovan.fonebalance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receiver for referral and utm source information.
 */
public class ReferralReceiver extends BroadcastReceiver {
    private FirebaseAnalytics analytics;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        analytics = FirebaseAnalytics.getInstance(context);

        String utm_source = intent.getStringExtra("utm_source");
        // For example, utm_source=news logs the event src_news; an empty or absent extra logs
        // nothing.
        if (!TextUtils.isEmpty(utm_source)) {
            Bundle params = new Bundle();
            params.putString("value", "notification_click");
            analytics.logEvent("src_" + utm_source, params);
        }
        String utm_medium = intent.getStringExtra("utm_medium");
        if (!TextUtils.isEmpty(utm_medium)) {
            Bundle params = new Bundle();
            params.putString("value", "notification_click");
            analytics.logEvent("med_" + utm_medium, params);
        }

        String utm_campaign = intent.getStringExtra("utm_campaign");
        if (!TextUtils.isEmpty(utm_campaign)) {
            Bundle params = new Bundle();
            params.putString("value", "notification_click");
            analytics.logEvent("cmp_" + utm_campaign, params);
        }
        String action = intent.getAction();

        Log.i("TAG_Referrer:", "" + referrer);
        Log.i("TAG_Action:", "" + action);

        // Only the install-referrer action with a non-empty referrer is parsed; any failure in
        // decoding or parsing is caught below and only logged.
        if ("com.android.vending.INSTALL_REFERRER".equals(action) && !TextUtils.isEmpty(referrer)) {
            try {
                // The referrer is URL-decoded once as a whole, and each key and value is decoded
                // again inside parseQueryParams.
                Map<String, String> params = parseQueryParams(URLDecoder.decode(referrer, "UTF-8"));

                if (params.containsKey("utm_source") && !TextUtils.isEmpty(params.get("utm_source"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("value", "notification_click");
                    analytics.logEvent("src_" + params.get("utm_source"), bundle);
                }

                if (params.containsKey("utm_medium") && !TextUtils.isEmpty(params.get("utm_medium"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("value", "notification_click");
                    analytics.logEvent("med_" + params.get("utm_medium"), bundle);
                }

                if (params.containsKey("utm_campaign") && !TextUtils.isEmpty(params.get("utm_campaign"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("value", "notification_click");
                    analytics.logEvent("cmp_" + params.get("utm_campaign"), bundle);
                }

                Log.i("TAG", "");
            } catch (Throwable t) {
                Log.e("ReferralReceiver", "", t);
            }
        }

    }

    /**
     * Splits a query string on & and each item at its first =, URL-decoding both sides; for
     * example utm_source=news&utm_medium=email gives {utm_source=news, utm_medium=email}. The
     * LinkedHashMap keeps input order, and a repeated key keeps its last value. An item with no =
     * gives index -1, and substring then throws.
     */
    public static Map<String, String> parseQueryParams(String query) throws UnsupportedEncodingException {

        String key;
        String value;
        Map<String, String> data = new LinkedHashMap<String, String>();
        String[] items = query.split("&");
        for (String item : items) {
            int position = item.indexOf("=");
            key = URLDecoder.decode(item.substring(0, position), "UTF-8");
            value = URLDecoder.decode(item.substring(position + 1), "UTF-8");
            data.put(key, value);
        }
        return data;
    }
}
