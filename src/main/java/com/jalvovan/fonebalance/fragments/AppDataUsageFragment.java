/*
 * Shows one app's data usage card, built entirely from the arguments Bundle that newInstance
 * attaches. onViewCreated runs a fixed sequence: readArguments copies the app id, network type,
 * date mode, date range and maximum usage into fields, and bindViews looks up the widgets and uses
 * the app id to decide whether the reset button is shown. bindUsageData then fills in the name,
 * icon, usage figures, progress bar and date label. The reset button opens the system app-details
 * screen for the app, where the user can restrict its background data.
 */
package com.jalvovan.fonebalance.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.FormatUtils;
import com.jalvovan.fonebalance.views.StackedHorizontalProgressBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AppDataUsageFragment extends Fragment implements View.OnClickListener {

    private Context context;
    private String appId;

    private Button resetButton;
    private ImageView appLogo, nextDateButton, prevDateButton;

    private TextView appName, totalUsageUnitText, usedByMeUnitText, backgroundUsageUnitText,
            dateText, totalUsageText, usedByMeText, backgroundUsageText;

    /**
     * Byte count read from "total_data_usage" that sets the progress bar's scale; bindUsageData
     * converts it to megabytes before use.
     */
    private long maxUsage;
    /**
     * dataType 1 selects the "mobile_*" argument keys, and any other value selects the "wifi_*"
     * keys; dateMode picks the date label format in bindUsageData.
     */
    private int dataType, dateMode, datePos;
    private Date startDate, endDate;
    private StackedHorizontalProgressBar usageBar;

    /**
     * The bundle becomes the fragment's arguments, so it must carry every key that readArguments
     * and bindUsageData read; missing numeric keys read as 0 and missing objects as null.
     */
    public static Fragment newInstance(Context context, Bundle bundle) {
        return Fragment.instantiate(context, AppDataUsageFragment.class.getName(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_data_usage, container, false);
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // Kept for the later lifecycle steps, so context is null until the fragment is attached.
        this.context = ctx;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.logFirebaseEvent(context, "screen_view", "screen_view_app_card");
        // Must run before bindViews, which reads appId; if "app_id" is absent, appId is null and
        // equalsIgnoreCase throws a NullPointerException on API 23 and above.
        readArguments(getArguments());
        bindViews(view);
        setListeners(view);
        // Comes after bindViews because it writes into the widgets that bindViews looked up.
        bindUsageData(getArguments());
    }

    private void setListeners(View view) {
        resetButton.setOnClickListener(this);
    }

    private void bindViews(View view) {
        appName = (TextView)view.findViewById(R.id.tv_appName);
        appLogo = (ImageView)view.findViewById(R.id.iv_appLogo);
        usageBar = (StackedHorizontalProgressBar)view.findViewById(R.id.pb_dataUsage);
        totalUsageText = (TextView)view.findViewById(R.id.tv_totalDataUsage);
        totalUsageUnitText = (TextView)view.findViewById(R.id.tv_totalDataUsageUnit);
        usedByMeText = (TextView)view.findViewById(R.id.tv_usedByMeDataUsage);
        usedByMeUnitText = (TextView)view.findViewById(R.id.tv_usedByMeDataUsageUnit);
        backgroundUsageText = (TextView)view.findViewById(R.id.tv_backGrDataUsage);
        backgroundUsageUnitText = (TextView)view.findViewById(R.id.tv_backGrDataUsageUnit);
        dateText = (TextView)view.findViewById(R.id.tv_date);
        prevDateButton = (ImageView)view.findViewById(R.id.iBtn_prevDate);
        nextDateButton = (ImageView)view.findViewById(R.id.iBtn_nextDate);
        resetButton = (Button)view.findViewById(R.id.btn_restBckGrd);

        // Background data restriction can't be opened for system entries or this app itself
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            // Below API 23 the button is always hidden; from API 23 on, it is hidden only for
            // these four ids, compared case-insensitively.
            if (appId.equalsIgnoreCase("Android System")
                    || appId.equalsIgnoreCase("Android Services") || appId.equalsIgnoreCase("Tethering/Hotspot")
                    || appId.equalsIgnoreCase("com.jalvovan.fonebalance")){
                resetButton.setVisibility(View.GONE);
            }
        }else {
            resetButton.setVisibility(View.GONE);
        }
    }

    private void readArguments(Bundle args) {
        this.appId = args.getString("app_id");
        this.dataType = args.getInt("data_type");
        this.dateMode = args.getInt("date_mode");
        this.datePos = args.getInt("date_pos");
        this.startDate = (Date)args.getSerializable("start_date");
        this.endDate = (Date)args.getSerializable("end_date");
        this.maxUsage = args.getLong("total_data_usage");
    }

    private void bindUsageData(Bundle args) {

        // The package manager is taken from the application context held by FacebookSdk, not from
        // the fragment's own context.
        PackageManager pm = FacebookSdk.getApplicationContext().getPackageManager();

        String appName = null;
        Drawable iconDrawable = null;

        try {
            // Ids that are not installed packages, such as the system entries listed in bindViews,
            // throw NameNotFoundException, so the card shows the raw id as its name and falls back
            // to the default icon.
            appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(args.getString("app_id"), PackageManager.GET_META_DATA));
            iconDrawable = pm.getApplicationIcon(pm.getApplicationInfo(args.getString("app_id"), PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            appName = args.getString("app_id");
            iconDrawable = null;
        }

        final HashMap<String, String> totalUsageMap;
        // formatDataSize returns a map whose "value" and "unit" entries fill the paired number and
        // unit text views below.
        totalUsageMap = FormatUtils.formatDataSize((dataType == 1) ? args.getLong("mobile_data_usage")
                : (args.getLong("wifi_data_usage")));

        final HashMap<String, String> foregroundMap;
        foregroundMap = FormatUtils.formatDataSize((dataType == 1) ? args.getLong("mobile_frground")
                : (args.getLong("wifi_frground")));

        final HashMap<String, String> bkgroundMap;
        bkgroundMap = FormatUtils.formatDataSize((dataType == 1) ? args.getLong("mobile_bkground")
                : (args.getLong("wifi_bkground")));

        this.appName.setText(appName);

        try {
            // A null icon falls back to ic_android, and OutOfMemoryError is caught with the other
            // exceptions so that a large icon also falls back instead of crashing.
            appLogo.setImageDrawable((iconDrawable == null) ? ContextCompat.getDrawable(context, R.drawable.ic_android) : iconDrawable);
        } catch (OutOfMemoryError | Exception ex) {
            appLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_android));
        }

        // The "" + prefix turns a missing map entry into the text "null" rather than throwing an
        // exception.
        totalUsageText.setText("" + totalUsageMap.get("value"));
        totalUsageUnitText.setText("" + totalUsageMap.get("unit"));
        usedByMeText.setText("" + foregroundMap.get("value"));
        usedByMeUnitText.setText("" + foregroundMap.get("unit"));
        backgroundUsageText.setText("" + bkgroundMap.get("value"));
        backgroundUsageUnitText.setText("" + bkgroundMap.get("unit"));

        // Max and progress are both converted to megabytes and cast to int, so the fill is this
        // app's usage for the chosen network relative to maxUsage.
        usageBar.setMax((int) FormatUtils.bytesToMegabytes(maxUsage));
        usageBar.setProgress((int) FormatUtils.bytesToMegabytes((dataType == 1)
                ? args.getLong("mobile_data_usage") : (args.getLong("wifi_data_usage"))));

        // Mode 1 shows one day ("d MMM", e.g. "5 Mar") and mode 3 shows a month ("MMM yyyy").
        // Modes 2, 4, 5 and 6 show a range, so 5 to 11 March gives "5 Mar-11 Mar". Any other mode
        // leaves dateText unchanged, and a null startDate throws. Month names follow the default
        // locale.
        if(dateMode == 1){
            String date = new SimpleDateFormat("d MMM").format(startDate);
            dateText.setText("" + date);
        }else if(dateMode == 2){
            SimpleDateFormat format = new SimpleDateFormat("d MMM");
            String start = format.format(startDate);
            String end = format.format(endDate);
            dateText.setText(start + "-" + end);
        }else if(dateMode == 3){
            String date = new SimpleDateFormat("MMM yyyy").format(startDate);
            dateText.setText("" + date);
        }else if(dateMode == 4){
            SimpleDateFormat format = new SimpleDateFormat("d MMM");
            String start = format.format(startDate);
            String end = format.format(endDate);
            dateText.setText(start + "-" + end);
        }else if (dateMode == 5){
            SimpleDateFormat format = new SimpleDateFormat("d MMM");
            String start = format.format(startDate);
            String end = format.format(endDate);
            dateText.setText(start + "-" + end);
        } else if (dateMode == 6){
            SimpleDateFormat format = new SimpleDateFormat("d MMM");
            String start = format.format(startDate);
            String end = format.format(endDate);
            dateText.setText(start + "-" + end);
        }
    }

    @Override
    public void onClick(View view) {

        // Only resetButton is registered with this listener, so other views never reach this
        // branch.
        if (view == resetButton){
            openAppSettings();
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(FacebookSdk.getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("value", "btn_click");
            mFirebaseAnalytics.logEvent("click_bkg_data_restrict",bundle);
        }
    }

    private void openAppSettings() {

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI built from appId opens that app's details page; the long toast then
        // tells the user what to tap there.
        Uri uri = Uri.fromParts("package", appId, null);
        intent.setData(uri);
        startActivity(intent);
        Toast.makeText(context,R.string.tap_on_data_usage,Toast.LENGTH_LONG).show();
    }
}
