/*
 * Tracks connectivity changes to keep the current network's name and type in preferences, record
 * the Wi-Fi ISP for each network per day, send a connection alert and start SpeedService.
 * Signal-strength broadcasts only refresh signalLabel. A broadcast for a connected Wi-Fi network
 * stores its type and name and, if no ISP log exists for that name today, runs IspLookupTask to
 * fetch and save one. When the name changed and the user enabled the alert, it starts
 * WiFiConnectionNotiFicationService, and it then starts SpeedService. Other broadcasts record
 * mobile details when on a mobile network and start SpeedService.
 */
package com.jalvovan.fonebalance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jalvovan.fonebalance.utils.Constants;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.services.SpeedService;
import com.jalvovan.fonebalance.services.WiFiConnectionNotiFicationService;
import com.melvivia.flosdk.util.DeviceInfoCollector;
import com.melvivia.flosdk.data.WifiISPRepository;
import com.melvivia.flosdk.models.WifiISPLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiReceiver extends BroadcastReceiver {
    /**
     * Last strength text computed by this instance: a bare percent from the RSSI path, or a worded
     * label built just before the connection alert.
     */
    private String signalLabel;
    private String networkName;

    /**
     * Removes a leading and a trailing double quote, since SSID text can arrive quoted; a quoted
     * Home becomes Home. A leading quote drops the first and last characters together, and then
     * the last character is checked again on its own.
     */
    private static String stripQuotes(String networkName) {
        // nothing to strip from a missing or empty name
        if (networkName == null || networkName.isEmpty()) {
            return networkName;
        }

        if (networkName.charAt(0) == '\"') {
            networkName = networkName.substring(1, networkName.length() - 1);
        }

        if (networkName.charAt(networkName.length() - 1) == '\"') {
            networkName = networkName.substring(0, networkName.length() - 1);
        }
        return networkName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
            WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();

            int current_rssi = wifiInfo.getRssi();
            // Maps RSSI in dBm so that -100 gives 0 and -55 gives 100, using integer division. For
            // example, -60 gives 40*100/45 = 88, which shows as 88%. A reading of -50 gives 111
            // and is capped at 100%, and -101 gives -2 and shows 0 %.
            int percentage = (current_rssi + 100) * 100 / 45;
            if (percentage > 100) {
                signalLabel = "100%";
            } else if (percentage < 0) {
                signalLabel = "0 %";
            } else {
                signalLabel = "" + percentage + "%";
            }

        } else {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Only a network-state broadcast with an active network enters here; the same action
            // with no active network falls through to the else branch.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())
                    && networkInfo != null) {
                // A connected network of another type, or a disconnected one, does nothing in this
                // branch: no preferences, no ISP lookup and no SpeedService.
                if (networkInfo.isConnected()
                        && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkName = networkInfo.getExtraInfo();
                    networkName = stripQuotes(networkName);
                        String networkNameGlobal =
                                PreferenceUtils.getString(context, "current_network_name");
                    PreferenceUtils.putString(context, "CURRENT_NETWORK_TYPE", "Wifi");
                    PreferenceUtils.putString(context, "current_network_name", networkName);
                    if (networkName != null) {
                        WifiISPRepository ispRepository = new WifiISPRepository();
                        // The query covers today from start to end, matching the start-of-day date
                        // that IspLookupTask stores, so the lookup is skipped once today's log for
                        // this name exists.
                        List<WifiISPLog> logs = ispRepository.getWifiISPLogsByName(networkName, DateUtils2.getStartOfDay(new Date()), DateUtils2.getEndOfDay(new Date()));
                        if (logs.isEmpty()) {
                            IspLookupTask ispLookupTask = new IspLookupTask();
                            try {
                                ispLookupTask.url = new URL(Constants.IP_LOOKUP_URL);
                                ispLookupTask.wifiName = networkName;
                                ispLookupTask.execute();
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }
                        if(!networkNameGlobal.equalsIgnoreCase(networkName) && PreferenceUtils.getBoolean(context, "wifi_connection_alert_notification", false)){
                            WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();

                            int current_rssi = wifiInfo.getRssi();
                            // Same RSSI scale as above, grouped into labels: 70 and up is Strong,
                            // 50 to 69 is Medium, 31 to 49 is Low, and 30 and below is Poor. For
                            // example, -70 dBm gives 30*100/45 = 66, which becomes Medium (66 %).
                            int percentage = (current_rssi + 100) * 100 / 45;
                            //get the signal strength label.
                            if (percentage > 100) {
                                signalLabel = "Strong (100 %)";
                            } else if (percentage < 0) {
                                signalLabel = "Poor (0 %)";
                            } else if (percentage >= 70) {
                                signalLabel = "Strong (" + percentage + " %)";
                            } else if (percentage >= 50) {
                                signalLabel = "Medium (" + percentage + " %)";
                            } else if (percentage < 50 && percentage > 30) {
                                signalLabel = "Low (" + percentage + " %)";
                            } else {
                                signalLabel = "Poor (" + percentage + " %)";
                            }

                            //start service only if Notification 'Wifi connection alert' is ON
                            Intent intent1 = new Intent(context, WiFiConnectionNotiFicationService.class);
                            intent1.putExtra("wifi_connection_name", networkName);
                            intent1.putExtra("rssi_strength", signalLabel);
                            context.startService(intent1);
                        }

                        // SpeedService starts for every connected Wi-Fi network with a name,
                        // whether or not the ISP lookup or the alert ran.
                        context.startService(new Intent(context, SpeedService.class));
                    }

                }
            } else {
                // On a mobile network the stored name comes from the connection name that
                // DeviceInfoCollector reports, and the type becomes Mobile; any other case only
                // starts SpeedService.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    PreferenceUtils.putString(context, "current_network_name", DeviceInfoCollector.collectDataSource(context).getConnectionName());
                    PreferenceUtils.putString(context, "CURRENT_NETWORK_TYPE", "Mobile");
                    context.startService(new Intent(context, SpeedService.class));

                } else {
                    context.startService(new Intent(context, SpeedService.class));
                }
            }

        }
    }

    /**
     * Non-static inner AsyncTask with raw types; url and wifiName must be set before execute,
     * because the background request and the stored log read them.
     */
    public class IspLookupTask extends AsyncTask {
        URL url;
        Context context;
        private String wifiName;

        public IspLookupTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // Runs on the background thread; its String result is handed to onPostExecute on the
            // main thread.
            return fetchIspInfo();

        }

        /**
         * Sends an empty-bodied POST declared as JSON, on a connection wrapped for Firebase
         * Performance monitoring. A 200 reply is read line by line, and each line is ended with a
         * newline. Any other status code prints the status message and returns the empty result,
         * and I/O errors are swallowed with the same result.
         */
        protected String fetchIspInfo(Void... params) {
            String result = "";
            try {
                HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();
                DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
                dataOutputStream.flush();
                dataOutputStream.close();
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    BufferedReader reader =
                            new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    StringBuilder responseStrBuilder = new StringBuilder();
                    String inputStr;
                    while ((inputStr = reader.readLine()) != null)
                        responseStrBuilder.append(inputStr + "\n");
                    reader.close();
                    return responseStrBuilder.toString();
                } else {
                    System.out.println(conn.getResponseMessage());
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            logIspInfo((String) o);
        }

        protected void logIspInfo(String ispInfo) {
            super.onPostExecute(ispInfo);
            try {
                // The reply must be a JSON object with isp, city, regionName, country and numeric
                // lat and lon. An empty or non-JSON reply, or a missing key, throws JSONException;
                // the error is printed and nothing is stored.
                JSONObject json = new JSONObject(ispInfo);
                WifiISPLog wifiISPLog = new WifiISPLog();
                wifiISPLog.setIsp(json.getString("isp"));
                wifiISPLog.setCity(json.getString("city"));
                wifiISPLog.setRegion(json.getString("regionName"));
                wifiISPLog.setCountry(json.getString("country"));
                wifiISPLog.setLatitude(json.getDouble("lat"));
                wifiISPLog.setLongitude(json.getDouble("lon"));
                // Stored at the start of today so that the day-range query in onReceive finds it.
                wifiISPLog.setLogDate(DateUtils2.getStartOfDay(new Date()));
                wifiISPLog.setData(ispInfo);
                wifiISPLog.setWifiName(wifiName);
                final WifiISPRepository wifiISPRepository = new WifiISPRepository();
                wifiISPRepository.insertWifiISPLog(wifiISPLog);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


}
