/*
 * Builds the app's main screen: three bottom tabs (usage stats, speed test, more) over a view
 * pager that cannot be swiped, so the page changes only through code. At launch it reads
 * notification data from the starting intent, schedules the background service, counts launches
 * and reads a remote version record once. The intent handler fills the shared fragmentArgs Bundle
 * that all three tab fragments get as arguments, so it has to run before setupViewPager. It can
 * also set openSpeedTestOnStart, which onCreate uses once the tabs exist. The version record picks
 * a mandatory, optional or what's-new dialog, and all three share the one dialog field.
 * onNewIntent either reroutes later notification taps to a tab or sends the user back to
 * onboarding.
 */
package com.jalvovan.fonebalance.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.TitledTabsAdapter;
import com.jalvovan.fonebalance.listeners.IntCallback;
import com.jalvovan.fonebalance.fragments.NewStatsFragment;
import com.jalvovan.fonebalance.fragments.ProfileFragment;
import com.jalvovan.fonebalance.fragments.SpeedTestFragment;
import com.jalvovan.fonebalance.services.ConfigRefreshService;
import com.jalvovan.fonebalance.services.MyService;
import com.jalvovan.fonebalance.ui.AppUsageUtils;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.views.CustomViewPager;

import java.util.Calendar;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener,
        View.OnClickListener, IntCallback {

    //variable for checking the version of the app
    private int minVersion, latestVersion;
    /**
     * Taken from PackageInfo.versionCode and compared with minVersion and latestVersion to choose
     * which dialog to show.
     */
    private int currentVersionCode;

    /**
     * Paging is turned off in setupViewPager, so pages change only through tab taps, onInt,
     * openSpeedTestOnStart or onNewIntent.
     */
    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private TextView titleView;
    private DatabaseReference dbReference;
    /**
     * True only during the 2000 ms after a first back press; a second press in that window leaves
     * the screen.
     */
    private boolean backPressedOnce = false;
    /**
     * Every tab fragment gets this Bundle as its arguments, and the notification type is stored in
     * it under the key FROM_IN_APP_NOTIFICATION.
     */
    private Bundle fragmentArgs = new Bundle();
    /**
     * Holds the last update or what's-new dialog that was created. The button listeners dismiss
     * through this field, so they act on whichever dialog was built most recently.
     */
    private AlertDialog dialog = null;
    /**
     * Set by handleNotificationIntent for a speed check notification; onCreate reads it once and
     * then clears it.
     */
    private boolean openSpeedTestOnStart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //App startup call
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalvovan.fonebalance.activities.MainActivity");
        // The intent is parsed before setupViewPager, so the notification type is already in
        // fragmentArgs when the three fragments receive it.
        super.onCreate(savedInstanceState);
        //setting the content view
        setContentView(R.layout.activity_main_new);
        //getting data from notification
        handleNotificationIntent(getIntent());
        //setting up toolbar
        setupToolbar();
        // Must run before setupTabs, which writes the first title into titleView. setupViewPager
        // must also come before setupTabs, because setupWithViewPager builds the tabs from the
        // adapter and getTabAt(0..2) then styles them.
        bindTitleView();
        //view pager setup
        setupViewPager();
        //tabs setup
        setupTabs();
        //tab listener
        setTabSelectionListener();
        //alarm manager to start the service
        startBackgroundServices();
        //checking the number of times app is opened by the user
        AppUsageUtils.incrementLaunchCount(this);
        // checking for updates
        checkForUpdates();
        // Runs after the pager, tabs and tab listener are set up, so jumping to page 1 (the speed
        // test) also moves the linked tab strip.
        if (openSpeedTestOnStart) {
            openSpeedTestOnStart = false;
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Mandatory update prompt: the release notes are shown as HTML, and the only way out is the
     * button that opens the store listing.
     */
    private void showUpdateDialog(String releaseNotes) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View layout = getLayoutInflater().inflate(R.layout.update_pop_up, null);
        TextView releaseNotesTv = layout.findViewById(R.id.tvRelaeseNotes);
        TextView title = layout.findViewById(R.id.tvUpdateTitle);
        Button positiveButton = layout.findViewById(R.id.btnPositive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dialog is assigned below before the user can tap anything, so this check passes
                // once the dialog is showing.
                if (dialog != null) {
                    AppUtils.openPlayStore(MainActivity.this, getPackageName());
                    dialog.dismiss();
                }

            }
        });
        // A non-cancelable dialog ignores the back key and taps outside it, which leaves the store
        // button as the only path.
        builder.setCancelable(false);
        title.setText(R.string.mandatory_update_dialog_title);
        // The flag-taking Html.fromHtml exists only from API 24 (N); older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            releaseNotesTv.setText(Html.fromHtml(releaseNotes, Html.FROM_HTML_MODE_COMPACT));
        else
            releaseNotesTv.setText(Html.fromHtml(releaseNotes));

        builder.setView(layout);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the notes at most once per version code. With a stored 0 and version 42, 0 < 42, so
     * the dialog shows and 42 is stored; on the next launch 42 < 42 is false, so it is skipped.
     */
    private void showWhatsNewDialog(String releaseNote, int latestVersion) {

        if (PreferenceUtils.getInt(MainActivity.this, "cl_version_shown", 0) < latestVersion) {
            //first time user opened the latest version of the app after update
            PreferenceUtils.putInt(MainActivity.this, "cl_version_shown", latestVersion);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View layout = getLayoutInflater().inflate(R.layout.update_pop_up, null);
            TextView releaseNotesTv = layout.findViewById(R.id.tvRelaeseNotes);
            TextView title = layout.findViewById(R.id.tvUpdateTitle);
            Button positiveButton = layout.findViewById(R.id.btnPositive);
            // hide the button
            positiveButton.setVisibility(View.GONE);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(true);
            title.setText(R.string.whats_new);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                releaseNotesTv.setText(Html.fromHtml(releaseNote, Html.FROM_HTML_MODE_COMPACT));
            else
                releaseNotesTv.setText(Html.fromHtml(releaseNote));
            builder.setView(layout);

            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Optional update prompt: the positive button opens the store, and the negative button or the
     * back key just closes it.
     */
    private void showOptionalUpdateDialog(String releaseNotes) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View layout = getLayoutInflater().inflate(R.layout.update_pop_up, null);
        Button positiveButton = layout.findViewById(R.id.btnPositive);
        Button negativeButton = layout.findViewById(R.id.btnNegative);
        negativeButton.setVisibility(View.VISIBLE);
        TextView releaseNotesTv = layout.findViewById(R.id.tvRelaeseNotes);
        TextView title = layout.findViewById(R.id.tvUpdateTitle);
        negativeButton.setVisibility(View.VISIBLE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    AppUtils.openPlayStore(MainActivity.this, getPackageName());
                    dialog.dismiss();
                }

            }
        });

        // Dismisses only; nothing is stored, so this dialog comes back on every launch while the
        // installed code stays below latest.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });

        builder.setCancelable(true);
        title.setText(R.string.dialog_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            releaseNotesTv.setText(Html.fromHtml(releaseNotes, Html.FROM_HTML_MODE_COMPACT));
        else
            releaseNotesTv.setText(Html.fromHtml(releaseNotes));

        builder.setView(layout);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads notification data from two places. A via_notification string extra covers the fixed
     * and speed check notifications; if there is none, the intent action covers the scheduled
     * ones. A matched type is put in fragmentArgs and, except for speed check, logged as a
     * notification_click event. Unknown values, or a launcher intent whose action matches nothing,
     * change nothing. When the extra is present, the action is never looked at.
     */
    private void handleNotificationIntent(Intent i) {
        if (i.hasExtra("via_notification")) {
            String type = i.getStringExtra("via_notification");
            // These matches are case-sensitive, while speed_check_notification below uses
            // equalsIgnoreCase, so SPEED_CHECK_NOTIFICATION still matches it.
            if (type.equals("fixed_notification_default_data_usage")) {
                fragmentArgs.putString(
                        "FROM_IN_APP_NOTIFICATION",
                        "fixed_notification_default_data_usage");
                // The logged label is a short form (notifi_recev_f_default) that differs from the
                // value stored in fragmentArgs.
                AppUtils.logFirebaseEvent(MainActivity.this,
                        "notification_click", "notifi_recev_f_default");
            } else if (type.equals("fixed_notification_daily_data_usage")) {
                fragmentArgs.putString(
                        "FROM_IN_APP_NOTIFICATION",
                        "fixed_notification_daily_data_usage");
                AppUtils.logFirebaseEvent(MainActivity.this,
                        "notification_click", "notifi_recev_f_daily");
            } else if (type.equals("fixed_notification_bill_cycle_data_usage")) {
                fragmentArgs.putString(
                        "FROM_IN_APP_NOTIFICATION",
                        "fixed_notification_bill_cycle_data_usage");
                AppUtils.logFirebaseEvent(MainActivity.this,
                        "notification_click", "notifi_recev_f_bill_cycle");
            } else if (type.equalsIgnoreCase("speed_check_notification")) {
                fragmentArgs.putString(
                        "FROM_IN_APP_NOTIFICATION",
                        "speed_check_notification");
                // Only this type switches tabs at launch; onCreate moves to the speed page after
                // the pager is built.
                openSpeedTestOnStart = true;
            }

        } else if (i.getAction() != null) {
            // In this branch the logged label is the same as the value stored in fragmentArgs.
            String type = i.getAction();
            if (type.equals("notifi_recev_monthly")) {
                fragmentArgs.putString("FROM_IN_APP_NOTIFICATION", "notifi_recev_monthly");
                AppUtils.logFirebaseEvent(MainActivity.this, "notification_click", "notifi_recev_monthly");
            } else if (type.equals("notifi_recev_weekly")) {
                fragmentArgs.putString("FROM_IN_APP_NOTIFICATION", "notifi_recev_weekly");
                AppUtils.logFirebaseEvent(MainActivity.this, "notification_click", "notifi_recev_weekly");
            } else if (type.equals("notifi_recev_daily")) {
                fragmentArgs.putString("FROM_IN_APP_NOTIFICATION", "notifi_recev_daily");
                AppUtils.logFirebaseEvent(MainActivity.this, "notification_click", "notifi_recev_daily");
            } else if (type.equals("notifi_recev_alert")) {
                fragmentArgs.putString("FROM_IN_APP_NOTIFICATION", "notifi_recev_alert");
                AppUtils.logFirebaseEvent(MainActivity.this, "notification_click", "notifi_recev_alert");
            } else if (type.equals("notifi_bkg_recev_alert")) {
                fragmentArgs.putString("FROM_IN_APP_NOTIFICATION", "notifi_bkg_recev_alert");
                AppUtils.logFirebaseEvent(MainActivity.this, "notification_click", "notifi_bkg_recev_alert");
            } else if (type.equals("notification_recev_bill_cycle_forecast")) {
                fragmentArgs.putString("FROM_IN_APP_NOTIFICATION", "notification_recev_bill_cycle_forecast");
                AppUtils.logFirebaseEvent(MainActivity.this, "notification_click", "notification_recev_bill_cycle_forecast");
            } else if (type.equals("notification_recev_bill_cycle")) {
                fragmentArgs.putString("FROM_IN_APP_NOTIFICATION", "notification_recev_bill_cycle");
                AppUtils.logFirebaseEvent(MainActivity.this, "notification_click", "notification_recev_bill_cycle");
            }
        }
    }

    private void bindTitleView() {
        titleView = findViewById(R.id.tv_title);
    }

    /**
     * The order of addTab sets the pages: 0 stats, 1 speed, 2 more. onInt, onTabSelected,
     * onTabUnselected and onNewIntent all depend on those indices.
     */
    private void setupViewPager() {
        viewPager = findViewById(R.id.vwPager_main);
        viewPager.setPagingEnabled(false);
        TitledTabsAdapter adapter = new TitledTabsAdapter(getSupportFragmentManager());
        Fragment chartFragment = new NewStatsFragment();
        Fragment speedTest = new SpeedTestFragment();
        Fragment profile = new ProfileFragment();
        // All three fragments get the same Bundle, so each one sees the same notification type.
        chartFragment.setArguments(fragmentArgs);
        speedTest.setArguments(fragmentArgs);
        profile.setArguments(fragmentArgs);
        adapter.addTab(new TitledTabsAdapter.TitledTab(chartFragment, "Stats"));
        adapter.addTab(new TitledTabsAdapter.TitledTab(speedTest, "Speed"));
        adapter.addTab(new TitledTabsAdapter.TitledTab(profile, "More"));
        viewPager.setAdapter(adapter);
        // A limit of 3 is more than the two neighbours any page can have, so the pager keeps all
        // three fragments once they are created.
        viewPager.setOffscreenPageLimit(3);
    }

    /**
     * Gives each tab an inflated custom view. The stats tab starts with a label and an untinted
     * icon because page 0 is selected first. Speed and more get only a hint and the light tint,
     * the same unselected look that onTabUnselected applies.
     */
    private void setupTabs() {
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        titleView.setText(getResources().getString(R.string.usage));

        View statsTabView = LayoutInflater.from(this).inflate(R.layout.custom_bottom_tab, null, false);
        TextView statsText = statsTabView.findViewById(R.id.tabLable);
        ImageView statsIcon = statsTabView.findViewById(R.id.tabsIcon);
        statsText.setText(getResources().getString(R.string.usage));
        // A TextView shows its hint while its text is empty, and onTabUnselected empties the
        // label, so the hint holds the tab name as a fallback.
        statsText.setHint(getResources().getString(R.string.usage));

        statsIcon.setImageResource(R.drawable.ic_stats_selected);
        tabLayout.getTabAt(0).setCustomView(statsTabView);

        View speedTabView = LayoutInflater.from(this).inflate(R.layout.custom_bottom_tab, null, false);
        TextView speedTextView = speedTabView.findViewById(R.id.tabLable);
        ImageView speedIcon = speedTabView.findViewById(R.id.tabsIcon);
        speedTextView.setHint(getResources().getString(R.string.speed));
        speedIcon.setImageResource(R.drawable.ic_speed_selected);
        speedIcon.setColorFilter(ContextCompat.getColor(this, R.color.tab_icon_color_light));
        tabLayout.getTabAt(1).setCustomView(speedTabView);

        View moreTabView = LayoutInflater.from(this).inflate(R.layout.custom_bottom_tab, null, false);
        TextView moreText = moreTabView.findViewById(R.id.tabLable);
        ImageView moreIcon = moreTabView.findViewById(R.id.tabsIcon);
        moreText.setHint(getResources().getString(R.string.more));
        moreIcon.setImageResource(R.drawable.ic_more_selected);
        moreIcon.setColorFilter(ContextCompat.getColor(this, R.color.tab_icon_color_light));
        tabLayout.getTabAt(2).setCustomView(moreTabView);
    }

    /**
     * Registered after setupTabs because every callback reaches into tab.getCustomView(), which
     * must already be set.
     */
    private void setTabSelectionListener() {
        tabLayout.addOnTabSelectedListener(this);
    }

    //alarm manager
    private void startBackgroundServices() {
        //alarm manager to start the service
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Starts MyService now and then every 30 * 1000 = 30000 ms with an RTC_WAKEUP alarm. Each
        // onCreate builds an equal PendingIntent (request code 0, same intent), so AlarmManager
        // replaces the earlier alarm rather than adding another.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                30 * 1000, PendingIntent.getService(
                        this, 0, new Intent(this, MyService.class), 0));
        //start config refresh service
        startService(new Intent(this, ConfigRefreshService.class));
    }

    //callback for fragments
    @Override
    public void onInt(int from) {
        // Lets fragments choose the page by index 0, 1 or 2; any other value is ignored.
        switch (from) {
            case 0:
                viewPager.setCurrentItem(0);
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
            case 2:
                viewPager.setCurrentItem(2);
                break;
        }
    }

    // tab selected
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Gives the selected tab its active look: a matching toolbar title, the icon with the tint
        // removed, and a visible label. A position above 2 only moves the pager.
        if (tab.getPosition() == 0) {
            titleView.setText(getResources().getString(R.string.usage));
            ((ImageView) tab.getCustomView().findViewById(R.id.tabsIcon)).setImageResource(R.drawable.ic_stats_selected);
            ((ImageView) tab.getCustomView().findViewById(R.id.tabsIcon)).clearColorFilter();
            ((TextView) tab.getCustomView().findViewById(R.id.tabLable)).setText(getResources().getString(R.string.usage));
        } else if (tab.getPosition() == 1) {
            titleView.setText(getResources().getString(R.string.speed_test));
            ((ImageView) tab.getCustomView().findViewById(R.id.tabsIcon)).setImageResource(R.drawable.ic_speed_selected);
            ((ImageView) tab.getCustomView().findViewById(R.id.tabsIcon)).clearColorFilter();
            ((TextView) tab.getCustomView().findViewById(R.id.tabLable)).setText(getResources().getString(R.string.speed));

        } else if (tab.getPosition() == 2) {
            titleView.setText(getResources().getString(R.string.more));
            ((ImageView) tab.getCustomView().findViewById(R.id.tabsIcon)).setImageResource(R.drawable.ic_more_selected);
            ((ImageView) tab.getCustomView().findViewById(R.id.tabsIcon)).clearColorFilter();
            ((TextView) tab.getCustomView().findViewById(R.id.tabLable)).setText(getResources().getString(R.string.more));
        }
        // Keeps the pager on the tab's page, which matters because swiping is turned off.
        viewPager.setCurrentItem(tab.getPosition());

    }

    // tab unselected
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

        // Applies the light tint again and clears the label, so only the hint remains on the tab
        // being left.
        if (tab.getPosition() == 0) {
            ((ImageView) tab.getCustomView().findViewById(R.id.tabsIcon)).setImageResource(R.drawable.ic_stats_selected);
            ((ImageView) tab.getCustomView().findViewById(R.id.tabsIcon)).setColorFilter(ContextCompat.getColor(this, R.color.tab_icon_color_light));
            ((TextView) tab.getCustomView().findViewById(R.id.tabLable)).setText("");

        } else if (tab.getPosition() == 1) {
            ((ImageView) tab.getCustomView().findViewById(R.id.tabsIcon)).setImageResource(R.drawable.ic_speed_selected);
            ((ImageView) tab.getCustomView().findViewById(R.id.tabsIcon)).setColorFilter(ContextCompat.getColor(this, R.color.tab_icon_color_light));
            ((TextView) tab.getCustomView().findViewById(R.id.tabLable)).setText("");

        } else if (tab.getPosition() == 2) {
            ((ImageView) tab.getCustomView().findViewById(R.id.tabsIcon)).setImageResource(R.drawable.ic_more_selected);
            ((ImageView) tab.getCustomView().findViewById(R.id.tabsIcon)).setColorFilter(ContextCompat.getColor(this, R.color.tab_icon_color_light));
            ((TextView) tab.getCustomView().findViewById(R.id.tabLable)).setText("");

        }
    }

    // tab reselected
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    //check for updates - based on minimum and latest version
    private void checkForUpdates() {
        // Reads the record only once; later changes on the server have no effect until the next
        // onCreate.
        dbReference = FirebaseDatabase.getInstance().getReference();
        dbReference.child("VersionInfo").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each field is read as an Object, converted with toString and then parsed; a
                // stored number 57 becomes "57" and then 57.
                minVersion = Integer.parseInt(((HashMap) dataSnapshot.getValue()).get("min").toString());
                latestVersion = Integer.parseInt(((HashMap) dataSnapshot.getValue()).get("latest").toString());
                String releaseNotes = ((HashMap) dataSnapshot.getValue()).get("release_notes").toString();

                // If the package lookup or anything in the dialog code throws, the error is
                // printed and no dialog is shown.
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    currentVersionCode = info.versionCode;
                    // Example: with min 42 and latest 45, installed 40 gets the mandatory dialog
                    // and 43 the optional one. Installed 45 or 46 reaches the what's-new check,
                    // which stores the installed code rather than latest.
                    if (currentVersionCode < minVersion) {
                        showUpdateDialog(releaseNotes);
                    } else if (currentVersionCode < latestVersion) {
                        showOptionalUpdateDialog(releaseNotes);
                    }
                    if (currentVersionCode >= latestVersion) {
                        showWhatsNewDialog(releaseNotes, currentVersionCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // If the read fails, nothing happens: the versions stay 0 and no dialog appears.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onBackPressed() {
        // First press shows a toast and sets the flag, and a Handler clears it after 2000 ms. Only
        // a second press inside that window calls super, which closes the activity.
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            Toast.makeText(this, R.string.click_back_again_to_exit, Toast.LENGTH_SHORT).show();

            // The Handler is created on the UI thread, so run() changes the flag on that same
            // thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Needed by View.OnClickListener; any click sent here is ignored.
     */
    @Override
    public void onClick(View view) {

    }

    public void onDrawerToggle(View v) {
    }

    @Override
    protected void onStart() {
        // Each lifecycle time is recorded before calling super, matching the onCreate call, so the
        // start-up trace covers the framework work too.
        AppStartTrace.setLauncherActivityOnStartTime("com.jalvovan.fonebalance.activities.MainActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalvovan.fonebalance.activities.MainActivity");
        super.onResume();
    }

    // routes notification taps to the matching tab once onboarding is done
    @Override
    protected void onNewIntent(Intent intent) {
        // Sends the user to OnBoardingTutorialActivity and closes this one while onboarding is
        // still pending (the preference defaults to true) or the call permission is missing.
        // Otherwise it handles only the bill-cycle and speed check types, and every other type is
        // ignored.
        super.onNewIntent(intent);
        boolean shouldShowOnboarding = PreferenceUtils.getBoolean(this, "should_show_onboarding_screen", true);
        boolean hasCallPermission = PermissionUtils.hasCallPermission(this);

        if (shouldShowOnboarding || !hasCallPermission) {
            AppUtils.logFirebaseEvent(this, "notification_onboard", "notification_onboard");
            startActivity(new Intent(MainActivity.this, OnBoardingTutorialActivity.class));
            finish();
        } else {
            try {
                if (intent.hasExtra("via_notification")) {
                    String type = intent.getStringExtra("via_notification");
                    if (type.equals("fixed_notification_bill_cycle_data_usage")) {
                        fragmentArgs.putString(
                                "FROM_IN_APP_NOTIFICATION",
                                "fixed_notification_bill_cycle_data_usage");
                        AppUtils.logFirebaseEvent(MainActivity.this,
                                "notification_click", "notifi_recev_f_bill_cycle");
                        // Finds the page fragment by a tag built from the pager's id and the
                        // current page index.
                        Fragment currentFragment = getSupportFragmentManager()
                                .findFragmentByTag("android:switcher:" + R.id.vwPager_main + ":" + viewPager.getCurrentItem());
                        // If stats is already showing and its fragment exists, nothing more is
                        // done; otherwise the pager moves to page 0.
                        if (viewPager.getCurrentItem() == 0 && currentFragment != null) {
                        } else {
                            viewPager.setCurrentItem(0);
                            currentFragment = getSupportFragmentManager()
                                    .findFragmentByTag("android:switcher:" + R.id.vwPager_main + ":" + viewPager.getCurrentItem());
                        }
                    } else if (type.equalsIgnoreCase("speed_check_notification")) {
                        // If the speed page is already showing, the test starts at once. Otherwise
                        // the pager moves to page 1, the fragment is found again, and the test is
                        // started there. The cast works because page 1 is the SpeedTestFragment
                        // added in setupViewPager.
                        Fragment currentFragment = getSupportFragmentManager()
                                .findFragmentByTag("android:switcher:" + R.id.vwPager_main + ":" + viewPager.getCurrentItem());
                        if (1 == viewPager.getCurrentItem() && currentFragment != null) {
                            ((SpeedTestFragment) currentFragment).startSpeedTest();
                        } else {
                            viewPager.setCurrentItem(1);
                            currentFragment = getSupportFragmentManager()
                                    .findFragmentByTag("android:switcher:" + R.id.vwPager_main + ":" + viewPager.getCurrentItem());
                            ((SpeedTestFragment) currentFragment).startSpeedTest();
                        }
                    }
                }
            } catch (NullPointerException e) {
            } catch (Exception ex) {
            }
        }
    }
}
