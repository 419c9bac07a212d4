/*
 * Shows one stored speed test result and lets the user share it as an image. onCreate reads the
 * test id from the launching intent, loads the matching SpeedTestLog from SpeedTestLogRepository
 * into a field, and bindLog fills the on-screen views from it. Share taps go through onClick,
 * which calls createShareImage to inflate a second copy of the result layout off screen, fill it
 * the same way, render it to a JPEG on external storage and pass that path to an AppUtils share
 * helper. Taps on the three rating sections open DialogUtils dialogs instead. onCreate must run
 * readIntentExtras before the lookup, and initViews before binding or wiring listeners.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.anastr.speedviewlib.SpeedView;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.DialogUtils;
import com.jalvovan.fonebalance.views.FloatingMenuCustom;
import com.melvivia.flosdk.data.SpeedTestLogRepository;
import com.melvivia.flosdk.models.SpeedTestLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import toan.android.floatingactionmenu.FloatingActionButton;

/**
 * Acts as its own click listener for the share buttons and rating sections, and onClick tells them
 * apart by reference.
 */
public class SpeedResultItemActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to this in onCreate, and used as the Context for inflation, the share helpers, the
     * dialogs and event logging.
     */
    private AppCompatActivity activityContext;
    private Toolbar toolbar;
    private TextView dateText;
    private TextView networkNameText;
    private TextView speedText;
    private ImageView networkIcon;
    private TextView cityText;
    private View gamingSection;
    private View browsingSection;
    private View videoCallingSection;
    private RatingBar browsingRating;
    private RatingBar videoStreamingRating;
    private RatingBar gamingRating;
    private SpeedView speedView;
    private TextView timeText;
    private FloatingMenuCustom floatingMenu;
    private FloatingActionButton whatsappFab;
    private FloatingActionButton messengerFab;
    private FloatingActionButton facebookFab;
    private FloatingActionButton twitterFab;
    private FloatingActionButton othersFab;
    /**
     * Id read from the "speed_test_id" extra, the key under which SpeedResultListActivity puts the
     * chosen log's id.
     */
    private long speedTestId;
    /**
     * Loaded once in onCreate; each share tap renders this same object again rather than reloading
     * it.
     */
    private SpeedTestLog speedTestLog;

    /**
     * Fills the on-screen views from the log. createShareImage repeats the same steps on its own
     * inflated views, so any change to formatting or rating bands must be made in both to keep the
     * shared image matching the screen.
     */
    private void bindLog(SpeedTestLog log){
        Date date = log.getLogDate();
        // The match ignores case, so "WIFI" also gets the Wi-Fi icon, while any other type, such
        // as "LTE", gets the mobile data icon.
        if (log.getNetworkType().equalsIgnoreCase("Wifi")){
            networkIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi));
        } else {
            networkIcon
                    .setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_data));
        }
        networkNameText
                .setText(log.getNetworkName());
        // City and time are set as hints rather than text, so they show only while those views
        // have no text of their own.
        cityText
                .setHint(log.getCity());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
        dateText.setText(dateFormat.format(date));
        timeText.setHint(timeFormat.format(date));
        // Turns off the gauge's tremble so the needle rests at the recorded value.
        speedView.setWithTremble(false);
        long speed = log.getSpeed();
        // Rounds the raw speed divided by 1,000,000 to two decimals by formatting and then parsing
        // it. Locale.US forces a '.' separator, which Float.parseFloat needs; a comma locale would
        // give "1,23" and fail. Example: 1,234,567 becomes 1.234567, then "1.23", then 1.23f.
        float speedMbps = Float.parseFloat(String.format(Locale.US, "%.2f", speed / 1000000f));
        speedView.setSpeedAt(speedMbps);
        // Uses the float's own string, so 2.50 shows as "2.5 Mbps" and 3.00 as "3.0 Mbps".
        speedText.setText(speedMbps + " Mbps");

        // Ratings come from the raw speed, not the rounded Mbps value. Bands above 1,000,000
        // include their upper bound, so 3,000,000 gets four gaming stars. Bands below include
        // their lower bound, so 750,000 gets four browsing stars; that band also takes 1,000,000
        // itself. Zero and negative speeds land in the last band.
        if (speed > 3000000){
            browsingRating.setRating(5);
            gamingRating.setRating(5);
            videoStreamingRating.setRating(5);
        } else if (speed > 2000000 && speed <= 3000000){
            browsingRating.setRating(5);
            gamingRating.setRating(4f);
            videoStreamingRating.setRating(4f);
        } else if (speed > 1000000 && speed <= 2000000){
            browsingRating.setRating(5);
            gamingRating.setRating(3f);
            videoStreamingRating.setRating(3f);
        } else if (speed >= 750000 && speed <= 1000000){
            browsingRating.setRating(4);
            gamingRating.setRating(2.5f);
            videoStreamingRating.setRating(2.5f);
        } else if (speed >= 500000 && speed < 750000){
            browsingRating.setRating(3);
            gamingRating.setRating(1.5f);
            videoStreamingRating.setRating(1.5f);
        } else if (speed < 500000 && speed >= 100000){
            browsingRating.setRating(2);
            gamingRating.setRating(1);
            videoStreamingRating.setRating(1);
        } else if (speed < 100000) {
            browsingRating.setRating(1.5f);
            gamingRating.setRating(0.5f);
            videoStreamingRating.setRating(0.5f);
        }
    }

    /**
     * Builds the share image off screen and returns its file path, or an empty string when writing
     * fails. The share helpers in onClick receive whatever this returns.
     */
    private String createShareImage(SpeedTestLog log){
        LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh RelativeLayout parents the inflated widget, so the widget can be measured and
        // drawn without being attached to the activity's window.
        RelativeLayout resultLayout = new RelativeLayout(activityContext);
        inflater.inflate(R.layout.speed_result_share_widget, resultLayout, true);
        TextView speedText = (TextView) resultLayout.findViewById(R.id.share_tv_speed);
        TextView networkNameText = (TextView) resultLayout.findViewById(R.id.tv_result_deviceNetworkName);
        TextView dateText = (TextView) resultLayout.findViewById(R.id.tv_result_date);
        TextView cityText = (TextView) resultLayout.findViewById(R.id.tv_result_DeviceNetworkType);
        TextView timeText = (TextView) resultLayout.findViewById(R.id.tv_result_time);
        RatingBar browsingRating = (RatingBar) resultLayout.findViewById(R.id.rb_share_browsing);
        RatingBar videoStreamingRating = (RatingBar) resultLayout.findViewById(R.id.rb_share_video_streaming);
        RatingBar gamingRating = (RatingBar) resultLayout.findViewById(R.id.rb_share_gaming);
        ImageView networkIcon = (ImageView) resultLayout.findViewById(R.id.iv_result_deviceNetwork);
        SpeedView speedView = (SpeedView) resultLayout.findViewById(R.id.share_speedResultPointer);

        long speed = log.getSpeed();
        // Same two-decimal Mbps conversion as bindLog; the ratings below still use the raw speed.
        float speedMbps = Float.parseFloat(String.format(Locale.US, "%.2f", speed / 1000000f));

        Date date = log.getLogDate();
        if (log.getNetworkType().equalsIgnoreCase("Wifi")){
            networkIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi));
        } else {
            networkIcon
                    .setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_data));
        }
        networkNameText
                .setText(log.getNetworkName());
        cityText
                .setHint(log.getCity());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
        dateText.setText(dateFormat.format(date));
        timeText.setHint(timeFormat.format(date));
        speedView.setWithTremble(false);
        speedView.setSpeedAt(speedMbps);
        speedText.setText(speedMbps + " Mbps");

        if (speed > 3000000){
            browsingRating.setRating(5);
            gamingRating.setRating(5);
            videoStreamingRating.setRating(5);
        } else if (speed > 2000000 && speed <= 3000000){
            browsingRating.setRating(5);
            gamingRating.setRating(4f);
            videoStreamingRating.setRating(4f);
        } else if (speed > 1000000 && speed <= 2000000){
            browsingRating.setRating(5);
            gamingRating.setRating(3f);
            videoStreamingRating.setRating(3f);
        } else if (speed >= 750000 && speed <= 1000000){
            browsingRating.setRating(4);
            gamingRating.setRating(2.5f);
            videoStreamingRating.setRating(2.5f);
        } else if (speed >= 500000 && speed < 750000){
            browsingRating.setRating(3);
            gamingRating.setRating(1.5f);
            videoStreamingRating.setRating(1.5f);
        } else if (speed < 500000 && speed >= 100000){
            browsingRating.setRating(2);
            gamingRating.setRating(1);
            videoStreamingRating.setRating(1);
        } else if (speed < 100000) {
            browsingRating.setRating(1.5f);
            gamingRating.setRating(0.5f);
            videoStreamingRating.setRating(0.5f);
        }

        resultLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The view is never attached to a window, so it must be measured and laid out by hand or
        // it has no size to draw. UNSPECIFIED in both directions lets it take the natural size of
        // its content.
        resultLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        resultLayout.layout(0, 0, resultLayout.getMeasuredWidth(), resultLayout.getMeasuredHeight());

        Date now = new Date();
        // Names the file after the current time in milliseconds, in the external storage root, so
        // each tap writes a new file rather than replacing the last one.
        String imagePath = Environment.getExternalStorageDirectory().toString() + "/" + now.getTime() + ".jpg";

        // create bitmap screen capture
        resultLayout.setDrawingCacheEnabled(true);
        // The drawing cache holds the laid-out view rendered as a bitmap; it has content only
        // because of the measure and layout steps above.
        Bitmap bitmap = Bitmap.createBitmap(resultLayout.getDrawingCache());

        try {
            File imageFile = new File(imagePath);

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            // JPEG at quality 100, the top of the 0 to 100 range that compress accepts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            // an empty path signals that the image could not be written
            imagePath = "";
        }

        return imagePath;
    }

    /**
     * Falls back to id 1 when the launching intent carries no "speed_test_id" extra.
     */
    private void readIntentExtras(Intent intent) {
        speedTestId = intent.getLongExtra("speed_test_id", 1);
    }

    /**
     * Routes the toolbar's back view to onBackPressed, so it behaves like the system back button.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.vw_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Must run after setContentView and before bindLog and setClickListeners, which use these
     * fields. The result views use the same ids as in speed_result_share_widget, which
     * createShareImage looks up in its own inflated copy.
     */
    private void initViews() {
        speedText = (TextView) findViewById(R.id.share_tv_speed);
        networkNameText = (TextView) findViewById(R.id.tv_result_deviceNetworkName);
        dateText = (TextView) findViewById(R.id.tv_result_date);
        cityText = (TextView) findViewById(R.id.tv_result_DeviceNetworkType);
        timeText = (TextView) findViewById(R.id.tv_result_time);
        browsingRating = (RatingBar) findViewById(R.id.rb_share_browsing);
        videoStreamingRating = (RatingBar) findViewById(R.id.rb_share_video_streaming);
        gamingRating = (RatingBar) findViewById(R.id.rb_share_gaming);
        networkIcon = (ImageView) findViewById(R.id.iv_result_deviceNetwork);
        speedView = (SpeedView) findViewById(R.id.share_speedResultPointer);

        floatingMenu = (FloatingMenuCustom) findViewById(R.id.multiple_actions_left);
        whatsappFab = (FloatingActionButton) findViewById(R.id.fabWhatsapp);
        messengerFab = (FloatingActionButton) findViewById(R.id.fabFBMessenger);
        facebookFab = (FloatingActionButton) findViewById(R.id.fabFb);
        twitterFab = (FloatingActionButton) findViewById(R.id.fabTwitter);
        othersFab = (FloatingActionButton) findViewById(R.id.fabOthers);

        browsingSection = findViewById(R.id.sec_browsing);
        videoCallingSection = findViewById(R.id.sec_video_calling);
        gamingSection = findViewById(R.id.sec_gaming);
    }

    /**
     * Registers this activity for the five share buttons and the three rating sections;
     * floatingMenu itself gets no listener here.
     */
    private void setClickListeners() {
        whatsappFab.setOnClickListener(this);
        facebookFab.setOnClickListener(this);
        messengerFab.setOnClickListener(this);
        twitterFab.setOnClickListener(this);
        othersFab.setOnClickListener(this);
        browsingSection.setOnClickListener(this);
        videoCallingSection.setOnClickListener(this);
        gamingSection.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each share branch writes a new image file on the main thread before handing its path and
        // the shared text to its AppUtils helper. It then logs an event with its own action name.
        if (v == facebookFab){
            String filePath = createShareImage(speedTestLog);
            AppUtils.shareImageViaFacebook(activityContext, filePath, activityContext.getResources().getString(R.string.speed_share_text));
            AppUtils.logFirebaseEvent(activityContext, "speed_test", "click_speed_test_share_fb");
        } else if (v == messengerFab) {
            String filePath = createShareImage(speedTestLog);
            AppUtils.shareImageViaMessenger(activityContext, filePath, activityContext.getResources().getString(R.string.speed_share_text));
            AppUtils.logFirebaseEvent(activityContext, "speed_test", "click_speed_test_share_fbm");
        } else if (v == twitterFab) {
            String filePath = createShareImage(speedTestLog);
            AppUtils.shareImageViaTwitter(activityContext, filePath, activityContext.getResources().getString(R.string.speed_share_text));
            AppUtils.logFirebaseEvent(activityContext, "speed_test", "click_speed_test_share_tw");
        } else if (v == whatsappFab) {
            String filePath = createShareImage(speedTestLog);
            AppUtils.shareImageViaWhatsApp(activityContext, filePath, activityContext.getResources().getString(R.string.speed_share_text));
            AppUtils.logFirebaseEvent(activityContext, "speed_test", "click_speed_test_share_wp");
        } else if (v == othersFab) {
            String filePath = createShareImage(speedTestLog);
            AppUtils.shareImageToWhatsAppAny(activityContext, filePath, activityContext.getResources().getString(R.string.speed_share_text));
            AppUtils.logFirebaseEvent(activityContext, "speed_test", "click_speed_test_share_othr");
        } else if (v == browsingSection){
            // The rating sections only open the matching DialogUtils dialog and log a click; they
            // leave the ratings unchanged.
            DialogUtils.showBrowsingDialog(activityContext);
            AppUtils.logFirebaseEvent(activityContext,
                    "btn_click", "click_rate_browsing");
        } else if (v == gamingSection){
            DialogUtils.showGamingDialog(activityContext);
            AppUtils.logFirebaseEvent(activityContext,
                    "btn_click", "click_rate_gaming");
        } else if (v == videoCallingSection){
            DialogUtils.showVideoCallDialog(activityContext);
            AppUtils.logFirebaseEvent(activityContext, "btn_click", "click_rate_video");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the create time with the Firebase Performance start trace before the superclass
        // runs; onStart and onResume do the same for their stages.
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalvovan.fonebalance.activities.SpeedResultItemActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_result_item);
        // Must be set before createShareImage, onClick or the event logging below use it.
        activityContext = this;
        readIntentExtras(getIntent());
        initViews();
        initToolbar();
        setClickListeners();

        SpeedTestLogRepository repository = new SpeedTestLogRepository();
        // The lookup is synchronous, so the views are filled before onCreate returns.
        speedTestLog = repository.getSpeedTestLogById(speedTestId);
        bindLog(speedTestLog);
        AppUtils.logFirebaseEvent(activityContext, "screen_view", "screen_view_act_speeditem");
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalvovan.fonebalance.activities.SpeedResultItemActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalvovan.fonebalance.activities.SpeedResultItemActivity");
        super.onStart();
    }
}
