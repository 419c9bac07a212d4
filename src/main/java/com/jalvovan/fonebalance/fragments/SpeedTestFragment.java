/*
 * Runs a two-phase download speed test, then shows, stores and shares the result. The start button
 * checks connectivity and location permission. InitialSpeedTask then downloads the file named
 * 1mb.zip to estimate the rate, picks a larger file from that rate, and hands it to
 * DownloadSpeedTask, which drives the gauge and progress bar. On completion the rate becomes star
 * ratings and is saved as a SpeedTestLog with the network and location fields that
 * updateNetworkInfo and fetchLocation fill in. lastSpeedLog and lastSpeed then feed
 * buildShareImage, which renders an off-screen card to a JPEG for the share buttons.
 */
package com.jalvovan.fonebalance.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.github.anastr.speedviewlib.PointerSpeedometer;
import com.github.anastr.speedviewlib.SpeedView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.SpeedResultItemActivity;
import com.jalvovan.fonebalance.activities.SpeedResultListActivity;
import com.jalvovan.fonebalance.adapters.SpeedTestHistoryAdapter;
import com.jalvovan.fonebalance.listeners.RecyclerItemClickListener;
import com.jalvovan.fonebalance.ui.ItemClickSupport;
import com.jalvovan.fonebalance.ui.LineDividerDecoration;
import com.jalvovan.fonebalance.services.SpeedService;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.ConnectivityUtils;
import com.jalvovan.fonebalance.utils.Constants;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.utils.DialogUtils;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.views.RobotoLightTextView;
import com.jalvovan.fonebalance.views.RobotoMediumButton;
import com.melvivia.flosdk.util.DeviceInfoCollector;
import com.melvivia.flosdk.models.DataSource;
import com.melvivia.flosdk.models.LocationLog;
import com.melvivia.flosdk.models.SpeedTestLog;
import com.melvivia.flosdk.data.SpeedTestLogRepository;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.jalvovan.fonebalance.utils.AppUtils.logFirebaseEvent;

public class SpeedTestFragment extends Fragment implements View.OnClickListener, RecyclerItemClickListener {

    /**
     * Lists the newest logs; showSpeedResults limits it to three rows and onItemClick opens the
     * tapped row.
     */
    private RecyclerView speedResultsList;
    /**
     * cityText shows the geocoded city, with the stored last_location value (or the network type)
     * as its hint; dateText and timeText show when the network info was last refreshed.
     */
    private RobotoLightTextView cityText, networkNameText, dateText, timeText, speedText;
    /**
     * Gauge in the result panel, set to lastSpeed when a test completes.
     */
    private SpeedView resultSpeedometer;
    private ImageView networkIcon, shareTwitterView, shareFacebookView, shareMessengerView, shareWhatsappView;
    private Button testAgainButton;
    private ProgressBar progressBar;
    //context variables
    private Context context;
    /**
     * initialView holds the live gauge and resultView the finished result; resetSpeedTestUi,
     * startSpeedTest and the completion callback switch between them. viewAllContainer is shown
     * only when more than three logs exist.
     */
    private View progressContainer, speedShareView, initialView, resultView, shareResultView, viewAllContainer, browsingSection, videoCallingSection, gamingSection;
    private RatingBar browsingRating, gamingRating, videoRating;
    SpeedTestSocket speedTestClient = null;
    private SpeedTestHistoryAdapter speedResultAdapter;
    private RobotoMediumButton viewAllButton, shareButton;
    //main speed test view
    RobotoMediumButton startButton;
    /**
     * Live gauge, animated by the progress callbacks of both phases and snapped to the final rate
     * on completion.
     */
    private PointerSpeedometer speedometer;
    /**
     * currentSpeedSwitch passes its state to SpeedService; wifiAlertSwitch stores its state under
     * wifi_connection_alert_notification. updateNetworkInfo sets both from preferences.
     */
    private SwitchCompat currentSpeedSwitch, wifiAlertSwitch;
    /**
     * Latest rate in megabits per second (bits per second divided by 1,000,000), written by the
     * callbacks of both tasks and read inside their UI runnables.
     */
    float speedMbps;
    /**
     * Set to true when a test starts (and again by the progress callback) and back to false on
     * completion or in resetSpeedTestUi. setUserVisibleHint checks it so that becoming visible
     * does not wipe a test that is still running, in either phase.
     */
    private boolean testRunning = false;
    /**
     * Created in onViewCreated; fetchLocation reads the last known location from it.
     */
    private FusedLocationProviderClient locationClient;
    //location data
    private String city = "Unknown", region = "Unknown", networkName = "Unknown", networkType = "Unknown", country = "Unknown", address = "";
    /**
     * Stay 0 until fetchLocation receives a non-null last location.
     */
    private double latitude = 0, longitude = 0;

    /**
     * Held as a field so the positive button's listener, attached after show(), can dismiss it.
     */
    private AlertDialog permissionDialog;
    /**
     * Final rate rounded to two decimals, e.g. 2.35; buildShareImage shows it on the share card.
     */
    private float lastSpeed;

    /**
     * Log of the most recent completed test in this fragment instance; null until one completes.
     * buildShareImage reads all of its fields from here.
     */
    private SpeedTestLog lastSpeedLog;

    /**
     * Callers pass the latest four logs, and the fourth one only signals that more exist. With
     * four logs the first three are shown and the View all container appears; with three or fewer,
     * all are shown and the container is hidden. An empty list clears the adapter and adds no
     * divider.
     */
    private void showSpeedResults(List<SpeedTestLog> logs) {
        // One divider decoration serves every refresh; adding another would stack them.
        if (logs.size() > 0 && speedResultsList.getItemDecorationCount() == 0) {
            speedResultsList.addItemDecoration(new LineDividerDecoration(context));
        }
        if (logs.size() > 3) {
            viewAllContainer.setVisibility(View.VISIBLE);
            speedResultAdapter.updateData(logs.subList(0, 3));
        } else {
            speedResultAdapter.updateData(logs);
            viewAllContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Second phase of the test: downloads the file chosen by InitialSpeedTask. Its progress
     * callback moves both the gauge and the progress bar. Its completion callback shows the result
     * panel, sets the ratings, saves the log and refreshes the list.
     */
    public class DownloadSpeedTask extends AsyncTask<Void, Void, String> {
        private String url;

        public DownloadSpeedTask(String url) {
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Each task builds its own socket and listener, so callbacks from the two phases never
            // mix.
            SpeedTestSocket speedTest = new SpeedTestSocket();
            speedTest.addSpeedTestListener(new ISpeedTestListener() {
                // An error (onError below) is handled the same way in both tasks: show a
                // toast, reset the UI and log an event. No log is saved.

                // Called with a percentage and a partial report. It runs off the UI thread, so
                // every view change is posted through runOnUiThread, and only when getActivity() is
                // non-null.
                @Override
                public void onProgress(final float percentage, final SpeedTestReport report) {
                    testRunning = true;
                    // The rate is rounded up to a whole number of bits per second because
                    // longValueExact throws ArithmeticException on any fractional part; for
                    // example, 2,345,678.2 becomes 2,345,679.
                    BigDecimal downloadSpeedBits = report.getTransferRateBit().setScale(0, RoundingMode.CEILING);

                    long downloadSpeed = downloadSpeedBits.longValueExact();

                    // For example, 2,345,679 bits per second gives 2.345679 Mb/s.
                    speedMbps = downloadSpeed / 1000000f;

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                speedometer.setWithTremble(true);
                                speedometer.setUnit("Mb/s");
                                // Formatting with Locale.US keeps a dot as the decimal separator,
                                // so Float.parseFloat can read the text back under any device
                                // locale. 2.345679 becomes 2.35, and the gauge moves there over
                                // 1000 ms.
                                speedometer.speedTo(Float.parseFloat(String.format(Locale.US, "%.2f", speedMbps)), 1000);
                                // The cast truncates the percentage, so 47.9 shows as 47.
                                progressBar.setProgress((int) percentage);
                            }
                        });
                    }
                }

                @Override
                public void onError(SpeedTestError speedTestError, String errorMessage) {
                    // The getActivity() check skips the UI work when the fragment is no longer
                    // attached.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.speed_error_text), Toast.LENGTH_SHORT).show();
                                resetSpeedTestUi();
                                logFirebaseEvent(context, "speed_test", "speed_test_error");
                            }
                        });
                }

                @Override
                public void onCompletion(final SpeedTestReport report) {
                    // The final rate uses the same rounding as onProgress and is computed before
                    // the UI runnable, which captures it through the final local.
                    BigDecimal downloadSpeedBits = report.getTransferRateBit().setScale(0, RoundingMode.CEILING);
                    final long downloadSpeed = downloadSpeedBits.longValueExact();
                    speedMbps = downloadSpeed / 1000000f;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the flag on the UI thread lets the next
                                // setUserVisibleHint reset the screen again.
                                testRunning = false;
                                speedometer.setWithTremble(false);
                                speedometer.setUnit("Mb/s");
                                // This label is formatted with the default locale, so it may use a
                                // comma, while lastSpeed below uses Locale.US so it can be parsed.
                                speedText.setText(String.format("%.2f", speedMbps) + " Mbps");
                                initialView.setVisibility(View.GONE);
                                resultView.setVisibility(View.VISIBLE);
                                shareResultView.setVisibility(View.VISIBLE);
                                resultSpeedometer.setWithTremble(false);
                                // Re-parsing the two-decimal text stores exactly the value the
                                // gauges show, e.g. 2.35.
                                lastSpeed = Float.parseFloat(String.format(Locale.US, "%.2f", speedMbps));
                                speedometer.speedTo(lastSpeed, 1000);
                                resultSpeedometer.speedTo(lastSpeed);
                                // Rating bands in bits per second, checked from the top. For
                                // example, 1,800,000 falls in (1,000,000, 2,000,000] and gives
                                // browsing 5, gaming 3 and video 3. Exactly 750,000 gives
                                // 4/2.5/2.5, exactly 500,000 gives 3/1.5/1.5, and anything under
                                // 100,000 gives 1.5/0.5/0.5. buildShareImage repeats this table,
                                // so the two must change together.
                                if (downloadSpeed > 3000000) {
                                    browsingRating.setRating(5f);
                                    gamingRating.setRating(5f);
                                    videoRating.setRating(5f);
                                } else if (downloadSpeed > 2000000 && downloadSpeed <= 3000000) {
                                    browsingRating.setRating(5f);
                                    gamingRating.setRating(4f);
                                    videoRating.setRating(4f);
                                } else if (downloadSpeed > 1000000 && downloadSpeed <= 2000000) {
                                    browsingRating.setRating(5f);
                                    gamingRating.setRating(3f);
                                    videoRating.setRating(3f);
                                } else if (downloadSpeed >= 750000 && downloadSpeed <= 1000000) {
                                    browsingRating.setRating(4f);
                                    gamingRating.setRating(2.5f);
                                    videoRating.setRating(2.5f);
                                } else if (downloadSpeed >= 500000 && downloadSpeed < 750000) {
                                    browsingRating.setRating(3f);
                                    gamingRating.setRating(1.5f);
                                    videoRating.setRating(1.5f);
                                } else if (downloadSpeed < 500000 && downloadSpeed >= 100000) {
                                    browsingRating.setRating(2f);
                                    gamingRating.setRating(1f);
                                    videoRating.setRating(1f);
                                } else if (downloadSpeed < 100000) {
                                    browsingRating.setRating(1.5f);
                                    gamingRating.setRating(.5f);
                                    videoRating.setRating(0.5f);
                                }

                                // The location fields hold whatever the geocoder thread had stored
                                // by now; a lookup still in flight leaves the defaults or the
                                // previous values in the log.
                                SpeedTestLog speedTestLog = new SpeedTestLog();
                                speedTestLog.setLogDate(new Date());
                                speedTestLog.setNetworkName(networkName);
                                speedTestLog.setNetworkType(networkType);
                                speedTestLog.setLatitude(latitude);
                                speedTestLog.setLongitude(longitude);
                                speedTestLog.setCity(city);
                                speedTestLog.setCountry(country);
                                speedTestLog.setRegion(region);
                                speedTestLog.setSpeed(downloadSpeed);
                                speedTestLog.setAddress(address);

                                // The list below is re-read from the repository after the insert
                                // so the new test can appear among the latest entries;
                                // lastSpeedLog keeps this same object for sharing.
                                new SpeedTestLogRepository().insertSpeedTestLog(speedTestLog);
                                lastSpeedLog = speedTestLog;

                                showSpeedResults(new SpeedTestLogRepository().getLatestSpeedTestLogs(4));
                            }
                        });
                    }
                }
            });
            // Starts the download of the file chosen in the first phase.
            speedTest.startDownload(url);
            return null;
        }
    }

    /**
     * First phase: downloads the file named 1mb.zip only to estimate the rate. It moves the gauge
     * but not the progress bar. On completion it picks the second file and starts
     * DownloadSpeedTask from the UI thread, where AsyncTask.execute must be called.
     */
    public class InitialSpeedTask extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... voids) {
            SpeedTestSocket speedTest = new SpeedTestSocket();
            speedTest.addSpeedTestListener(new ISpeedTestListener() {
                @Override
                public void onProgress(final float percentage, final SpeedTestReport report) {
                    // This phase never sets testRunning; startSpeedTest has already set it before
                    // the task runs.
                    BigDecimal downloadSpeedBits = report.getTransferRateBit().setScale(0, RoundingMode.CEILING);
                    long downloadSpeed = downloadSpeedBits.longValueExact();
                    speedMbps = downloadSpeed / 1000000f;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                speedometer.setWithTremble(true);
                                speedometer.setUnit("Mb/s");
                                speedometer.speedTo(Float.parseFloat(String.format(Locale.US, "%.2f", speedMbps)), 1000);
                            }
                        });
                    }
                }

                @Override
                public void onError(SpeedTestError speedTestError, String errorMessage) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.speed_error_text), Toast.LENGTH_SHORT).show();
                                resetSpeedTestUi();
                                logFirebaseEvent(context, "speed_test", "speed_test_error");
                            }
                        });
                }

                @Override
                public void onCompletion(final SpeedTestReport report) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BigDecimal downloadSpeedBits = report.getTransferRateBit().setScale(0, RoundingMode.CEILING);
                                long downloadSpeed = downloadSpeedBits.longValueExact();

                                // pick the size of the second download from the first measured rate
                                String url;

                                // downloadSpeed is in bits per second and is compared against
                                // n×1024×1024; the operands are long, so large rates cannot
                                // overflow an int. For example, at 3,000,000 bits per second the
                                // product is 15,000,000. That is below 15×1,048,576 = 15,728,640
                                // but above 10,485,760, so 10mb.zip is chosen. Any rate under
                                // 419,431 bits per second falls through to 1mb.zip.
                                if (downloadSpeed * 5L >= 20 * 1024 * 1024)
                                    url = Constants.SPEED_TEST_BASE_URL + "20mb.zip";
                                else if (downloadSpeed * 5L >= 15 * 1024 * 1024)
                                    url = Constants.SPEED_TEST_BASE_URL + "15mb.zip";
                                else if (downloadSpeed * 5L >= 10 * 1024 * 1024)
                                    url = Constants.SPEED_TEST_BASE_URL + "10mb.zip";
                                else if (downloadSpeed * 5L >= 5 * 1024 * 1024)
                                    url = Constants.SPEED_TEST_BASE_URL + "5mb.zip";
                                else if (downloadSpeed * 5L >= 2 * 1024 * 1024)
                                    url = Constants.SPEED_TEST_BASE_URL + "2mb.zip";
                                else
                                    url = Constants.SPEED_TEST_BASE_URL + "1mb.zip";
                                // Started here, inside the UI runnable, so execute runs on the
                                // main thread.
                                new DownloadSpeedTask(url).execute();
                            }
                        });
                    }
                }
            });
            // The first phase always uses this same file, whatever the connection.
            speedTest.startDownload(Constants.SPEED_TEST_BASE_URL + "1mb.zip");
            return null;
        }
    }



    /**
     * Must run before fetchLocation is called; onViewCreated calls it before anything can start a
     * test.
     */
    private void initLocationClient() {
        locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * Each switch change stores or applies the new state and logs an enabled or disabled event.
     * CompoundButton only fires this listener when the checked state actually changes.
     */
    private void setupSwitchListeners() {
        currentSpeedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // SpeedService applies the setting; the switch itself keeps no state.
                SpeedService.setSpeedNotificationEnabled(checked, context);

                if (checked) {
                    logFirebaseEvent(context, "speed_test", "click_speed_test_live_noti_e");
                } else {
                    logFirebaseEvent(context, "speed_test", "click_speed_test_live_noti_d");
                }

            }
        });

        wifiAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // updateNetworkInfo reads this same key back to set the switch.
                PreferenceUtils.putBoolean(context, "wifi_connection_alert_notification", checked);

                if (checked) {
                    logFirebaseEvent(context, "speed_test", "click_speed_test_wifi_noti_e");
                } else {
                    logFirebaseEvent(context, "speed_test", "click_speed_test_wifi_noti_d");
                }
            }
        });
    }



    /**
     * Stamps the current date and time, sets the switches from preferences, and records the
     * network name and type for the next log. It also sets the network icon and hint, then
     * refreshes the history list. Any exception stops the remaining steps without notice, so a
     * failure early on leaves the list stale.
     */
    private void updateNetworkInfo() {
        try {
            Date date = new Date();
            // Both patterns use the default locale: two-digit month, day and year, then a 12-hour
            // time with an AM/PM marker.
            SimpleDateFormat formatterDate = new SimpleDateFormat("MM/dd/yy");
            dateText.setText(formatterDate.format(date));

            SimpleDateFormat formatterTime = new SimpleDateFormat("h:mm a");
            timeText.setText(formatterTime.format(date));

            // When called after setupSwitchListeners, a changed stored value also fires the
            // listener, which writes it back and logs an event.
            currentSpeedSwitch.setChecked(PreferenceUtils.getBoolean(context, "current_speed_notification", false));
            wifiAlertSwitch.setChecked(PreferenceUtils.getBoolean(context, "wifi_connection_alert_notification", false));

            DataSource dataSource = DeviceInfoCollector.collectDataSource(context);
            String netType = ConnectivityUtils.getNetworkType(context);
            // Any case of "Wifi" takes the Wi-Fi branch, which stores the fixed text WIFI. Every
            // other type string is stored and logged exactly as ConnectivityUtils returned it.
            if (netType.equalsIgnoreCase("Wifi")) {
                networkName = dataSource.getConnectionName();
                networkType = "Wifi";
                // Until a city has been saved under last_location, the hint falls back to the
                // network type.
                cityText.setHint(PreferenceUtils.getString(context, "last_location", networkType));
                PreferenceUtils.putString(context, "CURRENT_NETWORK_TYPE", "WIFI");


                networkNameText.setText(dataSource.getConnectionName());
                networkIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_wifi));
            } else {
                networkName = dataSource.getConnectionName();
                networkType = netType;
                cityText.setHint(PreferenceUtils.getString(context, "last_location", netType));
                PreferenceUtils.putString(context, "CURRENT_NETWORK_TYPE", netType);
                networkNameText.setText(dataSource.getConnectionName());
                networkIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mobile_data));
            }

            // Four are requested so showSpeedResults can tell whether a fourth, hidden log exists.
            showSpeedResults(new SpeedTestLogRepository().getLatestSpeedTestLogs(4));
        } catch (Exception e) {

        }
    }

    /**
     * Every button and section goes to onClick, which dispatches by view identity; history rows go
     * to onItemClick through ItemClickSupport.
     */
    private void setClickListeners() {
        startButton.setOnClickListener(this);
        testAgainButton.setOnClickListener(this);
        shareFacebookView.setOnClickListener(this);
        shareMessengerView.setOnClickListener(this);
        shareTwitterView.setOnClickListener(this);
        shareWhatsappView.setOnClickListener(this);
        viewAllButton.setOnClickListener(this);
        browsingSection.setOnClickListener(this);
        gamingSection.setOnClickListener(this);
        videoCallingSection.setOnClickListener(this);
        ItemClickSupport.attachTo(speedResultsList).setClickListener(this);
        shareButton.setOnClickListener(this);
    }

    /**
     * position indexes the adapter's current data, which is the shown sublist of at most three
     * logs. Only rows with the speed-result id open the detail activity, which gets the log id.
     */
    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        if (view.getId() == R.id.adapter_item_speed_result) {
            SpeedTestLog log = speedResultAdapter.getLog(position);
            Intent detailIntent = new Intent(context, SpeedResultItemActivity.class);
            detailIntent.putExtra("speed_test_id", log.getId());
            startActivity(detailIntent);
        }

    }

    /**
     * The lint check is suppressed because both callers run only with the permission:
     * startSpeedTest checks it, and onRequestPermissionsResult calls this only after a grant.
     */
    @SuppressLint("MissingPermission")
    private void fetchLocation() {
        // Binding the listener to the activity removes it when that activity stops. A null result
        // (no cached location) leaves all location fields unchanged.
        locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();

                    // Stored as floats, so only about seven significant digits survive, which is
                    // coarser than the double fields.
                    PreferenceUtils.putFloat(context, "current_lattitude", (float) latitude);
                    PreferenceUtils.putFloat(context, "current_longitude", (float) longitude);

                    final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    // The lookup can block on the network, so it runs on its own thread; only the
                    // label is set back on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Asks for at most one address; an empty or null result skips all
                                // the updates below.
                                List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                                if (addressList != null && addressList.size() > 0) {
                                    Address returnedAddress = addressList.get(0);

                                    // Address.toString gives a descriptive text of the whole
                                    // address object, not a formatted postal line.
                                    address = returnedAddress.toString();

                                    city = returnedAddress.getLocality();
                                    region = returnedAddress.getAdminArea();
                                    country = returnedAddress.getCountryName();

                                    PreferenceUtils.putString(context, "last_location", city);
                                    // A copy is captured so the UI runnable shows this lookup's
                                    // value, even if city changes before it runs.
                                    final String shownCity = city;
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                cityText.setText(shownCity);
                                            }
                                        });
                                    }

                                    LocationLog locationLog = new LocationLog();
                                    locationLog.setAddress(address);
                                    locationLog.setCity(city);
                                    locationLog.setRegion(region);
                                    locationLog.setCountry(country);
                                    locationLog.setLatitude(latitude);
                                    locationLog.setLongitude(longitude);
                                    // The log is bucketed by day: the start of today with hour 0.
                                    locationLog.setLogDate(DateUtils2.getStartOfDay(new Date()));

                                    locationLog.setHour(0);
                                    Gson gson = new GsonBuilder().create();
                                    // Saved as JSON under last_location_log. Both catch blocks
                                    // ignore failures, leaving the previous values in place.
                                    String json = gson.toJson(locationLog, LocationLog.class);
                                    PreferenceUtils.putString(context, "last_location_log", json);


                                }
                            } catch (IOException e) {

                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Inflates the share card into a detached layout and fills it from lastSpeedLog and lastSpeed.
     * It then measures and lays out the card at its natural size, copies its drawing cache into a
     * bitmap, and writes that as a JPEG. It returns the file path, or "" if writing fails. A
     * completed test must exist, since every field comes from lastSpeedLog.
     */
    private String buildShareImage() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout resultView = new RelativeLayout(context);
        inflater.inflate(R.layout.speed_result_share_widget, resultView, true);

        TextView shareSpeed = (TextView) resultView.findViewById(R.id.share_tv_speed);
        TextView deviceNetworkName = (TextView) resultView.findViewById(R.id.tv_result_deviceNetworkName);
        TextView date = (TextView) resultView.findViewById(R.id.tv_result_date);
        TextView shareCity = (TextView) resultView.findViewById(R.id.tv_result_DeviceNetworkType);
        TextView time = (TextView) resultView.findViewById(R.id.tv_result_time);
        RatingBar browsingRating = (RatingBar) resultView.findViewById(R.id.rb_share_browsing);
        RatingBar videoRating = (RatingBar) resultView.findViewById(R.id.rb_share_video_streaming);
        RatingBar gamingRating = (RatingBar) resultView.findViewById(R.id.rb_share_gaming);

        ImageView deviceNetwork = (ImageView) resultView.findViewById(R.id.iv_result_deviceNetwork);

        SpeedView resultPointer = (SpeedView) resultView.findViewById(R.id.share_speedResultPointer);

        Date logDate = lastSpeedLog.getLogDate();

        if (lastSpeedLog.getNetworkType().equalsIgnoreCase("Wifi")) {
            deviceNetwork.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi));
        } else {
            deviceNetwork.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_data));
        }

        deviceNetworkName.setText(lastSpeedLog.getNetworkName());
        // City and time go into hints and the network name and date into text, mirroring how
        // updateNetworkInfo fills the live screen.
        shareCity.setHint(lastSpeedLog.getCity());

        SimpleDateFormat formatterDate = new SimpleDateFormat("MM/dd/yy");
        SimpleDateFormat formatterTime = new SimpleDateFormat("h:mm a");

        date.setText(formatterDate.format(logDate));
        time.setHint(formatterTime.format(logDate));

        resultPointer.setWithTremble(false);
        resultPointer.setSpeedAt(lastSpeed);
        // This uses Float.toString rather than a fixed format, so 2.35 shows as "2.35 Mbps" and 12
        // shows as "12.0 Mbps".
        shareSpeed.setText(lastSpeed + " Mbps");


        // The stored bits-per-second value goes through the same band table as the completion
        // callback, so the card matches the on-screen ratings.
        long speed = lastSpeedLog.getSpeed();

        if (speed > 3000000) {
            browsingRating.setRating(5f);
            gamingRating.setRating(5f);
            videoRating.setRating(5f);
        } else if (speed > 2000000 && speed <= 3000000) {
            browsingRating.setRating(5f);
            gamingRating.setRating(4f);
            videoRating.setRating(4f);
        } else if (speed > 1000000 && speed <= 2000000) {
            browsingRating.setRating(5f);
            gamingRating.setRating(3f);
            videoRating.setRating(3f);
        } else if (speed >= 750000 && speed <= 1000000) {
            browsingRating.setRating(4f);
            gamingRating.setRating(2.5f);
            videoRating.setRating(2.5f);
        } else if (speed >= 500000 && speed < 750000) {
            browsingRating.setRating(3f);
            gamingRating.setRating(1.5f);
            videoRating.setRating(1.5f);
        } else if (speed < 500000 && speed >= 100000) {
            browsingRating.setRating(2f);
            gamingRating.setRating(1f);
            videoRating.setRating(1f);
        } else if (speed < 100000) {
            browsingRating.setRating(1.5f);
            gamingRating.setRating(.5f);
            videoRating.setRating(0.5f);
        }

        resultView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // UNSPECIFIED lets the card size itself to its content; laying it out gives it that size,
        // since a view that was never laid out has zero size and nothing to draw.
        resultView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        resultView.layout(0, 0, resultView.getMeasuredWidth(), resultView.getMeasuredHeight());

        Date now = new Date();
        // The file name is the current time in milliseconds, so each share writes a new file at
        // the external storage root.
        String mPath = Environment.getExternalStorageDirectory().toString() + "/" + now.getTime() + ".jpg";
        resultView.setDrawingCacheEnabled(true);

        // The drawing cache is copied into a new bitmap before it is compressed.
        Bitmap bitmap = Bitmap.createBitmap(resultView.getDrawingCache());
        FileOutputStream outputStream;
        try {
            File imageFile = new File(mPath);
            outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            // 100 is the highest JPEG quality, so the image gets the least compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            // The empty path is still passed on to the share helper by onClick.
            return "";
        }
        return mPath;
    }

    /**
     * Returns the screen to its pre-test state: it clears testRunning, refreshes the network info
     * and list, shows the start button, and zeroes the gauge. The progress bar gets the same
     * starting value that startSpeedTest sets.
     */
    private void resetSpeedTestUi() {
        testRunning = false;
        updateNetworkInfo();
        initialView.setVisibility(View.VISIBLE);
        resultView.setVisibility(View.GONE);
        shareResultView.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        speedometer.setSpeedAt(0);
        speedometer.setWithTremble(false);
        progressBar.setProgress(2);
    }


    /**
     * Both branches make the same request. Calling the fragment's requestPermissions sends the
     * answer to this fragment's onRequestPermissionsResult, which matches request code 34.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)) {

            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            requestPermissions(
                    permissions,
                    34);
        } else {
            // No explanation needed, we can request the permission.
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            requestPermissions(
                    permissions,
                    34);
        }
    }

    /**
     * Shows a non-cancelable explanation dialog before the system prompt. The builder's positive
     * listener is empty; the real handler is attached after show(), because getButton has no
     * button until the dialog is shown. Cancel only logs an event, so the test does not start.
     */
    private void showLocationPermissionDialog() {
        logFirebaseEvent(context, "permission_pop_up", "perm_location_req_p_shown");

        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View permissionDialogLayout = factory.inflate(R.layout.location_permission_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        permissionDialog = builder.setView(permissionDialogLayout)
                .setCancelable(false)
                .setPositiveButton(R.string.give_permissions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logFirebaseEvent(context, "permission_pop_up", "perm_location_cancel_click");
                    }
                })
                .show();

        permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionDialog.dismiss();
                requestLocationPermission();
                logFirebaseEvent(context, "permission_pop_up", "perm_location_grant_click");
            }
        });
    }

    /**
     * An empty results array, as when the request is interrupted, does nothing. A denial opens
     * this app's details page in system settings, so the permission can be granted there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 34) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchLocation();
                    // performClick goes back through onClick, so connectivity is checked again
                    // before startSpeedTest runs.
                    startButton.performClick();
                    logFirebaseEvent(context, "permission_pop_up", "perm_location_grant_recev");
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", "com.jalvovan.fonebalance", null);
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * The adapter starts empty; it must exist before updateNetworkInfo calls showSpeedResults.
     */
    private void setupSpeedResultsList() {
        speedResultAdapter = new SpeedTestHistoryAdapter(context, new ArrayList<SpeedTestLog>());
        speedResultsList.setAdapter(speedResultAdapter);
        speedResultsList.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Each cast must match the view type declared in fragment_new_speed for its id, or a
     * ClassCastException is thrown here.
     */
    private void bindViews(View rootView) {
        speedometer = (PointerSpeedometer) rootView.findViewById(R.id.pointerSpeedometer);
        startButton = (RobotoMediumButton) rootView.findViewById(R.id.btn_StartSpeedTest);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_speed_test);
        progressContainer = rootView.findViewById(R.id.speedProgressView);

        cityText = (RobotoLightTextView) rootView.findViewById(R.id.tv_DeviceNetworkType);
        networkNameText = (RobotoLightTextView) rootView.findViewById(R.id.tv_deviceNetworkName);
        dateText = (RobotoLightTextView) rootView.findViewById(R.id.tv_date);
        timeText = (RobotoLightTextView) rootView.findViewById(R.id.tv_time);
        resultView = rootView.findViewById(R.id.vw_speed_result_1);
        shareResultView = rootView.findViewById(R.id.vw_speed_result_share);
        testAgainButton = (Button) rootView.findViewById(R.id.iv_test_again);
        speedText = (RobotoLightTextView) rootView.findViewById(R.id.tv_speed);
        initialView = rootView.findViewById(R.id.speedInitialVW);
        resultSpeedometer = (SpeedView) rootView.findViewById(R.id.speedResultPointer);
        currentSpeedSwitch = (SwitchCompat) rootView.findViewById(R.id.sc_current_speed);
        wifiAlertSwitch = (SwitchCompat) rootView.findViewById(R.id.sc_wifi_connected);
        networkIcon = (ImageView) rootView.findViewById(R.id.iv_deviceNetwork);
        browsingRating = (RatingBar) rootView.findViewById(R.id.rb_browsing);
        gamingRating = (RatingBar) rootView.findViewById(R.id.rb_gaming);
        videoRating = (RatingBar) rootView.findViewById(R.id.rb_video_streaming);
        speedResultsList = (RecyclerView) rootView.findViewById(R.id.rv_speedResults);
        shareTwitterView = (ImageView) rootView.findViewById(R.id.iv_share_twitter);
        shareFacebookView = (ImageView) rootView.findViewById(R.id.iv_share_fb);
        shareWhatsappView = (ImageView) rootView.findViewById(R.id.iv_share_whatsapp);
        shareMessengerView = (ImageView) rootView.findViewById(R.id.iv_share_messenger);
        speedShareView = rootView.findViewById(R.id.speedShare);
        viewAllContainer = rootView.findViewById(R.id.RVViewAll);
        viewAllButton = (RobotoMediumButton) rootView.findViewById(R.id.btnRVViewAll);
        browsingSection = rootView.findViewById(R.id.sec_browsing);
        videoCallingSection = rootView.findViewById(R.id.sec_video_calling);
        gamingSection = rootView.findViewById(R.id.sec_gaming);
        shareButton = (RobotoMediumButton) rootView.findViewById(R.id.shareBtn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_speed, container, false);
    }

    /**
     * Runs only with fine location permission; without it, the dialog path leads back here through
     * the start button after a grant. fetchLocation finishes later, so the test does not wait for
     * the location. testRunning is set before the first task starts.
     */
    public void startSpeedTest() {
        if (PermissionUtils.hasFineLocationPermission(context)) {
            fetchLocation();
            updateNetworkInfo();
            progressBar.setProgress(2);
            speedometer.setSpeedAt(0);
            initialView.setVisibility(View.VISIBLE);
            resultView.setVisibility(View.GONE);
            shareResultView.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
            testRunning = true;
            new InitialSpeedTask().execute();
        } else {
            showLocationPermissionDialog();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The context comes from getActivity() rather than the parameter; every later call uses
        // it.
        context = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }

    }

    /**
     * The order matters. Views are bound before listeners use them, and the location client exists
     * before a test can start. The adapter exists before updateNetworkInfo fills it, and the first
     * updateNetworkInfo sets the switches before their listeners are attached, so that initial
     * setChecked logs nothing.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setClickListeners();
        initLocationClient();
        setupSpeedResultsList();
        updateNetworkInfo();
        setupSwitchListeners();
        resetSpeedTestUi();

        Bundle bundle = getArguments();
        // When launched from the speed-check notification, the test starts at once through the
        // start button if a network is connected.
        if (bundle != null && bundle.containsKey("FROM_IN_APP_NOTIFICATION")) {
            String source = bundle.getString("FROM_IN_APP_NOTIFICATION", "Default");
            if (source.equalsIgnoreCase("speed_check_notification")) {
                logFirebaseEvent(context, "speed_test", "click_speed_test_start_noti");

                if (ConnectivityUtils.isNetworkConnected(FacebookSdk.getApplicationContext())) {
                    startButton.performClick();
                } else {
                    Toast.makeText(context, "Turn on internet first", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Starts a test on a fragment that already exists, after resetting the UI. Any exception, for
     * example from views not yet bound, is swallowed and no test starts.
     */
    public void startFromNotification() {
        logFirebaseEvent(context, "speed_test", "click_speed_test_start_noti");
        try {
            resetSpeedTestUi();
            if (ConnectivityUtils.isNetworkConnected(FacebookSdk.getApplicationContext())) {
                startButton.performClick();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.turn_on_internet_first), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }


    }

    /**
     * Only acts when getView() is non-null. Becoming visible refreshes the network info, but the UI is
     * reset only when no test is running.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Calls before the view exists are ignored, since every view field would still be null.
        if (getView() != null) {
            if (isVisibleToUser) {
                updateNetworkInfo();
                logFirebaseEvent(context, "screen_view", "screen_view_NewSpeedFragment");
                if (!testRunning)
                    resetSpeedTestUi();
            }
        }
    }

    /**
     * Dispatches by view identity. Start and test-again do the same thing and differ only in the
     * logged event. Each share icon builds a fresh image and passes its path to its own AppUtils
     * share helper.
     */
    @Override
    public void onClick(View view) {
        if (view == startButton) {
            if (ConnectivityUtils.isNetworkConnected(FacebookSdk.getApplicationContext())) {
                startSpeedTest();
            } else {
                Toast.makeText(context, "Turn on internet first", Toast.LENGTH_SHORT).show();
            }
            logFirebaseEvent(context, "speed_test", "click_speed_test_start");
        } else if (view == testAgainButton) {

            if (ConnectivityUtils.isNetworkConnected(FacebookSdk.getApplicationContext())) {
                startSpeedTest();
            } else {
                Toast.makeText(context, "Turn on internet first", Toast.LENGTH_SHORT).show();
            }
            logFirebaseEvent(context, "speed_test", "click_speed_test_again");


        } else if (view == shareTwitterView) {
            // buildShareImage runs on the main thread and writes the file before the helper is
            // called.
            AppUtils.shareImageViaTwitter(context, buildShareImage(), context.getResources().getString(R.string.speed_share_text));
            logFirebaseEvent(context, "speed_test", "click_speed_test_share");
            logFirebaseEvent(context, "speed_test", "click_speed_test_share_tw");
        } else if (view == shareWhatsappView) {
            AppUtils.shareImageViaWhatsApp(context, buildShareImage(), context.getResources().getString(R.string.speed_share_text));
            logFirebaseEvent(context, "speed_test", "click_speed_test_share");
            logFirebaseEvent(context, "speed_test", "click_speed_test_share_wp");
        } else if (view == shareFacebookView) {
            AppUtils.shareImageViaFacebook(context, buildShareImage(), context.getResources().getString(R.string.speed_share_text));
            logFirebaseEvent(context, "speed_test", "click_speed_test_share");
            logFirebaseEvent(context, "speed_test", "click_speed_test_share_fb");
        } else if (view == shareMessengerView) {
            AppUtils.shareImageToWhatsAppAny(context, buildShareImage(), context.getResources().getString(R.string.speed_share_text));
            logFirebaseEvent(context, "speed_test", "click_speed_test_share");
            logFirebaseEvent(context, "speed_test", "click_speed_test_share_othr");
        } else if (viewAllButton == view) {
            // Opens the full history list, which holds more than the three rows shown here.
            startActivity(new Intent(context, SpeedResultListActivity.class));
            logFirebaseEvent(context, "btn_click", "click_view_all_speed");
        } else if (view == browsingSection) {
            DialogUtils.showBrowsingDialog(context);
            logFirebaseEvent(context, "btn_click", "click_rate_browsing");
        } else if (view == gamingSection) {
            DialogUtils.showGamingDialog(context);
            logFirebaseEvent(context, "btn_click", "click_rate_gaming");
        } else if (view == videoCallingSection) {
            DialogUtils.showVideoCallDialog(context);
            logFirebaseEvent(context, "btn_click", "click_rate_video");
        } else if (view == shareButton) {
            AppUtils.shareFromCard(context);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
