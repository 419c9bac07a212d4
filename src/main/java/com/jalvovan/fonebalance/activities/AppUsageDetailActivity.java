/*
 * Shows per-app data usage as swipeable cards for a date range and network type passed in the
 * launching intent, and opens on the app that was tapped. onCreate reads the extras, builds the
 * pager with an empty adapter, loads usage logs, hands them over through updateLogs and then
 * selects selectedPosition. loadUsageLogs sets selectedPosition as a side effect, so the load must
 * come before setCurrentItem. Each log is enriched with a label, an icon and a system-app flag
 * from PackageManager before the adapter sees it.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.DataUsagePagerAdapter;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.views.PagerContainer;
import com.jalvovan.fonebalance.views.PagerTransformer;
import com.melvivia.flosdk.models.DataUsageLog;
import com.melvivia.flosdk.io.DataUsageTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppUsageDetailActivity extends AppCompatActivity {
    private ViewPager viewPager;
    /**
     * A value of 1 selects the mobile usage categories, and any other value selects the wifi ones.
     */
    private int usageType;
    /**
     * loadUsageLogs overwrites this with the index of the app that matches appId, and it stays 0
     * when nothing matches.
     */
    private int selectedPosition = 0;
    private String appId;
    private int dateMode, datePosition;
    private Date startDate, endDate;
    private DataUsagePagerAdapter pagerAdapter;

    private List<DataUsageLog> getUsageLogs(Date startDate, Date endDate) {
        return loadUsageLogs(startDate, endDate);
    }

    private List<DataUsageLog> loadUsageLogs(final Date startDate, final Date endDate) {
        // The category names sent to the tracker depend on usageType. For example, type 1 yields
        // mobileForeground and mobileBackground, while type 2 (or any value other than 1) yields
        // wifiForeground and wifiBackground.
        ArrayList<String> filter = new ArrayList<>();
        if(usageType == 1) {
            filter.add("mobileForeground");
            filter.add("mobileBackground");
        } else {
            filter.add("wifiForeground");
            filter.add("wifiBackground");
        }

        List<DataUsageLog> usageLogs = new ArrayList<>();
        usageLogs.addAll(new DataUsageTracker().getSortedUsageByApp(startDate, endDate, filter));

        PackageManager packageManager = getApplicationContext().getPackageManager();
        for(int i = 0; i < usageLogs.size(); i++) {
            String appName;
            Drawable drawable;
            boolean isSystemApp;
            try {
                // The label, icon and system flag are all looked up by the log's app id, and the
                // system flag is the FLAG_SYSTEM bit of ApplicationInfo.flags.
                appName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(usageLogs.get(i).getAppId(), PackageManager.GET_META_DATA));
                drawable = packageManager.getApplicationIcon(packageManager.getApplicationInfo(usageLogs.get(i).getAppId(), PackageManager.GET_META_DATA));
                isSystemApp = (packageManager.getApplicationInfo(usageLogs.get(i).getAppId(), PackageManager.GET_META_DATA).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                appName = usageLogs.get(i).getAppId();
                drawable = null;
                isSystemApp = false;
            }

            // A later match overwrites an earlier one, so the last log whose id equals appId
            // (ignoring case) wins. appId must be non-null here, because it is the receiver of the
            // call.
            selectedPosition = appId.equalsIgnoreCase(usageLogs.get(i).getAppId()) ? i : selectedPosition;
            usageLogs.get(i).setAppName(appName);
            usageLogs.get(i).setAppIcon(drawable);
            usageLogs.get(i).setSystemApp(isSystemApp);
        }
        return usageLogs;
    }

    private void readIntentExtras(Intent data) {
        // Defaults are type 1, date position 0 and date mode 1. The two dates have no default and
        // are null when absent.
        usageType = data.getIntExtra("type", 1);
        datePosition = data.getIntExtra("date_pos", 0);
        appId = data.getStringExtra("app_id");
        dateMode = data.getIntExtra("date_mode", 1);
        startDate = (Date) data.getSerializableExtra("start_date");
        endDate = (Date) data.getSerializableExtra("end_date");
    }

    private void initDefaults() {
    }

    private void initPager() {
        viewPager = ((PagerContainer) findViewById(R.id.pContainer_appDataUsage)).getViewPager();

        new PagerTransformer.Builder()
                .withViewPager(viewPager)
                .scale(0.3f)
                .pagerMargin(getResources().getDimensionPixelSize(R.dimen.pager_margin))
                .spacing(0.0f)
                .build();

        // The adapter starts with an empty list and is filled later in onCreate through
        // updateLogs.
        pagerAdapter = new DataUsagePagerAdapter(this, getSupportFragmentManager(), new ArrayList<DataUsageLog>(), usageType, dateMode, datePosition, startDate, endDate);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setClipChildren(false);
        // Keeps up to five pages on each side of the current one alive, so neighbouring cards are
        // not rebuilt while swiping.
        viewPager.setOffscreenPageLimit(5);
    }

    private void initListeners() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(AppUsageDetailActivity.class.getCanonicalName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_usage_detail);

        readIntentExtras(getIntent());

        AppUtils.logFirebaseEvent(this, "screen_view", "screen_view_app_card");

        initDefaults();
        initPager();
        initListeners();

        // Every branch makes the same call with the dates passed through DateUtils2.getStartOfDay
        // and getEndOfDay, so dateMode does not change the range loaded here; it still reaches the
        // adapter through initPager.
        if(dateMode == 1) {
            pagerAdapter.updateLogs(getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate)));
        } else if(dateMode == 2) {
            pagerAdapter.updateLogs(getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate)));
        } else if(dateMode == 3) {
            pagerAdapter.updateLogs(getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate)));
        } else if(dateMode == 4) {
            pagerAdapter.updateLogs(getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate)));
        } else {
            pagerAdapter.updateLogs(getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate)));
        }

        // selectedPosition is only meaningful after the load above has run.
        viewPager.setCurrentItem(selectedPosition);
    }

    /**
     * Takes a View so it can serve as a click handler, and closes this screen.
     */
    public void finishActivity(View v) {
        finish();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(AppUsageDetailActivity.class.getCanonicalName());
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(AppUsageDetailActivity.class.getCanonicalName());
        super.onResume();
    }
}
